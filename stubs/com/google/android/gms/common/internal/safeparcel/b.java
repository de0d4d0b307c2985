// Stand-in for the Play Services safe-parcel reader that the two creators call (no registry serves
// it under this name). Reads the layout that safeparcel.c writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public class b
{
    /** A parcel that does not hold what its headers declare. */
    public static class a_2 extends RuntimeException
    {
        public a_2(String message, Parcel parcel)
        {
            super(message + " (position " + parcel.dataPosition() + " of " + parcel.dataSize() + ")");
        }
    }

    /** Reads an object's header and returns the position where its fields end. */
    public static int b(Parcel parcel)
    {
        if (parcel.readInt() != c.OBJECT) throw new a_2("Expected an object header", parcel);
        int size = parcel.readInt();
        int end = parcel.dataPosition() + size;
        if (size < 0 || end > parcel.dataSize()) throw new a_2("Invalid object size " + size, parcel);
        return end;
    }

    /** Reads a field's header: its id. */
    public static int a(Parcel parcel)
    {
        return parcel.readInt();
    }

    public static int a(int header)
    {
        return header;
    }

    /** Skips a field whose id the reader does not know. */
    public static void b(Parcel parcel, int header)
    {
        int size = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int e(Parcel parcel, int header)
    {
        expectSize(parcel, 4);
        return parcel.readInt();
    }

    public static float i(Parcel parcel, int header)
    {
        expectSize(parcel, 4);
        return parcel.readFloat();
    }

    public static String m(Parcel parcel, int header)
    {
        int size = parcel.readInt();
        if (size == 0) return null;
        int start = parcel.dataPosition();
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static <T extends Parcelable> T a(Parcel parcel, int header, Parcelable.Creator<T> creator)
    {
        int size = parcel.readInt();
        if (size == 0) return null;
        int start = parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    private static void expectSize(Parcel parcel, int expected)
    {
        int size = parcel.readInt();
        if (size != expected) throw new a_2("Expected size " + expected + " got " + size, parcel);
    }
}
