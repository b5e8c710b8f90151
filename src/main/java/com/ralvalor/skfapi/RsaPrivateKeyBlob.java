/*
 * Moves an RSA private key, two ints and eight byte arrays, across a Parcel in one fixed order;
 * the CREATOR fills a new instance through readFromParcel. GenExtRSAKey returns this type in
 * SuperChipCryptoTest, which also packs its fields into flat bytes for ImportRSAKeyPair.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RSA 私钥数据结构（RSAPRIVATEKEYBLOB）。
 */
public class RsaPrivateKeyBlob implements Parcelable {
    public int algID;
    public int bitLen;
    /**
     * The default sizes add up to 1156 bytes of arrays, 256 + 4 + 256 + 5 × 128; with the two
     * ints, SuperChipCryptoTest packs them into a 1164-byte little-endian buffer in this same
     * field order.
     */
    public byte[] modulus = new byte[256];
    public byte[] publicExponent = new byte[4];
    public byte[] privateExponent = new byte[256];
    public byte[] prime1 = new byte[128];
    public byte[] prime2 = new byte[128];
    public byte[] prime1Exponent = new byte[128];
    public byte[] prime2Exponent = new byte[128];
    public byte[] coefficient = new byte[128];

    public RsaPrivateKeyBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(algID);
        dest.writeInt(bitLen);
        dest.writeByteArray(modulus);
        dest.writeByteArray(publicExponent);
        dest.writeByteArray(privateExponent);
        dest.writeByteArray(prime1);
        dest.writeByteArray(prime2);
        dest.writeByteArray(prime1Exponent);
        dest.writeByteArray(prime2Exponent);
        dest.writeByteArray(coefficient);
    }

    public void readFromParcel(Parcel in) {
        algID = in.readInt();
        bitLen = in.readInt();
        // createByteArray takes the written length, so each received array has the size the sender
        // used rather than these defaults.
        modulus = in.createByteArray();
        publicExponent = in.createByteArray();
        privateExponent = in.createByteArray();
        prime1 = in.createByteArray();
        prime2 = in.createByteArray();
        prime1Exponent = in.createByteArray();
        prime2Exponent = in.createByteArray();
        coefficient = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RsaPrivateKeyBlob> CREATOR = new Creator<RsaPrivateKeyBlob>() {
        @Override
        public RsaPrivateKeyBlob createFromParcel(Parcel in) {
            RsaPrivateKeyBlob blob = new RsaPrivateKeyBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public RsaPrivateKeyBlob[] newArray(int size) {
            return new RsaPrivateKeyBlob[size];
        }
    };
}
