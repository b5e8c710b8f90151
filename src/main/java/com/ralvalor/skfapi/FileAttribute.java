/*
 * Moves a file's name, size and read and write rights across a Parcel in one fixed order; the
 * CREATOR fills a new instance through readFromParcel.
 */
package com.ralvalor.skfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件属性（FILEATTRIBUTE）。
 */
public class FileAttribute implements Parcelable {
    public String fileName;
    public int fileSize;
    public int readRights;
    public int writeRights;

    public FileAttribute() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeInt(fileSize);
        dest.writeInt(readRights);
        dest.writeInt(writeRights);
    }

    public void readFromParcel(Parcel in) {
        // A name written as null by writeString reads back as null, and the three ints follow it
        // in the order they were written.
        fileName = in.readString();
        fileSize = in.readInt();
        readRights = in.readInt();
        writeRights = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileAttribute> CREATOR = new Creator<FileAttribute>() {
        @Override
        public FileAttribute createFromParcel(Parcel in) {
            FileAttribute blob = new FileAttribute();
            blob.readFromParcel(in);
            return blob;
        }

        @Override
        public FileAttribute[] newArray(int size) {
            return new FileAttribute[size];
        }
    };
}
