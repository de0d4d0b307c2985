/*
 * Creator for k that uses the SafeParcel format. The reader walks tagged fields up to the object's
 * end offset and stores each value by its id, from 1 to 13. Ids 10 and 13 are strings, id 2 is a
 * float and the rest are ints. Unknown ids are skipped. After the loop it checks the position,
 * then builds k. The static writer emits the same ids in the same order, so the two must change
 * together whenever a field is added or renumbered.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class z implements Parcelable.Creator
{

    /**
     * Typed array factory behind newArray.
     */
    public k[] a(int size)
    {
        return new k[size];
    }

    /**
     * An id absent from the parcel keeps its default of zero or null. If an id appears twice, the
     * later value overwrites the earlier one.
     */
    public k a(Parcel parcel)
    {
        // Returns the offset where this object's data ends, as read from its header. The loop
        // below must stop there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int intField1 = 0;
        String stringField10 = null;
        String stringField13 = null;
        int intField12 = 0;
        int intField11 = 0;
        int intField9 = 0;
        int intField8 = 0;
        int intField7 = 0;
        int intField6 = 0;
        int intField5 = 0;
        int intField4 = 0;
        int intField3 = 0;
        float floatField2 = 0.0F;
        do
        {
            // The loop runs only until the end offset, so fields that belong to an enclosing
            // object are never consumed.
            if (parcel.dataPosition() >= end)
            {
                break;
            }
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
            default:
                // Unknown ids are skipped by their encoded size, which lets data carrying extra
                // fields still parse.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1:
                intField1 = SafeParcelReader.readInt(parcel, header);
                break;

            case 2:
                floatField2 = SafeParcelReader.readFloat(parcel, header);
                break;

            case 3:
                intField3 = SafeParcelReader.readInt(parcel, header);
                break;

            case 4:
                intField4 = SafeParcelReader.readInt(parcel, header);
                break;

            case 5:
                intField5 = SafeParcelReader.readInt(parcel, header);
                break;

            case 6:
                intField6 = SafeParcelReader.readInt(parcel, header);
                break;

            case 7:
                intField7 = SafeParcelReader.readInt(parcel, header);
                break;

            case 8:
                intField8 = SafeParcelReader.readInt(parcel, header);
                break;

            case 9:
                intField9 = SafeParcelReader.readInt(parcel, header);
                break;

            case 10:
                stringField10 = SafeParcelReader.createString(parcel, header);
                break;

            case 11:
                intField11 = SafeParcelReader.readInt(parcel, header);
                break;

            case 12:
                intField12 = SafeParcelReader.readInt(parcel, header);
                break;

            case 13:
                stringField13 = SafeParcelReader.createString(parcel, header);
                break;
            }
        } while (true);
        // Ending anywhere but exactly at end means a field read ran past the declared size, so
        // parsing fails instead of returning a partial object.
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        } else
        {
            // The locals are declared out of order, but they are passed here in id order 1 through
            // 13. The constructor's parameter order must match this.
            return new k(intField1, floatField2, intField3, intField4, intField5, intField6, intField7, intField8, intField9, stringField10, intField11, intField12, stringField13);
        }
    }

    /**
     * Untyped Parcelable.Creator entry points forward to the typed overloads.
     */
    public Object createFromParcel(Parcel parcel)
    {
        return a(parcel);
    }

    public Object[] newArray(int size)
    {
        return a(size);
    }

    /**
     * start is taken before any field is written and handed back to finishObjectHeader after the
     * last one, so every field write must stay between the two calls. Id 13 comes from the field value.a, not
     * from a getter.
     */
    static void a(k value, Parcel parcel, int flags)
    {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, value.a());
        SafeParcelWriter.writeFloat(parcel, 2, value.b());
        SafeParcelWriter.writeInt(parcel, 3, value.c());
        SafeParcelWriter.writeInt(parcel, 4, value.d());
        SafeParcelWriter.writeInt(parcel, 5, value.e());
        SafeParcelWriter.writeInt(parcel, 6, value.f());
        SafeParcelWriter.writeInt(parcel, 7, value.g());
        SafeParcelWriter.writeInt(parcel, 8, value.h());
        SafeParcelWriter.writeInt(parcel, 9, value.i());
        // With writeNull false, a null string is left out. The reader then keeps the null default
        // for id 10, and for id 13 below.
        SafeParcelWriter.writeString(parcel, 10, value.j(), false);
        SafeParcelWriter.writeInt(parcel, 11, value.k());
        SafeParcelWriter.writeInt(parcel, 12, value.l());
        SafeParcelWriter.writeString(parcel, 13, value.a, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
