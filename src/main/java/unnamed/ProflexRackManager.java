/*
 * Keeps the racks the server knows and sends each incoming message to the rack whose four-part IP
 * matches the message's IP. When no rack matches, it creates one, stores it, hands it the message
 * and polls it. Lookup, routing and removal all compare short arrays with Arrays.equals, so
 * getIP() and Message.getIP() must use the same layout. The UDP and trap sockets passed to the
 * constructor go to every rack it creates. GUI clients are tied to the racks in their resolved
 * list, each side becoming the other's observer, and RemoveGUI detaches a GUI from every rack.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.snmp4j.smi.IpAddress;

// класс управляет списком стоек стенда;
// стойки хранятся в rack_list и ищутся по IP адресу

public class ProflexRackManager implements ObserverObject, ConfiguredObject
{
    MainDialog dialog;
    MainClass mainClass;
    Socket_UDP socket;
    TrapSocket trap_socket;

    /**
     * New racks are added only after a search of this list finds no rack with the message's IP, so
     * routing by IP takes the first match.
     */
    ArrayList<ProflexRack> rack_list = new ArrayList<>();
    /**
     * When true, adding or removing a rack writes the whole remaining rack list to the console and
     * the dialog log.
     */
    boolean show_add_delete_rack_messages = false;

    // конструктор
    // сокеты передаются создаваемым стойкам
    
    public ProflexRackManager(Socket_UDP socket, TrapSocket trapsocket, MainDialog ma, MainClass mc)
    {
        dialog = ma;
        mainClass = mc;
        this.socket = socket;
        this.trap_socket = trapsocket;
        rack_list.clear();
    }
    
    // метод ищет и отдает ссылку на rack по полученному IP адресу
    public ProflexRack getRack(short[] ip)
    {
        // Returns null both when no rack matches and when the search throws, so callers must check
        // for null before use.
        try
        {
            for (ProflexRack rack: rack_list)
            {
                short[] rack_ip = rack.getIP();

                // Arrays.equals compares length and every element, so {10,0,0,1} matches only a
                // rack reporting exactly those four values; two null arrays also count as equal.
                if (Arrays.equals(rack_ip, ip))
                {
                    return rack;
                }
            }            
            return null;
        }
        catch (Exception e)
        { 
            System.out.println("ProflexRackManager.getRack(): " + e );
            dialog.AddLogRecord("ProflexRackManager.getRack(): " + e );
            return null;
        }
    }
        
    // метод передает сообщение стойке с IP из сообщения;
    // если такой стойки нет, создает новую
    
    public void ProcessRackMessage(Message message)
    {
        try
        {
            boolean b_found = false;
            // приняли сообщение, ищем стойку с таким IP
            short message_ip[] = message.getIP();            
            
            // The loop breaks at the first matching rack, so one message reaches at most one
            // existing rack.
            for (ProflexRack rack: rack_list)
            {
                // get rack ip
                short[] rack_ip = rack.getIP();

                if (Arrays.equals(message_ip, rack_ip))
                {
                    // нашли, обрабатываем
                    rack.ProcessMessage(message);
                    b_found = true;
                    break;
                }
            }
            
            // The new rack takes its address and port from the message header fields, not from the
            // message_ip array used in the search.
            if (!b_found)
            {
                // если не нашли стойку, добавляем новую в список стоек
                ProflexRack rack = new ProflexRack(this.socket, trap_socket,
                        dialog, this, message.GetFromHeader(message.POS_MESSAGE_IP1),
                        message.GetFromHeader(message.POS_MESSAGE_IP2), message.GetFromHeader(message.POS_MESSAGE_IP3),
                        message.GetFromHeader(message.POS_MESSAGE_IP4), message.GetFromHeader(message.POS_MESSAGE_PORT) );
                
                rack_list.add(rack);

                if (show_add_delete_rack_messages)
                {
                    String str_full = "";

                    String list_rack_ip = String.valueOf(message_ip[0]) + "." + 
                            String.valueOf(message_ip[1]) + "." + 
                            String.valueOf(message_ip[2]) + "." + 
                            String.valueOf(message_ip[3]);
                    str_full = "RackManager->ProcessRackMessage/AddNewRack(): (rack = " + 
                            list_rack_ip + ") rack_list =  ";

                    for (ProflexRack list_rack_new: rack_list)
                    {
                        // get rack ip
                        short[] list_rack_new_ip_short = list_rack_new.getIP();
                        list_rack_ip = String.valueOf(list_rack_new_ip_short[0]) + "." + 
                            String.valueOf(list_rack_new_ip_short[1]) + "." + 
                            String.valueOf(list_rack_new_ip_short[2]) + "." + 
                            String.valueOf(list_rack_new_ip_short[3]);
                        str_full += (list_rack_ip + ", ");
                    }
                    System.out.println(str_full);
                    dialog.AddLogRecord(str_full);
                }
                
                // The message that led to creating the rack is still processed, then AskRack polls
                // the new rack.
                rack.ProcessMessage(message);
                rack.AskRack();
            }
        }
        catch (Exception e)
        { 
            System.out.println("ProflexRackManager.ProcessRackMessage(): " + e );
            dialog.AddLogRecord("ProflexRackManager.ProcessRackMessage(): " + e );
        }
    }

    /**
     * All three event handlers are empty, so events delivered to the manager as an observer have
     * no effect.
     */
    @Override
    public void ProcessEvent()
    {
        
    }
    @Override
    public void ProcessEvent(String str)
    {
        
    }
    @Override
    public void ProcessEvent(Message message)
    {
        
    }
        
    // удаляет gui во всех стойках
    public synchronized void RemoveGUI(Gui gui)
    {
        // RemoveObserver is called on every rack, including racks the GUI never registered with,
        // and one log line is written for each rack.
        for (ProflexRack rack: rack_list)
        {
            rack.RemoveObserver(gui);
            String client_info = " (IP = " + String.valueOf(gui.ip[0]) + "." +
                String.valueOf(gui.ip[1]) + "." + String.valueOf(gui.ip[2]) + "." +
                String.valueOf(gui.ip[3]) + ") ";

            String rack_info = rack.ipAddress.toString();
            
            String str_mess = ("RackManager.RemoveGUI(): " + client_info +
                    " from rack (" + rack_info + ")");
            dialog.AddLogRecord(str_mess);
            System.out.println(str_mess);
        }
    }

    // удаляет стойку
    public void RemoveRack(short[] ip)
    {
        // ищем стойку с таким IP и удаляем ее
        for (ProflexRack rack: rack_list)
        {
            short[] rack_ip = rack.getIP();
            if (Arrays.equals(ip, rack_ip))
            {
                // Removing inside the for-each is followed at once by break, so the iterator is
                // not advanced again after the list changes.
                rack_list.remove(rack);
                break;
            }
        }

        // The log is written even when no rack had the given IP; in that case it shows the
        // unchanged list.
        if (this.show_add_delete_rack_messages)
        {
            String str_full = "";

            String list_rack_ip = String.valueOf(ip[0]) + "." + 
                    String.valueOf(ip[1]) + "." + 
                    String.valueOf(ip[2]) + "." + 
                    String.valueOf(ip[3]);
            str_full = "RackManager->RemoveRack(): (rack = " + list_rack_ip + ") rack_list =  ";

            for (ProflexRack list_rack_new: rack_list)
            {
                // get rack ip
                short[] list_rack_new_ip_short = list_rack_new.getIP();
                list_rack_ip = String.valueOf(list_rack_new_ip_short[0]) + "." + 
                    String.valueOf(list_rack_new_ip_short[1]) + "." + 
                    String.valueOf(list_rack_new_ip_short[2]) + "." + 
                    String.valueOf(list_rack_new_ip_short[3]);
                str_full += (list_rack_ip + ", ");
            }
            System.out.println(str_full);
            dialog.AddLogRecord(str_full);
        }
    }
    
    @Override
    public void GetObjectConfig()
    {
    }
    
    /**
     * Each IP in the GUI's resolved list is matched against rack.ipAddress with IpAddress.equals.
     * IPs with no rack yet are skipped, so a rack created later is not linked to this GUI by this
     * call.
     */
    public void RegisterGuiInRacks(Gui gui)
    {
        Iterator<IpAddress> it1 = gui.resolved_rack_list.iterator();
        while (it1.hasNext())
        {
            IpAddress ipAddress = it1.next();
            
            Iterator<ProflexRack> it2 = rack_list.iterator();
            while (it2.hasNext())
            {
                ProflexRack rack = it2.next();
                if (ipAddress.equals(rack.ipAddress))
                {
                    // Registration goes both ways: the rack notifies the GUI, and the GUI notifies
                    // the rack.
                    rack.AddObserver(gui);
                    gui.AddObserver(rack);
                    
                    String client_info = " GUI (IP = " + String.valueOf(gui.ip[0]) + "." +
                        String.valueOf(gui.ip[1]) + "." + String.valueOf(gui.ip[2]) + "." +
                        String.valueOf(gui.ip[3]) + ") ";

                    String rack_info = " registered in RACK (IP = " +
                        String.valueOf(rack.ipAddress_short[0]) + "." +
                        String.valueOf(rack.ipAddress_short[1]) + "." +
                        String.valueOf(rack.ipAddress_short[2]) + "." +
                        String.valueOf(rack.ipAddress_short[3]) + ") ";
                    
                    String str_mess = ("PROFLEX_RACK_MANAGER: " + client_info + rack_info);
                    System.out.println(str_mess);
                    dialog.AddLogRecord(str_mess);

                    // Only the first rack with a matching IP is linked for each resolved address.
                    break;
                }
            }
        }            
    }
}
