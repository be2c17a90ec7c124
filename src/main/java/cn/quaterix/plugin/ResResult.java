/*
 * Each getter reads a fixed payload index with no check of which reply it came from, so a getter
 * must only be called on its own reply. Index 1, for instance, is the version, the first buck-size
 * byte or the mode, depending on the command.
 */
package cn.quaterix.plugin;

import java.util.Arrays;

/**
 * A device reply that _2GenOtaDataInteraction has judged to answer its command and to hold its
 * fields. The payload is what follows the command byte: status first, then the fields, numbers
 * big-endian.
 */
public class ResResult {

    private final int cmd;
    private final byte[] payload;

    ResResult(int cmd, byte[] payload) {
        this.cmd = cmd;
        this.payload = payload;
    }

    /** Status 00 is success. */
    public boolean isSuccessful() {
        return payload[0] == 0;
    }

    public int getProtocolVerCode() {
        return payload[1] & 0xff;
    }

    /**
     * In a buck-size reply, payload 00 03 e8 f5 gives 0x03e8 = 1000 here and 0xf5 = 245 from
     * getPacketMaxLen.
     */
    public int getBuckSize() {
        return (int) field(1, 2);
    }

    public int getPacketMaxLen() {
        return payload[3] & 0xff;
    }

    /** Two lower-case hex characters, "00" for the normal mode. */
    public String getUpdateFlashMode() {
        return TypeConversion.byte2HexString(payload[1]).toLowerCase();
    }

    public long getUpgradeFlashLength() {
        // Bytes 2 to 5 of an end reply, after status and mode; bytes 6 to 9 hold the checksum.
        return field(2, 4);
    }

    public long getUpgradeFlashCheckSum() {
        return field(6, 4);
    }

    private long field(int from, int count) {
        // judge copied exactly the status and the fields, so an index past them throws
        // ArrayIndexOutOfBoundsException.
        return TypeConversion.bytesToUnSignValueBigEndian(Arrays.copyOfRange(payload, from, from + count));
    }

    private String status() {
        return "status=" + TypeConversion.byte2HexString(payload[0]);
    }

    public String showProtocolVersionResult() {
        return status() + ", protocolVersion=" + getProtocolVerCode();
    }

    public String showBuckSizeResult() {
        return status() + ", buckSize=" + getBuckSize() + ", packetMaxLen=" + getPacketMaxLen();
    }

    public String showStartResult() {
        return status() + ", mode=" + getUpdateFlashMode();
    }

    @Override
    public String toString() {
        return "ResResult{cmd=" + TypeConversion.byte2HexString((byte) cmd)
                + ", payload=" + TypeConversion.bytes2HexString(payload) + '}';
    }
}
