/*
 * Runs the whole life of one rack through MainClass.main. The core answers a network structure
 * with a structure request and a structure with a state request. State replies raise and clear a
 * TEMP alarm with an SNMP trap, and the core journals the rack as lost once it falls silent.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestTools.CORE_JOURNAL;
import static unnamed.TestTools.NETWORK_JOURNAL;
import static unnamed.TestTools.WaitFor;

import org.junit.jupiter.api.Test;

class RackLinkTest {

    @Test
    void RackIsFoundItsCardAlarmsWithATrapAndTheRackIsLost() throws Exception {
        TestTools.ResetFolder();
        MainClass.main(new String[0]);
        TestTools.Rack rack = new TestTools.Rack("127.0.0.2");

        rack.Send(1, 0, 16, 8, 1, 2);
        assertArrayEquals(new int[] {1, 0, 128, 9, 0}, rack.Receive(9, 5000));
        assertTrue(WaitFor(NETWORK_JOURNAL, "RACK_FOUND; NONE; NONE; 127.0.0.2;", 5000));
        assertTrue(WaitFor(CORE_JOURNAL, "new [network structure] received", 5000));

        rack.SendStructure(3, 154);
        assertArrayEquals(new int[] {1, 3, 128, 6, 0}, rack.Receive(6, 5000));
        assertTrue(WaitFor(CORE_JOURNAL, "card modified: slot = 3, code = 154", 5000));
        assertTrue(WaitFor(NETWORK_JOURNAL, "CARD_FOUND; NONE; NONE; 127.0.0.2;  RACK-A; 3; 154; TEST CARD 154;", 5000));

        // A reading of 1500 is above TEMP's upper limit in the shipped settings, and the later 500
        // is within it.
        rack.SendState(3, 1500, 0);
        assertTrue(WaitFor(NETWORK_JOURNAL, "ALARM_ON; TEMP; 0; 127.0.0.2;", 5000));
        assertTrue(WaitFor(CORE_JOURNAL, "ALARM ON", 5000));
        assertTrue(WaitFor(CORE_JOURNAL,
                "1.3.6.1.4.1.27500.2.100.1.154.1.1.1.3 = Switch 1.3.6.1.4.1.27500.2.100.154.1.1.1.3", 5000));

        rack.SendState(3, 500, 0);
        assertTrue(WaitFor(NETWORK_JOURNAL, "ALARM_OFF; TEMP;", 5000));

        rack.Send(1, 3, 16, 112, 0);
        assertArrayEquals(new int[] {1, 3, 128, 6, 0}, rack.Receive(6, 5000));

        // Nothing more is sent, so the test waits up to 20 seconds for the core to give the rack
        // up.
        assertTrue(WaitFor(NETWORK_JOURNAL, "RACK_LOST; NONE; NONE; 127.0.0.2;", 20000));
        assertTrue(WaitFor(CORE_JOURNAL, "RACK LOST", 1000));
    }
}
