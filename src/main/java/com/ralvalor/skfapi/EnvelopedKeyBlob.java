/*
 * Moves an enveloped ECC key pair across a Parcel: three ints, the encrypted private key bytes,
 * then a public key blob and a cipher blob nested inline. SuperChipCryptoTest builds one from a
 * session key wrapped by ECCExportSessionKey and passes it to ImportECCKeyPair.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ECC 加密密钥对保护结构（ENVELOPEDKEYBLOB）。
 */
public class EnvelopedKeyBlob implements Parcelable {
    public int version;
    public int symmAlgID;
    public int bits;
    public byte[] encryptedPriKey = new byte[64];
    public EccPublicKeyBlob pubKey = new EccPublicKeyBlob();
    public EccCipherBlob eccCipherBlob = new EccCipherBlob();

    public EnvelopedKeyBlob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeInt(symmAlgID);
        dest.writeInt(bits);
        dest.writeByteArray(encryptedPriKey);
        // Nested blobs are written inline through their own writeToParcel with no type tag, so
        // pubKey and eccCipherBlob must be non-null here, and readFromParcel must read them at the
        // same position.
        pubKey.writeToParcel(dest, flags);
        eccCipherBlob.writeToParcel(dest, flags);
    }

    public void readFromParcel(Parcel in) {
        version = in.readInt();
        symmAlgID = in.readInt();
        bits = in.readInt();
        encryptedPriKey = in.createByteArray();
        // Reads into the existing nested objects instead of creating new ones, which relies on the
        // field initializers having set them.
        pubKey.readFromParcel(in);
        eccCipherBlob.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EnvelopedKeyBlob> CREATOR = new Creator<EnvelopedKeyBlob>() {
        @Override
        public EnvelopedKeyBlob createFromParcel(Parcel in) {
            EnvelopedKeyBlob blob = new EnvelopedKeyBlob();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public EnvelopedKeyBlob[] newArray(int size) {
            return new EnvelopedKeyBlob[size];
        }
    };
}
