/*
 * Moves an ECC public key's bit length and its two coordinates across a Parcel in one fixed order;
 * the CREATOR fills a new instance through readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ECC 公钥数据结构（ECCPUBLICKEYBLOB）。
 */
public class EccPublicKeyBlob implements Parcelable {
    public int bitLen;
    /**
     * In SuperChipCryptoTest, ExportPublicKey output carries xCoordinate at bytes 4 to 68, after a
     * 4-byte prefix, and the test's keys are left-padded with zeros to this 64-byte size.
     */
    public byte[] xCoordinate = new byte[64];
    public byte[] yCoordinate = new byte[64];

    public EccPublicKeyBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitLen);
        dest.writeByteArray(xCoordinate);
        dest.writeByteArray(yCoordinate);
    }

    public void readFromParcel(Parcel in) {
        bitLen = in.readInt();
        xCoordinate = in.createByteArray();
        yCoordinate = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EccPublicKeyBlob> CREATOR = new Creator<EccPublicKeyBlob>() {
        @Override
        public EccPublicKeyBlob createFromParcel(Parcel in) {
            EccPublicKeyBlob blob = new EccPublicKeyBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public EccPublicKeyBlob[] newArray(int size) {
            return new EccPublicKeyBlob[size];
        }
    };
}
