package com.clj.fastble.utils;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * The manufacturer-specific entries of a raw BLE advertisement: a run of length, type, data
 * structures, ended by a zero length or by the end of the record.
 */
public class ScanRecordUtil {
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();

    /** Reads what it can: a structure that runs past the end of the record is left out. */
    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        ScanRecordUtil result = new ScanRecordUtil();
        int i = 0;
        // A null record gives an empty result.
        while (scanRecord != null && i < scanRecord.length) {
            // The length counts the type byte and the data, not itself, hence the step of length +
            // 1.
            int length = scanRecord[i] & 0xFF;
            // A structure spans i to i + length. Bytes 05 ff 34 12 aa bb 07 ff 4c 00 01 keep the
            // first one. The second, at 6 with length 7, would end at 13, past the last index 10.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // At least the type and two company-id bytes.
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                // Little-endian: bytes 34 12 give id 0x1234, and its data is aa bb.
                int companyId = ((scanRecord[i + 3] & 0xFF) << 8) | (scanRecord[i + 2] & 0xFF);
                // A later entry with the same company id replaces the earlier one.
                result.manufacturerSpecificData.put(companyId, Arrays.copyOfRange(scanRecord, i + 4, i + 1 + length));
            }
            i += length + 1;
        }
        return result;
    }

    /** Company id to the rest of the entry's bytes. */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }
}
