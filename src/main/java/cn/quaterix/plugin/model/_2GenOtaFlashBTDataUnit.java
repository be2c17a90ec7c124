/*
 * A mutable holder filled field by field through setters; no field is checked or derived from
 * another.
 */
package cn.quaterix.plugin.model;

import java.util.Arrays;

/**
 * Normal部分的一个数据帧：数据、长度、内存起始地址，以及它在文件中的起止行
 */
public class _2GenOtaFlashBTDataUnit {

    /**
     * null until setData is called; toString then prints "null".
     */
    private byte[] data;
    /**
     * Set apart from data, so nothing here keeps it equal to data.length.
     */
    private long dataLength;
    private long memoryStartAddr;
    private long startLine;
    private long endLine;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public long getMemoryStartAddr() {
        return memoryStartAddr;
    }

    public void setMemoryStartAddr(long memoryStartAddr) {
        this.memoryStartAddr = memoryStartAddr;
    }

    public long getStartLine() {
        return startLine;
    }

    public void setStartLine(long startLine) {
        this.startLine = startLine;
    }

    public long getEndLine() {
        return endLine;
    }

    public void setEndLine(long endLine) {
        this.endLine = endLine;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the data as signed decimals, so byte 0xff shows as -1.
        return "_2GenOtaFlashBTDataUnit{" +
                "data=" + Arrays.toString(data) +
                ", dataLength=" + dataLength +
                ", memoryStartAddr=" + memoryStartAddr +
                ", startLine=" + startLine +
                ", endLine=" + endLine +
                '}';
    }
}
