/*
 * Only the address is kept, and it is null until setAddress is called.
 */
package cn.quaterix.plugin.model;

/**
 * 固件中读出的设备信息
 */
public class _2GenOtaFlashInfo {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
