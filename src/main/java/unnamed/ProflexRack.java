/*
 * Follows one remote rack over UDP on its own low-priority daemon thread. The constructor fixes
 * the rack's IP, reads six logging flags and a display name, then starts run(), which watches how
 * long it has been since the rack last sent anything. Each packet from the rack goes to
 * ProcessMessage, which refreshes the shared timestamp and dispatches on the type code in body
 * cell 3. That updates the network table, the slot table and the per-slot ProflexCard list, and
 * forwards changes to every registered Gui as Message objects. Request methods write GET or SET
 * messages back through the UDP socket. Rack loss and discovery, and card arrival and removal,
 * become timestamped journal lines sent to the dialog and to each Gui.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.snmp4j.smi.IpAddress;

//Proflex RACK
//------------



public class ProflexRack extends RemoteObject_old implements ObserverObject, ObservableObject, ConfiguredObject {

    
    /**
     * The path is relative, so the file is looked up in the process working directory.
     * LoadRackName reads it as Cp1251 text, one "key=name" mapping per line.
     */
    final String DEFAULT_RACK_NAMES_FILENAME = "rack_names.conf";
    
    
    //фиксированный таймаут на проверку пропадания посылок от рэка
    public final long DEFAULT_TIMEOUT = 15000;
    
    //максимальный размер таблицы со структурой сети (т.е. максимальное количество рэков на сеть)
    public final short NETWORK_STRUCTURE_TABLE_SIZE = 16;
    
    //размер таблицы со структурой рэка (т.е. максимальное количество блоков в рэке)
    public short RACK_STRUCTURE_TABLE_SIZE = 0;
    
    
    int rackType = 0;

    /**
     * Every error handler and log branch in this class writes through this dialog. The managed
     * constructor sets it before any other work, and every later method relies on it being
     * present.
     */
    MainDialog dialog;
    /**
     * Every outgoing request goes through this socket: GetRackStructureTable, GetCardStateTable,
     * GetCardControlsTable and SetBlockSetting.
     */
    Socket_UDP socket;
    /**
     * Used only by Send_Trap, which hands it a ten-element int array.
     */
    TrapSocket trap_socket;
    /**
     * Stays empty unless LoadRackName finds a line whose key matches ipAddress_str. It appears in
     * the RACK FOUND log line and in every journal record.
     */
    String rack_name = "";
    
    /**
     * The order of insertion matters: the constructor reads the six flags back by index 0 to 5, in
     * exactly the order the keys are added.
     */
    ArrayList<CoreSetting> settings = new ArrayList<CoreSetting>();

    /**
     * Holds every Gui passed to AddObserver. Broadcasts loop over it, while SendGui_AllRack uses
     * it only to check that a given client is registered.
     */
    public ArrayList<Gui> observers_guis_list = new ArrayList<Gui>();
    /**
     * Cards are found by a linear search on card.slot. ModifyCard removes the existing card on a
     * slot before adding its replacement, so that path keeps at most one card per slot.
     */
    public ArrayList<ProflexCard> cards_list = new ArrayList<ProflexCard>();
    
    //IP рэка
    short[] ipAddress_short = new short[4];
    /**
     * Holds the same four octets as ipAddress_short. ipAddress_str is its text form and serves as
     * the lookup key in rack_names.conf and as the IP field of journal records.
     */
    IpAddress ipAddress = new IpAddress();
    String ipAddress_str;

    //флаг действительной активности удаленного объекта
    boolean is_alive;
    
    //флаг запущенности нити
    boolean is_running;
    
    //dialog settings
    boolean show_network_structure_messages = true;
    /**
     * These flags only gate console and dialog logging. No message is suppressed by them, and the
     * constructor overwrites all six from the loaded settings.
     */
    boolean show_rack_structure_messages = true;
    boolean show_block_structure_messages = true;
    boolean show_block_state_messages = true;
    boolean show_block_state_request_messages = true;
    boolean show_send_gui_block_state_messages = true;
    
    //таблица со структурой сети
    short[] networkStructureTable =  new short[NETWORK_STRUCTURE_TABLE_SIZE];
    
    //таблица со структурой рэка (точнее блоков, расположенных в рэке)
    //каждый слот занимает 4 ячейки, в которых хранится код блока
    short[] rackStructureTable;
    
    /**
     * run() calls RemoveRack on this manager, passing the rack's IP, once the silence timeout
     * expires.
     */
    ProflexRackManager rackManager;
    
    //конструктор по умолчанию
    public ProflexRack()
    {
    }

    
    /**
     * Loads each setting in list order. An exception from one setting skips all that follow it and
     * is only logged, so those settings keep whatever value CoreSetting holds before loading.
     */
    @Override
    public void GetObjectConfig()
    {
        try{
            
            for(CoreSetting s: settings)
                s.GetSetting();
            
        }catch(Exception e){
            System.out.println("ProflexRack.GetObjectConfig(): " + e);
            dialog.AddLogRecord("ProflexRack.GetObjectConfig(): " + e);
        }        
    }
    
    /**
     * Returns the field itself, not a copy. A caller writing into the array changes the IP used in
     * every outgoing header and in the RemoveRack call.
     */
    public short[] getIP(){
        return ipAddress_short;
    }
    
    /**
     * Rebuilds a fresh IpAddress from the stored shorts. The cast to byte keeps the low eight
     * bits, so an octet of 200 becomes byte -56, which has the same bit pattern and reads back as
     * 200.
     */
    public IpAddress getIP_IpAddress(){
        byte[] message_ip = new byte[4];
        
        message_ip[0] = (byte)ipAddress_short[0];        
        message_ip[1] = (byte)ipAddress_short[1];
        message_ip[2] = (byte)ipAddress_short[2];
        message_ip[3] = (byte)ipAddress_short[3];
    
        IpAddress addr = new IpAddress(message_ip);
        
        return addr;
    }
    
    //конструктор, вызывающийся менеджером объектов
    public ProflexRack(Socket_UDP socket, TrapSocket trap_socket,
            MainDialog dialog, ProflexRackManager manager, 
            short ip_1, short ip_2, short ip_3, short ip_4, int port)
    {
        // Every field used by run() and ProcessMessage is assigned here, before start() at the
        // end, so the watchdog thread never sees half-built state.
        this.socket = socket;
        this.trap_socket = trap_socket;
        this.dialog = dialog;
        rackManager = manager;
        cards_list.clear();
        
        ipAddress_short[0] = ip_1;
        ipAddress_short[1] = ip_2;
        ipAddress_short[2] = ip_3;
        ipAddress_short[3] = ip_4;
        
        byte[] val = new byte[4];
        val[0] = (byte)ip_1;
        val[1] = (byte)ip_2;
        val[2] = (byte)ip_3;
        val[3] = (byte)ip_4;

        // The same four octets are stored in the IpAddress object; its toString text then becomes
        // ipAddress_str for name lookup and journal lines.
        ipAddress.setValue(val);
        
        ipAddress_str = ipAddress.toString();
        
        // Starting as not alive, with the timestamp set to now, makes the first pass of run() take
        // the "found" branch. It logs RACK FOUND, writes a RACK_FOUND journal line and sends the
        // rack structure request, so creating a rack triggers that request at once.
        is_alive = false; 
        is_running = true;
        
        //инициализируем сетевую таблицу как нулевую
        for (int i = 0; i < NETWORK_STRUCTURE_TABLE_SIZE; i++)
        {
            this.networkStructureTable[i] = 0;
        }
        
        //запоминаем время последней посылки от рэка
        timestamp = System.currentTimeMillis();
        
        // Keys are added in the same order as the flags read below. Inserting a key in the middle
        // would shift indices 0 to 5 and assign values to the wrong flags.
        settings.add(new CoreSetting("rack_show_network_structure_messages"));
        settings.add(new CoreSetting("rack_show_rack_structure_messages"));
        settings.add(new CoreSetting("rack_show_block_structure_messages"));
        settings.add(new CoreSetting("rack_show_block_state_messages"));
        settings.add(new CoreSetting("rack_show_block_state_request_messages"));
        settings.add(new CoreSetting("rack_show_send_gui_block_state_messages"));

        // Must run before the getValue_bool reads below, otherwise the flags would take the
        // settings' values from before loading.
        GetObjectConfig();
        
        show_network_structure_messages = settings.get(0).getValue_bool();
        show_rack_structure_messages = settings.get(1).getValue_bool();
        show_block_structure_messages = settings.get(2).getValue_bool();
        show_block_state_messages = settings.get(3).getValue_bool();
        show_block_state_request_messages = settings.get(4).getValue_bool();
        show_send_gui_block_state_messages = settings.get(5).getValue_bool();
        
        
        //имя рэка имеет смысл искать в файле сопоставлений rack_names.conf
        LoadRackName();
        
        //даем разрешение нити на завершение при завершении работы главного окна
        setDaemon(true);
        
        //устанавливаем нити пониженный приоритет
        setPriority(3);
        // setDaemon has to come before start(), because Thread rejects it on a running thread with
        // IllegalThreadStateException. start() runs last so run() sees fully assigned fields.
        start();
        
    }
    
    
    
    /**
     * Reads lines until end of file or the first empty line, so mappings after a blank line are
     * never seen. Each line is split at its first '=' and the name is taken from the first line
     * whose key equals ipAddress_str. A missing file or any other error is logged and leaves
     * rack_name unchanged.
     */
    public void LoadRackName()
    {
        try {
            String str = "";
            ArrayList<String> fileStrings = new ArrayList<String>();
            String file_ip = "";
            String file_rack_name = "";
            int k = 0;

            //читаем данные об именах объектов
            FileReader fileReader = new FileReader(DEFAULT_RACK_NAMES_FILENAME, Charset.forName("Cp1251"));   
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            
            try{
                //чтение идет до конца файла или до первой пустой строки
                while ( (str = bufferedReader.readLine()) != null && str.length() > 0)
                {
                    fileStrings.add(str);
                }
                fileReader.close();
            } catch (Exception e){
                System.out.println("RACK.LoadRackName() -> file read: " + e);
                dialog.AddLogRecord("RACK.LoadRackName() -> file read : " + e);
            }


            //пробегаем по прочитанным строкам
            for (String s: fileStrings)
            {
                // Looks for the first '=' only, so a name that itself contains '=' stays whole in
                // file_rack_name.
                for (k = 0; k < s.length(); k++)
                {
                    if (s.charAt(k) == '=')
                    {
                        // The key stops one character before '='. For a line written as "<ip>
                        // =Main", the key is "<ip>" without the trailing space and the name is
                        // "Main", meaning everything after '='. A line with no '=' keeps the key
                        // and name from the previous line.
                        file_ip = s.substring(0, k-1);
                        file_rack_name = s.substring(k+1, s.length());
                        break;
                    }
                }

                // The break means the first matching line wins when an IP appears more than once.
                if (file_ip.equals(ipAddress_str))
                {
                    rack_name = file_rack_name;
                    break;
                }

            }


        }catch(Exception e) {
            // Also reached when the FileReader constructor throws because the file does not exist.
            // rack_name then keeps its previous value, empty on first construction.
            System.out.println("GUI.ProcessNewRackName() -> file read: " + e);
            dialog.AddLogRecord("GUI.ProcessNewRackName() -> file read : " + e);
        }
    }
    
    
    /**
     * Only sends the request. The answer arrives later through ProcessMessage as a type 9 rack
     * structure message.
     */
    public void AskRack()
    {
        //спрашиваем структуру рэка
        GetRackStructureTable();
    }


  //метод, периодически проверяющий время от последней посылки от рэка
  //если таймаут превышен, то объект считается потерянным
  @Override
  public void run() 
  {
    // Runs as long as is_running stays true. The flag is never cleared inside this class,
    // including after a loss, so the watchdog keeps polling after RemoveRack.
    while (is_running)
    {
        try {
            // With a 50 ms poll, a loss is reported at most about 50 ms after the 15000 ms limit
            // passes.
            sleep(50);
        }
        catch (Exception e){
            e.printStackTrace(); 
        }

        // Elapsed time is measured against the timestamp that ProcessMessage refreshes. If the
        // last packet came 15020 ms ago, the difference exceeds 15000 and the lost branch runs.
        long current_timestamp = System.currentTimeMillis();
        

        // Together with is_alive, each transition is reported once: the lost branch fires once per
        // silence and the found branch once per recovery, not on every 50 ms pass.
        if ( ( current_timestamp - timestamp) > DEFAULT_TIMEOUT ) {
            //объект потерян
            if (is_alive)
            {
                is_alive = false;

                String str_full =
                    "RACK LOST (IP =  " + ipAddress.toString() + ")" +
                    "; " +
                    "Timeout = " + String.valueOf(current_timestamp - timestamp) ;
                System.out.println(str_full);
                dialog.AddLogRecord(str_full);

                // Code 3 maps to the RACK_LOST label in AddRackJournalRecord.
                this.AddRackJournalRecord(3);

                //оповещаем клиентов об отсоединенном рэке
                Message message = new Message();
                // Builds a message laid out like a rack structure message: type 0x09 in body cell
                // 3, data length 0 in cell 4, and 5 as the data size for cells 0 to 4. It tells
                // every Gui that this IP now has an empty slot table.
                message.ZeroMessage();
                message.SetToHeader(message.POS_MESSAGE_IP1, this.ipAddress_short[0]);
                message.SetToHeader(message.POS_MESSAGE_IP2, this.ipAddress_short[1]);
                message.SetToHeader(message.POS_MESSAGE_IP3, this.ipAddress_short[2]);
                message.SetToHeader(message.POS_MESSAGE_IP4, this.ipAddress_short[3]);
                message.SetToHeader(message.POS_SIZE_OF_DATA, (short)5);
                message.SetToBody(0, (short)1);
                message.SetToBody(1, (short)0);
                // 0x10 is 16, the same cell 2 value every Gui-bound message in this class uses.
                // Requests to the rack use 128 instead.
                message.SetToBody(2, (short)0x10);
                message.SetToBody(3, (short)0x09);
                message.SetToBody(4, (short)0);
                this.NotifyObservers(message);

                // The manager is told to drop the rack only after observers are notified. If a
                // packet later reaches ProcessMessage and refreshes the timestamp, the next pass
                // takes the found branch again.
                rackManager.RemoveRack(this.getIP());

            }
        }
        //объект есть
        else {
            if (!is_alive)
            {
                // The recovery path: logs RACK FOUND with the elapsed time, writes journal code 4
                // (RACK_FOUND) and requests the slot table again.
                is_alive = true;
                String str_full =
                    "RACK FOUND (IP =  " + ipAddress.toString() + ")" +
                    "; " +
                    "RACK_NAME = " + rack_name +
                    "; " +
                    "Timeout = " + String.valueOf(current_timestamp - timestamp) ;

                System.out.println(str_full);
                dialog.AddLogRecord(str_full);

                this.AddRackJournalRecord(4);

                //спрашиваем структуру рэка
                this.AskRack();
            }
        }

    } //while

 } //run()

    
  //добавление сообщения о рэке в журнал аварий
  public void AddRackJournalRecord(int alarm_type) {
      // Builds a line such as "<date> = RACK_LOST; NONE; NONE; <ip>; <name>; 0; 0; NONE;". The
      // date is prepended last, and zeros take the slot and card code fields because the record
      // concerns the whole rack.
      try{
          String full_str = " = ";

          switch (alarm_type)
          {
            case 3:
              full_str = full_str + "RACK_LOST; ";
              break;

            case 4:
              full_str = full_str + "RACK_FOUND; ";
              break;

            case 5:
              full_str = full_str + "CARD_LOST; ";
              break;

            case 6:
              full_str = full_str + "CARD_FOUND; ";
              break;

              // An unknown code is logged, but the record is still built and sent with no type
              // label. Code 9, for example, yields "<date> = NONE; NONE; <ip>; ...".
              default:
                System.out.println("ProflexRack.AddJournalRecord(): INVALID ALARM TYPE");
                dialog.AddLogRecord("ProflexRack.AddJournalRecord(): INVALID ALARM TYPE");
                break;
          }


            full_str = full_str + "NONE; ";
            full_str = full_str + "NONE; ";
            full_str = full_str + this.ipAddress_str + "; ";
            full_str = full_str + this.rack_name + "; ";
            full_str = full_str + String.valueOf(0) + "; ";
            full_str = full_str + String.valueOf(0) + "; ";
            full_str = full_str + "NONE;";


            // The formatter is a local object, so the watchdog thread and the thread calling
            // ProcessMessage never share one instance.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Date date = new Date(System.currentTimeMillis());

            String date_str = sdf.format(date);

            full_str = date_str + full_str;

            // The finished line goes first to the dialog's network log and then to every
            // registered Gui.
            dialog.AddNetworkRecord(full_str);

            this.SendGuiObservers_NewJournalRecord(full_str);

      }catch(Exception e){
        System.out.println("ProflexRack.AddJournalRecord(): " + e);
        dialog.AddLogRecord("ProflexRack.AddJournalRecord(): " + e);
      }
  }



  /**
   * Uses the same field layout as rack records, but fills in slot, card code and card name. Only
   * codes 5 (CARD_LOST) and 6 (CARD_FOUND) get a label.
   */
  public void AddCardJournalRecord(int alarm_type, int card_code, String card_name, int card_slot) {
      try{
            String full_str = " = ";

          switch (alarm_type)
          {
            case 5:
              full_str = full_str + "CARD_LOST; ";
              break;

            case 6:
              full_str = full_str + "CARD_FOUND; ";
              break;

              default:
                System.out.println("ProflexRack.AddCardJournalRecord(): INVALID ALARM TYPE");
                dialog.AddLogRecord("ProflexRack.AddCardJournalRecord(): INVALID ALARM TYPE");
                break;
          }

            full_str = full_str + "NONE; ";
            full_str = full_str + "NONE; ";
            full_str = full_str + this.ipAddress_str + "; ";
            full_str = full_str + this.rack_name + "; ";
            full_str = full_str + String.valueOf(card_slot) + "; ";
            full_str = full_str + String.valueOf(card_code) + "; ";
            full_str = full_str + card_name + ";";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Date date = new Date();

            String date_str = sdf.format(date);

            full_str = date_str + full_str;
            dialog.AddNetworkRecord(full_str);
            this.SendGuiObservers_NewJournalRecord(full_str);

      }catch(Exception e){
        System.out.println("ProflexRack.AddCardJournalRecord(): " + e);
        dialog.AddLogRecord("ProflexRack.AddCardJournalRecord(): " + e);
      }
  }



  //обработка сообщения, пришедшего от рэка
  public void ProcessMessage(Message message)
  {   
    // The timestamp is refreshed before dispatch, so any packet from the rack keeps it alive in
    // run(). This holds for an unknown type and for a handler that throws.
    timestamp = System.currentTimeMillis();
    // Body layout shared by all types here: cell 1 is the slot, cell 3 the message type, cell 4
    // the data length, and data starts at cell 5. Block state data starts at cell 9.
    short message_type = message.GetFromBody(3);
    
    int i = 0;
    String str_buffer = "Message: ";

    
    //ip рэка, пославшего сообщение
    short[] message_ip = message.getIP();
    // The text is built from the IP in the message header, not from this rack's own IP, and is
    // used only in log lines.
    String rack_ip = " (" + String.valueOf(message_ip[0]) + "." +
            String.valueOf(message_ip[1]) + "." +
            String.valueOf(message_ip[2]) + "." +
            String.valueOf(message_ip[3]) + ") ";
    
    switch(message_type)
    {
        //получена таблица состояния блока
        case 6:
        {
            try
            {
                timestamp = System.currentTimeMillis();
                
                // Cell 4 counts four service cells (5 to 8) plus the state values starting at cell
                // 9. A value of 12 therefore gives table_length 8, read from cells 9 to 16.
                short slot = message.GetFromBody(1);
                int table_length = message.GetFromBody(4) - 4;
                boolean b_have_changes = false;
                String str_mess = "RACK" + rack_ip + ": slot = " + slot + ": new [block state] received";                

                for (ProflexCard card : cards_list)
                {
                    if (card.slot == slot)
                    {                                               
                        // A negative length or one longer than the card's array aborts before any
                        // cell is copied. The catch below logs it, and no Gui forward happens for
                        // that message.
                        if (table_length < 0 || table_length > card.state_table.length)
                        {
                            throw new IllegalArgumentException("state table length = " + table_length);
                        }
                        card.state_table_length = (short)table_length;
                        // Copies only cells that differ, so b_have_changes triggers SetStateTable
                        // and CheckMonitoringParams only on a real change. state_table_length is
                        // updated even when nothing changed.
                        for (i = 0; i < table_length; i++)
                        {
                            if (card.state_table[i] != message.GetFromBody(9 + i))
                            {
                                b_have_changes = true;
                                card.state_table[i] = message.GetFromBody(9 + i);
                            }
                        }
                        
                        if (b_have_changes)
                        {
                            card.SetStateTable(card.state_table, card.state_table_length);
                            card.CheckMonitoringParams();
                        }

                        break;

                    } //if
                } //for


                // Logging depends only on the flag, not on whether the table changed.
                if (show_block_state_messages)
                {                
                    dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }

                //если есть хоть один GUI-клиент, то перешлем ему информацию
                if (observers_guis_list.size() > 0)
                {
                    // Forwarded on every state message, changed or not. If no card sits on that
                    // slot, SendGui_BlockState finds no match and sends nothing.
                    SendGui_BlockState(slot);
                }
                

            }catch(Exception e){
                System.out.println("RACK" + rack_ip + ": ProcessRackSocketMessage()->[block state] : " + e);
                dialog.AddLogRecord("RACK" + rack_ip + ": ProcessRackSocketMessage()->[block state] : " + e);
            }

        }   //case
        break;

        //получена настроечная таблица блока
        case 3:
        {
            try
            {
                timestamp = System.currentTimeMillis();
                
                // The control string is carried one character per cell: cell 4 holds its length
                // and cells 5 onward its character codes. Length 3 with codes for 'a', 'b', 'c'
                // gives "abc".
                short slot = message.GetFromBody(1);
                String str_mess = "RACK" + rack_ip + ": slot = " + slot + ": new [block structure] received";                
                String mess = message.toString();

                for (ProflexCard card : cards_list)
                {
                    if (card.slot == slot)
                    {
                        //обработка последовательности settings
                        int message_index = 0;
                        int string_length = message.GetFromBody(4);
                        char[] c = new char[string_length];
                        String controls_string = "";

                        for (message_index = 0; message_index < string_length; message_index++)
                        {
                            c[message_index] = (char)message.GetFromBody(message_index + 5);
                        }

                        controls_string = String.valueOf(c);

                        // The card parses the string itself. A slot with no card in cards_list
                        // drops the message silently, apart from the log line.
                        card.ProcessControlsTable(controls_string);                        

                        break;

                    } //if
                } //for


                
                if (show_block_structure_messages)
                {

                    str_mess += " = " + mess;
                    dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }                

                //если есть хоть один GUI-клиент, то перешлем ему информацию
                if (observers_guis_list.size() > 0)
                {
                    // Forwards the structure first, then requests the state. The type 6 reply then
                    // reaches the GUIs after the structure they need in order to show it.
                    SendGui_BlockStructure(slot);
                    GetCardStateTable(slot);
                }
            }catch(Exception e){
                System.out.println("RACK" + rack_ip + ": ProcessRackSocketMessage()->[block structure] : " + e);

                dialog.AddLogRecord("RACK" + rack_ip + ": ProcessRackSocketMessage()->[block structure] : " + e);
            }

        }   //case
        break;
        
        //получена таблица структуры рэка - список блоков, расположенных в слотах по номеру
        case 9:
        {
            try{
                String str_mess = "RACK" + rack_ip + ": new [rack structure] received";

                timestamp = System.currentTimeMillis();
                
                //если таблица была нулевой, то это самое начало нашей инициализации
                //и мы имеем дело с пустым рэком
                if (this.RACK_STRUCTURE_TABLE_SIZE == 0)
                {
                    // Only the first type 9 message sizes the table. Later messages with a larger
                    // cell 4 are cut at this size by the loop condition, and shorter ones leave
                    // the tail cells as they were.
                    short table_size = message.GetFromBody(4);
                    // A negative size is rejected before the array is allocated, so the table
                    // stays unsized and the next type 9 message tries again.
                    if (table_size < 0)
                    {
                        throw new IllegalArgumentException("rack structure table size = " + table_size);
                    }
                    this.RACK_STRUCTURE_TABLE_SIZE = table_size;
                    rackStructureTable = new short[RACK_STRUCTURE_TABLE_SIZE];

                    for (i = 0; i < RACK_STRUCTURE_TABLE_SIZE; i++)
                    {
                        rackStructureTable[i] = 0;
                    }
                }

                // The lazy-send array is indexed by slot number (i / 4). It records the non-zero
                // codes whose block structure should go to GUIs after the raw table is broadcast.
                short[] rackStructureTable_new = new short[this.RACK_STRUCTURE_TABLE_SIZE];
                int[] rackStructureTable_for_lazy_send = new int[this.RACK_STRUCTURE_TABLE_SIZE];
                boolean b_have_changes = false;
                int k = 0;
                boolean b_card_changes = false;
                boolean b_card_get_table_from_block = false;
                
                //каждая ячейка таблицы рэка состоит из 4 байтов
                for (i = 0; i < message.GetFromBody(4) && i + 4 <= this.RACK_STRUCTURE_TABLE_SIZE; i+=4)
                {
                    // Both per-slot flags are reset for each group of four cells, so one slot's
                    // change or request flag never carries over to the next.
                    b_card_changes = false;
                    b_card_get_table_from_block = false;

                    for (k = 0; k < 4; k++)
                    {
                        //считываем очередное значение из таблицы
                        short table_byte = message.GetFromBody(5 + i  + k);

                        //если первый байт не нулевой, то надо будет запрашивать таблицу блока
                        if (k == 0)
                        {
                            // The first cell of each slot acts as a flag, not as part of the code.
                            // A non-zero value asks the new card to get its tables from the block,
                            // and it is stored as 0, so only cells 1 to 3 feed the code and the
                            // comparison.
                            if (table_byte != 0)
                            {
                                table_byte = 0;
                                b_card_get_table_from_block = true;
                            }else
                            {
                                b_card_get_table_from_block = false;
                            }                            
                        }

                        //записываем, учитывая, что ячейка таблицы состоит из 4 байтов
                        rackStructureTable_new[i + k] = table_byte;

                        //если произошли изменения в таблице рэка
                        if (rackStructureTable_new[i + k] != rackStructureTable[i + k])
                        {
                            // Any differing cell marks both this slot and the whole table as
                            // changed. The stored table is updated in place, one cell at a time.
                            b_card_changes = true;
                            b_have_changes = true;
                            rackStructureTable[i + k] = rackStructureTable_new[i + k];
                        }

                        // Every cell is appended, changed or not. The buffer is logged only when
                        // some cell changed and the rack-structure flag is set.
                        str_buffer += this.rackStructureTable[i + k];
                        str_buffer += "  ";

                    } //for (k = 0; k < 4; k++)


                    //если произошли изменения в блоке, то
                    if (b_card_changes)
                    {

                        //считываем код карты из 4 ячеек таблицы
                        int card_code = 0;
                        int[] card_code_bytes = new int[4];


                        for (k = 0; k < 4; k++)
                        {
                            // The cast to byte followed by the 0xFF mask below keeps each cell to
                            // 0 to 255. A cell above 255 would contribute only its low eight bits.
                            card_code_bytes[k] = (byte)this.rackStructureTable[i + k];
                        }



                        // Assembles the code big-endian from the four cells. Cells 0, 0, 0x12,
                        // 0x34 give 0x00001234, which is 4660. Cell 0 was just forced to 0, so the
                        // top byte is always zero.
                        card_code |= (card_code_bytes[0] & 0xFF) << 24;
                        card_code |= (card_code_bytes[1] & 0xFF) << 16;
                        card_code |= (card_code_bytes[2] & 0xFF) << 8;
                        card_code |= card_code_bytes[3] & 0xFF;                       



                        //обновляем блок на этом слоте и при необходимости
                        //запрашиваем его таблицы
                        ModifyCard(card_code, b_card_get_table_from_block, (short)(i / 4));

                        // Only slots that now hold a card get their block structure re-sent after
                        // the loop. A slot that became empty reaches GUIs only through the raw
                        // table broadcast.
                        if (card_code != 0)
                        {
                            rackStructureTable_for_lazy_send[i / 4] = card_code;
                        }

                    }

                } //for (i = 0; i < (int)message.GetFromBody(4); i+=4)


                // An identical table sends and logs nothing, so repeated answers to the same
                // request stay quiet.
                if (b_have_changes)
                {
                    if (show_rack_structure_messages)
                    {                    
                        dialog.AddLogRecord(str_mess);
                        dialog.AddLogRecord(str_buffer);
                        System.out.println(str_mess);
                        System.out.println(str_buffer);
                    }


                    //рассылаем подключенным клиентам сообщение для того, чтобы им
                    //понять, какие блоки необходимо отобразить
                    NotifyObservers(message);

                    // After the raw table broadcast, the block structure of each slot with a new
                    // non-zero code is pushed. The card may have no control strings yet, in which
                    // case an empty string goes out, and the later type 3 reply re-sends it while
                    // a Gui is registered.
                    for (i = 0; i < RACK_STRUCTURE_TABLE_SIZE; i++)
                    {
                        if (rackStructureTable_for_lazy_send[i] != 0)
                        {
                            SendGui_BlockStructure((short)i);
                        }
                    }

                }

            }catch(Exception e){
                System.out.println("RACK" + rack_ip + ": ProcessRackSocketMessage()->[rack structure] : " + e);

                dialog.AddLogRecord("RACK" + rack_ip + ": ProcessRackSocketMessage()->[rack structure] : " + e);
            }
        }
        break;


        //блок сообщил об обработке настройки - запрашиваем его состояние
        case 112:
        {
            try
            {
                // The block acknowledged a setting, so its state is re-read. The type 6 reply then
                // updates the card and the GUIs.
                timestamp = System.currentTimeMillis();

                short slot = message.GetFromBody(1);
                String str_mess = "RACK" + rack_ip + ": slot = " + slot + ": [setting processed] received";

                if (show_block_state_messages)
                {
                    dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }

                GetCardStateTable(slot);
            }catch(Exception e){
                System.out.println("RACK" + rack_ip + ": ProcessRackSocketMessage()->[setting processed] : " + e);

                dialog.AddLogRecord("RACK" + rack_ip + ": ProcessRackSocketMessage()->[setting processed] : " + e);
            }
        }   //case
        break;


        //печать CHECKSUM ERROR в консоль
        case 255:
        {
            try
            {
                // A checksum error report is only logged, gated by the block-state flag, and the
                // slot is taken from cell 1.
                timestamp = System.currentTimeMillis();
                
                short slot = message.GetFromBody(1);
                String str_mess = "RACK" + rack_ip + ": slot = " + slot + ": [CHECKSUM ERROR] received";

                if (show_block_state_messages)
                {
                    dialog.AddLogRecord(str_mess);
                    System.out.println(str_mess);
                }
            }catch(Exception e){
                System.out.println("RACK" + rack_ip + ": ProcessRackSocketMessage()->[CHECKSUM ERROR] : " + e);

                dialog.AddLogRecord("RACK" + rack_ip + ": ProcessRackSocketMessage()->[CHECKSUM ERROR] : " + e);
            }
        }   //case
        break;

        //получена таблица структуры сети - список объектов, расположенных по идентификаторам
        case 8:
        {
            try{
                // At most 16 entries are read, even if cell 4 claims more. Entries past cell 4's
                // count keep their previous values.
                timestamp = System.currentTimeMillis();

                String str_mess = "RACK" + rack_ip + ": new [network structure] received";

                short[] networkStructureTable_new = new short[this.NETWORK_STRUCTURE_TABLE_SIZE];
                boolean b_have_changes = false;

                //пробегаемся по очередной таблице

                for (i = 0; i < message.GetFromBody(4) && i < this.NETWORK_STRUCTURE_TABLE_SIZE; i++)
                {
                    //считываем очередное значение из таблицы
                    networkStructureTable_new[i] = message.GetFromBody(5 + i);

                    //если произошли изменения в таблице
                    if (networkStructureTable_new[i] != this.networkStructureTable[i])
                    {
                        // The stored network table changes only where the new value differs, and a
                        // change only affects logging; nothing is forwarded to GUIs.
                        b_have_changes = true;
                        this.networkStructureTable[i] = networkStructureTable_new[i];
                    }

                    str_buffer += this.networkStructureTable[i];
                    str_buffer += "  ";

                }

                if (b_have_changes)
                {
                    if (show_network_structure_messages)
                    {
                        dialog.AddLogRecord(str_mess);
                        dialog.AddLogRecord(str_buffer);
                        System.out.println(str_mess);
                        System.out.println(str_buffer);
                    }
                }

            }catch(Exception e){
                System.out.println("RACK" + rack_ip + ": ProcessMessage()->[network structure] : " + e);

                dialog.AddLogRecord("RACK" + rack_ip + ": ProcessMessage()->[network structure] : " + e);
            }
        }
        break;


        
        default:
            // Unknown types are always logged, whatever the flags say, so new or unexpected
            // packets stay visible.
            timestamp = System.currentTimeMillis();
            String str_mess = "RACK" + rack_ip + ": received message. Type is [unknown]" + message_type;

            System.out.println(str_mess);
            dialog.AddLogRecord(str_mess);
            
            timestamp = System.currentTimeMillis();
            break;
    }

  }
  
    
  //пересылка информации о блоке подключенным gui-клиентам
  private void SendGui_BlockStructure(short slot)
  {
    try
    {
        // The card's control strings are joined, each followed by ';'. ["A", "B"] becomes "A;B;"
        // of length 4, and the data size becomes 9.
        if (show_block_structure_messages)
        {
            System.out.println("ProflexRack.SendGui_BlockStructure(): cards_num = " + cards_list.size());
            dialog.AddLogRecord("ProflexRack.SendGui_BlockStructure(): cards_num = " + cards_list.size());
            System.out.println("ProflexRack.SendGui_BlockStructure(): want_send_slot = " + slot);
            dialog.AddLogRecord("ProflexRack.SendGui_BlockStructure(): want_send_slot = " + slot);
        }

        for (ProflexCard card : cards_list)
        {
            if (card.slot != slot)
            {
                continue;
            }

            Message message = new Message();

            //инсталлируем заголовок Сообщения

            message.SetToHeader(message.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
            message.SetToHeader(message.POS_MESSAGE_IP2, ipAddress_short[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, ipAddress_short[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, ipAddress_short[3]);

            //собираем в строку все контрольные параметры модуля

            String str = "";

            //соединяем все строки в одну
            for (String s: card.control_table_list)
            {
                str += s;
                str += ";";
            }

            int string_size = str.length();

            // The data size is the string length plus the five fixed cells 0 to 4.
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(string_size + 5));

            //вставка строки контрольных параметров в тело

            message.SetToBody(0, (short)1);

            message.SetToBody(1, slot);

            message.SetToBody(2, (short)16);

            message.SetToBody(3, (short)3);

            message.SetToBody(4, (short)string_size);

            //кладем собственно таблицу контрольных параметров в тело сообщения
            int i = 0;

            for (i = 0; i < string_size; i++)
            {
                // Each character goes into its own cell as its char code, the reverse of the type
                // 3 parsing in ProcessMessage.
                message.SetToBody(5 + i, (short)str.charAt(i));
            }

            if (show_block_structure_messages)
            {
                System.out.println("ProflexRack.SendGui_BlockStructure(): send slot = " + slot);
                dialog.AddLogRecord("ProflexRack.SendGui_BlockStructure(): send slot = " + slot);
            }

            // Broadcast to every Gui. The break stops after the first card on the slot.
            this.NotifyObservers(message);

            break;

        }
    }catch(Exception e){
        System.out.println("ProflexRack.SendGui_BlockStructure() : " + e);
        dialog.AddLogRecord("ProflexRack.SendGui_BlockStructure() : " + e);
    }

  }



  //пересылка таблицы состояния блока подключенным gui-клиентам
  private void SendGui_BlockState(short slot)
  {
    try
    {
        for (ProflexCard card : cards_list)
        {
            if (card.slot != slot)
                continue;

            //если таблица состояния еще не получена, то запрашиваем ее
            //и идем на следующую итерацию
            if (card.state_table_length == 0)
            {
                // A state length of 0 means no state has arrived yet, so it is requested instead
                // of sent. The type 6 reply then forwards it.
                this.GetCardStateTable(slot);
                continue;
            }

            Message message = new Message();

            //инсталлируем заголовок Сообщения

            message.SetToHeader(message.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
            message.SetToHeader(message.POS_MESSAGE_IP2, ipAddress_short[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, ipAddress_short[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, ipAddress_short[3]);

            short table_length = card.state_table_length;

            // The data size is the table length plus nine: the five fixed cells and the four zero
            // service cells. Cell 4 holds only the state table length.
            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(table_length + 9));


            //вставка таблицы состояния в тело

            message.SetToBody(0, (short)1);

            message.SetToBody(1, slot);

            message.SetToBody(2, (short)16);

            message.SetToBody(3, (short)6);

            message.SetToBody(4, table_length);

            //служебные байты заполняем нулями

            message.SetToBody(5, (short)0);
            message.SetToBody(6, (short)0);
            message.SetToBody(7, (short)0);
            message.SetToBody(8, (short)0);

            //кладем собственно таблицу состояния в тело сообщения

            int i = 0;

            for (i = 0; i < table_length; i++)
            {
                message.SetToBody(9 + i, card.state_table[i]);
            }

            if (show_send_gui_block_state_messages)
            {
                System.out.println("ProflexRack.SendGui_BlockState(): send gui block state, slot = " + slot);
                dialog.AddLogRecord("ProflexRack.SendGui_BlockState(): send gui block state, slot = " + slot);
            }
            // Broadcast to every registered Gui, not only to one client.
            this.NotifyObservers(message);

            break;

        }
    }catch(Exception e){
        System.out.println("ProflexRack.SendGui_BlockState() : " + e);
        dialog.AddLogRecord("ProflexRack.SendGui_BlockState() : " + e);
    }

  }

  
  //полная рассылка информации о рэке
  //(инициализация клиента структурой рэка и информацией о блоках)
  public void SendGui_AllRack(ObserverObject gui)
  {
    // Sends, in order: the rack slot table, each card's control string, each card's state, then
    // each card's current alarms. The first two go only to the gui argument, matched by reference.
    // States go through SendGui_BlockState, which broadcasts to every Gui.
    try
    {
        //сначала полная пересылка структуры рэка

        Message message;
        String str;
        int string_size;

        message = new Message();

        //инсталлируем заголовок Сообщения

        message.SetToHeader(message.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
        message.SetToHeader(message.POS_MESSAGE_IP2, ipAddress_short[1]);
        message.SetToHeader(message.POS_MESSAGE_IP3, ipAddress_short[2]);
        message.SetToHeader(message.POS_MESSAGE_IP4, ipAddress_short[3]);

        // While the table is still unsized (size 0), this message carries an empty slot table and
        // the fill loop below is skipped.
        message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(this.RACK_STRUCTURE_TABLE_SIZE + 5));


        //вставка таблицы структуры рэка в тело

        message.SetToBody(0, (short)1);

        message.SetToBody(1, (short)0);

        message.SetToBody(2, (short)16);

        message.SetToBody(3, (short)9);

        message.SetToBody(4, this.RACK_STRUCTURE_TABLE_SIZE);


        //кладем структуру рэка
        int i = 0;

        for (i = 0; i < this.RACK_STRUCTURE_TABLE_SIZE; i++)
        {
          //инсталлируем в Сообщение очередное значение
          message.SetToBody(5 + i, this.rackStructureTable[i]);
        }

        // This loop has no break, so a Gui registered twice receives the slot table twice. The
        // later loops stop at the first match.
        for (ObserverObject observer : this.observers_guis_list)
        {
          if (observer == gui)
            observer.ProcessEvent(message);
        }


        //затем пересылка информации по каждому блоку

        if (show_block_structure_messages)
        {
            System.out.println("ProflexRack.SendGui_AllRack(): cards_num = " + cards_list.size());
            dialog.AddLogRecord("ProflexRack.SendGui_AllRack(): cards_num = " + cards_list.size());
        }


        for (ProflexCard card_setting : this.cards_list)
        {
            // One Message object is reused for every card. ZeroMessage clears it each time so
            // leftover cells from a longer string cannot leak into the next card's message.
            message.ZeroMessage();

            //инсталлируем заголовок Сообщения

            message.SetToHeader(message.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
            message.SetToHeader(message.POS_MESSAGE_IP2, ipAddress_short[1]);
            message.SetToHeader(message.POS_MESSAGE_IP3, ipAddress_short[2]);
            message.SetToHeader(message.POS_MESSAGE_IP4, ipAddress_short[3]);

            //собираем в строку все контрольные параметры модуля

            str = "";

            //соединяем все строки в одну
            for (String card_setting_string : card_setting.control_table_list)
            {
                str += card_setting_string;
                str += ";";
            }

            string_size = str.length();

            message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(string_size + 5));

            //вставка строки контрольных параметров в тело

            message.SetToBody(0, (short)1);

            message.SetToBody(1, card_setting.slot);

            message.SetToBody(2, (short)16);

            message.SetToBody(3, (short)3);

            message.SetToBody(4, (short)string_size);

            //кладем собственно таблицу контрольных параметров в тело сообщения

            for (i = 0; i < string_size; i++)
            {
                message.SetToBody(5 + i, (short)str.charAt(i));
            }

            for (ObserverObject observer : this.observers_guis_list)
            {
                if (observer == gui)
                {
                    observer.ProcessEvent(message);
                    
                    break;
                }
            }

        }


        //и в самом конце - рассылка информации о состоянии блоков
        for (ObserverObject observer : this.observers_guis_list)
        {
            // These outer loops only confirm that gui is registered. The calls inside do not
            // target gui, so every Gui receives the block states.
            if (observer == gui)
            {
                for (ProflexCard card : cards_list)
                {
                    SendGui_BlockState(card.slot);
                }
                break;
            }
        }

        //и последнее - рассылка текущих аварий блоков
        for (ObserverObject observer : this.observers_guis_list)
        {
            if (observer == gui)
            {
                for (ProflexCard card : cards_list)
                {
                    // Alarm delivery is left to each card, once per card, and only when gui is
                    // registered.
                    card.SendGUI_AllCurrentAlarms();
                }
                break;
            }
        }


        return;

    }catch(Exception e){
        System.out.println("ProflexRack.SendGui_AllRack() : " + e);
        dialog.AddLogRecord("ProflexRack.SendGui_AllRack() : " + e);
    }
  }


  //передача аварии подключенным GUI-клиентам
  public void SendGuiObservers_Alarm(Message message)
  {
      // Every registered Gui gets the same alarm message, in list order.
      for (Gui gui_observer : this.observers_guis_list)
        {
            gui_observer.SendGUI_Alarm(message);
        }
  }


    public void Send_Trap(Message message)
    {
        // Ten fields for the trap: body cells 2 to 5 go to 0 to 3, field 4 is the code of the card
        // on the slot in cell 6 (0 if none), fields 5 and 6 are fixed at 1, field 7 is cell 7,
        // field 8 is the slot, and field 9 is cell 11.
        int[] data = new int[10];

        data[0] = message.GetFromBody(2);
        data[1] = message.GetFromBody(3);
        data[2] = message.GetFromBody(4);
        data[3] = message.GetFromBody(5);

        int slot =  message.GetFromBody(6);

        for (ProflexCard card : cards_list)
        {
            // No break here, so if several cards share a slot, the last one in list order supplies
            // the code.
            if (card.slot == slot)
            {
                data[4] = card.code;
            }
        }

        data[5] = 1;

        data[6] = 1;

        data[7] = message.GetFromBody(7);

        data[8] = message.GetFromBody(6);

        data[9] = message.GetFromBody(11);

        this.trap_socket.SendTrap(data);

    }

  

  //передача списка пользовательских аварий GUI-объекту
  public void SendGuiObservers_UserBLockAlarmsFile()
  {
      
        // Each Gui is asked to send its user block alarm files. An empty list skips the loop.
        if (this.observers_guis_list.size() > 0)
        {
            for (Gui gui_observer : this.observers_guis_list)
            {
                gui_observer.SendGUI_UserBlocksAlarmsFiles();
            }
        }

  }


  //пересылка журнальной записи подключенным GUI-клиентам
  public void SendGuiObservers_NewJournalRecord(String record)
  {
      // Passes the finished journal line unchanged to every Gui.
      if (this.observers_guis_list.size() > 0)
        {
            for (Gui gui_observer : this.observers_guis_list)
            {
                gui_observer.SendGUI_JournalRecord(record);
            }
        }

  }

    /**
     * Removes only the first card on the slot. The break right after remove is required: the
     * for-each over the ArrayList would throw ConcurrentModificationException on its next step
     * after the removal.
     */
    private void RemoveCard(short slot) {
        try{

            for (ProflexCard card: cards_list)
            {
                if (card.slot == slot)
                {
                    cards_list.remove(card);
                    break;
                }

            }


        }catch(Exception e){
            System.out.println("ProflexRack.RemoveCard() : " + e);
            dialog.AddLogRecord("ProflexRack.RemoveCard() : " + e);
        }
    }



    //изменение информации о блоке на слоте - сравнение кода с прочитанным ранее
  private void ModifyCard(int code, boolean b_get_table_from_card, short slot)
  {
      // Replaces the card on a slot. If the old code is 0x1234 and the new one 0, it logs
      // CARD_LOST and creates nothing. With no card and a new code of 0x1234, it logs CARD_FOUND
      // and creates the card. Replacing 0x1234 with 0x5678 logs nothing but still rebuilds the
      // card.
      try{
          boolean b_found = false;
          int old_card_code = 0;
          String old_card_name = "NONE";

          //был ли уже блок на данном слоте?
            for (ProflexCard card : this.cards_list)
            {
              if (card.slot != slot)
                continue;
              
              //если блок нашелся, то запоминаем его старый код
              b_found = true;
              old_card_code = card.code;
              old_card_name = card.name;

              //добавление записи об аварии в журнал сообщений
              //только при убирании блока и при наличии не нулевого блока
              if ((old_card_code != 0) && (code == 0))
              {
                this.AddCardJournalRecord(5, old_card_code, old_card_name, slot);
              }
              break;
            }

            

            //если нашли, то удаляем
            if (b_found)
            {
                // Removing before adding keeps one card per slot, since RemoveCard and the lookups
                // stop at the first match.
                this.RemoveCard(slot);
            }


            //если код блока не нулевой, то создаем на его месте новый
            if (code != 0)
            {
                ProflexCard new_card;
                
                // Each new card gets a fresh IpAddress from getIP_IpAddress and the flag taken
                // from the first cell of the slot.
                new_card = new ProflexCard(this.dialog, this, this.getIP_IpAddress(), code, b_get_table_from_card, slot);                
                this.cards_list.add(new_card);

                //добавляем появление блока в журнал аварий
                if ((old_card_code == 0) && (code != 0))
                {
                  this.AddCardJournalRecord(6, new_card.code, new_card.name, slot);
                }

                //если блок требует загрузки настроечной таблицы
                //то делаем это
                if (new_card.bCardLoadControlsTable)
                {
                    // The controls table is requested only when the new card asks for it. The
                    // state table is requested for every non-zero code.
                    this.GetCardControlsTable(slot);
                }

                this.GetCardStateTable(slot);
            }

            if (show_block_structure_messages)
            {
                System.out.println(
                        "RACK (" + ipAddress.toString() + ")" +
                        ": ProflexRack.ModifyCard(): card modified: "
                        + "slot = " + slot
                        + ", code = " + code
                        );

                dialog.AddLogRecord(
                        "RACK (" + ipAddress.toString() + ")" +
                        ": ProflexRack.ModifyCard(): card modified: "
                        + "slot = " + slot
                        + ", code = " + code
                        );
            }


        }catch(Exception e){
          System.out.println("ProflexRack.ModifyCard() : " + e);
          dialog.AddLogRecord("ProflexRack.ModifyCard() : " + e);
        }
  }




    @Override
    public void AddObserver(ObserverObject observer) {
        // The cast throws ClassCastException for any observer that is not a Gui. Duplicates are
        // not checked, so one Gui added twice receives every broadcast twice.
        observers_guis_list.add((Gui)observer);
    }

    
    @Override
    public void RemoveObserver(ObserverObject observer) {

        try    
        {
            // Removes only the first occurrence, matched by equals. Any exception is ignored.
            observers_guis_list.remove(observer);
        }catch(Exception e) {}
    }

    @Override
    public void NotifyObservers()
    {

    }

    //рассылка строки подключенным GUI-клиентам
    @Override
    public void NotifyObservers(String str)
    {
        try
        {
            //если у локальной ноды имеется хоть один подключенный GUI-клиент,
            //то отправим ему очередное сообщение
            for (ObserverObject observer_guy : this.observers_guis_list)
            {
                // Null entries are skipped, so a null added through AddObserver does not stop the
                // others from receiving the event.
                if (observer_guy != null)
                {
                    observer_guy.ProcessEvent(str);
                }
                
            }

        }catch(Exception e){
            System.out.println("ProflexRack.NotifyObservers() : " + e);
            dialog.AddLogRecord("ProflexRack.NotifyObservers() : " + e);
        }

    }


    @Override
    public void NotifyObservers(Message message) {

        try
        {
            //если у локальной ноды имеется хоть один подключенный GUI-клиент,
            //то отправим ему очередное сообщение
            for (ObserverObject observer_guy : this.observers_guis_list)
            {
                // Same null skip as the String variant. An exception from one observer ends the
                // loop for the rest, and only that exception is logged.
                if (observer_guy != null)
                    observer_guy.ProcessEvent(message);
            }
            
        }catch(Exception e){
            System.out.println("ProflexRack.NotifyObservers() : " + e);
            dialog.AddLogRecord("ProflexRack.NotifyObservers() : " + e);
        }
    }

    @Override
    public void ProcessEvent() {
    }

    @Override
    public void ProcessEvent(String str) {
    }

  //обработка события
  @Override
  public void ProcessEvent(Message message) {
      // Events reaching the rack through the observer path are only printed; nothing else changes.
      System.out.println("ProflexRack message received: = " + message.toString());
  }



  //запрос к рэку на получение структуры рэка
  public void GetRackStructureTable() {
    // Request layout shared with the two card requests below: cell 2 is 128 (GET), cell 3 is the
    // wanted type, cell 4 is 0 data cells, and the size of 5 covers cells 0 to 4. Slot 0 addresses
    // the rack itself, and the answer returns as type 9.
    Message m = new Message();
    m.ZeroMessage();

    m.SetToHeader(m.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
    m.SetToHeader(m.POS_MESSAGE_IP2, ipAddress_short[1]);
    m.SetToHeader(m.POS_MESSAGE_IP3, ipAddress_short[2]);
    m.SetToHeader(m.POS_MESSAGE_IP4, ipAddress_short[3]);

        
    m.SetToHeader(m.POS_SIZE_OF_DATA, (short)5);

    //инсталлируем информацию в тело Сообщения
    m.SetToBody(0, (short)1);
    m.SetToBody(1, (short)0);
    m.SetToBody(2, (short)128);//GET type
    m.SetToBody(3, (short)9);
    m.SetToBody(4, (short)0);


    socket.Write(m);
  }


    //запрос на получение таблицы состояния блока
    public void GetCardStateTable(short slot) {

        // The answer returns as a type 6 block state message for the same slot.
        Message m = new Message();
        m.ZeroMessage();

        m.SetToHeader(m.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
        m.SetToHeader(m.POS_MESSAGE_IP2, ipAddress_short[1]);
        m.SetToHeader(m.POS_MESSAGE_IP3, ipAddress_short[2]);
        m.SetToHeader(m.POS_MESSAGE_IP4, ipAddress_short[3]);


        m.SetToHeader(m.POS_SIZE_OF_DATA, (short)5);

        //инсталлируем информацию в тело Сообщения
        m.SetToBody(0, (short)1);
        m.SetToBody(1, slot);
        m.SetToBody(2, (short)128);//GET type
        m.SetToBody(3, (short)6);
        m.SetToBody(4, (short)0);


        if (show_block_state_request_messages)
        {
            System.out.println(
                    "RACK (" + ipAddress.toString() + ")" +
                    ": ProflexRack.GetCardStateTable(): card state ask slot = "
                    + slot
                    );

            dialog.AddLogRecord(
                    "RACK (" + ipAddress.toString() + ")" +
                    ": ProflexRack.GetCardStateTable(): card state ask slot = "
                    + slot
                    );
        }

        socket.Write(m);

    }



    //запрос на получение настроечной таблицы блока
    public void GetCardControlsTable(short slot) {

        // The answer returns as a type 3 message carrying the block's control string.
        Message m = new Message();
        m.ZeroMessage();

        m.SetToHeader(m.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
        m.SetToHeader(m.POS_MESSAGE_IP2, ipAddress_short[1]);
        m.SetToHeader(m.POS_MESSAGE_IP3, ipAddress_short[2]);
        m.SetToHeader(m.POS_MESSAGE_IP4, ipAddress_short[3]);


        m.SetToHeader(m.POS_SIZE_OF_DATA, (short)5);

        //инсталлируем информацию в тело Сообщения
        m.SetToBody(0, (short)1);
        this.dialog.AddLogRecord("!!!!!!!!!!!!!!!!!!!!!!! GetCardControlsTable: slot = " + slot);
        m.SetToBody(1, slot);
        m.SetToBody(2, (short)128);//GET type
        m.SetToBody(3, (short)3);
        m.SetToBody(4, (short)0);


        if (show_block_state_request_messages)
        {
            System.out.println(
                    "RACK (" + ipAddress.toString() + ")" +
                    ": ProflexRack.GetCardControlsTable(): card table ask slot = "
                    + slot
                    );

            dialog.AddLogRecord(
                    "RACK (" + ipAddress.toString() + ")" +
                    ": ProflexRack.GetCardControlsTable(): card table ask slot = "
                    + slot
                    );
        }


        socket.Write(m);

    }



    //задание значения настроечного параметра для выбранного блока
    public void SetBlockSetting(short slot, short setting_num, short value) {

        // The 16-bit value is split into bytes. 500 (0x01F4) gives lo 0xF4 (244) and hi 0x01. For
        // -1, masking after widening to int gives 255 for both.
        short val_hi = 0;
        short val_lo = 0;

        val_hi = (short)((value & 0xFF00) >> 8);
        val_lo = (short)(value & 0x00FF);

        Message m = new Message();

        m.ZeroMessage();

        m.SetToHeader(m.POS_MESSAGE_IP1, ipAddress_short[0]);//[0] можно для идентификации RACK'а использовать ipAddress.get
        m.SetToHeader(m.POS_MESSAGE_IP2, ipAddress_short[1]);
        m.SetToHeader(m.POS_MESSAGE_IP3, ipAddress_short[2]);
        m.SetToHeader(m.POS_MESSAGE_IP4, ipAddress_short[3]);

 
        m.SetToHeader(m.POS_SIZE_OF_DATA, (short)8);

        //инсталлируем информацию в тело Сообщения
        m.SetToBody(0, (short)1);
        m.SetToBody(1, slot);
        m.SetToBody(2, (short)128);
        m.SetToBody(3, (short)5);
        // Three data cells follow: the setting number, then the low byte, then the high byte. That
        // makes a data size of 8, the five fixed cells plus 3. Cell 3 holds 5, the type code used
        // for setting writes.
        m.SetToBody(4, (short)3);

        m.SetToBody(5, setting_num);

        m.SetToBody(6, val_lo);
        m.SetToBody(7, val_hi);

        this.socket.Write(m);

    }

}
