/*
 * Creator for a_2 that uses the SafeParcel format, with an int at id 1, a Uri at id 2 read through
 * Uri.CREATOR, and ints at ids 3 and 4. The reader loops to the object's end offset, skips unknown
 * ids and checks that it stopped exactly at the end. The static writer emits the same four ids, so
 * changes to either side must be mirrored.
 */
package com.google.android.gms.common.a;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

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
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Uri uri = null;
        int intField3 = 0;
        int intField1 = 0;
        while(parcel.dataPosition() < end) 
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1:
                intField1 = SafeParcelReader.readInt(parcel, header);
                break;

            case 2:
                // The Uri is read as a nested parcelable from within this field's span.
                uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                break;

            case 3:
                intField3 = SafeParcelReader.readInt(parcel, header);
                break;

            case 4:
                intField4 = SafeParcelReader.readInt(parcel, header);
                break;
            }
        }
        // Ending past end means a field overran the object's declared size.
        if(parcel.dataPosition() != end)
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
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
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Id 1 comes from the field value.a, while ids 2 to 4 come from getters.
        SafeParcelWriter.writeInt(parcel, 1, value.a);
        // The flags are passed on to the Uri's own write. A null Uri is omitted, so the reader
        // leaves uri null.
        SafeParcelWriter.writeParcelable(parcel, 2, value.a(), flags, false);
        SafeParcelWriter.writeInt(parcel, 3, value.b());
        SafeParcelWriter.writeInt(parcel, 4, value.c());
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
