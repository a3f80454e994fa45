/*
 * Runs the whole core through MainClass.main against a rack and a client simulated by TestTools,
 * in a fixed order. Each test builds on the state left by the ones before it: rewritten config
 * files, the rack's last state and the open client. Each step sends one client or rack message and
 * waits for its effect on the rack, the client or a file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestTools.WaitFor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One GUI client (127.0.0.1, resolving 127.0.0.2 and 127.0.0.3, preferring 127.0.0.2) against the
 * core started by MainClass, with rack 127.0.0.2 holding card 154 in slot 3.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiLinkTest {

    static TestTools.Rack rack;
    static TestTools.Client client;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        Files.write(Paths.get("rack_names.conf"), "127.0.0.2 = RACK-A\n127.0.0.3 = \u0420\u042f\u0414\n".getBytes("Cp1251"));
        MainClass.main(new String[0]);
        rack = new TestTools.Rack("127.0.0.2");
        // Waiting for the core's type 6 request and then the journal line means the rack's state
        // is known before the client connects.
        rack.BringUp(3, 154);
        assertNotNull(rack.Receive(6, 5000));
        rack.SendState(3, 500, 0);
        assertTrue(WaitFor(TestTools.CORE_JOURNAL, "new [block state] received", 5000));

        client = new TestTools.Client();
        // The client connects only after this, so its init info already includes the rack.
        client.Handshake();
    }

    @AfterAll
    static void Stop() {
        rack.Close();
    }

    @BeforeEach
    void DropEarlierMessages() {
        // Each test sees only messages that arrive after it starts; pulses and replies left from
        // earlier tests are cleared.
        client.received.clear();
    }

    @Test
    @Order(1)
    void HandshakeBringsTheInitInfoAndPulses() throws Exception {
        assertArrayEquals(new short[] {100, 1, 14}, Arrays.copyOf(client.Next(100, 5000), 3));
        // Resolved racks: the count 2, then four values for each IP.
        assertArrayEquals(new short[] {110, 2, 127, 0, 0, 2, 127, 0, 0, 3}, client.Next(110, 2000));
        assertArrayEquals(new short[] {120, 1, 127, 0, 0, 2}, client.Next(120, 2000));
        assertNotNull(client.Next(161, 2000));
        short[] structure = client.Next(20, 2000);
        assertEquals(64, structure[5]);
        assertEquals(154, structure[6 + 15]);
        assertEquals(40, client.Next(40, 2000)[0]);
        assertArrayEquals(new short[] {80, 1, 127, 0, 0, 2, 3, 1, 1, 0, 1000, 0, 1, 1, 0, 0, 0, 0, 154}, client.Next(80, 2000));
        // State message: rack IP, slot 3, and the value 500 sent by SendState.
        assertArrayEquals(new short[] {30, 127, 0, 0, 2, 3, 2, 0, 500}, client.Next(30, 2000));
        assertEquals(500, client.Next(91, 2000)[10]);
        assertNotNull(client.Next(130, 3000));
    }

    @Test
    @Order(2)
    void SetValueReachesTheRackAndTheNewStateComesBack() throws Exception {
        client.Send(50, 127, 0, 0, 2, 3, 1, 600);

        // The value reaches the rack split into bytes: 600 = 0x258 gives 88 and then 2.
        assertArrayEquals(new int[] {1, 3, 128, 5, 3, 1, 600 & 0xFF, 600 >> 8}, rack.Receive(5, 5000));
        // The rack's answer makes the core ask for the state again (type 6); the new state 600
        // then reaches the client as type 30.
        rack.Send(1, 3, 16, 112, 0);
        assertNotNull(rack.Receive(6, 5000));
        rack.SendState(3, 600, 0);

        assertArrayEquals(new short[] {30, 127, 0, 0, 2, 3, 2, 0, 600}, client.Next(30, 5000));
    }

    @Test
    @Order(3)
    void MonitoringSettingIsRewrittenAndSentBack() throws Exception {
        client.Send(70, 0, 127, 0, 0, 2, 3, 1, 1, 0, 2000, 0, 1, 1, 0, 0, 0, 0, 154);

        assertTrue(WaitFor("core_monitoring_settings.conf", "3;1;1;0;2000;0;1;1;0;154", 5000));
        // The old 1000 line is replaced, not kept beside the new one.
        assertFalse(TestTools.Read("core_monitoring_settings.conf").contains("3;1;1;0;1000"));
        // The new value 2000 shows up in both the monitoring setting (80) and the type 91 message.
        assertEquals(2000, client.Next(80, 5000)[10]);
        assertEquals(2000, client.Next(91, 5000)[9]);
    }

    @Test
    @Order(4)
    void PreferredRacksAreRewrittenAndSentBack() throws Exception {
        client.Send(120, 2, 127, 0, 0, 2, 127, 0, 0, 3);

        assertArrayEquals(new short[] {120, 2, 127, 0, 0, 2, 127, 0, 0, 3}, client.Next(120, 5000));
        // A preferred list of several racks is stored comma-separated on one line.
        assertTrue(TestTools.Read("gui_config.conf").contains("preferred_rack_list = 127.0.0.2, 127.0.0.3"));
    }

    @Test
    @Order(5)
    void JournalRecordsOfADateRangeAreReplayed() throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
        // Appended after the RACK_FOUND and CARD_FOUND records from setup, with a timestamp in the
        // journal's own format.
        Files.write(Paths.get(TestTools.NETWORK_JOURNAL), (now + " = ALARM_ON; \u0422\u0415\u041c\u041f; 5; 127.0.0.2; RACK-A; 3; 40000; CARD; \n")
                .getBytes("Cp1251"), StandardOpenOption.APPEND);
        LocalDateTime from = LocalDateTime.now().minusDays(1);
        LocalDateTime to = LocalDateTime.now().plusDays(1);
        // The range is one day either side of now, at midnight, so it covers the setup records and
        // the new one.
        client.Send(140, from.getYear(), from.getMonthValue(), from.getDayOfMonth(), 0, 0, 0,
                to.getYear(), to.getMonthValue(), to.getDayOfMonth(), 0, 0, 0);

        // event types: 4 for RACK_FOUND and CARD_FOUND
        assertEquals(4, client.Next(140, 5000)[7]);
        assertEquals(4, client.Next(140, 2000)[7]);
        // ALARM_ON, its index, and its name in Cp1251; card code 40000 in four bytes
        short[] record = client.Next(140, 2000);
        // Record type 1, index 5, name length 4, then the name's Cp1251 bytes as signed values, so
        // bytes above 0x7F are negative.
        assertArrayEquals(new short[] {1, 5, 4, -46, -59, -52, -49}, Arrays.copyOfRange(record, 7, 14));
        // 40000 = 0x9C40 gives the four bytes 0, 0, 156 and 64.
        assertArrayEquals(new short[] {0, 0, 156, 64}, Arrays.copyOfRange(record, 26, 30));
        // the full init info is sent again, ending with the switch's state
        assertNotNull(client.Next(91, 5000));
    }

    @Test
    @Order(6)
    void RackNameIsRewrittenAndSentBack() throws Exception {
        client.Send(160, 127, 0, 0, 2, 3, 'N', 'E', 'W');

        // Names go out as 16-bit character codes, not Cp1251, and their length counts a leading
        // space: " NEW" is 4.
        assertArrayEquals(new short[] {161, 2, 127, 0, 0, 2, 4, ' ', 'N', 'E', 'W', 127, 0, 0, 3, 4, ' ', 0x420, 0x42F, 0x414},
                client.Next(161, 5000));
        // Only the renamed line changes, and the other name is rewritten as it was.
        assertEquals("127.0.0.2 = NEW\n127.0.0.3 = \u0420\u042f\u0414\n", TestTools.Read("rack_names.conf"));
    }

    @Test
    @Order(7)
    void NewNetworkJournalRecordReachesTheClient() throws Exception {
        // This state produces an ALARM_ON record, which reaches the client as type 140 without
        // being asked for.
        rack.SendState(3, 3000, 0);

        short[] record = client.Next(140, 5000);
        assertEquals(1, record[7]);   // ALARM_ON
    }

    @Test
    @Order(8)
    void RackThatComesUpAfterTheClientIsLinkedWithIt() throws Exception {
        // This rack appears after the client; it is in the client's resolved list, so the first
        // message from it links the two, as the later set-value shows.
        TestTools.Rack late_rack = new TestTools.Rack("127.0.0.3");
        late_rack.BringUp(5, 154);
        assertNotNull(late_rack.Receive(6, 5000));

        client.Send(50, 127, 0, 0, 3, 5, 1, 700);

        assertNotNull(late_rack.Receive(5, 5000));
        late_rack.Close();
    }

    @Test
    @Order(9)
    void DisconnectRemovesTheClientFromTheRacks() throws Exception {
        client.Close();

        // Closing the socket leads to the disconnect message, and MainClass then removes the Gui
        // from the racks.
        assertTrue(WaitFor(TestTools.CORE_JOURNAL, "RackManager.RemoveGUI():  (IP = 127.0.0.1)", 5000));
    }
}
