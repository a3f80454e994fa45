/*
 * Keeps two rotating text journals, network and core, each a folder of at most ten numbered Cp1251
 * files holding one record per line. Appends go through GetNetworkFileForWriting or
 * GetCoreFileForWriting, which pick the highest-numbered file, move to the next number once that
 * file reaches max_file_size, and shift all files down one number when the tenth is full.
 * GetRecords reads the network journal back through GetJournalFilesRecords for a time window,
 * parses each record's "; "-separated fields into a Message body and writes it to the socket given
 * earlier through SetSocketTCP. Every public method is synchronized on the instance, so appends,
 * rotation, clearing and reads on one Journal never interleave. Errors are printed and passed to
 * the dialog's log instead of being thrown.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Journal 
{


    /**
     * Relative folder names resolve against the process's working directory; the path lookups
     * create them on demand.
     */
    public final String DEFAULT_JOURNAL_NETWORK_FOLDER_NAME = "journal_network";
    public final String DEFAULT_JOURNAL_CORE_FOLDER_NAME    = "journal_core";
    
    /**
     * These plain file names are not used: each journal is its numbered files.
     */
    public final String DEFAULT_NETWORK_JOURNAL_FILENAME = "journal_network.txt";
    public final String DEFAULT_TEST_NETWORK_JOURNAL_FILENAME = "journal_network_test.txt";
    public final String DEFAULT_CORE_JOURNAL_FILENAME    = "journal_core.txt";


    /**
     * Core journal files are named this prefix, one digit and JCEXT, giving journal_core-0.txt to
     * journal_core-9.txt; the prefix is 13 characters, so accepted names are 18 characters long.
     */
    public final String JCNAME = "journal_core-";
    public final String JCEXT = ".txt";
     
    /**
     * Network journal files use this prefix, one digit and JNEXT; the prefix is 16 characters, so
     * an accepted name such as journal_network-3.txt is 21 characters long.
     */
    public final String JNNAME = "journal_network-";
    public final String JNEXT = ".txt";

    
    /**
     * Every error, and each record sent by GetRecords, is logged through this dialog as well as to
     * standard output.
     */
    public MainDialog dialog;
    
    /**
     * Stays null until SetSocketTCP gets a non-null socket; while null, GetRecords still parses
     * records but sends nothing.
     */
    Socket_TCP socket_tcp;
    
    /**
     * 1048576 bytes. The size is checked before each append, not after, so a file can pass this
     * limit by up to one record before writing moves to the next number.
     */
    long max_file_size = 1024 * 1024;
    
    
    /**
     * No file or folder is touched here; folders are created on the first path lookup.
     */
    public Journal(MainDialog d)
    {
        dialog = d;
        
        socket_tcp = null;
    }
    

    public void SetSocketTCP(Socket_TCP socket)
    {
        // A null argument leaves any earlier socket in place and only logs the attempt.
        if(socket!=null)
            socket_tcp = socket;
        else
        {
            System.out.println("Journal.SetSocketTCP() -> INVALID SOCKET ");
            dialog.AddLogRecord("Journal.SetSocketTCP() -> INVALID SOCKET ");
        }
    }
    
    
    public synchronized void AddRecords(ArrayList<String> lines)
    {
        
    }
    
    
    public synchronized void AddNetworkJournalRecord(String line)
    {
 
        try
        {
            // The path is worked out again for every record, so rotation can happen in this call
            // just before the append; the true flag appends instead of truncating.
            FileOutputStream fileOutputStream = new FileOutputStream(GetNetworkFileForWriting(), true);
            BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(fileOutputStream,"Cp1251"));
        
            try
            {        
                // One record per line. A record that is an empty string would leave a blank line,
                // and GetJournalFilesRecords stops reading a file at its first blank line, hiding
                // every later record in that file.
                bufferedWriter.write(line);
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
            catch(IOException ex)
            {
                System.out.println("Journal.AddRecords() -> journal file write : " + ex);
                dialog.AddLogRecord("Journal.AddRecords() -> journal file write : " + ex);
            }
            finally
            {
                try
                {        
                    bufferedWriter.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.AddRecords() -> journal file close : " + ex);
                    dialog.AddLogRecord("Journal.AddRecords() -> journal file close : " + ex);
                }
                
                try
                {        
                    fileOutputStream.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.AddRecords() -> journal file close : " + ex);
                    dialog.AddLogRecord("Journal.AddRecords() -> journal file close : " + ex);
                }
            }
        }
        catch(Exception e)
        {
            // Also reached when GetNetworkFileForWriting returned an empty path, since opening a
            // FileOutputStream on an empty name throws FileNotFoundException.
            System.out.println("Journal.AddRecords() -> journal file open : " + e);
            dialog.AddLogRecord("Journal.AddRecords() -> journal file open : " + e);
        }
    }
    
    
    public synchronized String GetNetworkFileForWriting()
    {
        // Returned only when an exception is caught below.
        String full_path = "";

 
        // -1 means no numbered file has been found yet.
        int maxIdx = -1;
        
        try
        {
            File folder = new File(DEFAULT_JOURNAL_NETWORK_FOLDER_NAME);
            // mkdirs creates any missing parent folders as well.
            if(!(folder.exists() && folder.isDirectory()))
                folder.mkdirs();
        
            // listFiles returns null when the path is still not a directory; the length access
            // then throws and the catch below returns an empty path.
            File[] listOfFiles = folder.listFiles(); 
            File last_file = null;

            for (int i = 0; i < listOfFiles.length; i++) 
            {
                if (listOfFiles[i].isFile())
                {
                    String filename = listOfFiles[i].getName().toLowerCase();

                    // Only names of prefix, one character and extension pass, after lower-casing:
                    // journal_network-3.txt (21 characters) is accepted, journal_network-12.txt
                    // (22) is ignored, so indices are limited to a single digit.
                    if (filename.length() == JNNAME.length() + 1 + JNEXT.length())
                    {
                        // With the extension removed, the character right after the prefix must be
                        // a digit; removing the prefix then leaves exactly that digit.
                        filename = filename.replaceFirst(JNEXT, "");

                        if (filename.length() == JNNAME.length() + 1)
                        {
                            if (Character.isDigit(filename.charAt(JNNAME.length())))
                            {
                                filename = filename.replaceFirst(JNNAME, "");
                                if (filename.length() == 1)
                                {
                                    if (Character.isDigit(filename.charAt(0)))
                                    {
                                        // A single digit, so Idx is always 0 to 9.
                                        int Idx = Integer.parseInt(filename);

                                        // Keeps the highest index and its File so its size can be
                                        // checked below.
                                        if (maxIdx < Idx)
                                        {
                                            maxIdx = Idx;
                                            last_file = listOfFiles[i];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            
            // Trace: files 0 to 3 with file 3 under 1 MiB gives 3, so appends continue there; file
            // 3 at 1 MiB or more gives 4; no numbered file gives 0. Only a full file 9 gives 10
            // and reaches the rotation below.
            if (maxIdx >= 0 && last_file != null)
            {
                if (last_file.length() >= max_file_size)
                    maxIdx++;
            }
            else
                maxIdx = 0;
            
            // top file is not filled and will be used for writing 
            if (maxIdx < 10)
            {
                // The returned file need not exist yet: the appending FileOutputStream in the
                // caller creates it.
                String logfile_full_name = JNNAME + String.valueOf(maxIdx) + JNEXT;
                String logfile_full_path = DEFAULT_JOURNAL_NETWORK_FOLDER_NAME + File.separator + logfile_full_name;

                return logfile_full_path;
            }

            // Need to delete oldest file and rename all others
            for (int i = 1; i < 10; i++)
            {
                // Trace of the shift: at i=1 file 0 is deleted and 1 is renamed to 0; from i=2 on,
                // the target name was vacated by the step before, so the delete finds nothing and
                // each file moves down one, 2 to 1 and so on up to 9 to 8. The oldest records are
                // lost and name 9 becomes free.
                String logfile_full_name0 = JNNAME + String.valueOf(i - 1) + JNEXT;
                String logfile_full_path0 = DEFAULT_JOURNAL_NETWORK_FOLDER_NAME  + File.separator + logfile_full_name0;

                String logfile_full_name1 = JNNAME + String.valueOf(i) + JNEXT;
                String logfile_full_path1 = DEFAULT_JOURNAL_NETWORK_FOLDER_NAME + File.separator + logfile_full_name1;

                File logfile0 = new File(logfile_full_path0);
                File logfile1 = new File(logfile_full_path1);

                if (logfile0.exists() && logfile0.isFile())
                    logfile0.delete();

                if (logfile1.exists() && logfile1.isFile())
                    logfile1.renameTo(logfile0);
            }

            // return newest file to write
            String logfile_full_name = JNNAME + String.valueOf(9) + JNEXT;
            // After the shift no file 9 exists, so the next append starts it empty.
            String logfile_full_path = DEFAULT_JOURNAL_NETWORK_FOLDER_NAME  + File.separator + logfile_full_name;

            return logfile_full_path;
        }
        catch(Exception ex)
        {
            System.out.println("Journal.GetNetworkFileForWriting() -> invalid folder structure : " + ex);
            dialog.AddLogRecord("Journal.GetNetworkFileForWriting() -> invalid folder structure : " + ex);
        } 
        
        
        // Empty only when the catch above ran.
        return full_path;
    }


    /**
     * Reads only the network journal and returns the lines whose timestamps lie strictly between
     * d_start and d_end, oldest file first; it returns null for an empty folder and otherwise a
     * list, possibly empty.
     */
    public synchronized ArrayList<String> GetJournalFilesRecords(Date d_start, Date d_end)
    {
        ArrayList<String> found_records = new ArrayList<String>();
        
        try
        {        
            File folder = new File(DEFAULT_JOURNAL_NETWORK_FOLDER_NAME);
            // listFiles returns null when the folder does not exist; the sort then throws, and the
            // outer catch ends with an empty list rather than null.
            File[] listOfFiles = folder.listFiles();
            // listFiles may list the files in any order: by name, the oldest comes first
            Arrays.sort(listOfFiles);

            
            // must be one journal file at least
            if(listOfFiles.length==0)
            {
                // Callers get null here but an empty list when nothing matches; GetRecords' loop
                // throws on null and logs it in its own catch.
                return null;
            }    
            
            int i=0;
            
            // Every listed entry is opened, not only the numbered files. Any failure to open one
            // throws past the inner try into the outer catch, which ends the scan with the records
            // already gathered.
            for (i = 0; i < listOfFiles.length; i++) 
            {
                File currentFile = listOfFiles[i];
        
                ArrayList<String> fileStrings = new ArrayList<String>();

                
                // read content of current log file, written in Cp1251
                FileReader fileReader = new FileReader(currentFile.getPath(), Charset.forName("Cp1251"));

                BufferedReader bufferedReader = new BufferedReader(fileReader);

                try
                {
                    String s = "";

                    // readLine drops the line separator, so the check sees only the record text.
                    while((s = bufferedReader.readLine()) != null)
                    {
                        if(s.length()>0)
                            fileStrings.add(s);
                        else
                            break; // an empty line ends the records
                    }                    

                    fileReader.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.GetJournalFilesRecords() -> journal file read : " + ex);
                    dialog.AddLogRecord("Journal.GetJournalFilesRecords() -> journal file read : " + ex);
                }
                finally
                {
                    try
                    {        
                        bufferedReader.close();
                    }
                    catch(IOException ex)
                    {
                        System.out.println("Journal.GetJournalFilesRecords() -> journal file close : " + ex);
                        dialog.AddLogRecord("Journal.GetJournalFilesRecords() -> journal file close : " + ex);
                    }

                    try
                    {        
                        fileReader.close();
                    }
                    catch(IOException ex)
                    {
                        System.out.println("Journal.GetJournalFilesRecords() -> journal file close : " + ex);
                        dialog.AddLogRecord("Journal.GetJournalFilesRecords() -> journal file close : " + ex);
                    }
                }
                
                
                // we have kind of unformated data in fileStrings 
                // we need to detect date of each line and goes wild out of loop when
                // detect date after d_end
                
                for (String file_str : fileStrings) // go thro all stings in file                 
                {
                    // determine date of current journal string
                    // each record starts with the date (yyyy-MM-dd HH:mm:ss:SSS) followed by '='
                    
                    int file_date_end_index = 0;
                    
                    // Searches for the first '='; with none, the index stays 0, the date string is
                    // empty, parsing throws and the line is logged and skipped.
                    for (int j = 0; j < file_str.length(); j++)
                    {
                        if(file_str.charAt(j)=='=')
                        {
                            file_date_end_index = j;
                            break;
                        }    
                    }

                    String file_date_string = file_str.substring(0, file_date_end_index);                
                    
                    try
                    {
                        // The pattern must match the one the records were written with, or every
                        // line fails here and is logged.
                        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss:SSS");
                        Date file_date = sdf.parse(file_date_string);
                        
                        // Both bounds are exclusive: a record stamped exactly at d_start or at
                        // d_end is not returned, and one at d_end does not stop the scan either.
                        if( file_date.after(d_start) && file_date.before(d_end) ) 
                            found_records.add(file_str);
                        
                        // Stops at the first record later than d_end. This relies on records being
                        // in ascending time order across the files, sorted by name above.
                        if( file_date.after(d_end) ) 
                            return found_records;
                    }
                    catch(Exception e)
                    {
                        System.out.println("Journal.GetJournalFilesRecords() -> journal file date convertion invalid format : " + e);
                        dialog.AddLogRecord("Journal.GetJournalFilesRecords() -> journal file date convertion invalid format : " + e);
                    }
                }                
            }
        }
        catch(Exception ex)
        {
            System.out.println("Journal.GetNetworkFileForWriting() -> invalid folder structure : " + ex);
            dialog.AddLogRecord("Journal.GetNetworkFileForWriting() -> invalid folder structure : " + ex);
        } 
                
        
        
        // Reached when every file was read without meeting a record later than d_end.
        return found_records;
    }


    
    
    /**
     * Works like GetNetworkFileForWriting, on the core folder and the JCNAME and JCEXT names; see
     * there for the index search, the size check and the shift of files when number 9 is full.
     */
    public synchronized String GetCoreFileForWriting()
    {
        String full_path = "";

 
        int maxIdx = -1;
        
        try
        {
            File folder = new File(DEFAULT_JOURNAL_CORE_FOLDER_NAME);
            if(!(folder.exists() && folder.isDirectory()))
                folder.mkdirs();
        
            File[] listOfFiles = folder.listFiles(); 
            File last_file = null;

            for (int i = 0; i < listOfFiles.length; i++) 
            {
                if (listOfFiles[i].isFile())
                {
                    String filename = listOfFiles[i].getName().toLowerCase();

                    // Accepts 18-character names only, such as journal_core-4.txt.
                    if (filename.length() == JCNAME.length() + 1 + JCEXT.length())
                    {
                        filename = filename.replaceFirst(JCEXT, "");

                        if (filename.length() == JCNAME.length() + 1)
                        {
                            if (Character.isDigit(filename.charAt(JCNAME.length())))
                            {
                                filename = filename.replaceFirst(JCNAME, "");
                                if (filename.length() == 1)
                                {
                                    if (Character.isDigit(filename.charAt(0)))
                                    {
                                        int Idx = Integer.parseInt(filename);

                                        if (maxIdx < Idx)
                                        {
                                            maxIdx = Idx;
                                            last_file = listOfFiles[i];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            
            // Same choice as the network version: stay on the highest file, move to the next once
            // it reaches max_file_size, start at 0 with no file.
            if (maxIdx >= 0 && last_file != null)
            {
                if (last_file.length() >= max_file_size)
                    maxIdx++;
            }
            else
                maxIdx = 0;
            
            // top file is not filled and will be used for writing 
            if (maxIdx < 10)
            {
                String logfile_full_name = JCNAME + String.valueOf(maxIdx) + JCEXT;
                String logfile_full_path = DEFAULT_JOURNAL_CORE_FOLDER_NAME + File.separator + logfile_full_name;

                return logfile_full_path;
            }

            // Need to delete oldest file and rename all others
            for (int i = 1; i < 10; i++)
            {
                // The same downward shift as the network version: 0 is deleted, then 1 to 9 move
                // to 0 to 8.
                String logfile_full_name0 = JCNAME + String.valueOf(i - 1) + JCEXT;
                String logfile_full_path0 = DEFAULT_JOURNAL_CORE_FOLDER_NAME  + File.separator + logfile_full_name0;

                String logfile_full_name1 = JCNAME + String.valueOf(i) + JCEXT;
                String logfile_full_path1 = DEFAULT_JOURNAL_CORE_FOLDER_NAME + File.separator + logfile_full_name1;

                File logfile0 = new File(logfile_full_path0);
                File logfile1 = new File(logfile_full_path1);

                if (logfile0.exists() && logfile0.isFile())
                    logfile0.delete();

                if (logfile1.exists() && logfile1.isFile())
                    logfile1.renameTo(logfile0);
            }

            // return newest file to write
            String logfile_full_name = JCNAME + String.valueOf(9) + JCEXT;
            // Name 9 is free after the shift, so the next append creates it.
            String logfile_full_path = DEFAULT_JOURNAL_CORE_FOLDER_NAME  + File.separator + logfile_full_name;

            return logfile_full_path;
        }
        catch(Exception ex)
        {
            System.out.println("Journal.GetCoreFileForWriting() -> invalid folder structure : " + ex);
            dialog.AddLogRecord("Journal.GetCoreFileForWriting() -> invalid folder structure : " + ex);
        } 
        
        
        // Empty only after a caught exception; AddCoreJournalRecord then fails to open it and logs
        // that.
        return full_path;
    }

   
    /**
     * The core counterpart of AddNetworkJournalRecord: it picks the path through
     * GetCoreFileForWriting and appends one Cp1251 line.
     */
    public synchronized void AddCoreJournalRecord(String line)
    {
 
        try
        {
            // Rotation, if due, happens inside this call before the file is opened in append mode.
            FileOutputStream fileOutputStream = new FileOutputStream(GetCoreFileForWriting(), true);
            BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(fileOutputStream,"Cp1251"));
        
            try
            {        
                bufferedWriter.write(line);
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
            catch(IOException ex)
            {
                System.out.println("Journal.AddRecords() -> journal file write : " + ex);
                dialog.AddLogRecord("Journal.AddRecords() -> journal file write : " + ex);
            }
            finally
            {
                try
                {        
                    bufferedWriter.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.AddRecords() -> journal file close : " + ex);
                    dialog.AddLogRecord("Journal.AddRecords() -> journal file close : " + ex);
                }
                
                try
                {        
                    fileOutputStream.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.AddRecords() -> journal file close : " + ex);
                    dialog.AddLogRecord("Journal.AddRecords() -> journal file close : " + ex);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("Journal.AddRecords() -> journal file open : " + e);
            dialog.AddLogRecord("Journal.AddRecords() -> journal file open : " + e);
        }
    }

   
    
    
    /**
     * Any type other than "CORE" clears the network journal. A null type throws, and the exception
     * is caught and logged.
     */
    public synchronized void ClearJournal(String type)
    {
        try
        {
            FileOutputStream fileOutputStream;
        
            BufferedWriter bufferedWriter;
            
            
            // The comparison is case-sensitive, so "core" clears the network journal.
            if(type.equals("CORE"))
            {
                // Numbered files 1 to 9 are deleted. Opening file 0 without append truncates it to
                // zero length, and writing starts there again.
                for (int i = 1; i < 10; i++) new File(DEFAULT_JOURNAL_CORE_FOLDER_NAME + File.separator + JCNAME + i + JCEXT).delete();
                // Opening without the append flag is what empties file 0. The folder must exist,
                // otherwise this throws and the outer catch logs it, after the deletes above have
                // already run.
                fileOutputStream = new FileOutputStream(DEFAULT_JOURNAL_CORE_FOLDER_NAME + File.separator + JCNAME + 0 + JCEXT);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream,"Cp1251"));
            }
            else
            {
                // Same as the core branch: files 1 to 9 are deleted and file 0 is truncated.
                for (int i = 1; i < 10; i++) new File(DEFAULT_JOURNAL_NETWORK_FOLDER_NAME + File.separator + JNNAME + i + JNEXT).delete();
                fileOutputStream = new FileOutputStream(DEFAULT_JOURNAL_NETWORK_FOLDER_NAME + File.separator + JNNAME + 0 + JNEXT);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream,"Cp1251"));
            }
                
        
            try
            {        
                // Writes nothing. Afterwards the next path lookup finds only file 0 at length 0
                // and appends there.
                bufferedWriter.write("");
                bufferedWriter.flush();
            }
            catch(IOException ex)
            {
                System.out.println("Journal.AddRecords() -> journal file write : " + ex);
                dialog.AddLogRecord("Journal.AddRecords() -> journal file write : " + ex);
            }
            finally
            {
                try
                {        
                    bufferedWriter.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.AddRecords() -> journal file close : " + ex);
                    dialog.AddLogRecord("Journal.AddRecords() -> journal file close : " + ex);
                }
                
                try
                {        
                    fileOutputStream.close();
                }
                catch(IOException ex)
                {
                    System.out.println("Journal.AddRecords() -> journal file close : " + ex);
                    dialog.AddLogRecord("Journal.AddRecords() -> journal file close : " + ex);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("Journal.AddRecords() -> journal file open : " + e);
            dialog.AddLogRecord("Journal.AddRecords() -> journal file open : " + e);
        }
    }
    
    
    
    
    
    /**
     * Fetches the network records between the two dates, rebuilds each record as a Message with
     * the sender IP from gui in its header, and writes it to socket_tcp. Fields are read in a
     * fixed order, each one ending at the next ';'.
     */
    public synchronized void GetRecords(Date d_start, Date d_end, Gui gui)
    {
        try
        {        
            // Null when the network folder is empty; the loop below then throws and the inner
            // catch logs it.
            ArrayList<String> found_Strings = GetJournalFilesRecords(d_start, d_end);

            
            try
            {
                // go throw all strings in found_strings
                for (String found_line : found_Strings)
                {
                    // Each field loop below starts at end_record_index, scans to its delimiter and
                    // moves end_record_index past it; a field whose delimiter is missing leaves
                    // end_record_index unchanged.
                    int i = 0;
                    // declare all data needed for conversion from string to message
                    int end_record_index = 0;

                    // common part
                    int full_message_length = 0;

                    // Every field keeps its 0 default when it is not found or fails to parse, and
                    // the message is still built and sent with that 0.
                    short year = 0;
                    short month = 0;
                    short day = 0;

                    short hours = 0;
                    short minutes = 0;
                    short seconds = 0;

                    short event_type = 0;

                    // alarm specific
                    short alarm_name_length = 0;
                    // Empty arrays let the copy loops below write nothing when a name field is
                    // missing.
                    short[] alarm_name = new short[0];
                    short alarm_index = 0;

                    // rack unique data
                    short ip_b1 = 0;
                    short ip_b2 = 0;
                    short ip_b3 = 0;
                    short ip_b4 = 0;

                    // card unique data
                    short rack_name_length = 0;
                    short[] rack_name = new short[0];
                    short slot = 0;
                    short card_code_b1 = 0;
                    short card_code_b2 = 0;
                    short card_code_b3 = 0;
                    short card_code_b4 = 0;
                    short card_name_length = 0;
                    short[] card_name = new short[0];

                        
                    // parse line and colect all data to fill Message structure
                    // the format of record is:
                    // date time=event_type; alarm_name; alarm_index; ip; rack_name; slot; card_code; card_name;
                    
                    
                    

                    // date
                    i = 0;

                    // The date is the text before the first space, split on '-' into year, month
                    // and day in that order.
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ' ')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            // The next field, the time, starts just after the space.
                            end_record_index = i + 1; // + ' '

                            try
                            {
                                String[] date_string_array = field_string.split("-");

                                year = Short.parseShort(date_string_array[0], 10);
                                month = Short.parseShort(date_string_array[1], 10);
                                day = Short.parseShort(date_string_array[2], 10);
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line date convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line date convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }

                    // Each count added to full_message_length is checked against the body slots in
                    // the worked example at the header size below.
                    full_message_length += 4;



                    i = end_record_index;

                    // time
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        // The time runs from after the space to '='. The substring stops one
                        // character short of '=', but only the first three ':' parts are read, so
                        // for a time written as HH:mm:ss:SSS the milliseconds and that dropped
                        // character are ignored.
                        if (ch == '=')
                        {
                            String field_string = found_line.substring(end_record_index, i - 1);
                            // The event type starts right after '=', with no skipped space.
                            end_record_index = i + 1; // + '='

                            try
                            {
                                String[] time_string_array = field_string.split(":");

                                hours = (short)Integer.parseInt(time_string_array[0], 10);
                                minutes = (short)Integer.parseInt(time_string_array[1], 10);                    
                                seconds = (short)Integer.parseInt(time_string_array[2], 10);
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line time convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line time convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }

                    full_message_length += 3;


                    i = end_record_index;



                    // event_type
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            // Spaces are removed only from this field, so the names compared below
                            // must match exactly otherwise.
                            field_string = field_string.replace(" ", ""); // remove all spaces                        

                            // Skips "; ", so every field must be followed by ';' and exactly one
                            // space; with any other spacing the next field starts at the wrong
                            // character.
                            end_record_index = i + 2; // + '; '


                            try
                            {
                                // The LOST names both give 3 and the FOUND names both give 4, so
                                // rack and card events share a code here.
                                if(field_string.equals("ALARM_ON")) event_type = 1;
                                if(field_string.equals("ALARM_OFF")) event_type = 2;

                                if(field_string.equals("RACK_LOST")) event_type = 3;
                                if(field_string.equals("RACK_FOUND")) event_type = 4;

                                if(field_string.equals("CARD_LOST")) event_type = 3;
                                if(field_string.equals("CARD_FOUND")) event_type = 4;

                                // 0 means no name matched; it is logged but the record is still
                                // sent with event type 0.
                                if(event_type==0)
                                {
                                    System.out.println("Journal.GetRecords() -> journal file line event_type convertion invalid format : " + field_string);
                                    dialog.AddLogRecord("Journal.GetRecords() -> journal line event_type convertion invalid format : " + field_string);
                                }
                                
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line event_type convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line event_type convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }

                    full_message_length += 1;


                    i = end_record_index;



                    
                    // alarm common fields
                    
                    // alarm_name
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            // The name keeps any inner and surrounding spaces, since it is not
                            // trimmed.
                            String field_string = found_line.substring(end_record_index, i);
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                // The name goes out in Cp1251, as the journal holds it, so the name
                                // length is in bytes. Bytes above 0x7F become negative shorts in
                                // the copy below.
                                byte[] byte_array = field_string.getBytes("Cp1251");
                                
                                // The byte count, not the character count, becomes the length
                                // slot; both are the same for Cp1251, which encodes each character
                                // in one byte.
                                alarm_name_length = (short)byte_array.length;
                                full_message_length += 1;

                                alarm_name = new short[byte_array.length];
                                // The name adds one slot for its length plus one per byte, and
                                // only when the conversion succeeds.
                                full_message_length += byte_array.length;

                                for(int j=0;j<byte_array.length;j++)
                                    alarm_name[j] = byte_array[j];
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line alarm_name convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line alarm_name convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }


                    
                    
                    // CONCRETE ALARM DATA
                    i = end_record_index;



                    // alarm_index
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                // Only the low 8 bits are kept: 300 becomes 44 and -1 becomes 255.
                                alarm_index = (short)(0xFF & (Integer.parseInt(field_string)));
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line alarm_name convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line alarm_name convertion invalid format : " + e);
                            }

                            
                           
                            break;
                        }

                        i++;
                    }

                    full_message_length += 1;


                    i = end_record_index;
                    
                    

                    
                   
                    // rack unique data
                    // IP
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                // The dot is escaped because split takes a regular expression.
                                // With fewer than four parts the index access throws; the bytes
                                // already parsed keep their values and the rest stay 0.
                                String[] ip_string_array = field_string.split("\\.");


                                ip_b1 = (short)Integer.parseInt(ip_string_array[0], 10);
                                ip_b2 = (short)Integer.parseInt(ip_string_array[1], 10);
                                ip_b3 = (short)Integer.parseInt(ip_string_array[2], 10);
                                ip_b4 = (short)Integer.parseInt(ip_string_array[3], 10);
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line ip-address convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal file line ip-address convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }

                    // Four slots are counted whether or not the address parsed.
                    full_message_length += 4;

                    
                    i = end_record_index;
                    
                    
                    // rack_name
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            // Parsed like alarm_name: one slot for the byte count and one per
                            // Cp1251 byte.
                            String field_string = found_line.substring(end_record_index, i);
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                byte[] byte_array = field_string.getBytes("Cp1251");
                                
                                rack_name_length = (short)byte_array.length;
                                full_message_length += 1;

                                rack_name = new short[byte_array.length];
                                full_message_length += byte_array.length;

                                for(int j=0;j<byte_array.length;j++)
                                    rack_name[j] = byte_array[j];
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line alarm_name convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line alarm_name convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }
                    

                    i = end_record_index;
                    
                    
                    // CONCRETE CARD DATA
                    // slot_number
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            field_string.replace(" ", "");
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                // The field must be a plain decimal number; anything else leaves
                                // slot at 0 and logs it.
                                slot = (short)Integer.parseInt(field_string, 10);
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line slot_number convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line slot_number convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }

                    full_message_length += 1;


                    i = end_record_index;
                    
                    
                    // card_code
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        if (ch == ';')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            field_string.replace(" ", "");
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                // Example: 16909060, which is 0x01020304, gives bytes 1, 2, 3 and
                                // 4.
                                int n_card_code = Integer.parseInt(field_string, 10);
                                
                                // The top byte is not masked, so a negative code gives a negative
                                // first byte from the sign-extending shift, for example -1 gives
                                // -1, 255, 255, 255.
                                card_code_b1 = (short)(n_card_code >> 24);
                                card_code_b2 = (short)((n_card_code>>16)&0xFF);
                                card_code_b3 = (short)((n_card_code>>8)&0xFF);
                                card_code_b4 = (short)(n_card_code&0xFF);
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line slot_number convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line slot_number convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }

                    full_message_length += 4;
                    


                    i = end_record_index;
                    
                    
                    
                    // card_name
                    while (i < found_line.length())
                    {
                        char ch = found_line.charAt(i);

                        // The card name is the last field and is still cut at ';', so a record
                        // without a trailing ';' leaves the card name empty.
                        if (ch == ';')
                        {
                            String field_string = found_line.substring(end_record_index, i);
                            end_record_index = i + 2; // + '; '

                            try
                            {
                                byte[] byte_array = field_string.getBytes("Cp1251");
                                
                                card_name_length = (short)byte_array.length;
                                full_message_length += 1;

                                card_name = new short[byte_array.length];
                                full_message_length += byte_array.length;

                                for(int j=0;j<byte_array.length;j++)
                                    card_name[j] = byte_array[j];
                            }
                            catch(Exception e)
                            {
                                System.out.println("Journal.GetRecords() -> journal file line alarm_name convertion invalid format : " + e);
                                dialog.AddLogRecord("Journal.GetRecords() -> journal line alarm_name convertion invalid format : " + e);
                            }

                            break;
                        }

                        i++;
                    }
                    
                    
                    // --------------------------------------------------------------------
                    
                    
                    
                  
                    
                    // create raw message
                    // fill common part of all messages : header, type, datetime
                    
                    int message_index = 0;

                    // The body is filled at fixed positions 0 to 9, then at positions counted by
                    // message_index.
                    Message mess = new Message();

                    
                    // sender ip and header length
                    mess.SetToHeader(mess.POS_MESSAGE_IP1, (gui.ip[0]));
                    mess.SetToHeader(mess.POS_MESSAGE_IP2, (gui.ip[1]));
                    mess.SetToHeader(mess.POS_MESSAGE_IP3, (gui.ip[2]));
                    mess.SetToHeader(mess.POS_MESSAGE_IP4, (gui.ip[3]));
                    // Trace with name lengths 3, 2 and 4: full_message_length is
                    // 4+3+1+(1+3)+1+4+(1+2)+1+4+(1+4) = 30; slots 10 to 13 hold the alarm name, 14
                    // to 17 the IP, 18 to 20 the rack name, 21 the slot, 22 to 25 the card code
                    // and 26 to 30 the card name. The last slot is 30, so 31 slots, indices 0 to
                    // 30, hold data, matching this size.
                    mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(full_message_length+1));
                    
                    // Slot 0 holds the count of slots after it; slot 1 holds the fixed value 140.
                    mess.SetToBody(0, (short)full_message_length);
                    mess.SetToBody(1, (short)140);
                    // Day, month and year go out in the reverse of their order in the record text.
                    mess.SetToBody(2, day);
                    mess.SetToBody(3, month);
                    mess.SetToBody(4, year);
                    mess.SetToBody(5, hours);
                    mess.SetToBody(6, minutes);
                    mess.SetToBody(7, seconds);
                    mess.SetToBody(8, event_type);
                    mess.SetToBody(9, alarm_index);

                    

                    // message_index is the last body slot written; each group writes from
                    // message_index + 1 and then moves it past what it wrote.
                    message_index = 9;

                    mess.SetToBody(message_index + 1, alarm_name_length);
                    message_index++;

                    // i is reused as a counter here; the field parsing that used it is finished.
                    for(i=0;i<alarm_name_length;i++)
                        mess.SetToBody(message_index + 1 + i, alarm_name[i]);

                    // A 3-byte name moves message_index from 10 to 13, so the IP starts at slot
                    // 14.
                    message_index += alarm_name_length;


                    mess.SetToBody(message_index + 1, ip_b1);
                    mess.SetToBody(message_index + 2, ip_b2);
                    mess.SetToBody(message_index + 3, ip_b3);
                    mess.SetToBody(message_index + 4, ip_b4);

                    message_index += 4;

                    mess.SetToBody(message_index + 1, rack_name_length);
                    message_index++;

                    for(i=0;i<rack_name_length;i++)
                        mess.SetToBody(message_index + 1 + i, rack_name[i]);

                    message_index += rack_name_length;


                    mess.SetToBody(message_index + 1, slot);
                    message_index++;                

                    mess.SetToBody(message_index + 1, card_code_b1);
                    mess.SetToBody(message_index + 2, card_code_b2);
                    mess.SetToBody(message_index + 3, card_code_b3);
                    mess.SetToBody(message_index + 4, card_code_b4);

                    message_index+=4;


                    mess.SetToBody(message_index + 1, card_name_length);
                    message_index++;

                    for(i=0;i<card_name_length;i++)
                        mess.SetToBody(message_index + 1 + i, card_name[i]);

                    message_index += card_name_length;
                    
                    
                    // Without a socket the message is built and dropped with nothing logged.
                    if (socket_tcp != null)
                    {
                        socket_tcp.Write(mess);
                        
                        // Both the source line and the built message are logged for each record
                        // sent.
                        dialog.AddLogRecord("Journal.GetRecords() -> sending journal record to: [" + gui.ip_str + "] " + found_line);
                        dialog.AddLogRecord("Journal.GetRecords() -> sending journal record to: [" + gui.ip_str + "] " + ": MESSAGE = " + mess.toString());

                        System.out.println("Journal.GetRecords() -> sending journal record to: [" + gui.ip_str + "] " + found_line);
                        System.out.println("Journal.GetRecords() -> sending journal record to: [" + gui.ip_str + "] " + ": MESSAGE = " + mess.toString());
                    }
                    
                }

            }
            catch(Exception e)
            {
                // One catch covers the whole loop, so an exception not caught per field, such as
                // the null list, stops every remaining record.
                System.out.println("Journal.GetRecords() -> record parsing : " + e);
                dialog.AddLogRecord("Journal.GetRecords() -> record parsing : " + e);
            }   
        }
        catch(Exception e)
        {
            // Outer catch for failures outside the record loop.
            System.out.println("Journal.GetRecords() -> journal file open : " + e);
            dialog.AddLogRecord("Journal.GetRecords() -> journal file open : " + e);
        }
    }
    
    
    public synchronized void GetAllJournal(ArrayList<String> records_array)
    {
        
    }
    
}
