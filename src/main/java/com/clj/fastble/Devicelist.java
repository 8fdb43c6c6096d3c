/*
 * Holds one scanned device as four plain properties, name, address, RSSI and advertis, each with a
 * getter and setter and no checks, so any value, null included, is kept as given.
 */
package com.clj.fastble;

/**
 * One scanned device in DeviceData's list.
 */
public class Devicelist {
    String name;
    String address;
    int RSSI;
    String advertis;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public String getAdvertis() {
        return advertis;
    }

    public void setAdvertis(String advertis) {
        this.advertis = advertis;
    }
}
