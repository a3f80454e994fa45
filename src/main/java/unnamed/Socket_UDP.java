package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The racks' link: one datagram is one Decoder5566 frame. Received frames are decoded and handed
 * to the observers as MESSAGE_TYPE_RACK messages carrying the sender's address; written messages
 * are framed and sent to the rack's IP at rack_port.
 */
public class Socket_UDP extends CoreSocket {

    MainDialog dialog;
    DatagramSocket socket;
    Decoder5566 decoder = new Decoder5566();

    public Socket_UDP(MainDialog dialog)
    {
        this.dialog = dialog;
        settings.add(new CoreSetting("udp_port"));    // 0: the core listens here
        settings.add(new CoreSetting("rack_port"));   // 1: the racks listen here
        GetObjectConfig();
    }

    @Override
    public void Start()
    {
        try
        {
            socket = new DatagramSocket(Integer.parseInt(settings.get(0).getValue()));
            is_running = true;
            setDaemon(true);
            start();
        }
        catch (Exception e)
        {
            System.out.println("Socket_UDP.Start(): " + e);
            dialog.AddLogRecord("Socket_UDP.Start(): " + e);
        }
    }

    @Override
    public void Stop()
    {
        is_running = false;
        if (socket != null) socket.close();
    }

    // receives one datagram and hands it on decoded
    @Override
    public void Read()
    {
        try
        {
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);

            message_in = new Message();
            for (int i = 0; i < packet.getLength(); i++)
            {
                message_in.SetToBody(i, (short)(buffer[i] & 0xFF));
            }
            message_in.SetToHeader(message_in.POS_SIZE_OF_DATA, (short)packet.getLength());

            decoder.Decode5566(message_in);

            message_in.SetToHeader(message_in.POS_MESSAGE_TYPE, message_in.MESSAGE_TYPE_RACK);
            byte[] ip = packet.getAddress().getAddress();
            for (int i = 0; i < 4; i++)
            {
                message_in.SetToHeader(message_in.POS_MESSAGE_IP1 + i, (short)(ip[i] & 0xFF));
            }
            message_in.SetToHeader(message_in.POS_MESSAGE_PORT, (short)packet.getPort());

            NotifyObservers(message_in);
        }
        catch (Exception e)
        {
            // closing the socket in Stop() ends receive() with an exception
            if (!is_running) return;
            System.out.println("Socket_UDP.Read(): " + e);
            dialog.AddLogRecord("Socket_UDP.Read(): " + e);
        }
    }

    // frames the message (rack IP in header 2..5, data length in header 31) and sends it to the rack
    @Override
    public void Write(Message message)
    {
        try
        {
            decoder.Encode5566(message);

            int length = message.GetFromHeader(message.POS_SIZE_OF_DATA);
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++)
            {
                bytes[i] = (byte)message.GetFromBody(i);
            }

            InetAddress rack_address = InetAddress.getByAddress(message.getIP_byte());
            int rack_port = Integer.parseInt(settings.get(1).getValue());
            socket.send(new DatagramPacket(bytes, length, rack_address, rack_port));
        }
        catch (Exception e)
        {
            System.out.println("Socket_UDP.Write(): " + e);
            dialog.AddLogRecord("Socket_UDP.Write(): " + e);
        }
    }
}
