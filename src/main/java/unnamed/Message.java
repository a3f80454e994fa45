/*
 * Holds one fixed-size message as a 32-short header and a 65536-short body, both zeroed on
 * construction. Header slots are addressed by the POS_ constants: length, type (one of the
 * MESSAGE_TYPE_ values), four IPv4 octets, a port, and at slot 31 the count of body values in use.
 * The IP getters read slots 2 to 5 in order and return them as shorts, bytes or an SNMP4J
 * IpAddress, and toString prints the first count body values.
 */
package unnamed;

import org.snmp4j.smi.IpAddress;

public class Message {
    final int HEADER_SIZE = 32;
    final int BODY_SIZE = 65536;
    short[] header = new short[HEADER_SIZE];
    short[] body = new short[BODY_SIZE];


    // Header description
    public final int POS_MESSAGE_LENGTH = 0;
    public final int POS_MESSAGE_TYPE = 1;

    public final short MESSAGE_TYPE_GUI = 1;
    public final short MESSAGE_TYPE_RACK = 2;
    public final short MESSAGE_TYPE_GUI_DISCONNECTED = 3;

    public final int POS_MESSAGE_IP1 = 2;
    public final int POS_MESSAGE_IP2 = 3;
    public final int POS_MESSAGE_IP3 = 4;
    public final int POS_MESSAGE_IP4 = 5;
    public final int POS_MESSAGE_PORT = 6;

    public final int POS_SIZE_OF_DATA = 31;

    public Message() {
        ZeroMessage();
    }

    public short[] getIP() {
        short []message_ip = new short[4];

        message_ip[0] = GetFromHeader(POS_MESSAGE_IP1);
        message_ip[1] = GetFromHeader(POS_MESSAGE_IP2);
        message_ip[2] = GetFromHeader(POS_MESSAGE_IP3);
        message_ip[3] = GetFromHeader(POS_MESSAGE_IP4);

        return message_ip;
    }

    public byte[] getIP_byte() {
        byte []message_ip = new byte[4];

        // Narrowing keeps the low 8 bits, so a stored octet of 192 becomes the byte -64, which has
        // the same bit pattern in the address.
        message_ip[0] = (byte)GetFromHeader(POS_MESSAGE_IP1);
        message_ip[1] = (byte)GetFromHeader(POS_MESSAGE_IP2);
        message_ip[2] = (byte)GetFromHeader(POS_MESSAGE_IP3);
        message_ip[3] = (byte)GetFromHeader(POS_MESSAGE_IP4);

        return message_ip;
    }

    public IpAddress getIP_IpAddress() {
        byte []message_ip = new byte[4];

        message_ip[0] = (byte)GetFromHeader(POS_MESSAGE_IP1);
        message_ip[1] = (byte)GetFromHeader(POS_MESSAGE_IP2);
        message_ip[2] = (byte)GetFromHeader(POS_MESSAGE_IP3);
        message_ip[3] = (byte)GetFromHeader(POS_MESSAGE_IP4);

        IpAddress addr = new IpAddress(message_ip);

        return addr;
    }

    public void ZeroMessage() {
        for(int i = 0; i < HEADER_SIZE; ++i) {
            header[i] = 0;
        }

        for(int i = 0; i < BODY_SIZE; ++i) {
            body[i] = 0;
        }
    }

    public void SetToHeader(int pos, short val) {
        // Positions at or past the array size are skipped silently, while the getters do no check
        // and let the array index exception through.
        if(pos < HEADER_SIZE)
            header[pos] = val;
    }

    public void SetToBody(int pos, short val) {
        if(pos < BODY_SIZE)
            body[pos] = val;
    }

    public short GetFromHeader(int pos) {
        return header[pos];
    }

    public short GetFromBody(int pos) {
        return body[pos];
    }

    @Override
    public String toString() {
        String str = "";
        String element = "";

        // Slot 31 gives the count: with 3 and a body starting 5, 7, 9 the result is "5, 7, 9"; a
        // count of 0 or less gives an empty string.
        for(int i = 0; i < GetFromHeader(POS_SIZE_OF_DATA); ++i) {
            element = String.valueOf(this.GetFromBody(i));
            str = str + element;
            if(i < GetFromHeader(POS_SIZE_OF_DATA) - 1)
                str = str + ", ";
        }

        return str;
    }
}
