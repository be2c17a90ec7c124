/*
 * Builds one request frame for each step of the update and checks a reply frame before ResResult
 * reads it. Each method builds or checks a single frame on its own, so the order of steps and the
 * pairing of replies with requests are left to the caller. Requests take their payloads as hex
 * text, while replies arrive as raw bytes.
 */
package cn.quaterix.plugin;

import java.util.Arrays;

/**
 * Builds the module's frames and judges the device's replies. A frame is the head (aa from the
 * module, ab from the device), N (the count of bytes after the command), the command and the
 * payload, numbers big-endian.
 */
public class _2GenOtaDataInteraction {

    private static final byte HEAD_REQ = (byte) 0xaa;
    private static final byte HEAD_RES = (byte) 0xab;

    private static final int CMD_PROTOCOL_VERSION = 0x10;
    private static final int CMD_BUCK_SIZE = 0x11;
    private static final int CMD_OTA_START = 0x15;
    private static final int CMD_OTA_DATA_WRITE = 0x16;
    private static final int CMD_OTA_DATA_WRITE_REQ = 0x17;
    private static final int CMD_OTA_END = 0x18;

    private static byte[] frame(int cmd, String payloadHex) {
        // The payload hex goes through the strict parser, so odd-length or non-hex text throws
        // IllegalArgumentException here.
        byte[] payload = TypeConversion.hexString2Bytes(payloadHex);
        byte[] frame = new byte[3 + payload.length];
        frame[0] = HEAD_REQ;
        // N counts only the payload, in one byte, so reqProtocolVersion gives just aa 00 10.
        frame[1] = (byte) payload.length;
        frame[2] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }

    public static byte[] reqProtocolVersion() {
        return frame(CMD_PROTOCOL_VERSION, "");
    }

    public static byte[] reqBuckSize() {
        return frame(CMD_BUCK_SIZE, "");
    }

    public static byte[] reqOtaStart(String mode) {
        return frame(CMD_OTA_START, mode);
    }

    /** A data packet that the device does not answer. */
    public static byte[] cmdOtaDataWrite(int packetId, String dataHex) {
        // The id takes two bytes before the data, so ids above 65535 keep only their low 16 bits.
        return frame(CMD_OTA_DATA_WRITE, TypeConversion.longToHexString(packetId, 2) + dataHex);
    }

    /** A data packet that the device answers with its id. */
    public static byte[] reqOtaDataWrite(int packetId, String dataHex) {
        // For id 1 and data "ABCD", this gives aa 04 17 00 01 AB CD.
        return frame(CMD_OTA_DATA_WRITE_REQ, TypeConversion.longToHexString(packetId, 2) + dataHex);
    }

    public static byte[] reqOtaEnd(String mode, String lengthHex, String checkSumHex) {
        // The three hex strings are joined as given, so the caller decides the width of each one.
        return frame(CMD_OTA_END, mode + lengthHex + checkSumHex);
    }

    /** Reply: status, version. */
    public static ResResult judgeResProtocolVersion(byte[] res) {
        return judge(res, CMD_PROTOCOL_VERSION, 1);
    }

    /** Reply: status, buckSize (2), packetMaxLen (1). */
    public static ResResult judgeResBuckSize(byte[] res) {
        return judge(res, CMD_BUCK_SIZE, 3);
    }

    /** Reply: status, mode. */
    public static ResResult judgeResOtaStart(byte[] res) {
        return judge(res, CMD_OTA_START, 1);
    }

    /** Reply: status, packet id (2). */
    public static ResResult judgeResOtaDataWrite(byte[] res) {
        return judge(res, CMD_OTA_DATA_WRITE_REQ, 2);
    }

    /** Reply: status, mode, length (4), checksum (4). */
    public static ResResult judgeResOtaEnd(byte[] res) {
        return judge(res, CMD_OTA_END, 9);
    }

    /**
     * null for a frame that is no reply to cmd, or too short for the status and fieldLength bytes.
     */
    private static ResResult judge(byte[] res, int cmd, int fieldLength) {
        // A reply counts only when it starts with ab, names cmd at index 2 and holds at least 4 +
        // fieldLength bytes, which is 7 for buck size.
        if (res == null || res.length < 4 + fieldLength || res[0] != HEAD_RES || (res[2] & 0xff) != cmd) {
            return null;
        }
        // Copies the status and fields from index 3 and drops anything after them, so ab 04 11 00
        // 03 e8 f5 gives payload 00 03 e8 f5.
        return new ResResult(cmd, Arrays.copyOfRange(res, 3, 4 + fieldLength));
    }
}
