/*
 * Carries a device's description across a Parcel: version bytes, identifying strings, algorithm
 * capabilities, and space and buffer sizes. writeToParcel and readFromParcel handle all fifteen
 * fields in one identical order, and the CREATOR builds an empty instance and fills it through
 * readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息（DEVINFO）。
 */
public class DevInfo implements Parcelable {
    /**
     * The two-byte defaults of the version arrays apply only to a freshly built instance;
     * readFromParcel replaces them with the written lengths, and an array written as null reads
     * back as null.
     */
    public byte[] version = new byte[2];
    public String manufacturer;
    public String issuer;
    public String label;
    /**
     * With the provider used in MultiChipJarTest, this equals the opened chip's
     * ChipParam.uniqueID.
     */
    public String serialNumber;
    public byte[] hwVersion = new byte[2];
    public byte[] firmwareVersion = new byte[2];
    public int algSymCap;
    public int algAsymCap;
    public int algHashCap;
    public int devAuthAlgId;
    public int totalSpace;
    public int freeSpace;
    public int maxEccBufferSize;
    public int maxBufferSize;

    public DevInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values are read back by position, so adding or moving a field here without the same
        // change in readFromParcel shifts every later value.
        dest.writeByteArray(version);
        dest.writeString(manufacturer);
        dest.writeString(issuer);
        dest.writeString(label);
        dest.writeString(serialNumber);
        dest.writeByteArray(hwVersion);
        dest.writeByteArray(firmwareVersion);
        dest.writeInt(algSymCap);
        dest.writeInt(algAsymCap);
        dest.writeInt(algHashCap);
        dest.writeInt(devAuthAlgId);
        dest.writeInt(totalSpace);
        dest.writeInt(freeSpace);
        dest.writeInt(maxEccBufferSize);
        dest.writeInt(maxBufferSize);
    }

    public void readFromParcel(Parcel in) {
        version = in.createByteArray();
        manufacturer = in.readString();
        issuer = in.readString();
        label = in.readString();
        serialNumber = in.readString();
        hwVersion = in.createByteArray();
        firmwareVersion = in.createByteArray();
        algSymCap = in.readInt();
        algAsymCap = in.readInt();
        algHashCap = in.readInt();
        devAuthAlgId = in.readInt();
        totalSpace = in.readInt();
        freeSpace = in.readInt();
        maxEccBufferSize = in.readInt();
        maxBufferSize = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DevInfo> CREATOR = new Creator<DevInfo>() {
        @Override
        public DevInfo createFromParcel(Parcel in) {
            DevInfo info = new DevInfo();
            info.readFromParcel(in);
            return info;
        }

        @Override
        public DevInfo[] newArray(int size) {
            return new DevInfo[size];
        }
    };
}
