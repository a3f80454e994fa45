package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JournalTest {

    static MainDialog dialog;

    @BeforeAll
    static void Start() throws Exception {
        TestTools.ResetFolder();
        dialog = new MainDialog();
    }

    @BeforeEach
    void EmptyJournals() throws Exception {
        for (String name : new String[] {"journal_network", "journal_core"}) {
            Files.createDirectories(Paths.get(name));
            for (File f : new File(name).listFiles()) f.delete();
        }
    }

    @Test
    void EachJournalFillsTenNumberedFilesThenDropsTheOldest() throws Exception {
        Journal journal = new Journal(dialog);
        journal.max_file_size = 10;

        // each record is 10 bytes with its line end, so it fills its file
        for (int i = 1; i <= 11; i++) {
            journal.AddNetworkJournalRecord(String.format("record %02d", i));
            journal.AddCoreJournalRecord(String.format("record %02d", i));
        }

        for (String name : new String[] {"journal_network", "journal_core"}) {
            assertEquals(10, new File(name).list().length);
            assertEquals("record 02", TestTools.Read(name + "/" + name + "-0.txt").trim());
            assertEquals("record 10", TestTools.Read(name + "/" + name + "-8.txt").trim());
            assertEquals("record 11", TestTools.Read(name + "/" + name + "-9.txt").trim());
        }
    }

    @Test
    void DateRangeIsExclusiveAtBothEndsAndSkipsLinesItCannotParse() throws Exception {
        Files.write(Paths.get("journal_network/journal_network-0.txt"), (
                "2026-01-01 10:00:00:000 = RACK_FOUND; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;\n"
                + "no date here\n"
                + "2026-01-01 11:00:00:000 = RACK_LOST; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;\n"
                + "2026-13-45 = ALARM_ON;\n"
                + "2026-01-01 12:00:00:000 = RACK_FOUND; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;\n").getBytes());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

        ArrayList<String> records = new Journal(dialog).GetJournalFilesRecords(
                sdf.parse("2026-01-01 10:00:00:000"), sdf.parse("2026-01-01 12:00:00:000"));

        assertEquals(Arrays.asList("2026-01-01 11:00:00:000 = RACK_LOST; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;"), records);
    }
}
