/*
 * Moves an ECC ciphertext, made of two 64-byte coordinates, a 32-byte hash, a length and the
 * cipher bytes, across a Parcel in one fixed order; the CREATOR fills a new instance through
 * readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ECC 密文数据结构（ECCCIPHERBLOB）。
 */
public class EccCipherBlob implements Parcelable {
    public byte[] xCoordinate = new byte[64];
    public byte[] yCoordinate = new byte[64];
    public byte[] hash = new byte[32];
    public int cipherLen;
    /**
     * Starts empty; on a received blob the real length comes from the parcel.
     */
    public byte[] cipher = new byte[0];

    public EccCipherBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(xCoordinate);
        dest.writeByteArray(yCoordinate);
        dest.writeByteArray(hash);
        // cipherLen travels apart from cipher; SuperChipCryptoTest expects it to equal the
        // plaintext length and uses it to size a flat layout of 164 + cipherLen bytes.
        dest.writeInt(cipherLen);
        dest.writeByteArray(cipher);
    }

    public void readFromParcel(Parcel in) {
        xCoordinate = in.createByteArray();
        yCoordinate = in.createByteArray();
        hash = in.createByteArray();
        cipherLen = in.readInt();
        cipher = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EccCipherBlob> CREATOR = new Creator<EccCipherBlob>() {
        @Override
        public EccCipherBlob createFromParcel(Parcel in) {
            EccCipherBlob blob = new EccCipherBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public EccCipherBlob[] newArray(int size) {
            return new EccCipherBlob[size];
        }
    };
}
