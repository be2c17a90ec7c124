/*
 * Filled by _2GenOtaBinFlashFileUtil with packets keyed 0, 1, 2 and on in file order, the file's
 * byte count and its byte sum cut to 32 bits, and never changed after construction.
 */
package cn.quaterix.plugin;

import java.util.Map;

/**
 * A .bin firmware split into packets, with its length and checksum.
 */
public class BinFlashDataSource {

    private final Map<Integer, byte[]> packetDataMap;
    private final long dataTotalLength;
    private final long dataCheckSum;

    /**
     * The map is kept as passed, not copied, so any later change by the caller shows through
     * getPacketDataMap.
     */
    public BinFlashDataSource(Map<Integer, byte[]> packetDataMap, long dataTotalLength, long dataCheckSum) {
        this.packetDataMap = packetDataMap;
        this.dataTotalLength = dataTotalLength;
        this.dataCheckSum = dataCheckSum;
    }

    public Map<Integer, byte[]> getPacketDataMap() {
        return packetDataMap;
    }

    public long getDataTotalLength() {
        return dataTotalLength;
    }

    public long getDataCheckSum() {
        return dataCheckSum;
    }
}
