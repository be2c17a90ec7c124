/*
 * Hex output always has two upper-case characters per byte, and numbers read from bytes are
 * unsigned. The frame builder, the checksums and ResResult all rely on these rules.
 */
package cn.quaterix.plugin;

/**
 * 字节与16进制字符串、数值之间的转换
 */
public class TypeConversion {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex characters for each byte.
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask removes the sign bits that >> brings in: byte 0xA5 is -91, -91 >> 4 is -6,
            // and -6 & 0x0f is 10, which gives "A5".
            sb.append(HEX_CHARS[(b >> 4) & 0x0f]).append(HEX_CHARS[b & 0x0f]);
        }
        return sb.toString();
    }

    public static String byte2HexString(byte b) {
        return bytes2HexString(new byte[]{b});
    }

    /**
     * Strict: an odd length or a character that is not hex throws IllegalArgumentException.
     */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit takes both cases, so "1f" and "1F" both give 0x1f; an empty string
            // gives an empty array.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static long bytesToUnSignValueBigEndian(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Each byte moves the earlier ones up by 8 bits, so {0x03, 0xe8} gives 1000 and an
            // empty array gives 0. Past eight bytes, the first bytes are shifted out.
            value = value << 8 | (b & 0xff);
        }
        return value;
    }

    public static long bytesToUnSignValueLittleEndian(byte[] bytes) {
        long value = 0;
        // Starts from the last byte, so that byte ends up most significant: {0xe8, 0x03} also
        // gives 1000.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * byteCount bytes of value, most significant first.
     */
    public static String longToHexString(long value, int byteCount) {
        byte[] bytes = new byte[byteCount];
        for (int i = byteCount - 1; i >= 0; i--) {
            // The cast keeps the low 8 bits and the unsigned shift brings in zeros, so (1000, 2)
            // gives "03E8". Higher bytes are dropped: (0x12345, 2) gives "2345".
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes2HexString(bytes);
    }
}
