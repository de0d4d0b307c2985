// Stand-in for the Play Services safe-parcel writer that the two creators call (no registry serves
// it under this name). Own layout: an object is a marker int and a size int, then its fields; each
// field is its id, the size of its value in bytes, and the value. Read back by safeparcel.b.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public class c
{
    static final int OBJECT = 0x5AFE0B1E;

    /** Begins an object and returns where its fields start. */
    public static int a(Parcel parcel)
    {
        parcel.writeInt(OBJECT);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Ends the object begun at start: its size is written in front of its fields. */
    public static void a(Parcel parcel, int start)
    {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void a(Parcel parcel, int id, int value)
    {
        parcel.writeInt(id);
        parcel.writeInt(4);
        parcel.writeInt(value);
    }

    public static void a(Parcel parcel, int id, float value)
    {
        parcel.writeInt(id);
        parcel.writeInt(4);
        parcel.writeFloat(value);
    }

    public static void a(Parcel parcel, int id, String value, boolean writeNull)
    {
        if (value == null)
        {
            if (writeNull) field(parcel, id);
            return;
        }
        int start = field(parcel, id);
        parcel.writeString(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull)
    {
        if (value == null)
        {
            if (writeNull) field(parcel, id);
            return;
        }
        int start = field(parcel, id);
        value.writeToParcel(parcel, flags);
        end(parcel, start);
    }

    private static int field(Parcel parcel, int id)
    {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(Parcel parcel, int start)
    {
        a(parcel, start);
    }
}
