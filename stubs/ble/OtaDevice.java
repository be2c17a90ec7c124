// Stand-in for the Bluetooth LE device that takes the firmware upgrade. It answers the module's
// frames (aa, N, command, payload) with its own (ab, N, command, status 00, fields big-endian),
// keeps the data that it receives by packet id, and answers the end request with the length and
// checksum of what it actually received.
package ble;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

public class OtaDevice {

    private static final int PROTOCOL_VERSION = 1;

    private final int buckSize;
    private final int packetMaxLen;
    private final Map<Integer, byte[]> received = new TreeMap<>();

    public OtaDevice(int buckSize, int packetMaxLen) {
        this.buckSize = buckSize;
        this.packetMaxLen = packetMaxLen;
    }

    /** Takes one frame from the module; returns the reply, or null where none is due. */
    public byte[] receive(byte[] frame) {
        int cmd = frame[2] & 0xff;
        switch (cmd) {
            case 0x10:
                return reply(cmd, PROTOCOL_VERSION, 1);
            case 0x11:
                return reply(cmd, buckSize, 2, packetMaxLen, 1);
            case 0x15:
                return reply(cmd, frame[3] & 0xff, 1);
            case 0x16:
            case 0x17:
                int packetId = (frame[3] & 0xff) << 8 | frame[4] & 0xff;
                byte[] data = new byte[frame.length - 5];
                System.arraycopy(frame, 5, data, 0, data.length);
                received.put(packetId, data);
                return cmd == 0x16 ? null : reply(cmd, packetId, 2);
            case 0x18:
                byte[] all = receivedData();
                long checkSum = 0;
                for (byte b : all) {
                    checkSum += b & 0xff;
                }
                return reply(cmd, frame[3] & 0xff, 1, all.length, 4, checkSum, 4);
            default:
                return null;
        }
    }

    /** The received packets joined in the order of their ids. */
    public byte[] receivedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] data : received.values()) {
            out.writeBytes(data);
        }
        return out.toByteArray();
    }

    /** ab, N, cmd, status 00, then each (value, byte count) pair big-endian. */
    private static byte[] reply(int cmd, long... fields) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0);
        for (int i = 0; i < fields.length; i += 2) {
            for (int shift = 8 * ((int) fields[i + 1] - 1); shift >= 0; shift -= 8) {
                payload.write((int) (fields[i] >>> shift));
            }
        }
        byte[] body = payload.toByteArray();
        byte[] out = new byte[3 + body.length];
        out[0] = (byte) 0xab;
        out[1] = (byte) body.length;
        out[2] = (byte) cmd;
        System.arraycopy(body, 0, out, 3, body.length);
        return out;
    }
}
