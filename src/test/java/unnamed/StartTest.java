/*
 * Checks the SNMP side of start-up. MainClass.main sends a v1 trap and a v2c inform that are
 * journalled and reach a listener on port 1163. TrapSocket journals a FileNotFoundException when
 * core_config.conf is gone. Each test resets the working folder first, so the deleted config does
 * not carry over.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class StartTest {

    @Test
    void StartSendsTheStartUpTrapsAndLogsThemInTheCoreJournal() throws Exception {
        TestTools.ResetFolder();
        // the traps go to a listener of this test's, beside the core's own
        String config = TestTools.Read("core_config.conf").replace("trap_dest = udp:127.0.0.1/1162", "trap_dest = udp:127.0.0.1/1163");
        Files.write(Paths.get("core_config.conf"), config.getBytes());
        // The list is thread-safe because SNMP4J calls processPdu on its own listening thread
        // while the test reads the list.
        List<String> received = new CopyOnWriteArrayList<>();
        Snmp listener = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/1163")));
        listener.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                received.add(e.getMessageProcessingModel() + " " + PDU.getTypeString(e.getPDU().getType()));
            }
        });
        listener.listen();

        MainClass.main(new String[0]);

        assertTrue(TestTools.WaitFor(TestTools.CORE_JOURNAL, "SNMP Trap sent v1", 10000));
        assertTrue(TestTools.Read(TestTools.CORE_JOURNAL).contains("SNMP Trap v2csent"));
        // The journal line can come before the datagrams arrive, so a short pause gives the
        // listener time to get both.
        Thread.sleep(500);
        // message processing model 1 is SNMPv2c, 0 SNMPv1
        assertTrue(received.contains("1 INFORM"), received.toString());
        assertTrue(received.contains("0 V1TRAP"), received.toString());
        listener.close();
    }

    @Test
    void TrapSocketLogsAMissingConfigFile() throws Exception {
        TestTools.ResetFolder();
        Files.delete(Paths.get("core_config.conf"));
        MainDialog dialog = new MainDialog();

        try {
            // Only the journal line is checked, not whether the constructor throws.
            new TrapSocket(dialog);
        } catch (Exception e) {
            // no address to listen on
        }

        assertTrue(TestTools.Read(TestTools.CORE_JOURNAL).contains("TrapSocket: GetSetting_HostAddress(): java.io.FileNotFoundException"));
    }
}
