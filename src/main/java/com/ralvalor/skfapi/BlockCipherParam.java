/*
 * Holds an IV, its used length, a padding type and a feedback bit length for block-cipher init
 * calls, and moves them across a Parcel in one fixed order; the CREATOR fills a new instance
 * through readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分组密码参数（BLOCKCIPHERPARAM）。
 */
public class BlockCipherParam implements Parcelable {
    /**
     * ivLen gives the count separately: SuperChipCryptoTest copies a 16-byte IV into an array of
     * this 32-byte size and sets ivLen to 16.
     */
    public byte[] iv = new byte[32];
    public int ivLen;
    public int paddingType;
    public int feedBitLen;

    public BlockCipherParam() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(iv);
        dest.writeInt(ivLen);
        dest.writeInt(paddingType);
        dest.writeInt(feedBitLen);
    }

    public void readFromParcel(Parcel in) {
        // createByteArray replaces the array with whatever length was written, so a received iv
        // need not be 32 bytes long.
        iv = in.createByteArray();
        ivLen = in.readInt();
        paddingType = in.readInt();
        feedBitLen = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlockCipherParam> CREATOR = new Creator<BlockCipherParam>() {
        @Override
        public BlockCipherParam createFromParcel(Parcel in) {
            BlockCipherParam blob = new BlockCipherParam();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public BlockCipherParam[] newArray(int size) {
            return new BlockCipherParam[size];
        }
    };
}
