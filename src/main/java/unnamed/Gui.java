/*
 * Keeps the server side of one GUI client at a fixed IPv4 address. ProcessGUI_Message decodes the
 * client's command code in body[1] and then updates state, rewrites a settings file or sends data
 * back, while racks registered through AddObserver push their updates through
 * ProcessEvent(Message). Every reply is a Message written to the shared Socket_TCP with this
 * client's octets in the header. Most senders return at once until b_gui_ready (set by code 10 or
 * the timer task) and b_first_pulse_sent (set by the first code 130) are both true. Three text
 * files are read and rewritten in place: gui_config.conf, core_monitoring_settings.conf and
 * rack_names.conf.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.snmp4j.smi.IpAddress;

public class Gui implements ObserverObject, ObservableObject, ConfiguredObject
{
    public final long DEFAULT_TIMEOUT = 3500;
    /**
     * Milliseconds that Pulse_Thread sleeps between two pulse sends; the value goes straight to
     * Thread.sleep.
     */
    public final long DEFAULT_PULSE_FREQ = 1500;
    /**
     * Read by the three SendGUI_UserBlocksAlarmsFiles overloads and rewritten by
     * ProcessNewMonitoringSetting. It holds [a.b.c.d] section headers, each followed by ten-field
     * setting lines. Relative names like these three resolve against the process working
     * directory.
     */
    final String DEFAULT_MONITORING_SETTINGS_FILENAME = "core_monitoring_settings.conf";
    /**
     * The constructor names this file, together with ip_str, for three CoreSetting entries;
     * ProcessNewPreferredIP rewrites the preferred_rack_list line inside the [a.b.c.d] section of
     * this client.
     */
    final String DEFAULT_GUI_SETTINGS_FILENAME = "gui_config.conf";
    /**
     * Holds lines of the form "a.b.c.d = name"; SendGUI_RackNames reads it and ProcessNewRackName
     * rewrites it.
     */
    final String DEFAULT_RACK_NAMES_FILENAME = "rack_names.conf";

    /**
     * Every outgoing message leaves through Write on this socket; only SendGUI_JournalRecord
     * checks it for null before writing.
     */
    Socket_TCP socket;
    /**
     * Position in this list matters: the constructor and ReloadPreferredRacks read entries by
     * index (0 resolved_rack_list, 1 port, 2 to 7 the first six show flags, 8 preferred_rack_list,
     * 9 gui_show_pulse_messages), so adding an entry anywhere except the end shifts every one of
     * those lookups.
     */
    ArrayList<CoreSetting> settings = new ArrayList<>();
    MainDialog dialog;
    Journal journal;

    /**
     * The client's four octets, copied into POS_MESSAGE_IP1 to POS_MESSAGE_IP4 of every message
     * built here; GetIP hands out this same array.
     */
    short[] ip = new short[4];
    /**
     * Dotted text form of ip, handed to the per-client CoreSetting entries and shown in log lines.
     */
    String ip_str = "";
    /**
     * Set by a code-10 message or by MyTask; together with b_first_pulse_sent it gates most of the
     * senders.
     */
    public boolean b_gui_ready = false;
    /**
     * Set once Full_Init_Info_Thread has run SendGUI_Full_Init_Info_Timer, even when that call
     * returned at once because a handshake flag was still false.
     */
    public boolean b_full_init_info_sent = false;
    /**
     * Refreshed on every recognised client message and on every pulse sent; unknown command codes
     * leave it unchanged.
     */
    long timestamp;

    /**
     * Parsed once in the constructor from the comma-separated resolved_rack_list setting; it is
     * sent to the client as code 110 and decides which lines SendGUI_RackNames reports.
     */
    public ArrayList<IpAddress> resolved_rack_list = new ArrayList<>();
    /**
     * Racks this client wants updates from: the structure, state and user alarm senders drop data
     * for racks not listed here, and ReloadPreferredRacks rebuilds the list from the settings
     * file.
     */
    public ArrayList<IpAddress> preferred_rack_list = new ArrayList<>();

    /**
     * Racks registered through AddObserver; SendGUI_RackStructure removes a rack when its
     * structure report carries a zero length in body[4].
     */
    public ArrayList<ProflexRack> observers_racks_list = new ArrayList<>();

    /**
     * Log switches copied in the constructor from settings 2 to 7 and 9; they only choose whether
     * a message is printed and logged, never whether it is sent.
     */
    boolean show_request_messages = true;
    boolean show_rack_structure_messages = true;
    boolean show_block_structure_messages = true;
    boolean show_block_state_messages = true;
    boolean show_add_delete_rack_messages = false;
    boolean show_alarm_messages = false;
    boolean show_pulse_messages = false;

    /**
     * Set by the first code-130 message and never set back to false after construction, so that
     * path creates Pulse_Thread at most once per Gui object.
     */
    boolean b_first_pulse_sent = false;
    Pulse_Thread pulse_thread = null;

    boolean b_journal_sent = false;

    /**
     * Runs timerTask once, one second after SendGUI_Full_Init_Info schedules it.
     */
    Timer timer = new Timer();
    /**
     * A single task instance; SendGUI_Full_Init_Info is the only place in this class that
     * schedules it.
     */
    TimerTask timerTask = new MyTask();

    /**
     * Timer callback that marks the client ready and then starts the init sequence on a thread of
     * its own, so the Timer thread is not held by the sends; the sequence still returns at once if
     * no pulse has arrived yet.
     */
    public class MyTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Marking ready here lets a client that never sends code 10 still get the init info,
            // as long as it has already pulsed.
            b_gui_ready = true;
            new Full_Init_Info_Thread();
        }
    }

    Timer timer_pulse = new Timer();
    TimerTask timer_pulseTask = new MyTask_Pulse();

    public class MyTask_Pulse extends TimerTask
    {
        @Override
        public void run()
        {
        }
    }

    /**
     * Starts itself from its constructor as a low-priority daemon thread, so creating the object
     * is enough to run one full init send. Code 10 (after the first pulse), code 140 and MyTask
     * each create a new instance.
     */
    public class Full_Init_Info_Thread extends  Thread
    {
        public Full_Init_Info_Thread()
        {
            try
            {
                // setDaemon has to come before start, which otherwise raises
                // IllegalThreadStateException; as a daemon the thread does not keep the JVM
                // running.
                setDaemon(true);
                setPriority(2);
                start();
            }
            catch (Exception e) { System.out.println("GUI -> Full_Init_Info_Thread() : " + e); }
        }
        @Override
        public void run()
        {
            dialog.AddLogRecord("Gui() -> Full_Init_Info_Thread: start");
            SendGUI_Full_Init_Info_Timer();
            b_full_init_info_sent = true;
            dialog.AddLogRecord("Gui() -> Full_Init_Info_Thread: end");
        }
    }

    /**
     * Sends a pulse every 1500 ms. is_running is set true here, and MainClass clears it when the
     * client disconnects. It is started only on the first incoming pulse.
     */
    public class Pulse_Thread extends Thread
    {
            /**
             * volatile so that a false written by another thread is seen by the loop in run
             * without any locking.
             */
            volatile boolean is_running = false;
            public Pulse_Thread()
            {
                try
                {
                    // Set before start so the loop condition is already true when run begins.
                    is_running = true;
                    setDaemon(true);
                    setPriority(Thread.NORM_PRIORITY);
                    start();
                }
                catch (Exception e) { System.out.println("GUI -> Pulse_Thread() : " + e); }
            }
            @Override
            public void run()
            {
                // SendGUI_Pulse returns without sending while b_gui_ready is false, so the thread
                // can tick silently until the client is marked ready.
                while(is_running)
                {
                    try
                    {
                        SendGUI_Pulse();
                        // An interrupt is logged and the loop goes on, since is_running stays true.
                        sleep(DEFAULT_PULSE_FREQ);
                    }
                    catch (InterruptedException e) {System.out.println("GUI -> Pulse_Thread() : " + e);}

                }
            }
    }

    /**
     * Leaves dialog, journal and socket null, so only members that touch none of them can be used
     * on an object built this way.
     */
    public Gui()
    {
    }

    /**
     * Returns the field itself, not a copy; writing into the result changes this client's address
     * for every message built later.
     */
    public short[] GetIP()
    {
        return ip;
    }

    /**
     * Builds the per-client state: stores the address, registers ten settings in a fixed order,
     * loads them through GetObjectConfig, copies the show flags and parses both rack lists. Each
     * stage has its own catch, so a failed stage is logged and the later stages still run, working
     * with field defaults where values were not loaded.
     */
    public Gui(MainDialog dialog, Socket_TCP socket_tcp, short ip1, short ip2, short ip3, short ip4, short port)
    {
        try
        {
            this.dialog = dialog;
            // journal is copied from the dialog once here; a later change to dialog.journal is not
            // seen by this object.
            journal = this.dialog.journal;
            socket = socket_tcp;
            // All handshake flags start false: the client has to pulse (code 130) and be marked
            // ready before most senders do anything.
            b_gui_ready = false;
            b_first_pulse_sent = false;
            b_full_init_info_sent = false;

            ip[0] = ip1;
            ip[1] = ip2;
            ip[2] = ip3;
            ip[3] = ip4;
            ip_str = String.valueOf(ip[0]) + "." + String.valueOf(ip[1]) + "." + String.valueOf(ip[2]) + "." + String.valueOf(ip[3]);

            // timestamp starts at creation time, before any message from the client arrives.
            timestamp = System.currentTimeMillis();

            observers_racks_list.clear();

            try
            {
                settings.add(new CoreSetting("resolved_rack_list", DEFAULT_GUI_SETTINGS_FILENAME , this.ip_str));
                settings.add(new CoreSetting("port", DEFAULT_GUI_SETTINGS_FILENAME , this.ip_str));
                settings.add(new CoreSetting("gui_show_request_messages"));
                settings.add(new CoreSetting("gui_show_rack_structure_messages"));
                settings.add(new CoreSetting("gui_show_block_structure_messages"));
                settings.add(new CoreSetting("gui_show_block_state_messages"));
                settings.add(new CoreSetting("gui_show_add_delete_rack_messages"));
                settings.add(new CoreSetting("gui_show_alarm_messages"));
                settings.add(new CoreSetting("preferred_rack_list", DEFAULT_GUI_SETTINGS_FILENAME , this.ip_str));
                settings.add(new CoreSetting("gui_show_pulse_messages"));

                // Loads every entry in list order; the getValue and getValue_bool calls below
                // depend on this having run first.
                GetObjectConfig();

                // Indices follow the add order above; index 8 is preferred_rack_list, so the pulse
                // flag sits at 9. If any step in this block throws, the later flags keep their
                // initial values: true for the first four, false for the last three.
                show_request_messages = settings.get(2).getValue_bool();
                show_rack_structure_messages = settings.get(3).getValue_bool();
                show_block_structure_messages = settings.get(4).getValue_bool();
                show_block_state_messages = settings.get(5).getValue_bool();
                show_add_delete_rack_messages = settings.get(6).getValue_bool();
                show_alarm_messages = settings.get(7).getValue_bool();
                show_pulse_messages = settings.get(9).getValue_bool();
            }
            catch (Exception e)
            {
                System.out.println("Gui() -> Gui(): CoreSettings loading" + e);
                dialog.AddLogRecord("Gui() -> Gui(): CoreSettings loading" + e);
            }

            // getting resolved-IPs from strings to IpAddress list:
            try
            {
                // A value such as "a.b.c.d,e.f.g.h" yields two entries. If an entry cannot be
                // turned into an IpAddress and its constructor throws, the loop stops there;
                // addresses added before it stay in the list and the error is logged with the raw
                // setting text.
                String ip_string = settings.get(0).getValue();
                String[] ip_string_list = ip_string.split(",");
                int i = 0;
                for (i = 0; i < ip_string_list.length; i++)
                {
                    resolved_rack_list.add(new IpAddress(ip_string_list[i]));
                }
            }
            catch (Exception e)
            {
                System.out.println("Gui() -> Gui(): resolved IP converting (" + settings.get(0).getValue() + ") " + e);
                dialog.AddLogRecord("Gui() -> Gui(): resolved IP converting (" + settings.get(0).getValue() + ") " + e);
            }

            // getting preferred-IPs from strings to IpAddress list:
            try
            {
                // Same parsing as for the resolved list, applied to setting 8.
                String ip_string_pref = settings.get(8).getValue();
                String[] ip_string_list_pref = ip_string_pref.split(",");
                int i = 0;
                for (i = 0; i < ip_string_list_pref.length; i++)
                {
                    preferred_rack_list.add(new IpAddress(ip_string_list_pref[i]));
                }
            }
            catch (Exception e)
            {
                System.out.println("Gui() -> Gui(): preferred IP converting (" + settings.get(8).getValue() + ")" + e);
                dialog.AddLogRecord("Gui() -> Gui(): preferred IP converting (" + settings.get(8).getValue() + ")" + e);
            }

            //////////////////////   for debug: showing all resolved addresses  //////////////////////////////////////////
            String full_str = "GUI config: (IP = " + ip_str + ") resolved_racks:";
            for (IpAddress addr : resolved_rack_list)
            {
                full_str += addr.toString();
                full_str += ", ";
            }
            this.dialog.AddLogRecord(full_str);
            //////////////////////  end   //////////////////////////////////////////

            //////////////////////   for debug: showing all preferred addresses  //////////////////////////////////////////
            full_str = "GUI config: (IP = " + ip_str + ") preferred_racks: ";
            for (IpAddress addr : preferred_rack_list)
            {
                full_str += addr.toString();
                full_str += ", ";
            }
            this.dialog.AddLogRecord(full_str);
            //////////////////////  end   //////////////////////////////////////////

        }
        catch (Exception e)
        {
            System.out.println("Gui() -> Gui(): " + e);
            dialog.AddLogRecord("Gui() -> Gui(): " + e);
        }
    }

    /**
     * Rereads preferred_rack_list and pushes data only for racks that were not in the previous
     * list: with an old list A, B and a new list B, C, only C gets its full rack state and user
     * alarm settings sent. Racks that left the list trigger nothing here. An address that fails to
     * parse is not caught in this method and reaches the caller.
     */
    public void ReloadPreferredRacks()
    {
        // The snapshot has to be taken before the clear below, since it is the only record of
        // which addresses the client already had.
        ArrayList<IpAddress> preferred_rack_list_old = new ArrayList<>();
        for (IpAddress ip : preferred_rack_list) { preferred_rack_list_old.add(ip); }


        preferred_rack_list.clear();

        // Refreshes only this one entry from its source; the other settings keep the values loaded
        // earlier.
        settings.get(8).GetSetting();

        // getting preferred-IPs from strings to IpAddress list:
        String ip_string = settings.get(8).getValue();
        String[] ip_string_list = ip_string.split(",");
        int i = 0;
        for (i = 0; i < ip_string_list.length; i++)
        {
            preferred_rack_list.add(new IpAddress(ip_string_list[i]));
        }

        // then send to GUI only the racks which are new in the preferred list:
        try
        {
            boolean b_rack_found = false;
            // IpAddress.equals compares address values, so a freshly parsed address matches the
            // older object for the same rack.
            for (IpAddress ip_new : preferred_rack_list)
            {
                b_rack_found = false;
                for (IpAddress ip_old : preferred_rack_list_old)
                {
                    if (ip_new.equals(ip_old)) { b_rack_found = true; }
                }
                if (!b_rack_found)
                {
                    // There is no break here, so every observer entry with the new address gets
                    // the send.
                    for (ProflexRack rack : observers_racks_list)
                    {
                         if (rack.ipAddress.equals(ip_new))
                         {
                             // Asks the observer rack to send its whole state to this client, then
                             // sends that rack's user alarm settings; the IpAddress.toString text
                             // is what the single-IP overload compares with the file's section
                             // header.
                             rack.SendGui_AllRack(this);
                             SendGUI_UserBlocksAlarmsFiles(rack.ipAddress.toString());
                         }
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Gui().ReloadPreferredRacks(): new racks searching " + e);
            dialog.AddLogRecord("Gui().ReloadPreferredRacks(): new racks searching " + e);
        }

        //////////////////////   for debug: showing all preferred addresses  //////////////////////////////////////////
        String full_str = "GUI config: (IP = " + ip_str + ") preferred_raks: ";
        for (IpAddress addr : preferred_rack_list)
        {
            full_str += addr.toString();
            full_str += ", ";
        }
        System.out.println(full_str);
        dialog.AddLogRecord(full_str);
        //////////////////////  end   //////////////////////////////////////////
    }

    /**
     * Dispatches one client message on its command code. Each known case optionally logs,
     * refreshes timestamp and does its work; codes 50, 70, 120 and 160 change rack or file state,
     * while 10, 130 and 140 drive the startup handshake.
     */
    public void ProcessGUI_Message(Message message)
    {
        String str_buffer;
        int i = 0;
        str_buffer = "Message = ";
        // body[1] holds the client's command code; body[0] is the body length word.
        short command_type = message.GetFromBody(1);

        // Built for every message because all branches may log it; the port is the text value of
        // setting 1.
        String client_info = " (IP = " + String.valueOf(ip[0]) + "." + String.valueOf(ip[1]) + "." + String.valueOf(ip[2]) + "." +
                String.valueOf(ip[3]) + ":" + String.valueOf(settings.get(1).getValue()) + ") ";
        switch(command_type)
        {
            // Code 10, GUI READY. When it arrives before the first pulse no init thread starts
            // here; the init info then waits for a later trigger (another code 10, a code 140 or
            // MyTask), each of which sends only once the first pulse has come.
            case 10:
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [GUI READY]";
                    str_buffer = "Message = ";
                    // Walks indices 0 to body[0] inclusive, the length word plus body[0] entries:
                    // with body[0] = 3 it reads indices 0, 1, 2 and 3.
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                b_gui_ready = true;
                // the full init info is sent only after the first pulse
                if (b_first_pulse_sent){  new Full_Init_Info_Thread(); }
                break;
            // Codes 20, 30, 40 and 60 are only logged and refresh timestamp; no reply is built for
            // them in this method.
            case 20: // rack structure request
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [rack structure request]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                break;
            case 30: // block state request
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [block state request]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                break;
            case 40: // block controls table request
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [block controls table request]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                break;
            case 50: // block set value request
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [block set value request]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                // finding the destination rack by IP, and sending new value to it:
                short [] dest_rack_ip = new short[4];
                // Code 50 layout: body[2] to body[5] rack IP, body[6] slot, body[7] setting
                // number, body[8] new value. Only the first observer rack with that IP gets the
                // call; if none matches, the request is dropped without a log line.
                dest_rack_ip[0] = message.GetFromBody(2);
                dest_rack_ip[1] = message.GetFromBody(3);
                dest_rack_ip[2] = message.GetFromBody(4);
                dest_rack_ip[3] = message.GetFromBody(5);
                for (ProflexRack rack : observers_racks_list)
                {
                    // Arrays.equals compares the four octets one by one, so two distinct arrays
                    // with equal values match.
                    if (Arrays.equals(rack.getIP(), dest_rack_ip))
                    {
                        short slot = message.GetFromBody(6);
                        short setting = message.GetFromBody(7);
                        short value = message.GetFromBody(8);
                        rack.SetBlockSetting(slot, setting, value);
                        break;
                    }
                }
                timestamp = System.currentTimeMillis();
                break;
            case 60: // send SNMP trap request
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [send SNMP trap request]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                break;
            case 70: // write monitoring settings
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [write monitoring settings]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                // Logging and the timestamp come first; the file rewrite and the rack reload
                // happen in ProcessNewMonitoringSetting.
                ProcessNewMonitoringSetting(message);
                break;
            case 120: // new prefered racks
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [new prefered racks]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                ProcessNewPreferredIP(message);
                // the list is reloaded from the file written above and then sent back to GUI
                ReloadPreferredRacks();
                // The code-120 echo comes after the reload, so it carries the rebuilt preferred
                // list rather than the previous one; it is skipped while either handshake flag is
                // false.
                SendGUI_PreferredRacks();
                break;
            case 130: // Network pulse
                if (show_pulse_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [NETWORK PULSE]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                // Only the first pulse creates Pulse_Thread; later pulses just refresh timestamp.
                // The thread keeps sending for as long as its is_running flag stays true.
                if (!b_first_pulse_sent)
                {
                    b_first_pulse_sent = true;
                    String str_mess = "========== GUI: FIRST PULSE SENT TO " + client_info + " ===============";
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);

                    // The thread starts inside its constructor, so this assignment only keeps a
                    // handle to it.
                    pulse_thread = new Pulse_Thread();
                }
                break;
            case 140: // get journal records
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [get journal records]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                // A journal request is ignored until both handshake flags are true.
                if (b_gui_ready && b_first_pulse_sent)
                {
                    try
                    {
                        // Code 140 layout: body[2] to body[7] are the start year, month, day,
                        // hours, minutes and seconds; body[8] to body[13] give the same fields for
                        // the end of the range.
                        short year_start = message.GetFromBody(2);
                        short month_start = message.GetFromBody(3);
                        short day_start = message.GetFromBody(4);
                        short hours_start = message.GetFromBody(5);
                        short minutes_start = message.GetFromBody(6);
                        short seconds_start = message.GetFromBody(7);

                        short year_end = message.GetFromBody(8);
                        short month_end = message.GetFromBody(9);
                        short day_end = message.GetFromBody(10);
                        short hours_end = message.GetFromBody(11);
                        short minutes_end = message.GetFromBody(12);
                        short seconds_end = message.GetFromBody(13);

                        // Fields are not zero-padded. SimpleDateFormat is lenient by default, so
                        // single-digit parts parse, and an out-of-range part such as month 13
                        // rolls into the next year instead of failing.
                        String d_start_str = String.valueOf(year_start) + "-" + String.valueOf(month_start) + "-" + String.valueOf(day_start) +
                                " " + String.valueOf(hours_start) + ":" + String.valueOf(minutes_start) + ":" + String.valueOf(seconds_start) + ":000";
                        String d_end_str = String.valueOf(year_end) + "-" + String.valueOf(month_end) + "-" + String.valueOf(day_end) +
                                " " + String.valueOf(hours_end) + ":" + String.valueOf(minutes_end) + ":" + String.valueOf(seconds_end) + ":000";
                        // The trailing ":SSS" in the pattern is why both strings end with ":000".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        Date d_start = sdf.parse(d_start_str);
                        Date d_end = sdf.parse(d_end_str);

                        // Passes this client so the journal has a target for the records in the
                        // range; an exception here or in the parsing above lands in the catch
                        // below and skips the init re-send.
                        journal.GetRecords(d_start, d_end, this);

                        // After a journal request the full init info is sent again on a new
                        // thread.
                        if (b_gui_ready)
                        {
                            new Full_Init_Info_Thread();
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI->ProcessGUI_Message(): 140 date parsing");
                        this.dialog.AddLogRecord("GUI->ProcessGUI_Message(): 140 date parsing");
                    }
                }
                break;
            case 160: // write rack names
                if (show_request_messages)
                {
                    String str_mess = "GUI received message from " + client_info + " Type is [write rack name]";
                    str_buffer = "Message = ";
                    for(i = 0; i <= message.GetFromBody(0); i++)
                    {
                        str_buffer = str_buffer + message.GetFromBody(i);
                        str_buffer = str_buffer + "  ";
                    }
                    this.dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
                timestamp = System.currentTimeMillis();
                // Code 160 rewrites rack_names.conf and then resends the whole name list.
                ProcessNewRackName(message);
                break;
            // Unknown codes are logged with a raw dump of the body whatever the show flags say,
            // and they do not refresh timestamp.
            default:
                String str_mess = "GUI received message from " + client_info + " Type is [unknown]";
                this.dialog.AddLogRecord(str_mess);
                str_buffer = "Message = ";
                for(i = 0; i <= message.GetFromBody(0); i++)
                {
                    str_buffer = str_buffer + message.GetFromBody(i);
                    str_buffer = str_buffer + "  ";
                }
                this.dialog.AddLogRecord(str_mess);
                this.dialog.AddLogRecord(str_buffer);
                System.out.println(str_mess);
                System.out.println(str_buffer);
                break;
        }
    }

    @Override
    public void ProcessEvent()
    {
        // Logs only; a bare event carries no data to forward.
        System.out.println("GUI: some event has reached!");
        this.dialog.AddLogRecord("GUI: some event has reached!");
    }

    @Override
    public void ProcessEvent(String str)
    {
        // Text events are printed and added to the dialog log unchanged.
        System.out.println(str);
        this.dialog.AddLogRecord(str);
    }

    /**
     * Entry point for updates pushed by racks: here the command code sits in body[3], not in
     * body[1] as in client messages. Codes 3, 6 and 9 go to the block structure, block state and
     * rack structure senders; any other code is ignored.
     */
    @Override
    public void ProcessEvent(Message message)
    {
        short command_type = message.GetFromBody(3);
        switch(command_type)
        {
            case 3: // sending block structure
                this.SendGUI_BlockStructure(message);
                break;
            case 6: // sending block state
                this.SendGUI_BlockState(message);
                break;
            case 9: // sending rack structure
                this.SendGUI_RackStructure(message);
                break;
        }
    }

    /**
     * Forwards a rack's structure table to the client as a code-20 message, but only when the rack
     * is a registered observer and its address is in preferred_rack_list. Outgoing layout: body[2]
     * to body[5] rack IP, body[6] table length, then RACK_STRUCTURE_TABLE_SIZE entries from
     * body[7]. A zero in the incoming body[4] makes it send a length of 0 and drop the rack from
     * observers_racks_list.
     */
    public void SendGUI_RackStructure(Message message)
    {
        // Before both handshake flags are set, structure updates are dropped here, not queued.
        if (!b_gui_ready || !b_first_pulse_sent){ return; }
        try
        {
            short[] rack_ip = message.getIP();

            // Octets are narrowed to bytes for IpAddress; 192 becomes -64 but keeps the bit
            // pattern 0xC0, so the address is unchanged.
            byte[] val = new byte[4];
            val[0] = (byte) rack_ip[0];
            val[1] = (byte) rack_ip[1];
            val[2] = (byte) rack_ip[2];
            val[3] = (byte) rack_ip[3];
            IpAddress mess_ip_addr = new IpAddress(val);
            boolean b_found_in_preferred_list = false;

            // The loop finds the rack by octets; the preferred check below then uses IpAddress
            // equality on the same address.
            for (ProflexRack rack : observers_racks_list)
            {
                short[] list_rack_ip = rack.getIP();
                if (Arrays.equals(rack_ip, list_rack_ip))
                {
                    b_found_in_preferred_list = false;
                    for(IpAddress ip_gui_preffered : preferred_rack_list)
                    {
                        if (mess_ip_addr.equals(ip_gui_preffered))
                        {
                            b_found_in_preferred_list = true;
                            break;
                        }
                    }
                    if (!b_found_in_preferred_list)
                    {
                        // A rack outside the preferred list gets nothing; the loop moves on to the
                        // next observer.
                        continue;
                    }

                    Message mess = new Message();
                    mess.SetToHeader(mess.POS_MESSAGE_IP1, ip[0]);
                    mess.SetToHeader(mess.POS_MESSAGE_IP2, ip[1]);
                    mess.SetToHeader(mess.POS_MESSAGE_IP3, ip[2]);
                    mess.SetToHeader(mess.POS_MESSAGE_IP4, ip[3]);
                    // The header size is the body length word plus one, here 7 + N against 6 + N;
                    // the other message builders in this class keep the same relation.
                    mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(7 + rack.RACK_STRUCTURE_TABLE_SIZE)); // message size
                    mess.SetToBody(0, (short)(6 + rack.RACK_STRUCTURE_TABLE_SIZE)); // body size
                    mess.SetToBody(1, (short)20); // GUI message type
                    mess.SetToBody(2, rack_ip[0]); // rack IP
                    mess.SetToBody(3, rack_ip[1]); // rack IP
                    mess.SetToBody(4, rack_ip[2]); // rack IP
                    mess.SetToBody(5, rack_ip[3]); // rack IP

                    // Incoming body[4] carries the rack's table length; zero sends an empty table
                    // and, below, removes the rack.
                    if (message.GetFromBody(4) == 0)
                    {
                        mess.SetToBody(6, (short)0); // table length
                    }
                    else
                    {
                        mess.SetToBody(6, rack.RACK_STRUCTURE_TABLE_SIZE); // table length
                        int i = 0;
                        for (i = 0; i < rack.RACK_STRUCTURE_TABLE_SIZE; i++)
                        {
                            // Table entries go to body[7] onward, one entry per position.
                            mess.SetToBody(7 + i, rack.rackStructureTable[i]);
                        }

                    }

                    if (message.GetFromBody(4) == 0)
                    {
                        // The break after socket.Write ends the for-each before its iterator
                        // advances again, which is what keeps this removal from raising
                        // ConcurrentModificationException.
                        observers_racks_list.remove(rack);

                        //////////////////////   for debug  ///////////////////////////
                        if (show_add_delete_rack_messages)
                        {
                            String str_full = "";
                            String list_rack_ip_str = String.valueOf(list_rack_ip[0]) + "." +
                                    String.valueOf(list_rack_ip[1]) + "." + String.valueOf(list_rack_ip[2]) + "." + String.valueOf(list_rack_ip[3]);
                            str_full = "Gui -> SendGUI_RackStructure(): (gui_ip = " + this.ip_str + "),  removing rack: (rack = " + list_rack_ip_str + ") rack_list =  ";
                            for (ProflexRack list_rack_new : observers_racks_list)
                            {
                                short[] list_rack_new_ip_short = list_rack_new.getIP();
                                list_rack_ip_str = String.valueOf(list_rack_new_ip_short[0]) + "." +
                                        String.valueOf(list_rack_new_ip_short[1]) + "." + String.valueOf(list_rack_new_ip_short[2]) + "." + String.valueOf(list_rack_new_ip_short[3]);
                                str_full += list_rack_ip_str;
                                str_full += ", ";
                            }
                            System.out.println(str_full);
                            this.dialog.AddLogRecord(str_full);
                        }
                        //////////////////////   end   //////////////////////////////////////////
                    }

                    if (show_rack_structure_messages)
                    {
                        System.out.println("GUI -> SendGUI_RackStructure(): (gui_ip = " + this.ip_str + "), message = " + mess.toString());
                        this.dialog.AddLogRecord("GUI -> SendGUI_RackStructure(): (gui_ip = " + this.ip_str + ")," + "message = " + mess.toString());
                    }

                    socket.Write(mess);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI -> SendGUI_RackStructure(): " + e);
            this.dialog.AddLogRecord("GUI -> SendGUI_RackStructure(): " + e);
        }
    }

    /**
     * Forwards one card's structure table as a code-40 message under the same observer and
     * preferred-list checks as SendGUI_RackStructure, then sends that slot's user alarm settings.
     * Incoming body[1] is the slot, body[4] the table length N, entries from body[5]; outgoing
     * body[6] is the slot, body[7] N, entries from body[8]. With N = 3 the entries land in body[8]
     * to body[10] and body[0] is 10.
     */
    public void SendGUI_BlockStructure(Message message)
    {
        if (!b_gui_ready || !b_first_pulse_sent){ return; }
        try
        {
            short[] rack_ip = message.getIP();

            byte[] val = new byte[4];
            val[0] = (byte) rack_ip[0];
            val[1] = (byte) rack_ip[1];
            val[2] = (byte) rack_ip[2];
            val[3] = (byte) rack_ip[3];
            IpAddress mess_ip_addr = new IpAddress(val);
            boolean b_found_in_preferred_list = false;

            for (ProflexRack rack : observers_racks_list)
            {
                short[] list_rack_ip = rack.getIP();
                if (Arrays.equals(rack_ip, list_rack_ip))
                {
                    b_found_in_preferred_list = false;
                    for(IpAddress ip_gui_preffered : preferred_rack_list)
                    {
                        if (mess_ip_addr.equals(ip_gui_preffered))
                        {
                            b_found_in_preferred_list = true;
                            break;
                        }
                    }
                    if (!b_found_in_preferred_list)
                    {
                        continue;
                    }

                    Message mess = new Message();
                    mess.SetToHeader(mess.POS_MESSAGE_IP1, ip[0]);
                    mess.SetToHeader(mess.POS_MESSAGE_IP2, ip[1]);
                    mess.SetToHeader(mess.POS_MESSAGE_IP3, ip[2]);
                    mess.SetToHeader(mess.POS_MESSAGE_IP4, ip[3]);
                    mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(8 + message.GetFromBody(4))); // message size
                    mess.SetToBody(0, (short)(7 + message.GetFromBody(4))); // body size
                    mess.SetToBody(1, (short)40); // GUI message type
                    mess.SetToBody(2, rack_ip[0]); // rack IP
                    mess.SetToBody(3, rack_ip[1]); // rack IP
                    mess.SetToBody(4, rack_ip[2]); // rack IP
                    mess.SetToBody(5, rack_ip[3]); // rack IP
                    mess.SetToBody(6, message.GetFromBody(1)); // card slot number
                    mess.SetToBody(7, message.GetFromBody(4)); // table length

                    int i = 0;
                    // Entries are copied one to one from incoming body[5 + i] to outgoing body[8 +
                    // i].
                    for (i = 0; i < message.GetFromBody(4); i++)
                    {
                        mess.SetToBody(8 + i, message.GetFromBody(5 + i));
                    }

                    if (show_block_structure_messages)
                    {
                        System.out.println("GUI -> SendGUI_BlockStructure():  (gui_ip = " + this.ip_str + "),  message = " + mess.toString());
                        this.dialog.AddLogRecord("GUI -> SendGUI_BlockStructure():  (gui_ip = " + this.ip_str + "),  message = " + mess.toString());
                    }
                    socket.Write(mess);

                    // sending also self user's block-alarm layout from custom files, if this rack is in preferred racks list:
                    String ip_str = rack_ip[0] + "." + rack_ip[1] + "." + rack_ip[2] + "." + rack_ip[3];
                    // The local ip_str built just above shadows the field and holds the rack's
                    // address, not the client's; it has to equal the [a.b.c.d] header text in the
                    // monitoring file for settings to be found. The client gets the structure
                    // first and then one message per matching setting line of this slot.
                    SendGUI_UserBlocksAlarmsFiles(ip_str, message.GetFromBody(1));

                    break;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI -> SendGUI_BlockStructure(): " + e);
            this.dialog.AddLogRecord("GUI -> SendGUI_BlockStructure(): " + e);
        }
    }

    /**
     * Readdresses a message built by the caller and sends it: header IP and size are overwritten
     * in place, so the caller's object is changed, and the body the caller filled has to fit the
     * fixed size of 17.
     */
    public void SendGUI_Alarm(Message message)
    {
        // Alarms are dropped, not queued, until both handshake flags are set.
        if (!b_gui_ready || !b_first_pulse_sent){ return; }
        try
        {
            message.SetToHeader(message.POS_MESSAGE_IP1, ip[0]);
            message.SetToHeader(message.POS_MESSAGE_IP2, ip[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, ip[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, ip[3]);
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)17); // message size

            if (show_alarm_messages)
            {
                System.out.println("GUI.SendGUI_Alarm():  (gui_ip = " + this.ip_str + "),  message = " + message.toString());
                this.dialog.AddLogRecord("GUI.SendGUI_Alarm(): (gui_ip = " + this.ip_str + "),  message = " + message.toString());
            }

            socket.Write(message);
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_Alarm(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_Alarm(): " + e);
        }
    }

    /**
     * Sends the keepalive: body[0] = 1, body[1] = 130, header size 2. Unlike most senders it
     * checks only b_gui_ready, not b_first_pulse_sent.
     */
    public void SendGUI_Pulse()
    {
        if (!b_gui_ready){ return; }
        try
        {
            Message message = new Message();
            message.SetToHeader(message.POS_MESSAGE_IP1, ip[0]);
            message.SetToHeader(message.POS_MESSAGE_IP2, ip[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, ip[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, ip[3]);
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)2); // message size
            message.SetToBody(0, (short)1); // body size
            message.SetToBody(1, (short)130); // GUI message type
            if (show_pulse_messages)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss:SSS");
                Date date = new Date();
                String date_str = sdf.format(date);
                System.out.println("========== GUI.SendGUI_Pulse(): GUI = [ " + ip_str + " ] ===== ( " + date_str + " ) ======================================= ");
                this.dialog.AddLogRecord("========== GUI.SendGUI_Pulse(): GUI = [ " + ip_str + " ] ===== ( " + date_str + " ) =======================================");
            }
            // timestamp is refreshed before the write, so it moves even when the write throws.
            timestamp = System.currentTimeMillis();
            socket.Write(message);
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_Alarm(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_Alarm(): " + e);
        }
    }

    /**
     * Sends every resolved rack in one code-110 message: body[2] is the count k and each address
     * takes four entries from body[3]. Header and length fields are rewritten on every pass, so
     * after the loop they match the final count: with two racks the octets fill body[3] to
     * body[10], body[0] = 10 and the header size is 11. An empty list sends nothing.
     */
    public void SendGUI_ResolvedRacks()
    {
        if (!b_gui_ready || !b_first_pulse_sent){ return; }

        try
        {
            short[] list_rack_ip = new short[4];
            byte[] list_rack_ip_b = new byte[4];

            int rack_count = 0;
            int i = 0;

            Message mess = new Message();
            mess.SetToHeader(mess.POS_MESSAGE_IP1, this.ip[0]);
            mess.SetToHeader(mess.POS_MESSAGE_IP2, this.ip[1]);
            mess.SetToHeader(mess.POS_MESSAGE_IP3, this.ip[2]);
            mess.SetToHeader(mess.POS_MESSAGE_IP4, this.ip[3]);
            mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)2); // message size
            mess.SetToBody(0, (short)1); // body size
            mess.SetToBody(1, (short)110); // GUI message type: resolved-IP message
            mess.SetToBody(2, (short)0); // zero ip count for now

            // The loop variable ip shadows the ip field, which is why the header lines inside use
            // this.ip to keep the client's octets.
            for (IpAddress ip : resolved_rack_list)
            {
                rack_count++; // number of this IP in message array

                list_rack_ip_b = ip.toByteArray();
                // The & 0xFF turns a signed byte back into 0..255, so -64 becomes 192.
                for (i = 0; i < 4; i++) { list_rack_ip[i] = (short) (list_rack_ip_b[i] & 0xFF); }

                mess.SetToHeader(mess.POS_MESSAGE_IP1, this.ip[0]);
                mess.SetToHeader(mess.POS_MESSAGE_IP2, this.ip[1]);
                mess.SetToHeader(mess.POS_MESSAGE_IP3, this.ip[2]);
                mess.SetToHeader(mess.POS_MESSAGE_IP4, this.ip[3]);
                mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(rack_count * 4 + 3)); // message size

                mess.SetToBody(0, (short)(rack_count * 4 + 2)); // body size
                mess.SetToBody(1, (short)110); // GUI message type: resolved-IP message
                mess.SetToBody(2, (short)rack_count); // ip_count

                for (i = 0; i < 4; i++)
                {
                    // Rack number k, counted from 1, writes its octets to body[3 + 4(k - 1)]
                    // through body[6 + 4(k - 1)].
                    mess.SetToBody(3 + (rack_count - 1) * 4 + i, list_rack_ip[i]);
                }
            }

            // rack_count stays 0 for an empty list, so no message goes out.
            if (rack_count > 0)
            {
                socket.Write(mess);
                if (show_block_structure_messages)
                {
                    System.out.println("GUI.SendGUI_ResolvedRacks():  (gui_ip = " + this.ip_str + "),  message = " + mess.toString());
                    this.dialog.AddLogRecord("GUI.SendGUI_ResolvedRacks():  (gui_ip = " + this.ip_str + "),  message = " + mess.toString());
                }
            }
        } catch (Exception e)
        {
            System.out.println("GUI: SendGUI_ResolvedRacks(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_ResolvedRacks(): " + e);
        }
    }

    /**
     * Same layout as SendGUI_ResolvedRacks with code 120, built from preferred_rack_list; here the
     * header IP is written only once, before the loop.
     */
    public void SendGUI_PreferredRacks()
    {
        if (!b_gui_ready || !b_first_pulse_sent){ return; }
        try
        {
            short[] list_rack_ip = new short[4];
            byte[] list_rack_ip_b = new byte[4];

            int rack_count = 0;
            int i = 0;

            Message mess = new Message();
            mess.SetToHeader(mess.POS_MESSAGE_IP1, this.ip[0]);
            mess.SetToHeader(mess.POS_MESSAGE_IP2, this.ip[1]);
            mess.SetToHeader(mess.POS_MESSAGE_IP3, this.ip[2]);
            mess.SetToHeader(mess.POS_MESSAGE_IP4, this.ip[3]);
            mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)2); // message size
            mess.SetToBody(0, (short)1); // body size
            mess.SetToBody(1, (short)120); // GUI message type // send "preffered list to GUI" message
            mess.SetToBody(2, (short)0); // zero ip count for now

            for (IpAddress ip : preferred_rack_list)
            {
                rack_count++; // number of this IP in message array

                list_rack_ip_b = ip.toByteArray();
                for (i = 0; i < 4; i++) { list_rack_ip[i] = (short) (list_rack_ip_b[i] & 0xFF); }

                mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(rack_count * 4 + 3)); // message size

                mess.SetToBody(0, (short)(rack_count * 4 + 2)); // body size
                mess.SetToBody(1, (short)120); // GUI message type
                mess.SetToBody(2, (short)rack_count); // ip_count

                for (i = 0; i < 4; i++)
                {
                    mess.SetToBody(3 + (rack_count - 1) * 4 + i, list_rack_ip[i]);
                }
            }
            if (rack_count > 0)
            {
                socket.Write(mess);
                if (show_block_structure_messages)
                {
                    System.out.println("GUI.SendGUI_PreferredRacks():  (gui_ip = " + this.ip_str + "),  message = " + mess.toString());
                    this.dialog.AddLogRecord("GUI.SendGUI_PreferredRacks():  (gui_ip = " + this.ip_str + "),  message = " + mess.toString());
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_PreferredRacks(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_PreferredRacks(): " + e);
        }
    }

    /**
     * Sends each file of the DEFAULT_BLOCKS_ALARMS folder, relative to the working directory, as
     * its own code-100 message with body[2] = 1. A file is read as Cp1251 text, each line followed
     * by ";", so lines "x" and "y" give "x;y;". Each character takes one body entry as its char
     * value. File order is whatever File.listFiles returns, which has no guaranteed order.
     */
    public void SendGUI_DefaultBlocksAlarmsFiles()
    {
        // reading all files in DEFAULT_BLOCKS_ALARMS directory,
        // then sending them to GUI, one message per file, in the following order
        // [count][filename length][filename string][file contents length][file contents string]
        if (!b_gui_ready || !b_first_pulse_sent){ return; }

        // The folder has to exist: File.listFiles returns null for a path that is not a directory,
        // and the for-each below then throws NullPointerException to the caller, outside the try.
        File folder = new File("DEFAULT_BLOCKS_ALARMS");
        File[] listOfFiles = folder.listFiles();

        for (final File fileEntry : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
            }
        }

        int i = 0;
        int j = 0;
        try
        {
            // One Message object is reused for every file; each pass rewrites the entries it needs
            // and both size fields.
            Message mess = new Message();
            mess.SetToHeader(mess.POS_MESSAGE_IP1, this.ip[0]);
            mess.SetToHeader(mess.POS_MESSAGE_IP2, this.ip[1]);
            mess.SetToHeader(mess.POS_MESSAGE_IP3, this.ip[2]);
            mess.SetToHeader(mess.POS_MESSAGE_IP4, this.ip[3]);
            mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)0); // message size
            mess.SetToBody(0, (short)0); // body size
            mess.SetToBody(1, (short)100); // GUI message type
            mess.SetToBody(2, (short)1); // count

            for (i = 0; i < listOfFiles.length; i++)
            {

                FileInputStream fis = new FileInputStream(listOfFiles[i].getPath());
                // Cp1251 is a one-byte charset, so each character of the file text becomes exactly
                // one body entry.
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "Cp1251"));

                int filemane_length = listOfFiles[i].getName().length();

                String str_file = "";
                String s = "";
                int str_file_length = 0;

                // Reading stops at the first empty line as well as at end of file, so text after a
                // blank line is not sent.
                while ((s = br.readLine()) != null && s.length() > 0)
                {
                    str_file += s;
                    str_file += ";";
                }
                fis.close();

                // Per file with name length L and content length C: body[3] = L, name characters
                // in body[4] to body[3 + L], body[4 + L] is left as it is, body[5 + L] = C,
                // contents in body[6 + L] to body[5 + L + C]. For a name "a.txt" (L = 5) the
                // content length sits in body[10] and the text starts at body[11].
                int message_last_index = 3;
                int total_length = 2;

                str_file_length = str_file.length();

                mess.SetToBody(message_last_index, (short)filemane_length); // filename length
                message_last_index++;
                total_length++;

                for (j = 0; j < filemane_length; j++ ) // fill full file name
                {
                    mess.SetToBody(message_last_index + j, (short)listOfFiles[i].getName().charAt(j));
                }
                message_last_index = message_last_index + filemane_length + 1;
                total_length = total_length + filemane_length + 1;

                mess.SetToBody(message_last_index, (short)str_file_length); // file content-string length
                message_last_index++;
                total_length++;

                for (j = 0; j < str_file_length; j++ ) // fill file content-string itself
                {
                    mess.SetToBody(message_last_index + j, (short)str_file.charAt(j));
                }
                message_last_index = message_last_index + str_file_length + 1;
                total_length = total_length + str_file_length + 1;

                // After both fields total_length is 6 + L + C, which goes to body[0]; the header
                // gets one more.
                mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(total_length + 1)); // message size
                mess.SetToBody(0, (short)(total_length)); // body size

                // send forming message via socket;
                socket.Write(mess);
                String str_full = "GUI: SendGUI_DefaultBlocksAlarmsFiles():  (gui_ip = " + this.ip_str + "),  sent file ["  + i + "], " +
                        "  message = " + mess.toString();
                System.out.println(str_full);
                this.dialog.AddLogRecord(str_full);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_DefaultBlocksAlarmsFiles(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_DefaultBlocksAlarmsFiles(): " + e);
        }
    }

    /**
     * Sends one code-80 message with every user setting line that applies to this client: the
     * line's section must be a preferred rack, and an observer rack at that address must hold a
     * card in the line's slot whose code equals the line's tenth field. Each accepted line adds 17
     * entries (rack octets, nine setting fields, four card code bytes), so records start at
     * body[3], body[20], body[37] and so on, and body[2] counts them. Synchronized with the other
     * overloads and SendGUI_BlockState.
     */
    public synchronized void SendGUI_UserBlocksAlarmsFiles()
    {
        // reading all substances in core_monitoring_setting.conf for the IP which is in preferred_rack_list at GUI side,
        // and, ALSO if this values (slot, setting, code) is presented in CURRENT rack in observers_rack_list[],
        // than all non-empty setting's name and its state will be sent to GUI, where it will rebuild its block structure and alarm-layout files
        if (!b_gui_ready || !b_first_pulse_sent){ return; }

        try
        {
            Message message = new Message();
            message.SetToHeader(message.POS_MESSAGE_IP1, this.ip[0]);
            message.SetToHeader(message.POS_MESSAGE_IP2, this.ip[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, this.ip[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, this.ip[3]);
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)0); // message size
            message.SetToBody(1, (short)80); // GUI message type

            int message_length = 2;
            int message_blocks_count = 0;
            try
            {
                // Opened on every call and read with the platform default charset; reading ends at
                // the first empty line.
                FileReader fileReader = new FileReader(DEFAULT_MONITORING_SETTINGS_FILENAME);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String s = "";
                String file_ip = "";
                int[] file_ip_int = new int[4];
                boolean b_preferred_found = false;
                boolean b_code_match = false;

                // A line that fails to parse, for example one with fewer than ten fields or a
                // non-number, throws into the file read catch, and then nothing is sent for the
                // whole call, since the write comes after the loop.
                while ((s = bufferedReader.readLine()) != null && s.length() > 0)
                {
                    // Searching IP in file:
                    if (s.charAt(0) == '[' && s.charAt(s.length()-1) == ']')
                    {
                        // Spaces are removed first, so "[ a.b.c.d ]" still yields "a.b.c.d".
                        s = s.replaceAll(" ", "");
                        file_ip = s.substring(1, s.length() - 1);

                        // split takes a regular expression, so the dot is escaped; an unescaped
                        // "." would match every character.
                        String file_ip_splitted[] = file_ip.split("\\.");
                        for(int i3 = 0; i3 < 4; i3++) { file_ip_int[i3] = Integer.parseInt(file_ip_splitted[i3]); }

                        // checking if this IP is in preferred_rack_list:
                        b_preferred_found = false;
                        for (IpAddress preferred_ip : preferred_rack_list)
                        {
                            IpAddress block_ip = new IpAddress(file_ip);
                            if (preferred_ip.equals(block_ip)) { b_preferred_found = true; break; }
                        }
                        // continue keeps the header line from being parsed as a setting line
                        // below.
                        continue;
                    }
                    // not an IP and not a blank string
                    if (b_preferred_found)
                    {
                        //  Находим строку нужной конфигурации:
                        s = s.replaceAll(" ", "");
                        // Setting lines hold ten ";"-separated integers: slot, setting number,
                        // checking flag, lower limit, upper limit, invalid value, active flag,
                        // send-trap flag, line index and card code, for example
                        // "4;2;1;10;90;0;1;0;5;258". Lines in sections that are not preferred
                        // never reach this point.
                        String splitted[] = s.split(";");

                        // Only the first ten fields are parsed; extra fields on a line are
                        // ignored.
                        int table[] = new int[10];
                        for(int i2 = 0; i2 < 10; i2++)
                        {
                            table[i2] = Integer.parseInt(splitted[i2]);
                            if (splitted[i2] == "0") { table[i2] = 0; }
                        }
                        int file_slot = table[0];
                        // file_code is widened from the int field, so it compares with card.code
                        // as a plain number.
                        long file_code = table[9];

                        b_code_match = false;
                        // After this scan b_code_match reflects the last card with the line's slot
                        // in a rack whose address text matches; with no card in that slot it stays
                        // false and the line is skipped.
                        for (ProflexRack rack : observers_racks_list)
                        {
                            String rack_ip = rack.ipAddress_str;
                            if (rack_ip.equals(file_ip))
                            {
                                for(ProflexCard card : rack.cards_list)
                                {
                                    if (card.slot == file_slot)
                                    {
                                        if (file_code == card.code) { b_code_match = true; }
                                        else { b_code_match = false; }
                                    }
                                }
                            }
                        }
                        if (b_code_match)
                        {
                            short[] b = new short[4];
                            // The card code is split big-endian into four bytes: 258 (0x00000102)
                            // gives 0, 0, 1, 2. The top byte uses an arithmetic shift, so a code
                            // that is negative as int gives a negative first byte.
                            b[0] = (short) (table[9] >> 24);
                            b[1] = (short) ((table[9] >> 16) & 0xFF);
                            b[2] = (short) ((table[9] >> 8) & 0xFF);
                            b[3] = (short) (table[9] & 0xFF);

                            // Record k, counted from 0, fills body[3 + 17k] to body[19 + 17k],
                            // because message_length starts at 2 and grows by 17 per record.
                            message.SetToBody(message_length + 1, (short)file_ip_int[0]); // rack ip byte 1
                            message.SetToBody(message_length + 2, (short)file_ip_int[1]); // rack ip byte 2
                            message.SetToBody(message_length + 3, (short)file_ip_int[2]); // rack ip byte 3
                            message.SetToBody(message_length + 4, (short)file_ip_int[3]); // rack ip byte 4

                            message.SetToBody(message_length + 5, (short)table[0]); // slot
                            message.SetToBody(message_length + 6, (short)table[1]); // setting_number
                            message.SetToBody(message_length + 7, (short)table[2]); // checking flag
                            message.SetToBody(message_length + 8, (short)table[3]); // lower_limit
                            message.SetToBody(message_length + 9, (short)table[4]); // upper_limit
                            message.SetToBody(message_length + 10, (short)table[5]); // invalid_value
                            message.SetToBody(message_length + 11, (short)table[6]); // b_is_active
                            message.SetToBody(message_length + 12, (short)table[7]); // b_send_trap
                            message.SetToBody(message_length + 13, (short)table[8]); // line_index
                            message.SetToBody(message_length + 14, b[0]); // card code byte 1
                            message.SetToBody(message_length + 15, b[1]); // card code byte 2
                            message.SetToBody(message_length + 16, b[2]); // card code byte 3
                            message.SetToBody(message_length + 17, b[3]); // card code byte 4

                            message_length += 17;
                            message_blocks_count++;
                        }
                    }
                    // The length fields are refreshed after every setting line, so after the loop
                    // they cover all records added so far.
                    message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(message_length + 1)); // message size
                    message.SetToBody(0, (short)message_length); // body size
                    message.SetToBody(2, (short)message_blocks_count); // settings count
                }
                fileReader.close();

                // The message is written even when no line matched.
                socket.Write(message);
                System.out.println("GUI.SendGUI_UserBlocksAlarmsFiles():  (gui_ip = " + this.ip_str + "),  " + message.toString());
                this.dialog.AddLogRecord("GUI.SendGUI_UserBlocksAlarmsFiles():  (gui_ip = " + this.ip_str + "),  " + message.toString());
            }
            catch (Exception e)
            {
                System.out.println("GUI: SendGUI_UserBlocksAlarmsFiles(): file read error " + e);
                this.dialog.AddLogRecord("GUI: SendGUI_UserBlocksAlarmsFiles(): file read error " + e);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_UserBlocksAlarmsFiles(): racks " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_UserBlocksAlarmsFiles(): racks " + e);
        }
    }

    /**
     * Same search and record layout as the no-argument overload, limited to the section whose
     * header text equals ip_str after spaces are removed. The match is a plain string comparison,
     * so a header that writes an octet with a leading zero does not match. The parameter shadows
     * the ip_str field; the log lines use this.ip_str to show the client's address.
     */
    public synchronized void SendGUI_UserBlocksAlarmsFiles(String ip_str)
    {
        // reading all substances in core_monitoring_setting.conf for the IP which is in preferred_rack_list at GUI side,
        // and, ALSO if this values (slot, setting, code) is presented in CURRENT rack in observers_rack_list[],
        // than all non-empty setting's name and its state will be sent to GUI, where it will rebuild its block structure and alarm-layout files

        // that is particular to main SendGUI_UserBlocksAlarmsFiles()-function version,
        // but with checking of concrete rack f.ex. at adding new rack-observer's
        if (!b_gui_ready || !b_first_pulse_sent){ return; }

        try
        {
            Message message = new Message();
            message.SetToHeader(message.POS_MESSAGE_IP1, this.ip[0]);
            message.SetToHeader(message.POS_MESSAGE_IP2, this.ip[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, this.ip[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, this.ip[3]);
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)0); // message size
            message.SetToBody(1, (short)80); // GUI message type

            int message_length = 2;
            int message_blocks_count = 0;
            try
            {
                FileReader fileReader = new FileReader(DEFAULT_MONITORING_SETTINGS_FILENAME);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String s = "";
                String file_ip = "";
                int[] file_ip_int = new int[4];
                boolean b_preferred_found = false;
                boolean b_ip_found = false;
                boolean b_code_match = false;

                while ((s = bufferedReader.readLine()) != null && s.length() > 0)
                {
                    // Searching IP in file:
                    if (s.charAt(0) == '[' && s.charAt(s.length()-1) == ']')
                    {
                        s = s.replaceAll(" ", "");
                        file_ip = s.substring(1, s.length() - 1);

                        // The header text is compared with the requested address before the
                        // preferred check runs.
                        if (file_ip.equals(ip_str)) { b_ip_found = true; }
                        else { b_ip_found = false; }

                        String file_ip_splitted[] = file_ip.split("\\.");
                        for(int i3 = 0; i3 < 4; i3++) { file_ip_int[i3] = Integer.parseInt(file_ip_splitted[i3]); }

                        // checking if this IP is in preferred_rack_list:
                        b_preferred_found = false;
                        // A new IpAddress is built from the header text and compared with each
                        // preferred address.
                        for (IpAddress preferred_ip : preferred_rack_list)
                        {
                            IpAddress block_ip = new IpAddress(file_ip);
                            if (preferred_ip.equals(block_ip)) { b_preferred_found = true; break; }
                        }
                    }
                    else // not an IP and not a blank string
                    {
                        // Lines outside the requested section, or in a section that is not
                        // preferred, are skipped before any parsing, so a malformed setting line
                        // elsewhere in the file does not stop this call.
                        if (!b_preferred_found || !b_ip_found) { continue; }
                        //  Находим строку нужной конфигурации:
                        s = s.replaceAll(" ", "");
                        String splitted[] = s.split(";");

                        int table[] = new int[10];
                        for(int i2 = 0; i2 < 10; i2++)
                        {
                            table[i2] = Integer.parseInt(splitted[i2]);
                            if (splitted[i2] == "0") { table[i2] = 0; }
                        }
                        int file_slot = table[0];
                        long file_code = table[9];

                        b_code_match = false;
                        for (ProflexRack rack : observers_racks_list)
                        {
                            String rack_ip = rack.ipAddress_str;
                            if (rack_ip.equals(file_ip))
                            {
                                for(ProflexCard card : rack.cards_list)
                                {
                                    if (card.slot == file_slot)
                                    {
                                        if (file_code == card.code) { b_code_match = true; }
                                        else { b_code_match = false; }
                                    }
                                }
                            }
                        }
                        if (b_code_match)
                        {
                            short[] b = new short[4];
                            b[0] = (short) (table[9] >> 24);
                            b[1] = (short) ((table[9] >> 16) & 0xFF);
                            b[2] = (short) ((table[9] >> 8) & 0xFF);
                            b[3] = (short) (table[9] & 0xFF);

                            message.SetToBody(message_length + 1, (short)file_ip_int[0]); // rack ip byte 1
                            message.SetToBody(message_length + 2, (short)file_ip_int[1]); // rack ip byte 2
                            message.SetToBody(message_length + 3, (short)file_ip_int[2]); // rack ip byte 3
                            message.SetToBody(message_length + 4, (short)file_ip_int[3]); // rack ip byte 4

                            message.SetToBody(message_length + 5, (short)table[0]); // slot
                            message.SetToBody(message_length + 6, (short)table[1]); // setting_number
                            message.SetToBody(message_length + 7, (short)table[2]); // checking flag
                            message.SetToBody(message_length + 8, (short)table[3]); // lower_limit
                            message.SetToBody(message_length + 9, (short)table[4]); // upper_limit
                            message.SetToBody(message_length + 10, (short)table[5]); // invalid_value
                            message.SetToBody(message_length + 11, (short)table[6]); // b_is_active
                            message.SetToBody(message_length + 12, (short)table[7]); // b_send_trap
                            message.SetToBody(message_length + 13, (short)table[8]); // line_index
                            message.SetToBody(message_length + 14, b[0]); // card code byte 1
                            message.SetToBody(message_length + 15, b[1]); // card code byte 2
                            message.SetToBody(message_length + 16, b[2]); // card code byte 3
                            message.SetToBody(message_length + 17, b[3]); // card code byte 4

                            message_length += 17;
                            message_blocks_count++;

                            // Unlike the no-argument overload, the length fields change only when
                            // a record is added.
                            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(message_length + 1)); // message size
                            message.SetToBody(0, (short)message_length); // body size
                            message.SetToBody(2, (short)message_blocks_count); // settings count
                        }
                    }
                }
                fileReader.close();

                socket.Write(message);
                System.out.println("GUI.SendGUI_UserBlocksAlarmsFiles(ip):  (gui_ip = " + this.ip_str + "),  " + message.toString());
                this.dialog.AddLogRecord("GUI.SendGUI_UserBlocksAlarmsFiles(ip):  (gui_ip = " + this.ip_str + "),  " + message.toString());
            }
            catch (Exception e)
            {
                System.out.println("GUI: SendGUI_UserBlocksAlarmsFiles(ip): file read error " + e);
                this.dialog.AddLogRecord("GUI: SendGUI_UserBlocksAlarmsFiles(ip): file read error " + e);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_UserBlocksAlarmsFiles(ip): racks " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_UserBlocksAlarmsFiles(ip): racks " + e);
        }
    }

    /**
     * Like the single-IP overload, but the line's slot must also equal slot, and each accepted
     * line is sent at once in a message of its own: the record always sits at body[3] to body[19],
     * with body[0] = 19, header size 20 and body[2] = 1. The same Message object is overwritten
     * for each line, so three matching lines give three messages. Nothing is sent when no line
     * matches.
     */
    public synchronized void SendGUI_UserBlocksAlarmsFiles(String ip_str, int slot)
    {
        // reading all substances in core_monitoring_setting.conf for the IP which is in preferred_rack_list at GUI side,
        // and, ALSO if this values (slot, setting, code) is presented in CURRENT rack in observers_rack_list[],
        // than all non-empty setting's name and its state will be sent to GUI, where it will rebuild its block structure and alarm-layout files

        // that is particular to main SendGUI_UserBlocksAlarmsFiles()-function version,
        // but with checking of concrete rack and slot; every matching line is sent in its own message
        if (!b_gui_ready || !b_first_pulse_sent){ return; }

        try
        {
            // Built once; each accepted line overwrites body[3] to body[19] and the size fields
            // before its write.
            Message message = new Message();
            message.SetToHeader(message.POS_MESSAGE_IP1, this.ip[0]);
            message.SetToHeader(message.POS_MESSAGE_IP2, this.ip[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, this.ip[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, this.ip[3]);
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)0); // message size
            message.SetToBody(1, (short)80); // GUI message type

            try
            {
                FileReader fileReader = new FileReader(DEFAULT_MONITORING_SETTINGS_FILENAME);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String s = "";
                String file_ip = "";
                int[] file_ip_int = new int[4];
                boolean b_preferred_found = false;
                boolean b_ip_found = false;
                boolean b_code_match = false;

                while ((s = bufferedReader.readLine()) != null && s.length() > 0)
                {
                    // Searching IP in file:
                    if (s.charAt(0) == '[' && s.charAt(s.length()-1) == ']')
                    {
                        s = s.replaceAll(" ", "");
                        file_ip = s.substring(1, s.length() - 1);

                        if (file_ip.equals(ip_str)) { b_ip_found = true; }
                        else { b_ip_found = false; }

                        String file_ip_splitted[] = file_ip.split("\\.");
                        for(int i3 = 0; i3 < 4; i3++) { file_ip_int[i3] = Integer.parseInt(file_ip_splitted[i3]); }

                        // checking if this IP is in preferred_rack_list:
                        b_preferred_found = false;
                        for (IpAddress preferred_ip : preferred_rack_list)
                        {
                            IpAddress block_ip = new IpAddress(file_ip);
                            if (preferred_ip.equals(block_ip)) { b_preferred_found = true; break; }
                        }
                    }
                    else // not an IP and not a blank string
                    {
                        if (!b_preferred_found || !b_ip_found) { continue; }
                        //  Находим строку нужной конфигурации:
                        s = s.replaceAll(" ", "");
                        String splitted[] = s.split(";");

                        int table[] = new int[10];
                        for(int i2 = 0; i2 < 10; i2++)
                        {
                            table[i2] = Integer.parseInt(splitted[i2]);
                            if (splitted[i2] == "0") { table[i2] = 0; }
                        }
                        int file_slot = table[0];
                        long file_code = table[9];

                        b_code_match = false;
                        for (ProflexRack rack : observers_racks_list)
                        {
                            String rack_ip = rack.ipAddress_str;
                            if (rack_ip.equals(file_ip))
                            {
                                for(ProflexCard card : rack.cards_list)
                                {
                                    if (card.slot == file_slot)
                                    {
                                        if (file_code == card.code) { b_code_match = true; }
                                        else { b_code_match = false; }
                                    }
                                }
                            }
                        }
                        // table[0] is the slot field of the file line, compared with the requested
                        // slot.
                        if (b_code_match && table[0] == slot)
                        {
                            short[] b = new short[4];
                            b[0] = (short) (table[9] >> 24);
                            b[1] = (short) ((table[9] >> 16) & 0xFF);
                            b[2] = (short) ((table[9] >> 8) & 0xFF);
                            b[3] = (short) (table[9] & 0xFF);

                            message.SetToBody(3 + 0, (short)file_ip_int[0]); // rack ip byte 1
                            message.SetToBody(3 + 1, (short)file_ip_int[1]); // rack ip byte 2
                            message.SetToBody(3 + 2, (short)file_ip_int[2]); // rack ip byte 3
                            message.SetToBody(3 + 3, (short)file_ip_int[3]); // rack ip byte 4

                            message.SetToBody(3 + 4, (short)table[0]); // slot
                            message.SetToBody(3 + 5, (short)table[1]); // setting_number
                            message.SetToBody(3 + 6, (short)table[2]); // checking flag
                            message.SetToBody(3 + 7, (short)table[3]); // lower_limit
                            message.SetToBody(3 + 8, (short)table[4]); // upper_limit
                            message.SetToBody(3 + 9, (short)table[5]); // invalid_value
                            message.SetToBody(3 + 10, (short)table[6]); // b_is_active
                            message.SetToBody(3 + 11, (short)table[7]); // b_send_trap
                            message.SetToBody(3 + 12, (short)table[8]); // line_index
                            message.SetToBody(3 + 13, b[0]); // card code byte 1
                            message.SetToBody(3 + 14, b[1]); // card code byte 2
                            message.SetToBody(3 + 15, b[2]); // card code byte 3
                            message.SetToBody(3 + 16, b[3]); // card code byte 4

                            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(20)); // message size
                            message.SetToBody(0, (short)19); // body size
                            message.SetToBody(2, (short)1); // settings count

                            socket.Write(message);
                            System.out.println("GUI.SendGUI_UserBlocksAlarmsFiles(ip, slot):  (gui_ip = " + this.ip_str + "),  " + message.toString());
                            this.dialog.AddLogRecord("GUI.SendGUI_UserBlocksAlarmsFiles(ip, slot):  (gui_ip = " + this.ip_str + "),  " + message.toString());
                        }
                    }
                }
                fileReader.close();
            }
            catch (Exception e)
            {
                System.out.println("GUI: SendGUI_UserBlocksAlarmsFiles(ip, slot): file read error " + e);
                this.dialog.AddLogRecord("GUI: SendGUI_UserBlocksAlarmsFiles(ip, slot): file read error " + e);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_UserBlocksAlarmsFiles(ip, slot): racks " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_UserBlocksAlarmsFiles(ip, slot): racks " + e);
        }
    }

    /**
     * Turns a card's state table into 16-bit values and forwards it as a code-30 message, under
     * the same observer and preferred-list checks as the structure senders. Incoming body[1] is
     * the slot, body[4] the entry count N, entries in body[9] to body[8 + N]. The result has (N -
     * 1) / 2 + 1 values: the last incoming entry stays alone in front, and each following pair is
     * merged with its second entry as the high byte.
     */
    public synchronized void SendGUI_BlockState(Message message)
    {
        if (!b_gui_ready || !b_first_pulse_sent){ return; }
        try
        {
            // message.getIP gives the sending rack's four octets.
            short[] rack_ip = message.getIP();

            byte[] val = new byte[4];
            val[0] = (byte) rack_ip[0];
            val[1] = (byte) rack_ip[1];
            val[2] = (byte) rack_ip[2];
            val[3] = (byte) rack_ip[3];
            IpAddress mess_ip_addr = new IpAddress(val);
            boolean b_found_in_preferred_list = false;

            if (observers_racks_list.size() > 0)
            {
                for (ProflexRack rack : observers_racks_list)
                {
                    short[] list_rack_ip = rack.getIP();

                    if (Arrays.equals(rack_ip, list_rack_ip))
                    {
                        b_found_in_preferred_list = false;
                        for(IpAddress ip_gui_preffered : preferred_rack_list)
                        {
                            if (mess_ip_addr.equals(ip_gui_preffered)) { b_found_in_preferred_list = true; break; }
                        }
                        if (!b_found_in_preferred_list)
                        {
                            continue;
                        }

                        Message mess = new Message();
                        int i = 0;

                        // converting message-table certain length to → (split by 1 byte) → (merge by 2 bytes):
                        short sh_hi = 0;
                        short sh_lo = 0;

                        short table_length_old = message.GetFromBody(4);
                        // Integer division: N = 5 gives 3 values, N = 1 gives 1.
                        short table_length_new = (short)((table_length_old - 1)/2 + 1);

                        // With N of 0 or less nothing is built or sent for the matching rack.
                        if (table_length_old > 0)
                        {
                            // the last element of the incoming table is put first,
                            // the other elements follow it in their order
                            short[] status_hi_lo_array_old = new short[table_length_old];
                            short[] status_hi_lo_array_new = new short[table_length_new];

                            try
                            {
                                // Trace for N = 5 with body[9] to body[13] = a, b, c, d, e: the
                                // array becomes e, a, b, c, d.
                                status_hi_lo_array_old[0] = message.GetFromBody(8 + table_length_old);
                                for (i = 0; i < table_length_old - 1; i++)
                                {
                                    status_hi_lo_array_old[i + 1] = message.GetFromBody(9 + i);
                                }
                            }
                            catch (Exception e)
                            {
                                System.out.println("GUI: SendGUI_BlockState(): (lo,hi,lo,hi) i = " + i + ", max_element = " + i + 1 +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                                this.dialog.AddLogRecord("GUI: SendGUI_BlockState(): (lo,hi,lo,hi) i = " + i + ", max_element = " + i + 1 +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                            }

                            try
                            {
                                short element_hi = 0;
                                short element_lo = 0;

                                // swap hi_lo bytes back, to make them (hi,lo,hi,lo) again
                                // instead of (lo,hi,lo,hi ...
                                for (i = 1; i < table_length_old - 1; i += 2)
                                {
                                    // Swapping positions 1-2 and 3-4 turns e, a, b, c, d into e,
                                    // b, a, d, c.
                                    element_hi = status_hi_lo_array_old[i + 1];
                                    element_lo = status_hi_lo_array_old[i];

                                    status_hi_lo_array_old[i] = element_hi;
                                    status_hi_lo_array_old[i + 1] = element_lo;
                                }


                            } catch (Exception e)
                            {
                                System.out.println("GUI: SendGUI_BlockState(): (hi,lo,hi,lo) i = " + i + ", max_element = " + i + 1 +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                                this.dialog.AddLogRecord("GUI: SendGUI_BlockState(): (hi,lo,hi,lo) i = " + i + ", max_element = " + i + 1 +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                            }

                            // merging pairs of bytes into 16-bit values
                            try
                            {
                                // Continuing the trace: new[0] = e, new[1] = (b << 8) | a, new[2]
                                // = (d << 8) | c. The OR keeps the high byte intact only when the
                                // low entry lies in 0..255.
                                status_hi_lo_array_new[0] = status_hi_lo_array_old[0];
                                for (i = 1; i < table_length_new; i++)
                                {
                                    sh_hi = (short)(status_hi_lo_array_old[i * 2 - 1] << 8);
                                    sh_lo = status_hi_lo_array_old[i * 2];
                                    status_hi_lo_array_new[i] = (short)(sh_hi | sh_lo);
                                }

                            } catch (Exception e)
                            {
                                System.out.println("GUI: SendGUI_BlockState(): (merge) i = " + i + ", max_element = " + (i * 2) +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                                this.dialog.AddLogRecord("GUI: SendGUI_BlockState(): (merge) i = " + i + ", max_element = " + (i * 2) +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                            }

                            mess.SetToHeader(mess.POS_MESSAGE_IP1, ip[0]);
                            mess.SetToHeader(mess.POS_MESSAGE_IP2, ip[1]);
                            mess.SetToHeader(mess.POS_MESSAGE_IP3, ip[2]);
                            mess.SetToHeader(mess.POS_MESSAGE_IP4, ip[3]);
                            // Header 8 + M and body[0] = 7 + M for M merged values starting at
                            // body[8]; for N = 5, M = 3 and body[0] = 10. Each conversion step
                            // above has its own catch, so after a logged failure the message is
                            // still sent with whatever was filled.
                            mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short) (8 + table_length_new)); // message size

                            mess.SetToBody(0, (short) (7 + table_length_new));
                            // body[6] carries the slot and body[7] the merged count M.
                            mess.SetToBody(1, (short) 30);
                            mess.SetToBody(2, rack_ip[0]);
                            mess.SetToBody(3, rack_ip[1]);
                            mess.SetToBody(4, rack_ip[2]);
                            mess.SetToBody(5, rack_ip[3]);

                            mess.SetToBody(6, message.GetFromBody(1));    // Card slot number
                            mess.SetToBody(7, table_length_new);          // Table length


                            i = 0;
                            try
                            {
                                for (; i < table_length_new; i++)
                                {
                                    mess.SetToBody((8 + i), status_hi_lo_array_new[i]);
                                }
                            }
                            catch (Exception e)
                            {
                                System.out.println("GUI: SendGUI_BlockState(): (message fill) i = " + i + ", max_element = " + (i * 2) +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                                this.dialog.AddLogRecord("GUI: SendGUI_BlockState(): (message fill) i = " + i + ", max_element = " + (i * 2) +
                                        ", arr_size = " + table_length_old + ", Exception = " + e);
                            }

                            if (show_block_state_messages)
                            {
                                // The formatted time appears only in the log line.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss:SSS");
                                Date date = new Date();
                                String date_str = sdf.format(date);

                                System.out.println("GUI.SendGUI_BlockState():  (gui_ip = " + this.ip_str + "),  time = ( " + date_str + " ), message = " + mess.toString());
                                this.dialog.AddLogRecord("GUI.SendGUI_BlockState():  (gui_ip = " + this.ip_str + "),  time = ( " + date_str + " ), message = " + mess.toString());
                            }
                            // The break sends to the first matching preferred rack only.
                            socket.Write(mess);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI: SendGUI_BlockState(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_BlockState(): " + e);
            this.dialog.AddLogRecord("GUI: SendGUI_BlockState(): message = " + message.toString());
        }
    }

    /**
     * Turns one journal text line into a code-140 message. Each field is found by scanning from
     * end_record_index to its separator: a space after the date, "=" after the time, then ";"
     * after each later field, where the next field starts two characters on to skip the separator
     * and one space. A field that fails to parse is logged, keeps its zero or empty default, and
     * the scan goes on.
     */
    public void SendGUI_JournalRecord(String record)
    {
        try
        {
            // record format:
            // <date> <time>= <event>; <alarm name>; <alarm index>; <rack ip>; <rack name>; <slot>; <card code>; <card name>;

            int i = 0;
            // Start index of the next field; each field's scan begins here.
            int end_record_index = 0;
            // Counts body entries after body[0]; with all three names found it ends at 21 plus
            // their byte lengths, becomes body[0], and plus one the header size.
            int full_message_length = 0;
            short year = 0;
            short month = 0;
            short day = 0;

            short hours = 0;
            short minutes = 0;
            short seconds = 0;
            short event_type = 0;
            short alarm_name_length = 0;
            short[] alarm_name = new short[0];
            short alarm_index = 0;
            short ip_b1 = 0;
            short ip_b2 = 0;
            short ip_b3 = 0;
            short ip_b4 = 0;
            short rack_name_length = 0;
            short[] rack_name = new short[0];
            short slot = 0;
            short card_code_b1 = 0;
            short card_code_b2 = 0;
            short card_code_b3 = 0;
            short card_code_b4 = 0;
            short card_name_length = 0;
            short[] card_name = new short[0];

            // 0. YEAR - MONTH - DAY + 4
            for (i = 0; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                // The date is everything before the first space, split on "-" into year, month and
                // day.
                if (ch == ' ')
                {
                    String field_string = record.substring(end_record_index, i);
                    end_record_index = i + 1;
                    // converting field-string to short values:
                    try
                    {
                        String date_string_array[] = field_string.split("-");
                        year  = Short.parseShort(date_string_array[0], 10);
                        month = Short.parseShort(date_string_array[1], 10);
                        day   = Short.parseShort(date_string_array[2], 10);
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line date convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line date convertion invalid format : " + e);
                    }
                    break;
                }
            }
            // Four entries: the type code plus day, month and year.
            full_message_length+=4;
            //=====================================================================================================

            // 1. ====================   HOURS-MINUTES-SECONDS = + 3 ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == '=')
                {
                    // The substring stops one character before "=", dropping the space written
                    // ahead of it; the rest is split on ":".
                    String field_string = record.substring(end_record_index, i-1);
                    end_record_index = i + 1;

                    try
                    {
                        String time_string_array[] = field_string.split(":");
                        hours   =  (short) Integer.parseInt(time_string_array[0], 10);
                        minutes =  (short) Integer.parseInt(time_string_array[1], 10);
                        seconds =  (short) Integer.parseInt(time_string_array[2], 10);
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line time convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line time convertion invalid format : " + e);
                    }
                    break;
                }
            }
            full_message_length+=3;
            //=====================================================================================================

            // 2. ====================   EVENT TYPE = + 1 ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    // Spaces are removed so the text compares exactly; rack and card events share
                    // codes 3 and 4, and any other text leaves 0 and is logged.
                    field_string = field_string.replace(" ", "");
                    end_record_index = i + 2;

                    try
                    {
                        // ALARM_ON       = 1
                        if (field_string.equals("ALARM_ON"))
                        {
                            event_type = 1;
                        }
                        // ALARM_OFF      = 2
                        if (field_string.equals("ALARM_OFF"))
                        {
                            event_type = 2;
                        }
                        // RACK_LOST      = 3
                        if (field_string.equals("RACK_LOST"))
                        {
                            event_type = 3;
                        }
                        // RACK_FOUND     = 4
                        if (field_string.equals("RACK_FOUND"))
                        {
                            event_type = 4;
                        }
                        // CARD_LOST      = 3
                        if (field_string.equals("CARD_LOST"))
                        {
                            event_type = 3;
                        }
                        // CARD_FOUND     = 4
                        if (field_string.equals("CARD_FOUND"))
                        {
                            event_type = 4;
                        }
                        if (event_type == 0)
                        {
                            System.out.println("GUI.SendGUI_JournalRecord() -> journal file line event_type convertion invalid format : " + field_string);
                            this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line event_type convertion invalid format : " + field_string);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line event_type convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line event_type convertion invalid format : " + e);
                    }
                    break;
                }
            }
            full_message_length+=1;
            //=====================================================================================================

            // 3. ====================   ALARM NAME = LENGTH + 1 + ALARM NAME STRING ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    end_record_index = i + 2;
                    try
                    {
                        // getBytes uses the platform default charset, and each byte is stored
                        // sign-extended, so a byte 0xC0 becomes -64 in the short array. The length
                        // entry and the bytes are counted only when the field's separator is
                        // found.
                        byte[] byte_array = field_string.getBytes();
                        alarm_name_length = (short) byte_array.length;
                        full_message_length+=1;

                        alarm_name = new short[byte_array.length];
                        full_message_length+=byte_array.length;

                        int j = 0;
                        for (j = 0; j < byte_array.length; j++)
                        {
                            alarm_name[j] = byte_array[j];
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line alarm_name convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line alarm_name convertion invalid format : " + e);
                    }
                    break;
                }
            }
            //=====================================================================================================

            // 4. ====================   ALARM INDEX = + 1 ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    end_record_index = i + 2;

                    try
                    {
                        // Only the low eight bits are kept: 300 becomes 44.
                        alarm_index = (short)(Integer.parseInt(field_string) & 0xFF);
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line alarm_name convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line alarm_name convertion invalid format : " + e);
                    }

                    break;
                }
            }
            full_message_length+=1;
            //=====================================================================================================

            // 5. ====================   RACK IP ADDRESS = + 4 ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    end_record_index = i + 2;

                    try
                    {
                        // Split on an escaped dot; a part that is absent leaves its octet and the
                        // ones after it at 0.
                        String ip_string_array[] = field_string.split("\\.");
                        ip_b1   =  (short) Integer.parseInt(ip_string_array[0], 10);
                        ip_b2   =  (short) Integer.parseInt(ip_string_array[1], 10);
                        ip_b3   =  (short) Integer.parseInt(ip_string_array[2], 10);
                        ip_b4   =  (short) Integer.parseInt(ip_string_array[3], 10);
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line ip-address convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal file line ip-address convertion invalid format : " + e);
                    }
                    break;
                }
            }
            full_message_length+=4;
            //=====================================================================================================

            // 6. ====================   RACK NAME = LENGTH + 1 + RACK NAME STRING ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    end_record_index = i + 2;

                    try
                    {
                        byte[] byte_array = field_string.getBytes();
                        rack_name_length = (short)byte_array.length;
                        full_message_length+=1;

                        rack_name = new short[byte_array.length];
                        full_message_length+=byte_array.length;

                        int j = 0;
                        for (j = 0; j < byte_array.length; j++)
                        {
                            rack_name[j] = byte_array[j];
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line alarm_name convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line alarm_name convertion invalid format : " + e);
                    }

                    break;
                }
            }
            //=====================================================================================================

            // 7. ====================   SLOT NUMBER = + 1 ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    field_string = field_string.replace(" ", "");
                    end_record_index = i + 2;

                    try
                    {
                        // Spaces are removed before parsing, as for the card code below.
                        slot = (short)Integer.parseInt(field_string, 10);
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line slot_number convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line slot_number convertion invalid format : " + e);
                    }
                    break;
                }
            }
            full_message_length+=1;
            //=====================================================================================================

            // 8. ====================   CARD CODE = + 4 ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    field_string = field_string.replace(" ", "");
                    end_record_index = i + 2;

                    try
                    {
                        // Big-endian split as in the alarm senders: 258 gives 0, 0, 1, 2.
                        int n_card_code = Integer.parseInt(field_string, 10);

                        card_code_b1 = (short)(n_card_code >> 24);
                        card_code_b2 = (short)((n_card_code >> 16) & 0xFF);
                        card_code_b3 = (short)((n_card_code >> 8)  & 0xFF);
                        card_code_b4 = (short)(n_card_code         & 0xFF);
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line slot_number convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line slot_number convertion invalid format : " + e);
                    }
                    break;
                }
            }
            full_message_length+=4;
            //=====================================================================================================

            // 9. ====================   CARD NAME = LENGTH + 1 + CARD NAME STRING ====================
            for (i = end_record_index; i < record.length(); i++)
            {
                char ch = record.charAt(i);
                if (ch == ';')
                {
                    String field_string = record.substring(end_record_index, i);
                    end_record_index = i + 2;

                    try
                    {
                        byte[] byte_array = field_string.getBytes();
                        card_name_length = (short)byte_array.length;
                        full_message_length+=1;

                        card_name = new short[byte_array.length];
                        full_message_length+=byte_array.length;

                        int j = 0;
                        for (j = 0; j < byte_array.length; j++)
                        {
                            card_name[j] = byte_array[j];
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_JournalRecord() -> journal file line alarm_name convertion invalid format : " + e);
                        this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> journal line alarm_name convertion invalid format : " + e);
                    }
                    break;
                }
            }
            //=====================================================================================================
            // ====================   MESSAGE FORMING   ==============================================================
            int message_index = 0;
            // Body layout: body[2] day, body[3] month, body[4] year (the reverse of the text
            // order), body[5] to body[7] time, body[8] event, body[9] alarm index, then alarm name
            // length and bytes, four rack octets, rack name length and bytes, slot, four card code
            // bytes, card name length and bytes.
            Message mess = new Message();
            mess.SetToHeader(mess.POS_MESSAGE_IP1, this.ip[0]);
            mess.SetToHeader(mess.POS_MESSAGE_IP2, this.ip[1]);
            mess.SetToHeader(mess.POS_MESSAGE_IP3, this.ip[2]);
            mess.SetToHeader(mess.POS_MESSAGE_IP4, this.ip[3]);
            mess.SetToHeader(mess.POS_SIZE_OF_DATA, (short)(full_message_length + 1)); // message size
            mess.SetToBody(0, (short)(full_message_length)); // body size
            mess.SetToBody(1, (short)140); // GUI message type
            mess.SetToBody(2, day); // DAY
            mess.SetToBody(3, month); // MONTH
            mess.SetToBody(4, year); // YEAR

            mess.SetToBody(5, hours); // HOURS
            mess.SetToBody(6, minutes); // MINUTES
            mess.SetToBody(7, seconds); // SECONDS
            mess.SetToBody(8, event_type); // event type
            mess.SetToBody(9, alarm_index); // alarm index
            message_index = 9;

            // Each name is written as its length followed by that many entries, so the position of
            // every later field moves by the name lengths.
            mess.SetToBody(message_index + 1, alarm_name_length); // alarm name length
            message_index+=1;

            for (i = 0; i < alarm_name_length; i++)
            {
                mess.SetToBody(message_index + 1 + i, alarm_name[i]);
            }
            message_index+=alarm_name_length;

            mess.SetToBody(message_index + 1, ip_b1); // rack ip byte 1
            mess.SetToBody(message_index + 2, ip_b2); // rack ip byte 2
            mess.SetToBody(message_index + 3, ip_b3); // rack ip byte 3
            mess.SetToBody(message_index + 4, ip_b4); // rack ip byte 4
            message_index+=4;

            mess.SetToBody(message_index + 1, rack_name_length); // rack name length
            message_index+=1;
            for (i = 0; i < rack_name_length; i++)
            {
                mess.SetToBody(message_index + 1 + i, rack_name[i]);
            }
            message_index+=rack_name_length;

            mess.SetToBody(message_index + 1, slot); // slot
            message_index+=1;
            mess.SetToBody(message_index + 1, card_code_b1); // card code byte 1
            mess.SetToBody(message_index + 2, card_code_b2); // card code byte 2
            mess.SetToBody(message_index + 3, card_code_b3); // card code byte 3
            mess.SetToBody(message_index + 4, card_code_b4); // card code byte 4
            message_index+=4;

            mess.SetToBody(message_index + 1, card_name_length); // card name length
            message_index+=1;
            for (i = 0; i < card_name_length; i++)
            {
                mess.SetToBody(message_index + 1 + i, card_name[i]);
            }
            message_index+=card_name_length;

            // This sender alone checks the socket; with no socket the message is built and not
            // sent.
            if (socket != null)
            {
                socket.Write(mess);
                this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> sending journal record: " + record);
                this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> sending journal record: " + "MESSAGE = " + mess.toString());
                System.out.println("GUI.SendGUI_JournalRecord() -> sending journal record: " + record);
                System.out.println("GUI.SendGUI_JournalRecord() -> sending journal record: " + "MESSAGE = " + mess.toString());
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.SendGUI_JournalRecord() -> record parsing : " + e);
            this.dialog.AddLogRecord("GUI.SendGUI_JournalRecord() -> record parsing : " + e);
        }

    }

    /**
     * Schedules the single timerTask to run one second later. A TimerTask can be scheduled only
     * once, so a second call on the same object throws IllegalStateException, which is not caught
     * here.
     */
    public void SendGUI_Full_Init_Info()
    {
        timer.schedule(timerTask, 1000);
    }

    /**
     * Sends the whole startup picture in a fixed order: default block alarm files, resolved racks,
     * preferred racks, rack names, then each observer rack's full state through SendGui_AllRack.
     * Each step has its own catch, so one failure does not stop the rest. It returns at once
     * unless both handshake flags are set; SendGUI_RackNames, which has no such check of its own,
     * is covered by this one here.
     */
    public void SendGUI_Full_Init_Info_Timer()
    {
        if (!b_gui_ready || !b_first_pulse_sent){ return; }
        try
        {
            try { SendGUI_DefaultBlocksAlarmsFiles(); }
            catch (Exception e) { System.out.println("GUI.SendGUI_Full_Init_Info(): SendGUI_DefaultBlocksAlarmsFiles()" + e); this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): SendGUI_DefaultBlocksAlarmsFiles()" + e); }

            try { SendGUI_ResolvedRacks(); }
            catch (Exception e) { System.out.println("GUI.SendGUI_Full_Init_Info(): SendGUI_ResolvedRacks()" + e); this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): SendGUI_ResolvedRacks()" + e); }

            try { SendGUI_PreferredRacks(); }
            catch (Exception e) { System.out.println("GUI.SendGUI_Full_Init_Info(): SendGUI_PreferredRacks()" + e); this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): SendGUI_PreferredRacks()" + e); }

            try { SendGUI_RackNames(); }
            catch (Exception e) { System.out.println("GUI.SendGUI_Full_Init_Info(): SendGUI_RackNames()" + e); this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): SendGUI_RackNames()" + e); }

            try
            {
                // iterating over a copy, the observers list may change meanwhile
                ArrayList<ProflexRack> tmp_observers_racks_list = new ArrayList<>();
                tmp_observers_racks_list.addAll(observers_racks_list);
                if (tmp_observers_racks_list.size() > 0)
                {
                    System.out.println("GUI.SendGUI_Full_Init_Info(): observers racks num = " + tmp_observers_racks_list.size());
                    this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): observers racks num = " + tmp_observers_racks_list.size());

                    // Counts racks from 1 and only labels the log line of a rack that failed.
                    int index = 0;
                    try
                    {
                        for (ProflexRack rack : tmp_observers_racks_list)
                        {
                            index++;
                            try
                            {
                                String client_info = "SendGUI_Full_Init_Info(): " + "GUI (IP = " + String.valueOf(ip[0]) + "." + String.valueOf(ip[1]) + "." + String.valueOf(ip[2]) + "." +
                                        String.valueOf(ip[3]) + ") " +
                                        " RACK (IP = " + String.valueOf(rack.ipAddress_short[0]) + "." + String.valueOf(rack.ipAddress_short[1]) + "." +
                                        String.valueOf(rack.ipAddress_short[2]) + "." + String.valueOf(rack.ipAddress_short[3]) + ")";
                                String str_mess = "GUI." + client_info;
                                System.out.println(str_mess);
                                this.dialog.AddLogRecord(str_mess);
                                try
                                {
                                    // The rack sends its own state to this client; an exception is
                                    // logged with the rack's address and the loop moves on to the
                                    // next rack.
                                    rack.SendGui_AllRack(this);
                                } catch (Exception e)
                                {
                                    System.out.println("GUI.SendGUI_Full_Init_Info(): rack sending (index = " + index + "; client_info = " + client_info + ") = " + e);
                                    this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): rack sending (index = " + index + "; client_info = " + client_info + ") = " + e);
                                }
                            }
                            catch (Exception e)
                            {
                                System.out.println("GUI.SendGUI_Full_Init_Info(): observer-rack sending (index = " + index + ") = " + e);
                                this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): observer-rack sending (index = " + index + ") = " + e);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.SendGUI_Full_Init_Info(): observers racks list error. Size = " + tmp_observers_racks_list.size() + " index = " + index);
                        this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): observers racks list error. Size = " + tmp_observers_racks_list.size() + " index = " + index);
                    }
                }
                else
                {
                    System.out.println("GUI.SendGUI_Full_Init_Info(): observers racks num = " + tmp_observers_racks_list.size());
                    this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): observers racks num = " + tmp_observers_racks_list.size());
                }
            }
            catch (Exception e)
            {
                System.out.println("GUI.SendGUI_Full_Init_Info(): racks info loop" + e);
                this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): racks info loop" + e);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.SendGUI_Full_Init_Info(): " + e);
            this.dialog.AddLogRecord("GUI.SendGUI_Full_Init_Info(): " + e);
        }
    }

    /**
     * Loads each registered setting in list order; the first failure ends the loop, so settings
     * after it keep whatever they held before.
     */
    @Override
    public void GetObjectConfig()
    {
        try
        {
            for(CoreSetting s : settings)
            {
                s.GetSetting();
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.GetObjectConfig(): " + e);
            this.dialog.AddLogRecord("GUI.GetObjectConfig(): " + e);
        }
    }

    /**
     * Registers a rack: the observer is cast to ProflexRack, so any other ObserverObject type
     * throws ClassCastException, which is logged and leaves the list unchanged. There is no
     * duplicate check, so adding the same rack twice lists it twice.
     */
    @Override
    public void AddObserver(ObserverObject observer)
    {
        try
        {
            observers_racks_list.add((ProflexRack)observer);

            //////////////////////   for debug  ///////////////////////////
            short[] list_rack_ip = ((ProflexRack)observer).getIP();
            if (show_add_delete_rack_messages)
            {
                String str_full = "";
                String list_rack_ip_str = String.valueOf(list_rack_ip[0]) + "." +
                        String.valueOf(list_rack_ip[1]) + "." + String.valueOf(list_rack_ip[2]) + "." + String.valueOf(list_rack_ip[3]);
                str_full = "GUI -> AddObserver(): adding rack: (rack = " + list_rack_ip_str + ") rack_list =  ";
                for (ProflexRack list_rack_new : observers_racks_list)
                {
                    short[] list_rack_new_ip_short = list_rack_new.getIP();
                    list_rack_ip_str = String.valueOf(list_rack_new_ip_short[0]) + "." +
                            String.valueOf(list_rack_new_ip_short[1]) + "." + String.valueOf(list_rack_new_ip_short[2]) + "." + String.valueOf(list_rack_new_ip_short[3]);
                    str_full += list_rack_ip_str;
                    str_full += ", ";
                }
                System.out.println(str_full);
                this.dialog.AddLogRecord(str_full);
            }
            //////////////////////   end   //////////////////////////////////////////
        }
        catch (Exception e)
        {
            System.out.println("GUI -> AddObserver() : " + e);
            this.dialog.AddLogRecord("GUI -> AddObserver() : " + e);
        }
    }

    @Override
    public void RemoveObserver(ObserverObject observer)
    {
    }

    @Override
    public void NotifyObservers()
    {
    }

    /**
     * Only prints the text; nothing is forwarded to racks.
     */
    @Override
    public void NotifyObservers(String str)
    {
        System.out.println(str);
    }

    @Override
    public void NotifyObservers(Message message)
    {
    }
    /**
     * Writes the client's new preferred list into its own section of gui_config.conf: an existing
     * preferred_rack_list line there is replaced, otherwise the line is inserted before the next
     * header or at the end, and a section that does not exist yet is appended with the line.
     * Reading stops at the first empty line, and only the lines read are written back.
     */
    public void ProcessNewPreferredIP(Message message)
    {
        short[] dest_setting_ip = new short[4]; // ip adress at the start of setting
        // The section searched for is the client's own address, not one taken from the message.
        dest_setting_ip = GetIP();
        String dest_setting_ip_str = String.valueOf(dest_setting_ip[0]) + "." +
                String.valueOf(dest_setting_ip[1]) + "." + String.valueOf(dest_setting_ip[2]) + "." + String.valueOf(dest_setting_ip[3]);

        // body[2] is the count n; address t sits in body[3 + 4t] to body[6 + 4t], so with n = 2
        // the line becomes "preferred_rack_list = a.b.c.d, e.f.g.h".
        int blocks_num           = message.GetFromBody(2);

        // This local array shadows the ip field, so filling it from the message leaves the
        // client's address untouched.
        short[] ip               = new short[4];
        ArrayList<String> fileStrings = new ArrayList<>();
        String file_path         = "";

        try
        {
            int i = 0;
            file_path = DEFAULT_GUI_SETTINGS_FILENAME;
            FileReader fileReader = new FileReader(file_path);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String s = "";
            try
            {
                while ((s = bufferedReader.readLine()) != null && (s.length() > 0))
                {
                    fileStrings.add(s);
                }
                fileReader.close();
            }
            catch (Exception e)
            {
                System.out.println("GUI.ProcessNewPreferredIP() -> file read: " + e);
                this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> file read : " + e);
            }

            ////////////////////////////////////////////////////////////////////////////////
            boolean isBlockFound = false;  // Flag, true when block [X.X.X.X] found in file
            boolean isRecordFound = false; // Flag, true when parameters line found in file
            int insertLineIndex = 0;
            int j = 0;

            try  // Applying values to file strings
            {
                for (i = 0; i < fileStrings.size(); i++)
                {
                    s = fileStrings.get(i);
                    // Lines here are never empty because the read loop stopped at the first empty
                    // one, so charAt(0) always has a character to read.
                    if ((s.charAt(0) == '[') && (s.charAt(s.length() - 1) == ']'))
                    {
                        // Searching IP in file:
                        s = s.replaceAll(" ", "");
                        String file_ip = s.substring(1, s.length() - 1);
                        if (file_ip.equals(dest_setting_ip_str))
                        {
                            isBlockFound = true;
                            ////////////////////////////
                            try // Searching line to rewrite OR line to insert after
                            {
                                for (j = i + 1; j < fileStrings.size(); j++)
                                {
                                    int t = 0;
                                    String s_block = fileStrings.get(j);
                                    // A header of another section ends this client's section: the
                                    // new line is inserted just before it and the rest of the file
                                    // shifts down by one.
                                    if ((s_block.charAt(0) == '[') && (s_block.charAt(s_block.length() - 1) == ']'))
                                    {
                                        // next block reached without a line to rewrite:
                                        // the new string is generated from incoming message
                                        isRecordFound = true;

                                        // All insert paths build the line the same way; n = 0
                                        // gives "preferred_rack_list = " with nothing after it.
                                        String s_block_new = "preferred_rack_list = ";

                                        for(t = 0; t < blocks_num; t++)
                                        {
                                            ip[0] = message.GetFromBody(3 + 4 * t);
                                            ip[1] = message.GetFromBody(3 + (4 * t + 1));
                                            ip[2] = message.GetFromBody(3 + (4 * t + 2));
                                            ip[3] = message.GetFromBody(3 + (4 * t + 3));

                                            s_block_new += String.valueOf(ip[0]); s_block_new += "."; s_block_new += String.valueOf(ip[1]); s_block_new += ".";
                                            s_block_new += String.valueOf(ip[2]); s_block_new += "." ; s_block_new += String.valueOf(ip[3]);
                                            if (t < (blocks_num - 1))
                                            {
                                                s_block_new += ", ";
                                            }
                                        }

                                        // Inserting at the header's index keeps the new line
                                        // inside this client's section.
                                        fileStrings.add(j, s_block_new);
                                        break;
                                    }
                                    // not a block header, possibly the preferred_rack_list line
                                    else // if it's found, than rewrite this string:
                                    {
                                        s_block = s_block.replaceAll(" ", ""); // removing all spaces
                                        // contains matches the key anywhere in the space-free
                                        // line.
                                        if (s_block.contains("preferred_rack_list"))
                                        {
                                            {
                                                isRecordFound = true;

                                                String s_block_new = "preferred_rack_list = ";
                                                for(t = 0; t < blocks_num; t++)
                                                {
                                                    ip[0] = message.GetFromBody(3 + 4 * t);
                                                    ip[1] = message.GetFromBody(3 + (4 * t + 1));
                                                    ip[2] = message.GetFromBody(3 + (4 * t + 2));
                                                    ip[3] = message.GetFromBody(3 + (4 * t + 3));

                                                    s_block_new += String.valueOf(ip[0]); s_block_new += "."; s_block_new += String.valueOf(ip[1]); s_block_new += ".";
                                                    s_block_new += String.valueOf(ip[2]); s_block_new += "." ; s_block_new += String.valueOf(ip[3]);
                                                    if (t < (blocks_num - 1))
                                                    {
                                                        s_block_new += ", ";
                                                    }
                                                }
                                                fileStrings.set(j, s_block_new);
                                                this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> new record in gui_config.conf at [" + j + "] line = " + s_block_new);
                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                            catch (Exception e)
                            {
                                System.out.println("GUI.ProcessNewPreferredIP() -> file strings record searching: " + e);
                                this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> file strings record searching: " + e);
                            }
                            // When the section runs to the end of the file without the key, j ends
                            // at fileStrings.size(), and the line is appended there below.
                            insertLineIndex = j;
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("GUI.ProcessNewPreferredIP() -> file strings block searching: " + e);
                this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> file strings block searching: " + e);
            }

            // далее, если блок не найден, то мы его просто создадим и забьём строку в него:
            // обе строки генерируем сами;
            if (!isBlockFound)
            {
                // The header uses the client's own address in the same dotted form the search
                // above compares against.
                String s_blosk_new = "";
                s_blosk_new  = "["; s_blosk_new += String.valueOf(dest_setting_ip[0]); s_blosk_new += "."; s_blosk_new += String.valueOf(dest_setting_ip[1]);
                s_blosk_new += "."; s_blosk_new += String.valueOf(dest_setting_ip[2]); s_blosk_new += "."; s_blosk_new += String.valueOf(dest_setting_ip[3]);
                s_blosk_new += "]";
                fileStrings.add(s_blosk_new);

                String s_record_new = "preferred_rack_list = ";
                int t = 0;
                for(t = 0; t < blocks_num; t++)
                {
                    ip[0] = message.GetFromBody(3 + 4 * t);
                    ip[1] = message.GetFromBody(3 + (4 * t + 1));
                    ip[2] = message.GetFromBody(3 + (4 * t + 2));
                    ip[3] = message.GetFromBody(3 + (4 * t + 3));

                    s_record_new += String.valueOf(ip[0]); s_record_new += "."; s_record_new += String.valueOf(ip[1]); s_record_new += ".";
                    s_record_new += String.valueOf(ip[2]); s_record_new += "." ; s_record_new += String.valueOf(ip[3]);
                    if (t < (blocks_num - 1))
                    {
                        s_record_new += ", ";
                    }
                }
                fileStrings.add(s_record_new);
            }
            else if (!isRecordFound)
            {
                String s_record_new = "preferred_rack_list = ";
                int t = 0;
                for(t = 0; t < blocks_num; t++)
                {
                    ip[0] = message.GetFromBody(3 + 4 * t);
                    ip[1] = message.GetFromBody(3 + (4 * t + 1));
                    ip[2] = message.GetFromBody(3 + (4 * t + 2));
                    ip[3] = message.GetFromBody(3 + (4 * t + 3));

                    s_record_new += String.valueOf(ip[0]); s_record_new += "."; s_record_new += String.valueOf(ip[1]); s_record_new += ".";
                    s_record_new += String.valueOf(ip[2]); s_record_new += "." ; s_record_new += String.valueOf(ip[3]);
                    if (t < (blocks_num - 1))
                    {
                        s_record_new += ", ";
                    }
                }

                fileStrings.add(insertLineIndex, s_record_new);
            }
            ////////////////////////////////////////////////////////////////////////////////

            // Writing new strings to file:
            try
            {
                // Opening the stream truncates the file; it is rewritten in Cp1251 from the
                // in-memory lines.
                FileOutputStream fileOutputStream = new FileOutputStream(file_path);
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "Cp1251"));
                try
                {
                    for (i = 0; i < fileStrings.size(); i++)
                    {
                        String line = fileStrings.get(i);
                        bufferedWriter.write(line);
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.flush();
                }
                catch (IOException ex)
                {
                    System.out.println("GUI.ProcessNewPreferredIP() -> "+file_path+" file write : " + ex);
                    this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> "+file_path+" file write : " + ex);
                }
                finally
                {
                    try{ bufferedWriter.close();}          catch (IOException ex) {
                        System.out.println("GUI.ProcessNewPreferredIP() -> "+file_path+" file close : " + ex);
                        this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> "+file_path+" file close : " + ex);
                    }
                    try{fileOutputStream.close();}         catch (IOException ex) {
                        System.out.println("GUI.ProcessNewPreferredIP() -> "+file_path+" file close : " + ex);
                        this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> "+file_path+" file close : " + ex);
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("GUI.ProcessNewPreferredIP() -> "+file_path+" file open : " + e);
                this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> "+file_path+" file open : " + e);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.ProcessNewPreferredIP() -> "+file_path+" file read: " + e);
            this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> "+file_path+" file read : " + e);
        }
    }
    /**
     * Stores one monitoring setting sent by the client and applies it. Layout: body[3] to body[6]
     * rack IP, body[7] slot, body[8] setting number, body[9] checking flag, body[10] and body[11]
     * lower and upper limit, body[12] invalid value, body[13] active flag, body[14] send-trap
     * flag, body[15] table line index, body[16] to body[19] card code bytes, high first. After the
     * file is rewritten, racks at that address resend their user alarm file and the matching
     * setting is reloaded.
     */
    public void ProcessNewMonitoringSetting(Message message)
    {
        short[] dest_setting_ip = new short[4]; // ip adress at the start of setting

        dest_setting_ip[0]       = message.GetFromBody(3);
        dest_setting_ip[1]       = message.GetFromBody(4);
        dest_setting_ip[2]       = message.GetFromBody(5);
        dest_setting_ip[3]       = message.GetFromBody(6);
        String dest_setting_ip_str = String.valueOf(dest_setting_ip[0]) + "." +
                String.valueOf(dest_setting_ip[1]) + "." + String.valueOf(dest_setting_ip[2]) + "." + String.valueOf(dest_setting_ip[3]);

        short slot               = message.GetFromBody(7);
        short setting_number = message.GetFromBody(8);
        short checking_flag = message.GetFromBody(9);
        short lowerLim           = message.GetFromBody(10);
        short upperLim           = message.GetFromBody(11);
        short invalidValue       = message.GetFromBody(12);
        short isActive           = message.GetFromBody(13);
        short isSendTrap         = message.GetFromBody(14);
        short gui_table_line_index      = message.GetFromBody(15);

        short block_code_b1      = message.GetFromBody(16);
        short block_code_b2      = message.GetFromBody(17);
        short block_code_b3      = message.GetFromBody(18);
        short block_code_b4      = message.GetFromBody(19);
        long           block_code_full      = 0;
        // The shifts run in int and are then widened, so bytes 0, 0, 1, 2 give 258, and a first
        // byte of 128 or more gives a negative code.
        block_code_full |= (block_code_b1 << 24);
        block_code_full |= (block_code_b2 << 16);
        block_code_full |= (block_code_b3 << 8);
        block_code_full |= block_code_b4;

        ArrayList<String> fileStrings = new ArrayList<>();
        String file_path         = "";

        String s_message = "GUI.ProcessNewMonitoringSetting(): values from message = ";
        // This is the exact line format written to the file, for example
        // "4;2;1;10;90;0;1;0;5;258".
        String s_values = String.valueOf(slot) + ";" + String.valueOf(setting_number) + ";" +
                          String.valueOf(checking_flag) + ";" +
                          String.valueOf(lowerLim) + ";" + String.valueOf(upperLim) + ";" + String.valueOf(invalidValue) + ";" + String.valueOf(isActive) + ";" + String.valueOf(isSendTrap) + ";" +
                          String.valueOf(gui_table_line_index) + ";" + String.valueOf(block_code_full)  ;
        s_message += s_values;
        System.out.println(s_message);
        this.dialog.AddLogRecord(s_message);

        // reading all lines of the monitoring settings file and applying the new setting line
        try
        {
            int i = 0;
            file_path = DEFAULT_MONITORING_SETTINGS_FILENAME;
            FileReader fileReader = new FileReader(file_path);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String s = "";
            try
            {
                // Empty lines are dropped, and the rewrite below keeps every other line. A read
                // error leaves the file as it is.
                while ((s = bufferedReader.readLine()) != null)
                {
                    if (s.length() > 0) fileStrings.add(s);
                }
                fileReader.close();
            }
            catch (Exception e)
            {
                System.out.println("GUI.WriteMonitoringSetting() -> monitoring file read: " + e);
                this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> monitoring file read : " + e);
                return;
            }

            ////////////////////////////////////////////////////////////////////////////////
            boolean isBlockFound = false;  // Flag, true when block [X.X.X.X] found in file
            boolean isRecordFound = false; // Flag, true when parameters line found in file
            int insertLineIndex = 0;
            int j = 0;
            int k = 0;

            try  // Applying values to file strings
            {
                for (i = 0; i < fileStrings.size(); i++)
                {
                    s = fileStrings.get(i);
                    // A line counts as a section header when it starts with "[" and ends with "]".
                    if ((s.charAt(0) == '[') && (s.charAt(s.length() - 1) == ']'))
                    {
                        // Searching IP in file:
                        s = s.replaceAll(" ", "");
                        String file_ip = s.substring(1, s.length() - 1);
                        if (file_ip.equals(dest_setting_ip_str))
                        {
                            isBlockFound = true;
                            ////////////////////////////
                            try // Searching line to rewrite OR line to insert after
                            {
                                for (j = i + 1; j < fileStrings.size(); j++)
                                {
                                    String s_block = fileStrings.get(j);
                                    // Reaching the next header means the section has no line for
                                    // this slot and setting, so the new line goes in just before
                                    // that header.
                                    if ((s_block.charAt(0) == '[') && (s_block.charAt(s_block.length() - 1) == ']'))
                                    {
                                        // next block reached without a line to rewrite:
                                        // the new string is generated from incoming message
                                        isRecordFound = true;

                                        String s_block_new = "";
                                        s_block_new =  String.valueOf(slot)             + ";" + String.valueOf(setting_number) + ";" +
                                                       String.valueOf(checking_flag) + ";" +
                                                       String.valueOf(lowerLim)         + ";" + String.valueOf(upperLim)           + ";" + String.valueOf(invalidValue) + ";" +
                                                       String.valueOf(isActive)         + ";" + String.valueOf(isSendTrap)         + ";" + String.valueOf(gui_table_line_index) + ";" +
                                                       String.valueOf(block_code_full)   ;
                                        fileStrings.add(j, s_block_new);
                                        break;
                                    }
                                    // not a block header, possibly some setting's parameters string
                                    else // check for slot and setting number — if it's found, than rewrite this string:
                                    {
                                        s_block = s_block.replaceAll(" ", ""); // removing all spaces
                                        // A line with fewer than ten fields or a non-number throws
                                        // here; the catch below then leaves isRecordFound false
                                        // with j on that line, so the new line is inserted in
                                        // front of it.
                                        String splitted[] = s_block.split(";");

                                        int table[] = new int[10]; // the ten fields of the setting line

                                        for(k = 0; k < 10; k++)
                                        {
                                            table[k] = Integer.parseInt(splitted[k]);
                                            if (splitted[k] == "0") { table[k] = 0; }
                                        }

                                        // Only slot and setting number identify a line; the card
                                        // code in the file is replaced, not compared.
                                        if (table[0]  == slot && table[1] == setting_number)
                                        {
                                            isRecordFound = true;

                                            String s_block_new = "";
                                            s_block_new = String.valueOf(slot) + ";" + String.valueOf(setting_number) + ";" +
                                                          String.valueOf(checking_flag) + ";" +
                                                          String.valueOf(lowerLim) + ";" + String.valueOf(upperLim) + ";" + String.valueOf(invalidValue) + ";" + String.valueOf(isActive) + ";" + String.valueOf(isSendTrap) + ";" +
                                                          String.valueOf(gui_table_line_index) + ";" + String.valueOf(block_code_full)  ;
                                            fileStrings.set(j, s_block_new);
                                            break;
                                        }
                                    }
                                }

                            } catch (Exception e)
                            {
                                System.out.println("GUI.WriteMonitoringSetting() -> file strings record searching: " + e);
                                this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> file strings record searching: " + e);
                            }
                            // If the section is the last one and has no match, j equals
                            // fileStrings.size() here and the line is appended.
                            insertLineIndex = j;
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("GUI.WriteMonitoringSetting() -> file strings block searching: " + e);
                this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> file strings block searching: " + e);
            }

            // далее, если блок не найден, то мы его просто создадим и забьём строку в него:
            // обе строки генерируем сами;
            if (!isBlockFound)
            {
                String s_blosk_new = "";
                s_blosk_new  = "["; s_blosk_new += String.valueOf(dest_setting_ip[0]); s_blosk_new += "."; s_blosk_new += String.valueOf(dest_setting_ip[1]);
                s_blosk_new += "."; s_blosk_new += String.valueOf(dest_setting_ip[2]); s_blosk_new += "."; s_blosk_new += String.valueOf(dest_setting_ip[3]);
                s_blosk_new += "]";
                // A new section is appended at the end of the file, header first, then the setting
                // line.
                fileStrings.add(s_blosk_new);

                String s_record_new = "";
                s_record_new =  String.valueOf(slot)       + ";" + String.valueOf(setting_number) + ";" +
                                String.valueOf(checking_flag) + ";" + String.valueOf(lowerLim)                + ";" + String.valueOf(upperLim) + ";" + String.valueOf(invalidValue) + ";" + String.valueOf(isActive) + ";" +
                                String.valueOf(isSendTrap)    + ";" + String.valueOf(gui_table_line_index)    + ";" + String.valueOf(block_code_full)         ;
                fileStrings.add(s_record_new);
            }
            else if (!isRecordFound)
            {
                String s_record_new = "";
                s_record_new = String.valueOf(slot) + ";" + String.valueOf(setting_number) + ";" +
                               String.valueOf(checking_flag) + ";" +
                               String.valueOf(lowerLim) + ";" + String.valueOf(upperLim) + ";" + String.valueOf(invalidValue) + ";" + String.valueOf(isActive) + ";" + String.valueOf(isSendTrap) + ";" +
                               String.valueOf(gui_table_line_index) + ";" + String.valueOf(block_code_full)  ;
                fileStrings.add(insertLineIndex, s_record_new);
            }
            ////////////////////////////////////////////////////////////////////////////////
        }
        catch (Exception e)
        {
            System.out.println("GUI.WriteMonitoringSetting() -> monitoring file read: " + e);
            this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> monitoring file read : " + e);
        }

        // Writing new strings to file:
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file_path);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "Cp1251"));
            try
            {
                int i = 0;
                for (i = 0; i < fileStrings.size(); i++)
                {
                    String line = fileStrings.get(i);
                    bufferedWriter.write(line);
                    bufferedWriter.newLine();
                }
                bufferedWriter.flush();
            }
            catch (IOException ex)
            {
                System.out.println("GUI.WriteMonitoringSetting() -> monitoring file write : " + ex);
                this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> monitoring file write : " + ex);
            }
            finally
            {
                try{ bufferedWriter.close();}          catch (IOException ex) {
                    System.out.println("GUI.WriteMonitoringSetting() -> monitoring file close : " + ex);
                    this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> monitoring file close : " + ex);
                }
                try{fileOutputStream.close();}         catch (IOException ex) {
                    System.out.println("GUI.WriteMonitoringSetting() -> monitoring file close : " + ex);
                    this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> monitoring file close : " + ex);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.WriteMonitoringSetting() -> monitoring file open : " + e);
            this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> monitoring file open : " + e);
        }

        // the racks with the changed IP send the user block-alarms file to their GUI observers
        String rack_ip_str = "";

        // The file has been rewritten by now; racks at that address are asked to push the updated
        // user alarm file to their GUI observers. The match compares IpAddress.toString with the
        // dotted string built from the message.
        for (ProflexRack rack : observers_racks_list)
        {
            rack_ip_str = rack.ipAddress.toString();
            if (rack_ip_str.equals(dest_setting_ip_str))
            {
                rack.SendGuiObservers_UserBLockAlarmsFile();
            }
        }

        // Reloading current SETTING's parameters in observer-rack where it possibly changed:
        try
        {
            for (ProflexRack rack : observers_racks_list)
            {
                if (Arrays.equals(rack.getIP(), dest_setting_ip))
                {
                    try
                    {
                        for (ProflexCard card : rack.cards_list)
                        {
                            if (card.slot == slot)
                            {
                                try
                                {
                                    for (ProflexSetting setting : card.proflexSettings)
                                    {
                                        if (setting.setting_number== setting_number)
                                        {

                                            // LoadSettings runs before SendGUI_CurrentAlarmState
                                            // and CheckMonitoringParams, so those two calls come
                                            // after the setting has been reloaded from the
                                            // rewritten file.
                                            setting.LoadSettings();
                                            setting.SendGUI_CurrentAlarmState();
                                            setting.CheckMonitoringParams();
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    System.out.println("GUI.WriteMonitoringSetting() -> find setting : " + e);
                                    this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> find setting : " + e);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("GUI.WriteMonitoringSetting() -> find card : " + e);
                        this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> find card : " + e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.WriteMonitoringSetting() -> find rack : " + e);
            this.dialog.AddLogRecord("GUI.WriteMonitoringSetting() -> find rack : " + e);
        }
    }

    /**
     * Reloads every setting of every card of every observer rack; one exception ends the whole
     * pass, so later settings keep their old values.
     */
    public void ReloadMonitoringSetting()
    {
        try
        {
            for (ProflexRack rack : observers_racks_list)
            {
                for (ProflexCard card : rack.cards_list)
                {
                    for (ProflexSetting setting : card.proflexSettings)
                    {
                        setting.LoadSettings();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.ReloadMonitoringSetting(): " + e);
            this.dialog.AddLogRecord("GUI.ReloadMonitoringSetting(): " + e);
        }
    }

    /**
     * Stores a rack's display name in rack_names.conf and resends the name list. body[2] to
     * body[5] are the rack IP, body[6] the name length L, and body[7] to body[6 + L] one name byte
     * each, low eight bits. An existing line for that IP is replaced, otherwise "a.b.c.d = name"
     * is appended; SendGUI_RackNames runs even if the file steps failed.
     */
    public void ProcessNewRackName(Message message)
    {
        short[] dest_setting_ip = new short[4]; // ip adress at the start of setting
        byte[] new_rack_name = new byte[256]; // new rack name from incoming message
        short new_rack_name_length = 0;
        String dest_setting_ip_str = "";
        String new_rack_name_str = "";
        int existing_record_index = 0;
        try
        {
            dest_setting_ip[0] = message.GetFromBody(2);
            dest_setting_ip[1] = message.GetFromBody(3);
            dest_setting_ip[2] = message.GetFromBody(4);
            dest_setting_ip[3] = message.GetFromBody(5);
            dest_setting_ip_str = String.valueOf(dest_setting_ip[0]) + "." +
                    String.valueOf(dest_setting_ip[1]) + "." + String.valueOf(dest_setting_ip[2]) + "." + String.valueOf(dest_setting_ip[3]);

            new_rack_name_length = message.GetFromBody(6);
            int k = 0;
            // The buffer holds 256 bytes, so L above 256 throws here; the error is logged, the
            // name stays empty, and the record is still written with it.
            for (k = 0; k < new_rack_name_length; k++)
            {
                new_rack_name[k] = (byte)(0xFF & message.GetFromBody(7+k));
            }
            // The bytes are decoded with the platform default charset and cut to L characters.
            String tmp_str = new String(new_rack_name);
            new_rack_name_str = tmp_str.substring(0, new_rack_name_length);
        }
        catch (Exception e)
        {
            System.out.println("GUI.ProcessNewRackName() -> message_rack_name converting: " + e);
            this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> message_rack_name converting : " + e);
        }

        ArrayList<String> fileStrings = new ArrayList<>();
        String file_path         = "";

        try
        {
            int i = 0;
            file_path = DEFAULT_RACK_NAMES_FILENAME;
            // Read and written back in Cp1251, so name bytes survive the round trip.
            FileReader fileReader = new FileReader(file_path, Charset.forName("Cp1251"));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

        String s = "";
        try
        {
            while ((s = bufferedReader.readLine()) != null && (s.length() > 0))
            {
                fileStrings.add(s);
            }
            fileReader.close();
        }
        catch (Exception e)
        {
            System.out.println("GUI.ProcessNewRackName() -> file read: " + e);
            this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> file read : " + e);
        }

        ////////////////////////////////////////////////////////////////////////////////
        String file_ip = " ";
        boolean isRecordFound = false; // Flag, true when parameters line found in file
        int j = 0;

        try  // Applying values to file strings
        {
            for (i = 0; i < fileStrings.size(); i++)
            {
                s = fileStrings.get(i);
                // The key is the text before "=" minus one character, the space: for "a.b.c.d =
                // R1" it is "a.b.c.d".
                for (j = 0; j < s.length(); j++)
                {
                    if (s.charAt(j) == '=')
                    {
                        file_ip = s.substring(0, j-1);
                        break;
                    }
                }
                if (file_ip.equals(dest_setting_ip_str))
                {
                    isRecordFound = true;
                    existing_record_index = i;
                    break;
                }
            }
        }
        catch (Exception e){ System.out.println("GUI.ProcessNewPreferredIP() -> file strings block searching: " + e); this.dialog.AddLogRecord("GUI.ProcessNewPreferredIP() -> file strings block searching: " + e); }

        String s_record_new = "";
        // Lines are written as "ip = name", the format that the key search above and
        // SendGUI_RackNames parse.
        s_record_new = dest_setting_ip_str + " = " + new_rack_name_str;
        if (!isRecordFound) { fileStrings.add(s_record_new); }
        else { fileStrings.set(existing_record_index, s_record_new); }

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file_path);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "Cp1251"));
            try
            {
                for (i = 0; i < fileStrings.size(); i++)
                {
                    String line = fileStrings.get(i);
                    bufferedWriter.write(line);
                    bufferedWriter.newLine();
                }
                bufferedWriter.flush();
            }
            catch (IOException ex)
            {
                System.out.println("GUI.ProcessNewRackName() -> gui_config.conf file write : " + ex);
                this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> gui_config.conf file write : " + ex);
            }
            finally
            {
                try{ bufferedWriter.close();}          catch (IOException ex) {
                    System.out.println("GUI.ProcessNewRackName() -> gui_config.conf file close : " + ex);
                    this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> gui_config.conf file close : " + ex);
                }
                try{fileOutputStream.close();}         catch (IOException ex) {
                    System.out.println("GUI.ProcessNewRackName() -> gui_config.conf file close : " + ex);
                    this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> gui_config.conf file close : " + ex);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.ProcessNewRackName() -> gui_config.conf file open : " + e);
            this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> gui_config.conf file open : " + e);
        }
        ////////////////////////////////////////////////////////////////////////////////
    }
        catch (Exception e)
        {
            System.out.println("GUI.ProcessNewRackName() -> gui_config.conf file read: " + e);
            this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> gui_config.conf file read : " + e);
        }

        // The client gets the updated list at once, whether or not the file steps succeeded.
        try { SendGUI_RackNames(); }
        catch (Exception e) { System.out.println("GUI.ProcessNewRackName() -> sending new names: " + e); this.dialog.AddLogRecord("GUI.ProcessNewRackName() -> sending new names: " + e); }
    }
    /**
     * Sends the names of resolved racks as one code-161 message. Each line of rack_names.conf up
     * to the first empty one is split at "="; a line is included only when its IP text equals the
     * string form of an address in resolved_rack_list. Each record is four octets, a name length
     * and one entry per character, starting at body[3], and body[2] counts the records. Nothing is
     * sent when no line matches.
     */
    public void SendGUI_RackNames()
    {
        String file_path = "";
        ArrayList<String> fileStrings = new ArrayList<>();

        try
        {
            file_path = DEFAULT_RACK_NAMES_FILENAME;
            FileReader fileReader = new FileReader(file_path, Charset.forName("Cp1251"));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String s = "";
            try
            {
                while ((s = bufferedReader.readLine()) != null && (s.length() > 0))
                {
                    fileStrings.add(s);
                }
                fileReader.close();
            }
            catch (Exception e)
            {
                System.out.println("GUI.SendGUI_RackNames() -> file read: " + e);
                this.dialog.AddLogRecord("GUI.SendGUI_RackNames() -> file read : " + e);
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.SendGUI_RackNames() -> "+DEFAULT_RACK_NAMES_FILENAME+" file read: " + e);
            this.dialog.AddLogRecord("GUI.SendGUI_RackNames() -> "+DEFAULT_RACK_NAMES_FILENAME+" file read : " + e);
        }

        ////////////////////////////////////////////////////////////////////////////////
        int i = 0;
        String ip_str = "";
        int ip_length = 0;
        String name_str = "";
        int name_length = 0;
        short ip_b1 = 0;
        short ip_b2 = 0;
        short ip_b3 = 0;
        short ip_b4 = 0;

        try
        {
            Message message = new Message();
            message.SetToHeader(message.POS_MESSAGE_IP1, this.ip[0]);
            message.SetToHeader(message.POS_MESSAGE_IP2, this.ip[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, this.ip[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, this.ip[3]);
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)0); // message size
            message.SetToBody(1, (short)161); // GUI message type

            int message_blocks_count = 0;
            // Starts at 2 and, after each write, points at the entry just written.
            int message_last_index = 2;

            for (String file_line : fileStrings)
            {
                for (i = 0; i < file_line.length(); i++)
                {
                    if (file_line.charAt(i) == '=')
                    {
                        // The name starts right after "=", so the space written by
                        // ProcessNewRackName is kept: "a.b.c.d = R1" gives the name " R1" of
                        // length 3, sent as octets in body[3] to body[6], length in body[7] and
                        // characters in body[8] to body[10], which makes body[0] = 10.
                        ip_length = i - 1;
                        ip_str = file_line.substring(0, ip_length);
                        name_length = file_line.length() - (ip_length + 2);
                        name_str = file_line.substring(ip_length + 2, file_line.length());

                        String ip_string_array[] = ip_str.split("\\.");
                        ip_b1   =  (short) Integer.parseInt(ip_string_array[0], 10);
                        ip_b2   =  (short) Integer.parseInt(ip_string_array[1], 10);
                        ip_b3   =  (short) Integer.parseInt(ip_string_array[2], 10);
                        ip_b4   =  (short) Integer.parseInt(ip_string_array[3], 10);

                        break;
                    }
                }

                // Matching is by string, so the file has to use the same dotted form that
                // IpAddress.toString produces.
                for (IpAddress res_ip : resolved_rack_list)
                {
                    if (ip_str.equals(res_ip.toString()))
                    {
                        message.SetToBody(message_last_index + 1, ip_b1);
                        message.SetToBody(message_last_index + 2, ip_b2);
                        message.SetToBody(message_last_index + 3, ip_b3);
                        message.SetToBody(message_last_index + 4, ip_b4);
                        message_last_index += 4;

                        message.SetToBody(message_last_index + 1, (short)name_length);
                        message_last_index++;
                        for (i = 0; i < name_str.length(); i++)
                        {
                            message.SetToBody(message_last_index + 1, (short)name_str.charAt(i));
                            message_last_index++;
                        }
                        message_blocks_count++;
                        break;
                    }
                }
            }

            // Set once after the loop from message_last_index: body[0] equals the last filled
            // index and the header size is one more.
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(message_last_index + 1)); // message size
            message.SetToBody(0, (short)(message_last_index)); // body size
            message.SetToBody(1, (short)161); // GUI message type
            message.SetToBody(2, (short)message_blocks_count); // rack count

            if (message_blocks_count > 0)
            {
                socket.Write(message);
                if(show_rack_structure_messages)
                {
                    System.out.println("GUI.SendGUI_RackNames():  (gui_ip = " + this.ip_str + "),  message = " + message.toString());
                    this.dialog.AddLogRecord("GUI.SendGUI_RackNames():  (gui_ip = " + this.ip_str + "),  message = " + message.toString());
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GUI.SendGUI_RackNames(): " + e);
            this.dialog.AddLogRecord("GUI.SendGUI_RackNames(): " + e);
        }
    }

}
