/*
 * Reads the whole file into memory at once, then walks it buck by buck. The packet loop restarts
 * at every buck boundary, so no packet mixes bytes of two bucks. The byte sum is then taken over
 * the same array.
 */
package cn.quaterix.plugin;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 2代 .bin 固件文件分包工具类
 */
public class _2GenOtaBinFlashFileUtil {

    private static final String TAG = "wk";

    /**
     * Splits the file into bucks of buckSize bytes, and each buck into packets of
     * packetMaxLen - 5 bytes with one shorter packet for its remainder, as getFlashDataByBuckSize
     * does for hex-line files. Keys run from 0; the checksum is the unsigned sum of the bytes,
     * kept to 32 bits. Returns null for a missing or empty file.
     */
    public static BinFlashDataSource getDataByBuckSize(String filePath, int buckSize, int packetMaxLen) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        byte[] fileData;
        try {
            fileData = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (fileData.length == 0) {
            return null;
        }

        // packetMaxLen must be above 5 and buckSize above 0, or the loops make no progress.
        int packValueLen = packetMaxLen - 5; // 一个包中，除开 TLV 长度
        Map<Integer, byte[]> packetDataMap = new HashMap<>();
        int key = 0;
        for (int buckStart = 0; buckStart < fileData.length; buckStart += buckSize) {
            // The last buck may be short. For 2500 bytes, buckSize 1000 and packetMaxLen 245, the
            // bucks hold 1000, 1000 and 500 bytes. Each full buck gives four packets of 240 and
            // one of 40, and the last gives 240, 240 and 20, which makes 13 packets.
            int buckEnd = Math.min(buckStart + buckSize, fileData.length);
            for (int packStart = buckStart; packStart < buckEnd; packStart += packValueLen) {
                packetDataMap.put(key++, Arrays.copyOfRange(fileData, packStart, Math.min(packStart + packValueLen, buckEnd)));
            }
        }

        long checkSum = 0;
        for (byte b : fileData) {
            checkSum += b & 0xff;
        }
        // After the loop, key equals the number of packets.
        Log.d(TAG, "bin packetNum = " + key + ", length = " + fileData.length);
        return new BinFlashDataSource(packetDataMap, fileData.length, checkSum & 0xffffffffL);
    }
}
