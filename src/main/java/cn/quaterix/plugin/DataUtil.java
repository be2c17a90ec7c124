/*
 * For example "01FF" gives 1 + 255 = 256, and the long sum is not cut to 32 bits.
 */
package cn.quaterix.plugin;

public class DataUtil {

    /**
     * 16进制字符串各字节之和（无符号）
     */
    public static long makeChecksum(String hex) {
        long sum = 0;
        for (byte b : TypeConversion.hexString2Bytes(hex)) {
            sum += b & 0xff;
        }
        return sum;
    }
}
