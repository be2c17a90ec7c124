/*
 * Keeps the address, size and value apart until getFileParamUnitValueArray joins them into one
 * frame. Only setValue(byte[]) sets size, and setValue(long) reuses it.
 */
package cn.quaterix.plugin.model;

/**
 * 要写入固件的一个参数：内存起始地址与值。它在文件中的帧为
 * aa 55、长度（2字节小端）、地址（2字节小端）、值，每字节一行。
 */
public class _2GenOtaFileParamUnit {

    private long startOffset;
    private int size;
    /**
     * Starts empty, so a new unit has size 0 and a 6-byte frame.
     */
    private byte[] value = new byte[0];

    public _2GenOtaFileParamUnit() {
    }

    /**
     * Takes the memory address and data from a parsed frame.
     */
    public _2GenOtaFileParamUnit(_2GenOtaFlashBTDataUnit dataUnit) {
        this.startOffset = dataUnit.getMemoryStartAddr();
        setValue(dataUnit.getData());
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setValue(byte[] value) {
        this.value = value;
        this.size = value.length;
    }

    /**
     * Little-endian, in the unit's size.
     */
    public void setValue(long number) {
        // Uses the current size, so a byte array must be set first; with size 3, 0x000108 gives 08
        // 01 00.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (number >>> (8 * i));
        }
        this.value = bytes;
    }

    public int getSize() {
        return size;
    }

    /**
     * The lines that the unit's frame takes: flag, length and address, then the value.
     */
    public int getUnitLength() {
        return 6 + size;
    }

    public byte[] getFileParamUnitValueArray() {
        byte[] array = new byte[getUnitLength()];
        array[0] = (byte) 0xaa;
        array[1] = (byte) 0x55;
        // Size and address keep only their low 16 bits here; size 2 at 0x0100 with 12 34 gives aa
        // 55 02 00 00 01 12 34.
        array[2] = (byte) size;
        array[3] = (byte) (size >> 8);
        array[4] = (byte) startOffset;
        array[5] = (byte) (startOffset >> 8);
        System.arraycopy(value, 0, array, 6, size);
        return array;
    }
}
