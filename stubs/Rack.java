/*
 * STAND-IN for a rack, the embedded device that the monitoring core watches over UDP. It is not
 * the device: it holds cards with numbered switches, answers the core's requests in the frames
 * the core sends and reads, and prints every frame it receives. Written from the core's side of
 * the wire; it does not use the core's classes.
 *
 * Run it from the folder of settings (it reads udp_port and rack_port from core_config.conf):
 *   java ../stubs/Rack.java 127.0.0.2 3:154:1
 * Arguments: the loopback address to bind, then one card per slot:code:switches[:flag]
 * (flag 1 asks the core to load the card's controls table).
 * Commands on standard input:
 *   set SLOT SWITCH VALUE         a switch's raw 16-bit reading (switch 0 is the status byte);
 *                                 the slot's state table is then sent to the core
 *   card SLOT CODE SWITCHES [FLAG] put a card in a slot (code 0 takes it out); the rack
 *                                 structure is then sent to the core
 *   silent / resume               stop / start answering and sending network frames
 *   quit
 */

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Rack {

    static final int SLOTS = 16;
    static final int TYPE_CONTROLS = 3, TYPE_SET = 5, TYPE_STATE = 6, TYPE_NETWORK = 8,
            TYPE_STRUCTURE = 9, TYPE_SETTING_PROCESSED = 112;

    static int[] codes = new int[SLOTS];
    static int[] flags = new int[SLOTS];
    // values[slot][0] is the status byte, values[slot][k] the reading of switch k
    static int[][] values = new int[SLOTS][];
    static volatile boolean answering = true;
    static DatagramSocket socket;
    static InetSocketAddress core;
    static int rack_octet;

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        rack_octet = address.getAddress()[3] & 0xFF;
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(":");
            PutCard(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    f.length > 3 ? Integer.parseInt(f[3]) : 0);
        }
        socket = new DatagramSocket(new InetSocketAddress(address, Setting("rack_port")));
        core = new InetSocketAddress(InetAddress.getLoopbackAddress(), Setting("udp_port"));
        System.out.println("rack " + args[0] + ": core at " + core);

        Thread receiver = new Thread(Rack::Receive);
        receiver.setDaemon(true);
        receiver.start();
        Thread network = new Thread(Rack::SendNetworkStructure);
        network.setDaemon(true);
        network.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "set":
                        int slot = Integer.parseInt(w[1]);
                        values[slot][Integer.parseInt(w[2])] = Integer.parseInt(w[3]) & 0xFFFF;
                        Send(StateReply(slot));
                        break;
                    case "card":
                        PutCard(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                                w.length > 4 ? Integer.parseInt(w[4]) : 0);
                        Send(StructureReply());
                        break;
                    case "silent": answering = false; break;
                    case "resume": answering = true; break;
                    case "quit": System.exit(0);
                    default: System.out.println("commands: set, card, silent, resume, quit");
                }
            } catch (Exception e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
        // without standard input the rack runs until it is stopped
        receiver.join();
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

    static void PutCard(int slot, int code, int switches, int flag) {
        codes[slot] = code;
        flags[slot] = flag;
        values[slot] = new int[switches + 1];
    }

    static void SendNetworkStructure() {
        while (true) {
            if (answering) Send(new int[] {1, 0, 16, TYPE_NETWORK, 1, rack_octet});
            try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
        }
    }

    static void Receive() {
        byte[] buffer = new byte[65536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int[] data = Decode(buffer, packet.getLength());
                System.out.println("received " + Name(data[3]) + ", slot " + data[1] + ": " + Text(data));
                if (answering) Answer(data);
            } catch (Exception e) {
                System.out.println("receive: " + e);
            }
        }
    }

    static void Answer(int[] data) {
        int slot = data[1];
        switch (data[3]) {
            case TYPE_STRUCTURE: Send(StructureReply()); break;
            case TYPE_STATE: if (codes[slot] != 0) Send(StateReply(slot)); break;
            case TYPE_CONTROLS: if (codes[slot] != 0) Send(ControlsReply(slot)); break;
            case TYPE_SET:
                if (codes[slot] != 0 && data[5] < values[slot].length) {
                    values[slot][data[5]] = data[6] | (data[7] << 8);
                    Send(new int[] {1, slot, 16, TYPE_SETTING_PROCESSED, 0});
                }
                break;
        }
    }

    // four cells a slot: the flag, then the card code in three cells
    static int[] StructureReply() {
        int[] data = new int[5 + SLOTS * 4];
        data[0] = 1; data[2] = 16; data[3] = TYPE_STRUCTURE; data[4] = SLOTS * 4;
        for (int slot = 0; slot < SLOTS; slot++) {
            data[5 + slot * 4] = codes[slot] == 0 ? 0 : flags[slot];
            data[6 + slot * 4] = (codes[slot] >> 16) & 0xFF;
            data[7 + slot * 4] = (codes[slot] >> 8) & 0xFF;
            data[8 + slot * 4] = codes[slot] & 0xFF;
        }
        return data;
    }

    // low then high byte of each switch, the status byte last; the table starts at data[9]
    static int[] StateReply(int slot) {
        int[] v = values[slot];
        int length = 2 * (v.length - 1) + 1;
        int[] data = new int[9 + length];
        data[0] = 1; data[1] = slot; data[2] = 16; data[3] = TYPE_STATE; data[4] = length + 4;
        for (int k = 1; k < v.length; k++) {
            data[9 + 2 * (k - 1)] = v[k] & 0xFF;
            data[10 + 2 * (k - 1)] = (v[k] >> 8) & 0xFF;
        }
        data[9 + length - 1] = v[0] & 0xFF;
        return data;
    }

    static int[] ControlsReply(int slot) {
        StringBuilder controls = new StringBuilder();
        for (int k = 1; k < values[slot].length; k++) controls.append("#S").append(k).append(",0,1000;");
        int[] data = new int[5 + controls.length()];
        data[0] = 1; data[1] = slot; data[2] = 16; data[3] = TYPE_CONTROLS; data[4] = controls.length();
        for (int i = 0; i < controls.length(); i++) data[5 + i] = controls.charAt(i);
        return data;
    }

    static void Send(int[] data) {
        try {
            byte[] frame = Encode(data);
            socket.send(new DatagramPacket(frame, frame.length, core));
        } catch (Exception e) {
            System.out.println("send: " + e);
        }
    }

    // 05 05, the length in two 7-bit groups with the top bit set, the data with bytes 04..0B
    // escaped as 04 and the byte plus 8, two check bytes that bring the sum of the length bytes
    // and the escaped data to zero, 06 06
    static byte[] Encode(int[] data) {
        List<Integer> body = new ArrayList<>();
        body.add((data.length & 0x7F) | 0x80);
        body.add(((data.length >> 7) & 0x7F) | 0x80);
        for (int b : data) {
            if (b >= 0x04 && b <= 0x0B) { body.add(0x04); body.add(b + 8); }
            else body.add(b & 0xFF);
        }
        int sum = 0;
        for (int b : body) sum += b;
        int check = (-sum) & 0xFFFF;
        byte[] frame = new byte[body.size() + 6];
        frame[0] = 0x05; frame[1] = 0x05;
        for (int i = 0; i < body.size(); i++) frame[2 + i] = (byte) (int) body.get(i);
        frame[frame.length - 4] = (byte) ((check & 0xFF) | 0x80);
        frame[frame.length - 3] = (byte) ((check >> 7) | 0x80);
        frame[frame.length - 2] = 0x06; frame[frame.length - 1] = 0x06;
        return frame;
    }

    static int[] Decode(byte[] frame, int length) {
        List<Integer> data = new ArrayList<>();
        for (int i = 4; i < length - 4; i++) {
            int b = frame[i] & 0xFF;
            if (b == 0x04) b = (frame[++i] & 0xFF) - 8;
            data.add(b);
        }
        while (data.size() < 5) data.add(0);
        return data.stream().mapToInt(Integer::intValue).toArray();
    }

    static String Name(int type) {
        switch (type) {
            case TYPE_STRUCTURE: return "GET rack structure";
            case TYPE_STATE: return "GET state";
            case TYPE_CONTROLS: return "GET controls";
            case TYPE_SET: return "SET";
            default: return "type " + type;
        }
    }

    static String Text(int[] data) {
        StringBuilder s = new StringBuilder();
        for (int b : data) s.append(b).append(' ');
        return s.toString().trim();
    }
}
