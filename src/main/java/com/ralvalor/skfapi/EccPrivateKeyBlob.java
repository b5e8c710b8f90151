/*
 * Moves an ECC private key's bit length and key bytes across a Parcel, int first and array second,
 * with the CREATOR filling a new instance through readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ECC 私钥数据结构（ECCPRIVATEKEYBLOB）。
 */
public class EccPrivateKeyBlob implements Parcelable {
    public int bitLen;
    /**
     * SuperChipCryptoTest fills this with a 256-bit key left-padded with zeros to the 64-byte
     * size.
     */
    public byte[] privateKey = new byte[64];

    public EccPrivateKeyBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitLen);
        dest.writeByteArray(privateKey);
    }

    public void readFromParcel(Parcel in) {
        bitLen = in.readInt();
        privateKey = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EccPrivateKeyBlob> CREATOR = new Creator<EccPrivateKeyBlob>() {
        @Override
        public EccPrivateKeyBlob createFromParcel(Parcel in) {
            EccPrivateKeyBlob blob = new EccPrivateKeyBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public EccPrivateKeyBlob[] newArray(int size) {
            return new EccPrivateKeyBlob[size];
        }
    };
}
