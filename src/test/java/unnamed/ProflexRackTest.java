package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestTools.CORE_JOURNAL;
import static unnamed.TestTools.Count;
import static unnamed.TestTools.NETWORK_JOURNAL;
import static unnamed.TestTools.WaitFor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Rack structure and state frames from a rack at 127.0.0.2, through the core started by MainClass;
 * card 154 stays in slot 3 until the last test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProflexRackTest {

    static MainClass core;
    static TestTools.Rack rack;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        core = new MainClass();
        rack = new TestTools.Rack("127.0.0.2");
        rack.BringUp(3, 154);
    }

    ProflexRack Rack() {
        return core.rackManager.getRack(new short[] {127, 0, 0, 2});
    }

    @Test
    @Order(1)
    void StateTableOfABadLengthIsRefused() throws Exception {
        ProflexCard card = TestTools.WaitForCard(core, 2, 3);
        // The length cell here is 2, where SendState puts 7 for the card's three bytes, so the
        // core derives -2 and rejects the frame.
        rack.Send(1, 3, 16, 6, 2, 0, 0, 0, 0, 0x34, 0x12, 0);

        assertTrue(WaitFor(CORE_JOURNAL, "java.lang.IllegalArgumentException: state table length = -2", 5000));
        assertEquals(3, card.state_table_length);
        // TEMP still reads 0, so the bytes 0x34 and 0x12 were never stored.
        assertEquals(0, card.proflexSettings.get(1).getValue());
    }

    @Test
    @Order(2)
    void FlagCellAsksForTheControlsTable() throws Exception {
        int[] structure = new int[5 + 64];
        // Each slot has four cells starting at 5 + slot × 4, with the flag cell first and the card
        // code last.
        structure[0] = 1; structure[2] = 16; structure[3] = 9; structure[4] = 64;
        structure[8 + 3 * 4] = 154;
        // Flag cell 1 on slot 5, unlike slot 3, is what makes the core ask for that card's
        // controls table.
        structure[5 + 5 * 4] = 1;
        structure[8 + 5 * 4] = 154;
        rack.Send(structure);

        // The reply goes to slot 5 with 128 in the third cell and type 3, the type the rack uses
        // to send a controls table.
        assertArrayEquals(new int[] {1, 5, 128, 3, 0}, rack.Receive(3, 5000));
    }

    @Test
    @Order(3)
    void StructureChangesCreateAndRemoveCards() throws Exception {
        assertTrue(WaitFor(NETWORK_JOURNAL, "CARD_FOUND; NONE; NONE; 127.0.0.2;  RACK-A; 5; 154;", 5000));
        // This count is taken after slot 5's card is found, so the last check sees only what the
        // structure changes wrote.
        int found = Count(NETWORK_JOURNAL, "CARD_FOUND");

        // another card in a slot replaces the card there without a journal line
        rack.SendStructure(3, 155, 5, 154);
        assertTrue(WaitFor(CORE_JOURNAL, "card modified: slot = 3, code = 155", 5000));
        assertEquals(155, TestTools.WaitForCard(core, 2, 3).code);

        rack.SendStructure();
        assertTrue(WaitFor(NETWORK_JOURNAL, "CARD_LOST; NONE; NONE; 127.0.0.2;  RACK-A; 3; 155;", 5000));
        assertTrue(WaitFor(NETWORK_JOURNAL, "CARD_LOST; NONE; NONE; 127.0.0.2;  RACK-A; 5; 154;", 5000));
        // logged once the card is gone from the list
        assertTrue(WaitFor(CORE_JOURNAL, "card modified: slot = 5, code = 0", 5000));
        assertEquals(0, Rack().cards_list.size());
        assertEquals(found, Count(NETWORK_JOURNAL, "CARD_FOUND"));
    }
}
