package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start of the program: opens the window, the trap socket and the two links, and dispatches
 * every message they read, one at a time.
 */
public class MainClass implements ObserverObject
{
    MainDialog dialog;
    TrapSocket trap_socket;
    Socket_UDP socket_udp;
    Socket_TCP socket_tcp;
    ProflexRackManager rackManager;

    // one Gui per connected client IP
    ArrayList<Gui> gui_list = new ArrayList<>();

    public MainClass()
    {
        dialog = new MainDialog();
        dialog.setVisible(true);

        try
        {
            trap_socket = new TrapSocket(dialog);
            trap_socket.Start();
        }
        catch (Exception e)
        {
            System.out.println("MainClass.MainClass(): " + e);
            dialog.AddLogRecord("MainClass.MainClass(): " + e);
        }

        socket_udp = new Socket_UDP(dialog);
        socket_tcp = new Socket_TCP(dialog);
        rackManager = new ProflexRackManager(socket_udp, trap_socket, dialog, this);
        dialog.journal.SetSocketTCP(socket_tcp);

        socket_udp.AddObserver(this);
        socket_tcp.AddObserver(this);
        socket_udp.Start();
        socket_tcp.Start();
    }

    public static void main(String[] args)
    {
        new MainClass();
    }

    // Gui of the client with this IP, null if it has none
    Gui GetGui(short[] ip)
    {
        for (Gui gui : gui_list)
        {
            if (Arrays.equals(gui.GetIP(), ip)) return gui;
        }
        return null;
    }

    // links a rack seen for the first time with the connected GUIs that resolve its address
    void RegisterRackInGuis(ProflexRack rack)
    {
        for (Gui gui : gui_list)
        {
            if (gui.resolved_rack_list.contains(rack.ipAddress))
            {
                rack.AddObserver(gui);
                gui.AddObserver(rack);

                String str_mess = "MainClass: GUI (IP = " + gui.ip_str + ") registered in RACK (IP = " + rack.ipAddress_str + ")";
                System.out.println(str_mess);
                dialog.AddLogRecord(str_mess);
            }
        }
    }

    @Override
    public void ProcessEvent()
    {
    }

    @Override
    public void ProcessEvent(String str)
    {
    }

    // called from the UDP thread and from every client's thread
    @Override
    public synchronized void ProcessEvent(Message message)
    {
        try
        {
            short message_type = message.GetFromHeader(message.POS_MESSAGE_TYPE);
            short[] ip = message.getIP();

            if (message_type == message.MESSAGE_TYPE_RACK)
            {
                boolean b_new_rack = (rackManager.getRack(ip) == null);
                rackManager.ProcessRackMessage(message);
                if (b_new_rack) RegisterRackInGuis(rackManager.getRack(ip));
            }
            else if (message_type == message.MESSAGE_TYPE_GUI)
            {
                Gui gui = GetGui(ip);
                if (gui == null)
                {
                    gui = new Gui(dialog, socket_tcp, ip[0], ip[1], ip[2], ip[3],
                            message.GetFromHeader(message.POS_MESSAGE_PORT));
                    gui_list.add(gui);
                    rackManager.RegisterGuiInRacks(gui);
                    gui.SendGUI_Full_Init_Info();
                }
                gui.ProcessGUI_Message(message);
            }
            else if (message_type == message.MESSAGE_TYPE_GUI_DISCONNECTED)
            {
                Gui gui = GetGui(ip);
                if (gui != null)
                {
                    rackManager.RemoveGUI(gui);
                    gui_list.remove(gui);
                    // its timers and pulse thread end with it
                    gui.timer.cancel();
                    gui.timer_pulse.cancel();
                    if (gui.pulse_thread != null) gui.pulse_thread.is_running = false;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("MainClass.ProcessEvent(): " + e);
            dialog.AddLogRecord("MainClass.ProcessEvent(): " + e);
        }
    }
}
