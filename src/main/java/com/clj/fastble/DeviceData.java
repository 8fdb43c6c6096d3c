/*
 * Extends BaseBean's code and message with the device list that scan results are serialized into.
 */
package com.clj.fastble;

import java.util.ArrayList;

public class DeviceData extends BaseBean{
    ArrayList<Devicelist> list;

    public ArrayList<Devicelist> getList() {
        return list;
    }

    public void setList(ArrayList<Devicelist> list) {
        this.list = list;
    }
}
