package com.google.android.gms.common.a;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.c;

/**
 * Creator for a_2. Reader and writer share the id layout: 1 int, 2 Uri, 3 int, 4 int.
 */
public class b
    implements Parcelable.Creator
{

    public a_2[] a(int size)
    {
        return new a_2[size];
    }

    public a_2 a(Parcel parcel)
    {
        int intField4 = 0;
        int end = com.google.android.gms.common.internal.safeparcel.b.b(parcel);
        Uri uri = null;
        int intField3 = 0;
        int intField1 = 0;
        while(parcel.dataPosition() < end) 
        {
            int header = com.google.android.gms.common.internal.safeparcel.b.a(parcel);
            switch(com.google.android.gms.common.internal.safeparcel.b.a(header))
            {
            default:
                com.google.android.gms.common.internal.safeparcel.b.b(parcel, header);
                break;

            case 1: // '\001'
                intField1 = com.google.android.gms.common.internal.safeparcel.b.e(parcel, header);
                break;

            case 2: // '\002'
                // uri stays null when id 2 is absent.
                uri = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, Uri.CREATOR);
                break;

            case 3: // '\003'
                intField3 = com.google.android.gms.common.internal.safeparcel.b.e(parcel, header);
                break;

            case 4: // '\004'
                intField4 = com.google.android.gms.common.internal.safeparcel.b.e(parcel, header);
                break;
            }
        }
        // As in the other creators, the position must end exactly at end, or this throws.
        if(parcel.dataPosition() != end)
            throw new com.google.android.gms.common.internal.safeparcel.b.a_2((new StringBuilder(37)).append("Overread allowed size end=").append(end).toString(), parcel);
        else
            return new a_2(intField1, uri, intField3, intField4);
    }

    public Object createFromParcel(Parcel parcel)
    {
        return a(parcel);
    }

    public Object[] newArray(int size)
    {
        return a(size);
    }

    static void a(a_2 value, Parcel parcel, int flags)
    {
        int start = c.a(parcel);
        c.a(parcel, 1, value.a);
        // Only the Uri field gets the caller's flags, because it is the only Parcelable value
        // written here.
        c.a(parcel, 2, value.a(), flags, false);
        c.a(parcel, 3, value.b());
        c.a(parcel, 4, value.c());
        c.a(parcel, start);
    }
}
