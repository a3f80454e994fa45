/*
 * Ordered tests sharing one core, two racks and one client. They check what Gui drops (anything
 * before the first pulse, set-values for racks it does not observe) and where it writes monitoring
 * lines and preferred racks into the blocks of the config files.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client at 127.0.0.1 (resolving racks 127.0.0.2 and 127.0.0.3) beside rack 127.0.0.2, which
 * it observes, and rack 127.0.0.5, which it does not; each holds card 154 in slot 3.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiTest {

    static TestTools.Rack rack;
    static TestTools.Rack other_rack;
    static TestTools.Client client;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        Files.write(Paths.get("core_monitoring_settings.conf"),
                "[127.0.0.2]\n3;1;1;0;1000;0;1;1;0;154\n[127.0.0.3]\n5;1;1;0;1000;0;1;1;0;154\n".getBytes());
        MainClass.main(new String[0]);
        rack = new TestTools.Rack("127.0.0.2");
        rack.BringUp(3, 154);
        other_rack = new TestTools.Rack("127.0.0.5");
        other_rack.BringUp(3, 154);
        assertTrue(TestTools.WaitFor(TestTools.NETWORK_JOURNAL, "CARD_FOUND; NONE; NONE; 127.0.0.5;", 5000));
        // No handshake here, so the client has not yet sent a pulse.
        client = new TestTools.Client();
    }

    @Test
    @Order(1)
    void MessagesBeforeTheFirstPulseAreDropped() throws Exception {
        client.Send(10);
        Thread.sleep(1500);   // past the init timer
        client.Send(140, 2000, 1, 1, 0, 0, 0, 2100, 1, 1, 0, 0, 0);
        rack.SendState(3, 600, 0);

        // The replies and the rack's state update are all dropped before the first pulse.
        assertEquals(Collections.emptyList(), client.Types(2000));

        client.Send(130);
        // After the pulse the core logs FIRST PULSE SENT, and the next state change does reach the
        // client.
        assertTrue(TestTools.WaitFor(TestTools.CORE_JOURNAL, "FIRST PULSE SENT", 5000));
        rack.SendState(3, 700, 0);
        assertNotNull(client.Next(30, 5000));
    }

    @Test
    @Order(2)
    void SetValueForARackTheGuiDoesNotObserveIsDropped() throws Exception {
        // The unobserved rack is addressed first; the observed rack receiving its message shows
        // that both were processed.
        client.Send(50, 127, 0, 0, 5, 3, 1, 600);
        client.Send(50, 127, 0, 0, 2, 3, 1, 600);

        assertNotNull(rack.Receive(5, 5000));
        assertNull(other_rack.Receive(5, 1000));
    }

    @Test
    @Order(3)
    void MonitoringLineNewInItsBlockIsInsertedInThatBlock() throws Exception {
        client.Send(70, 0, 127, 0, 0, 2, 3, 2, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 154);

        assertTrue(TestTools.WaitFor("core_monitoring_settings.conf", "3;2;0;0;0;1;1;0;1;154", 5000));
        String[] lines = TestTools.Read("core_monitoring_settings.conf").split("\n");
        assertEquals(Arrays.asList("[127.0.0.2]", "3;1;1;0;1000;0;1;1;0;154", "3;2;0;0;0;1;1;0;1;154",
                "[127.0.0.3]", "5;1;1;0;1000;0;1;1;0;154"), Arrays.asList(lines));

        // an empty block, and a block after an empty line, which is kept
        Files.write(Paths.get("core_monitoring_settings.conf"),
                "[127.0.0.4]\n[127.0.0.3]\n5;1;1;0;1000;0;1;1;0;154\n\n[127.0.0.9]\n1;1;1;0;1;0;1;1;0;154\n".getBytes());
        client.Send(70, 0, 127, 0, 0, 4, 6, 1, 1, 0, 9, 0, 1, 1, 0, 0, 0, 0, 154);

        assertTrue(TestTools.WaitFor("core_monitoring_settings.conf", "6;1;1;0;9;0;1;1;0;154", 5000));
        assertEquals("[127.0.0.4]\n6;1;1;0;9;0;1;1;0;154\n[127.0.0.3]\n5;1;1;0;1000;0;1;1;0;154\n[127.0.0.9]\n1;1;1;0;1;0;1;1;0;154\n",
                TestTools.Read("core_monitoring_settings.conf"));
    }

    @Test
    @Order(4)
    void PreferredRacksOfAnEmptyBlockAreWrittenInThatBlock() throws Exception {
        Files.write(Paths.get("gui_config.conf"), "[127.0.0.1]\n[127.0.0.9]\nport = 9\n".getBytes());
        client.Send(120, 1, 127, 0, 0, 2);

        assertArrayEquals(new short[] {120, 1, 127, 0, 0, 2}, client.Next(120, 5000));
        assertEquals("[127.0.0.1]\npreferred_rack_list = 127.0.0.2\n[127.0.0.9]\nport = 9\n", TestTools.Read("gui_config.conf"));
    }
}
