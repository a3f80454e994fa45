package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.TestTools.CORE_JOURNAL;
import static unnamed.TestTools.Count;
import static unnamed.TestTools.NETWORK_JOURNAL;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The checks of the switches of rack 127.0.0.2: card 154 in slot 3 (STATUS_LINE, named REF by its
 * defaults file, and the analog TEMP watched between 0 and 1000 with traps) and card 155 in slot 4
 * (the discrete $POWER).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProflexSettingTest {

    static ProflexCard card_154;
    static ProflexCard card_155;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        Files.write(Paths.get("BLOCKS/F000009B.str"),
                "[BLOCK]\nNAME=POWER CARD\nV=1\nT=1\nCONTROL_TABLE=$POWER,0,1\n".getBytes());
        Files.write(Paths.get("DEFAULT_BLOCKS_ALARMS/F000009A_A.txt"), "REF;0;\n".getBytes(), StandardOpenOption.APPEND);

        MainClass core = TestTools.StartCoreWithCards(3, 154, 4, 155);
        card_154 = TestTools.WaitForCard(core, 2, 3);
        card_155 = TestTools.WaitForCard(core, 2, 4);
    }

    static void Check(ProflexSetting setting, int value) {
        setting.setValue((short) value);
        setting.CheckMonitoringParams();
    }

    // the setting's line in core_monitoring_settings.conf, as a GUI writes it, then loaded
    static void Line(ProflexSetting setting, String line) throws Exception {
        Files.write(Paths.get("core_monitoring_settings.conf"), ("[127.0.0.2]\n" + line + "\n").getBytes());
        setting.LoadSettings();
    }

    @Test
    @Order(1)
    void AnalogLimitsAreInclusiveAndOnlyEdgesAreJournalled() throws Exception {
        ProflexSetting temp = card_154.proflexSettings.get(1);

        // the first check in range publishes OFF (trap included) without a journal line
        Check(temp, 500);
        assertEquals(1, Count(CORE_JOURNAL, "CheckMonitoringParams(): ALARM OFF"));
        assertEquals(1, Count(CORE_JOURNAL, "SNMP Trap sent:"));
        Check(temp, 1000);
        assertEquals(1, Count(CORE_JOURNAL, "CheckMonitoringParams(): ALARM OFF"));

        Check(temp, 1001);
        Check(temp, 1200);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_ON; TEMP;"));
        assertEquals(2, Count(CORE_JOURNAL, "SNMP Trap sent:"));

        Check(temp, 0);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_OFF; TEMP;"));
        Check(temp, 0x7FFF);   // -1 in 15 bits
        assertEquals(2, Count(NETWORK_JOURNAL, "ALARM_ON; TEMP;"));

        // a reading above 8191 keeps its sign
        Line(temp, "3;1;1;0;16000;0;1;1;0;154");
        Check(temp, 10000);
        assertEquals(2, Count(NETWORK_JOURNAL, "ALARM_OFF; TEMP;"));
    }

    @Test
    @Order(2)
    void StatusLineChecksItsFlagBits() throws Exception {
        ProflexSetting status = card_154.proflexSettings.get(0);
        assertEquals("REF", status.name);
        Line(status, "3;0;0;0;0;1;1;0;0;154");   // discrete, alarm when the bit is set

        // journalled as INPUT, it keeps reading its REF bit; bit 0x20 turns the check off
        Check(status, 0x01);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_ON; INPUT;"));
        Check(status, 0x02);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_OFF; INPUT;"));
        Check(status, 0x21);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_ON; INPUT;"));
        Check(status, 0x01);
        assertEquals(2, Count(NETWORK_JOURNAL, "ALARM_ON; INPUT;"));
    }

    @Test
    @Order(3)
    void DollarSwitchChecksItsLowestBit() throws Exception {
        ProflexSetting power = card_155.proflexSettings.get(1);
        Line(power, "4;1;0;0;0;0;1;0;0;155");   // discrete, alarm when the bit is clear

        Check(power, 0x03);
        Check(power, 0x02);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_ON; POWER;"));
        Check(power, 0x01);
        assertEquals(1, Count(NETWORK_JOURNAL, "ALARM_OFF; POWER;"));
    }

    @Test
    @Order(4)
    void InactiveSettingOrAnotherBlocksCodeRaisesNothing() throws Exception {
        ProflexSetting temp = card_154.proflexSettings.get(1);
        Line(temp, "3;1;1;0;1000;0;1;1;0;154");
        Check(temp, 500);
        int alarms = Count(NETWORK_JOURNAL, "ALARM_ON; TEMP;");

        Line(temp, "3;1;1;0;1000;0;0;1;0;154");
        Check(temp, 5000);
        Line(temp, "3;1;1;0;1000;0;1;1;0;999");
        Check(temp, 6000);

        assertEquals(alarms, Count(NETWORK_JOURNAL, "ALARM_ON; TEMP;"));
    }

    @Test
    void OnlyBit0x4000MakesAReadingNegative() {
        ProflexSetting temp = card_154.proflexSettings.get(1);
        int[][] readings = {{0x7FFF, -1}, {0x4000, -16384}, {0x3FFF, 16383}, {0x8005, (short) 0x8005}};

        for (int[] r : readings) {
            temp.setValue((short) r[0]);
            assertEquals(r[1], temp.getValue());
        }
    }
}
