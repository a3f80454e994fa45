package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cards made by rack 127.0.0.2's structure: 154 in slot 3, and 156, which has no BLOCKS file, in slot 4. */
class ProflexCardTest {

    static ProflexCard card_154;
    static ProflexCard card_156;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        MainClass core = TestTools.StartCoreWithCards(3, 154, 4, 156);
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
    void StateTableOfTheWrongLengthIsRefused() throws Exception {
        card_154.SetStateTable(new short[] {0x34, 0x12, 7}, 3);
        assertEquals(0x1234, card_154.proflexSettings.get(1).getValue());
        assertEquals(7, card_154.proflexSettings.get(0).getValue());

        card_154.SetStateTable(new short[] {1, 1, 1, 1, 1}, 5);

        assertEquals(0x1234, card_154.proflexSettings.get(1).getValue());
        assertTrue(TestTools.WaitFor(TestTools.CORE_JOURNAL, "SetStateTable(): invalid table length", 1000));
    }
}
