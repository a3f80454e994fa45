/*
 * STAND-IN for an operator's GUI client program of the monitoring core. It is not that program:
 * it connects to the core over TCP, does the handshake, keeps the link alive with pulses, sends
 * the requests it is given and prints every message it receives. Written from the core's side of
 * the wire; it does not use the core's classes.
 *
 * Run it from the folder of settings (it reads tcp_port from core_config.conf):
 *   java ../stubs/GuiClient.java --from 127.0.0.1 --seconds 20 50,127,0,0,2,3,1,600
 * Each request is its GUI message type and values, comma-separated; it is sent as a count of the
 * values that follow, then the values, each a 16-bit big-endian word.
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GuiClient {

    static DataOutputStream out;

    public static void main(String[] args) throws Exception {
        String from = "127.0.0.1";
        int seconds = 10;
        List<String> requests = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--from")) from = args[++i];
            else if (args[i].equals("--seconds")) seconds = Integer.parseInt(args[++i]);
            else requests.add(args[i]);
        }

        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Setting("tcp_port"),
                InetAddress.getByName(from), 0);
        out = new DataOutputStream(socket.getOutputStream());
        System.out.println("client " + from + ": connected to " + socket.getRemoteSocketAddress());

        Thread reader = new Thread(() -> Receive(socket));
        reader.setDaemon(true);
        reader.start();

        Send("130");   // pulse
        Send("10");    // GUI READY
        Thread pulse = new Thread(() -> {
            while (true) {
                try { Thread.sleep(1500); Send("130"); } catch (Exception e) { return; }
            }
        });
        pulse.setDaemon(true);
        pulse.start();

        long end = System.currentTimeMillis() + seconds * 1000L;
        Thread.sleep(2000);   // the init info comes first
        for (String request : requests) {
            System.out.println("sending " + request);
            Send(request);
            Thread.sleep(1000);
        }
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        socket.close();
    }

    static int Setting(String name) throws Exception {
        try (BufferedReader r = new BufferedReader(new FileReader("core_config.conf"))) {
            String s;
            while ((s = r.readLine()) != null && s.length() > 0) {
                String[] f = s.replace(" ", "").split("=", 2);
                if (f[0].equals(name)) return Integer.parseInt(f[1]);
            }
        }
        throw new Exception(name + " missing from core_config.conf");
    }

    static synchronized void Send(String request) throws Exception {
        String[] values = request.split(",");
        out.writeShort(values.length);
        for (String v : values) out.writeShort(Integer.parseInt(v.trim()));
        out.flush();
    }

    static void Receive(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int count = in.readShort();
                StringBuilder s = new StringBuilder();
                int type = count > 0 ? in.readShort() : 0;
                for (int i = 1; i < count; i++) s.append(' ').append(in.readShort());
                System.out.println("received " + type + ":" + s);
            }
        } catch (Exception e) {
            System.out.println("connection closed: " + e);
        }
    }
}
