package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Shared by the tests: the scratch working folder, a rack and a GUI client on loopback, and
 * waiting for what the core writes.
 */
class TestTools {

    /**
     * Lays the shipped settings anew in the working folder, which surefire sets to
     * target/test-run (each test class runs in a JVM of its own).
     */
    static void ResetFolder() throws IOException {
        Path to = Paths.get("").toAbsolutePath();
        if (!to.getFileName().toString().equals("test-run")) {
            throw new IllegalStateException("tests run in target/test-run, not in " + to);
        }
        Path from = Paths.get(System.getProperty("settings.folder"));
        try (Stream<Path> old = Files.walk(to)) {
            for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                if (!p.equals(to)) Files.delete(p);
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    static int Setting(String name) {
        CoreSetting setting = new CoreSetting(name);
        setting.GetSetting();
        return Integer.parseInt(setting.getValue());
    }

    static String Read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), Charset.forName("Cp1251"));
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits until the file holds the text. */
    static boolean WaitFor(String file, String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Read(file).contains(text)) return true;
            Thread.sleep(50);
        }
        return Read(file).contains(text);
    }

    static int Count(String file, String text) {
        return Read(file).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The core as MainClass starts it, with rack 127.0.0.2 up holding these cards (slot, code pairs). */
    static MainClass StartCoreWithCards(int... slot_code_pairs) throws Exception {
        MainClass core = new MainClass();
        Rack rack = new Rack("127.0.0.2");
        rack.Send(1, 0, 16, 8, 1, 2);
        rack.SendStructure(slot_code_pairs);
        for (int i = 0; i < slot_code_pairs.length; i += 2) WaitForCard(core, 2, slot_code_pairs[i]);
        rack.Close();
        return core;
    }

    /** The card that the core made in that slot of rack 127.0.0.x, once it is there. */
    static ProflexCard WaitForCard(MainClass core, int x, int slot) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ProflexRack rack = core.rackManager.getRack(new short[] {127, 0, 0, (short) x});
            if (rack != null) {
                for (ProflexCard card : new ArrayList<>(rack.cards_list)) if (card.slot == slot) return card;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no card in slot " + slot + " of rack 127.0.0." + x);
    }

    static final String NETWORK_JOURNAL = "journal_network/journal_network-0.txt";
    static final String CORE_JOURNAL = "journal_core/journal_core-0.txt";

    /** A rack on a loopback address: Decoder5566 frames to and from the core's UDP port. */
    static class Rack {
        DatagramSocket socket;
        InetSocketAddress core;
        Decoder5566 decoder = new Decoder5566();

        Rack(String address) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), Setting("rack_port")));
            core = new InetSocketAddress(InetAddress.getLoopbackAddress(), Setting("udp_port"));
        }

        void Send(int... data) throws IOException {
            Message message = new Message();
            for (int i = 0; i < data.length; i++) message.SetToBody(i, (short) data[i]);
            message.SetToHeader(31, (short) data.length);
            decoder.Encode5566(message);
            byte[] frame = new byte[message.GetFromHeader(31)];
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) message.GetFromBody(i);
            socket.send(new DatagramPacket(frame, frame.length, core));
        }

        /** The next frame's data, decoded, or null after ms. */
        int[] Receive(long ms) throws IOException {
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout((int) ms);
            try {
                socket.receive(packet);
            } catch (java.net.SocketTimeoutException e) {
                return null;
            }
            Message message = new Message();
            for (int i = 0; i < packet.getLength(); i++) message.SetToBody(i, (short) (buffer[i] & 0xFF));
            decoder.Decode5566(message);
            int[] data = new int[message.GetFromHeader(31)];
            for (int i = 0; i < data.length; i++) data[i] = message.GetFromBody(i);
            return data;
        }

        /** The next frame of this type (body[3]), skipping others, or null after ms. */
        int[] Receive(int type, long ms) throws IOException {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                int[] data = Receive(Math.max(1, end - System.currentTimeMillis()));
                if (data != null && data[3] == type) return data;
            }
            return null;
        }

        /** Network structure, then the structure reply with the card in its slot (flag cell 0). */
        void BringUp(int slot, int code) throws IOException {
            Send(1, 0, 16, 8, 1, 2);
            if (Receive(9, 5000) == null) throw new AssertionError("no GET rack structure");
            SendStructure(slot, code);
        }

        /** Rack structure: 16 slots of four cells; the pairs give a slot and its card code. */
        void SendStructure(int... slot_code_pairs) throws IOException {
            int[] data = new int[5 + 64];
            data[0] = 1; data[2] = 16; data[3] = 9; data[4] = 64;
            for (int i = 0; i < slot_code_pairs.length; i += 2) data[8 + slot_code_pairs[i] * 4] = slot_code_pairs[i + 1];
            Send(data);
        }

        /** State reply for a card with one switch: low byte, high byte, status byte. */
        void SendState(int slot, int value, int status) throws IOException {
            Send(1, slot, 16, 6, 7, 0, 0, 0, 0, value & 0xFF, (value >> 8) & 0xFF, status);
        }

        void Close() {
            socket.close();
        }
    }

    /** A GUI client on 127.0.0.1: 16-bit big-endian values, the first counting the rest. */
    static class Client {
        Socket socket;
        DataOutputStream out;
        LinkedBlockingQueue<short[]> received = new LinkedBlockingQueue<>();

        Client() throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), Setting("tcp_port"), InetAddress.getByName("127.0.0.1"), 0);
            out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        short[] values = new short[in.readShort()];
                        for (int i = 0; i < values.length; i++) values[i] = in.readShort();
                        received.add(values);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void Send(int... values) throws IOException {
            out.writeShort(values.length);
            for (int v : values) out.writeShort(v);
            out.flush();
        }

        /** Pulse, then GUI READY. */
        void Handshake() throws IOException {
            Send(130);
            Send(10);
        }

        /** The next message of this type (type first, then its values), or null after ms. */
        short[] Next(int type, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                short[] values = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (values != null && values.length > 0 && values[0] == type) return values;
            }
            return null;
        }

        /** The types of all messages received within ms. */
        List<Integer> Types(long ms) throws InterruptedException {
            Thread.sleep(ms);
            List<Integer> types = new ArrayList<>();
            for (short[] values : received) types.add((int) values[0]);
            received.clear();
            return types;
        }

        void Close() throws IOException {
            socket.close();
        }
    }
}
