/*
 * Moves an RSA public key, algorithm id, bit length, modulus and exponent, across a Parcel in one
 * fixed order; the CREATOR fills a new instance through readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RSA 公钥数据结构（RSAPUBLICKEYBLOB）。
 */
public class RsaPublicKeyBlob implements Parcelable {
    public int algID;
    public int bitLen;
    /**
     * Same sizes and order as the first four fields of RsaPrivateKeyBlob;
     * SuperChipCryptoTest.publicOf copies those four across, and the 268 exported bytes match 4 +
     * 4 + 256 + 4.
     */
    public byte[] modulus = new byte[256];
    public byte[] publicExponent = new byte[4];

    public RsaPublicKeyBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(algID);
        dest.writeInt(bitLen);
        dest.writeByteArray(modulus);
        dest.writeByteArray(publicExponent);
    }

    public void readFromParcel(Parcel in) {
        algID = in.readInt();
        bitLen = in.readInt();
        modulus = in.createByteArray();
        publicExponent = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RsaPublicKeyBlob> CREATOR = new Creator<RsaPublicKeyBlob>() {
        @Override
        public RsaPublicKeyBlob createFromParcel(Parcel in) {
            RsaPublicKeyBlob blob = new RsaPublicKeyBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public RsaPublicKeyBlob[] newArray(int size) {
            return new RsaPublicKeyBlob[size];
        }
    };
}
