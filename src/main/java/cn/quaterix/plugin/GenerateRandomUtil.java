/*
 * Each of the n values is cast from 0 to 255 into a byte and shown as two upper-case characters,
 * such as "0A"; n of 0 gives an empty array.
 */
package cn.quaterix.plugin;

import java.util.Random;

public class GenerateRandomUtil {

    private static final Random RANDOM = new Random();

    /**
     * n random bytes, each as two hex characters.
     */
    public static String[] getRandomHexArrByInput(int n) {
        String[] hexArr = new String[n];
        for (int i = 0; i < n; i++) {
            hexArr[i] = TypeConversion.byte2HexString((byte) RANDOM.nextInt(256));
        }
        return hexArr;
    }
}
