/*
 * Carries one chip's type, unique id and manufacturer across a Parcel; IMultiChipTest places it in
 * each Bundle under "ChipParam". writeToParcel and the CREATOR handle the three fields in the same
 * order.
 */
package com.ralvalor.multichip.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 芯片参数：芯片类型、唯一标识和厂商，由多芯片服务按芯片给出。
 */
public class ChipParam implements Parcelable {
    public int chipType;
    public String uniqueID;
    public String manufacturer;

    public ChipParam(int chipType, String uniqueID, String manufacturer) {
        this.chipType = chipType;
        this.uniqueID = uniqueID;
        this.manufacturer = manufacturer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chipType);
        dest.writeString(uniqueID);
        dest.writeString(manufacturer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChipParam> CREATOR = new Creator<ChipParam>() {
        @Override
        public ChipParam createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the int and the two strings are read in
            // the order writeToParcel wrote them; reordering either side would swap uniqueID and
            // manufacturer.
            return new ChipParam(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public ChipParam[] newArray(int size) {
            return new ChipParam[size];
        }
    };
}
