/*
 * An immutable record of one range of lines; with one byte per line, the test's range 3 to 32
 * holds 30 bytes, both ends included.
 */
package cn.quaterix.plugin.model;

/**
 * 固件一段行的起止行、长度（字节数）与校验和
 */
public class _2GenOtaFlashCheckSumInfo {

    private final long startLine;
    private final long endLine;
    private final long dataLength;
    private final long checkSum;

    /**
     * Values are stored as given; nothing checks that dataLength equals endLine - startLine + 1.
     */
    public _2GenOtaFlashCheckSumInfo(long startLine, long endLine, long dataLength, long checkSum) {
        this.startLine = startLine;
        this.endLine = endLine;
        this.dataLength = dataLength;
        this.checkSum = checkSum;
    }

    public long getStartLine() {
        return startLine;
    }

    public long getEndLine() {
        return endLine;
    }

    public long getDataLength() {
        return dataLength;
    }

    public long getCheckSum() {
        return checkSum;
    }

    @Override
    public String toString() {
        return "_2GenOtaFlashCheckSumInfo{" +
                "startLine=" + startLine +
                ", endLine=" + endLine +
                ", dataLength=" + dataLength +
                ", checkSum=" + checkSum +
                '}';
    }
}
