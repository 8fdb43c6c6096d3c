package com.clj.fastble;

/**
 * Notification reply: code and msg from BaseBean plus the value as hex and the time it arrived.
 */
public class BleDataBean extends BaseBean {
    /**
     * The value as hex with a space between bytes, e.g. "01 02" for the bytes 0x01 0x02.
     */
    String data;
    long time;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
