package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cards made by rack 127.0.0.2's structure: 154 in slots 3 and 5, and 156, which has no BLOCKS
 * file, in slot 4.
 */
class ProflexCardTest {

    static MainClass core;
    static ProflexCard card_154;
    static ProflexCard card_156;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        // The slot-3 record ends in code 999, not the 154 the rack will put there, and an empty
        // line separates the two sections.
        Files.write(Paths.get("core_monitoring_settings.conf"),
                "[127.0.0.2]\n3;1;1;0;10;0;1;1;0;999\n5;1;1;0;1000;0;1;1;0;154\n\n[127.0.0.9]\n1;1;1;0;1;0;1;1;0;154\n".getBytes());
        core = TestTools.StartCoreWithCards(3, 154, 4, 156, 5, 154);
        card_154 = TestTools.WaitForCard(core, 2, 3);
        card_156 = TestTools.WaitForCard(core, 2, 4);
    }

    @Test
    void BlocksFileGivesTheNameTheSwitchesAndTheStateTableLength() {
        assertEquals("TEST CARD 154", card_154.name);
        assertEquals(2, card_154.proflexSettings.size());
        assertEquals("TEMP", card_154.proflexSettings.get(1).name);
        assertEquals(0.1f, card_154.proflexSettings.get(1).multiplier);
        assertEquals(3, card_154.state_table_length);

        assertEquals("", card_156.name);
        assertEquals(0, card_156.proflexSettings.size());
        assertEquals(0, card_156.state_table_length);
    }

    @Test
    void RecordOfAnotherCardInTheSlotIsRemovedAndThoseAfterAnEmptyLineAreKept() {
        assertEquals("[127.0.0.2]\n5;1;1;0;1000;0;1;1;0;154\n[127.0.0.9]\n1;1;1;0;1;0;1;1;0;154\n",
                TestTools.Read("core_monitoring_settings.conf"));
    }

    @Test
    void ControlsTableFromTheRackReplacesTheSwitches() throws Exception {
        ProflexCard card = TestTools.WaitForCard(core, 2, 5);
        String table = "#TEMP[0.1],0,1000";
        int[] data = new int[5 + table.length()];
        // Cells are 1, the slot (5), 16 as in the other rack frames, type 3 and the count of text
        // characters, then one character per cell.
        data[0] = 1; data[1] = 5; data[2] = 16; data[3] = 3; data[4] = table.length();
        for (int i = 0; i < table.length(); i++) data[5 + i] = table.charAt(i);
        TestTools.Rack rack = new TestTools.Rack("127.0.0.2");
        rack.Send(data);
        rack.Close();

        // The frame is handled asynchronously, so the card is read only after the journal line
        // appears.
        assertTrue(TestTools.WaitFor(TestTools.CORE_JOURNAL, "CARD: code = 154: ProcessControlsTable()", 5000));
        assertEquals(2, card.proflexSettings.size());
        assertEquals(3, card.state_table_length);
        assertEquals(1, card.proflexSettings.get(1).isActive);   // watched, from its line
    }

    @Test
    void CardIsMadeWithoutTheDefaultAlarmsFolder() throws Exception {
        Files.move(Paths.get("DEFAULT_BLOCKS_ALARMS"), Paths.get("moved"));
        TestTools.Rack rack = new TestTools.Rack("127.0.0.2");
        rack.SendStructure(3, 154, 4, 156, 5, 154, 6, 154);
        rack.Close();

        assertEquals("TEST CARD 154", TestTools.WaitForCard(core, 2, 6).name);
        Files.move(Paths.get("moved"), Paths.get("DEFAULT_BLOCKS_ALARMS"));
    }

    @Test
    void StateTableOfTheWrongLengthIsRefused() throws Exception {
        // Bytes go low then high, so 0x34 and 0x12 make TEMP 0x1234, and the third byte, 7, goes
        // to switch 0.
        card_154.SetStateTable(new short[] {0x34, 0x12, 7}, 3);
        assertEquals(0x1234, card_154.proflexSettings.get(1).getValue());
        assertEquals(7, card_154.proflexSettings.get(0).getValue());

        // Five bytes against the card's three makes the core refuse the table, so TEMP keeps
        // 0x1234.
        card_154.SetStateTable(new short[] {1, 1, 1, 1, 1}, 5);

        assertEquals(0x1234, card_154.proflexSettings.get(1).getValue());
        assertTrue(TestTools.WaitFor(TestTools.CORE_JOURNAL, "SetStateTable(): invalid table length", 1000));
    }
}
