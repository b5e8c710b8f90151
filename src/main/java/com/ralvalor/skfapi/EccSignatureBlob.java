/*
 * Moves two 64-byte arrays, r and then s, across a Parcel; readFromParcel reads them in that same
 * order, and the CREATOR fills a new instance through it.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ECC 签名数据结构（ECCSIGNATUREBLOB）。
 */
public class EccSignatureBlob implements Parcelable {
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];

    public EccSignatureBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(r);
        dest.writeByteArray(s);
    }

    public void readFromParcel(Parcel in) {
        // Lengths come from the parcel, so received arrays can differ from the 64-byte defaults.
        r = in.createByteArray();
        s = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EccSignatureBlob> CREATOR = new Creator<EccSignatureBlob>() {
        @Override
        public EccSignatureBlob createFromParcel(Parcel in) {
            EccSignatureBlob blob = new EccSignatureBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public EccSignatureBlob[] newArray(int size) {
            return new EccSignatureBlob[size];
        }
    };
}
