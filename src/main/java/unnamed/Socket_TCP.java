/*
 * Turns each accepted client into a Connection that is read on its own daemon thread, so a silent
 * client never holds up the accept side or the other clients. Read accepts, ReadConnection turns
 * frames into messages until the stream breaks and then reports the loss, and Write finds the
 * target stream by the client's IP bytes. The connections list is the state these threads share:
 * Read adds to it, ReadConnection removes from it, and Write and Stop walk it over copy-on-write
 * snapshots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The GUI clients' link. A message on the wire is a run of 16-bit big-endian values, the first of
 * which counts the values after it. Each client is held in a Connection and read by its own
 * thread; its messages go to the observers as MESSAGE_TYPE_GUI, its loss as
 * MESSAGE_TYPE_GUI_DISCONNECTED.
 */
public class Socket_TCP extends CoreSocket {

    MainDialog dialog;
    ServerSocket server_socket;
    /**
     * Clients still being read; an entry leaves only when its own reader thread ends.
     */
    CopyOnWriteArrayList<Connection> connections = new CopyOnWriteArrayList<>();

    /**
     * Reads one client until its stream ends or fails. Like Gui's threads, it starts itself.
     */
    public class Connection_Thread extends Thread
    {
        Connection connection;

        /**
         * setDaemon has to come before start, which would otherwise throw; as daemons these
         * readers do not keep the JVM alive.
         */
        public Connection_Thread(Connection connection)
        {
            this.connection = connection;
            setDaemon(true);
            start();
        }

        @Override
        public void run()
        {
            ReadConnection(connection);
        }
    }

    public Socket_TCP(MainDialog dialog)
    {
        this.dialog = dialog;
        settings.add(new CoreSetting("tcp_port"));
        GetObjectConfig();
    }

    @Override
    public void Start()
    {
        try
        {
            // Setting 0 is tcp_port; if it is unset or not a number, parseInt throws, the error is
            // logged and the link never starts.
            server_socket = new ServerSocket(Integer.parseInt(settings.get(0).getValue()));
            is_running = true;
            setDaemon(true);
            start();
        }
        catch (Exception e)
        {
            System.out.println("Socket_TCP.Start(): " + e);
            dialog.AddLogRecord("Socket_TCP.Start(): " + e);
        }
    }

    @Override
    public void Stop()
    {
        // Cleared before closing, so Read treats the exception that close raises in a blocked
        // accept as shutdown and does not log it.
        is_running = false;
        try
        {
            if (server_socket != null) server_socket.close();
            // Closing a client socket makes its blocked readFully throw, so each reader still runs
            // its disconnect path.
            for (Connection connection : connections) connection.getSocket().close();
        }
        catch (Exception e)
        {
            System.out.println("Socket_TCP.Stop(): " + e);
            dialog.AddLogRecord("Socket_TCP.Stop(): " + e);
        }
    }

    // accepts one client; its Connection_Thread reads it
    @Override
    public void Read()
    {
        try
        {
            Connection connection = new Connection(server_socket.accept());
            connections.add(connection);
            new Connection_Thread(connection);
        }
        catch (Exception e)
        {
            if (!is_running) return;
            System.out.println("Socket_TCP.Read(): " + e);
            dialog.AddLogRecord("Socket_TCP.Read(): " + e);
        }
    }

    /**
     * Each frame becomes one message whose body repeats the frame as it arrived, count first:
     * bytes 00 02 00 0A 00 14 give count 2, body {2, 10, 20} and size 3.
     */
    void ReadConnection(Connection connection)
    {
        try
        {
            DataInputStream in = new DataInputStream(connection.getSocket().getInputStream());
            // The loop ends only by an exception: EOFException when the client closes, an I/O
            // error, or a count of 0x8000 or more, which is negative as a short, so creating the
            // array throws.
            while (true)
            {
                byte[] count_bytes = new byte[2];
                short[] count = new short[1];
                in.readFully(count_bytes);
                ConvertByteToShortBuffer_new(count_bytes, count);

                // A count of 0 reads no bytes and still delivers a message with body {0} and size
                // 1.
                byte[] bytes = new byte[count[0] * 2];
                short[] values = new short[count[0]];
                in.readFully(bytes);
                ConvertByteToShortBuffer_new(bytes, values);

                // MainClass uses the IP in this header to find the client's Gui.
                Message message = NewMessage(connection);
                message.SetToHeader(message.POS_MESSAGE_TYPE, message.MESSAGE_TYPE_GUI);
                message.SetToBody(0, count[0]);
                for (int i = 0; i < values.length; i++)
                {
                    message.SetToBody(i + 1, values[i]);
                }
                message.SetToHeader(message.POS_SIZE_OF_DATA, (short)(count[0] + 1));
                // Observers run on this reader thread, so the next frame is not read until they
                // return.
                NotifyObservers(message);
            }
        }
        catch (Exception e)
        {
            System.out.println("Socket_TCP.ReadConnection(): " + connection.getSocket() + ": " + e);
            dialog.AddLogRecord("Socket_TCP.ReadConnection(): " + connection.getSocket() + ": " + e);
        }

        // the client is gone
        connections.remove(connection);
        try
        {
            connection.getSocket().close();
        }
        catch (Exception e)
        {
            System.out.println("Socket_TCP.ReadConnection(): " + e);
            dialog.AddLogRecord("Socket_TCP.ReadConnection(): " + e);
        }
        // After close the socket still reports the address it was connected to, so the disconnect
        // message carries the same IP as the client's earlier messages.
        Message message = NewMessage(connection);
        message.SetToHeader(message.POS_MESSAGE_TYPE, message.MESSAGE_TYPE_GUI_DISCONNECTED);
        // Sent only after the entry has left connections, so from here Write no longer reaches
        // this client.
        NotifyObservers(message);
    }

    // an empty message from the connection's client: its IP and port in the header
    Message NewMessage(Connection connection)
    {
        Message message = new Message();
        byte[] ip = connection.getSocket().getInetAddress().getAddress();
        for (int i = 0; i < 4; i++)
        {
            // The & 0xFF makes each address byte unsigned: byte -64 becomes 192.
            message.SetToHeader(message.POS_MESSAGE_IP1 + i, (short)(ip[i] & 0xFF));
        }
        // Ports above 32767 wrap to negative in the short: 50000 becomes -15536, the same 16 bits.
        message.SetToHeader(message.POS_MESSAGE_PORT, (short)connection.getSocket().getPort());
        return message;
    }

    // sends header-31 values from body[0] to the client whose IP is in header 2..5
    @Override
    public void Write(Message message)
    {
        try
        {
            // Nothing is prepended here; the body goes out as it stands, so whatever the client
            // reads first must already be in body 0.
            int length = message.GetFromHeader(message.POS_SIZE_OF_DATA);
            short[] values = new short[length];
            for (int i = 0; i < length; i++)
            {
                values[i] = message.GetFromBody(i);
            }
            byte[] bytes = new byte[length * 2];
            ConvertShortToByteBuffer_new(values, bytes);

            for (Connection connection : connections)
            {
                Socket socket = connection.getSocket();
                // Only the IP is compared, not the port; with two connections from one address,
                // only the first one listed gets the message.
                if (Arrays.equals(socket.getInetAddress().getAddress(), message.getIP_byte()))
                {
                    // several threads write to one client: one message at a time
                    synchronized (connection)
                    {
                        OutputStream out = socket.getOutputStream();
                        out.write(bytes);
                        out.flush();
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // A client with no open connection is not an error: the loop finds no match and
            // nothing is sent.
            System.out.println("Socket_TCP.Write(): " + e);
            dialog.AddLogRecord("Socket_TCP.Write(): " + e);
        }
    }
}
