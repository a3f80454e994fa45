/*
 * Checks Journal on its own: how the two journals roll over ten numbered files, how records of a
 * date range are read back from the network journal, and how a journal is cleared. Both journal
 * folders are emptied before each test, so every test starts with no files.
 */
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
        // The dialog builds its own Journal, and each test builds another on the same folders.
        dialog = new MainDialog();
    }

    @BeforeEach
    void EmptyJournals() throws Exception {
        for (String name : new String[] {"journal_network", "journal_core"}) {
            // createDirectories does nothing if the folder exists; the loop below then deletes
            // every file in it.
            Files.createDirectories(Paths.get(name));
            for (File f : new File(name).listFiles()) f.delete();
        }
    }

    @Test
    void EachJournalFillsTenNumberedFilesThenDropsTheOldest() throws Exception {
        Journal journal = new Journal(dialog);
        // A 10-byte limit fits exactly one record per file.
        journal.max_file_size = 10;

        // each record is 10 bytes with its line end, so it fills its file
        for (int i = 1; i <= 11; i++) {
            journal.AddNetworkJournalRecord(String.format("record %02d", i));
            journal.AddCoreJournalRecord(String.format("record %02d", i));
        }

        for (String name : new String[] {"journal_network", "journal_core"}) {
            // Eleven records in ten files: record 01 is dropped and the rest stay in order, 02 in
            // file 0 through 11 in file 9.
            assertEquals(10, new File(name).list().length);
            assertEquals("record 02", TestTools.Read(name + "/" + name + "-0.txt").trim());
            assertEquals("record 10", TestTools.Read(name + "/" + name + "-8.txt").trim());
            assertEquals("record 11", TestTools.Read(name + "/" + name + "-9.txt").trim());
        }
    }

    @Test
    void DateRangeIsExclusiveAtBothEndsAndSkipsLinesItCannotParse() throws Exception {
        // A line with no date and a line whose date lacks the time part are both skipped, not
        // treated as errors.
        Files.write(Paths.get("journal_network/journal_network-0.txt"), (
                "2026-01-01 10:00:00:000 = RACK_FOUND; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;\n"
                + "no date here\n"
                + "2026-01-01 11:00:00:000 = RACK_LOST; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;\n"
                + "2026-13-45 = ALARM_ON;\n"
                + "2026-01-01 12:00:00:000 = RACK_FOUND; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;\n").getBytes());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

        // The range starts and ends exactly on the first and last record, and both are left out.
        ArrayList<String> records = new Journal(dialog).GetJournalFilesRecords(
                sdf.parse("2026-01-01 10:00:00:000"), sdf.parse("2026-01-01 12:00:00:000"));

        assertEquals(Arrays.asList("2026-01-01 11:00:00:000 = RACK_LOST; NONE; NONE; 127.0.0.2; A; 0; 0; NONE;"), records);
    }

    @Test
    void RecordsComeInTheOrderOfTheFilesAndInCp1251() throws Exception {
        ArrayList<String> expected = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String record = "2026-01-01 1" + i + ":00:00:000 = ALARM_ON; \u0422\u0415\u041c\u041f; 0; 127.0.0.2; A; 3; 154; C;";
            // Each file gets one record, at hours 10 to 19, written in Cp1251 with a Cyrillic
            // field; equality below shows it is read back as Cp1251.
            Files.write(Paths.get("journal_network/journal_network-" + i + ".txt"), (record + "\n").getBytes("Cp1251"));
            if (i < 9) expected.add(record);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

        // the record of file 9 is past the range
        ArrayList<String> records = new Journal(dialog).GetJournalFilesRecords(
                sdf.parse("2026-01-01 09:00:00:000"), sdf.parse("2026-01-01 19:00:00:000"));

        // The records come back in file order, 0 to 8.
        assertEquals(expected, records);
    }

    @Test
    void ClearingAJournalEmptiesItsNumberedFiles() throws Exception {
        Journal journal = new Journal(dialog);
        journal.max_file_size = 10;
        for (int i = 1; i <= 11; i++) journal.AddNetworkJournalRecord(String.format("record %02d", i));

        // "NETWORK" selects the network journal; once cleared, the next record starts again at
        // file 0, and that file is the only one left.
        journal.ClearJournal("NETWORK");
        journal.AddNetworkJournalRecord("record 12");

        assertEquals(Arrays.asList("journal_network-0.txt"), Arrays.asList(new File("journal_network").list()));
        assertEquals("record 12", TestTools.Read(TestTools.NETWORK_JOURNAL).trim());
    }
}
