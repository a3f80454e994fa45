package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void StartSendsTheStartUpTrapsAndLogsThemInTheCoreJournal() throws Exception {
        TestTools.ResetFolder();

        MainClass.main(new String[0]);

        assertTrue(TestTools.WaitFor(TestTools.CORE_JOURNAL, "SNMP Trap sent v1", 10000));
        assertTrue(TestTools.Read(TestTools.CORE_JOURNAL).contains("SNMP Trap v2csent"));
    }
}
