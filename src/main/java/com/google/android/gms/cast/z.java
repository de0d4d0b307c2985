package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.common.internal.safeparcel.c;

/**
 * Parcelable creator for k. The ids in the read switch must match the ids the static writer below
 * uses for each value.
 */
public class z implements Parcelable.Creator
{

    public k[] a(int size)
    {
        return new k[size];
    }

    public k a(Parcel parcel)
    {
        // Fields absent from the parcel keep these defaults: 0 for ints, 0.0F for the float, null
        // for both strings.
        int end = b.b(parcel);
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
            // Reading stops once the position reaches end. A read that runs past end is caught by
            // the check after the loop.
            if (parcel.dataPosition() >= end)
            {
                break;
            }
            int header = b.a(parcel);
            switch (b.a(header))
            {
            // Ids with no case here land in this branch, so an unknown id does not end the loop,
            // and its value never reaches k.
            default:
                b.b(parcel, header);
                break;

            case 1: // '\001'
                int readField1 = b.e(parcel, header);
                intField1 = readField1;
                break;

            case 2: // '\002'
                float readField2 = b.i(parcel, header);
                floatField2 = readField2;
                break;

            case 3: // '\003'
                int readField3 = b.e(parcel, header);
                intField3 = readField3;
                break;

            case 4: // '\004'
                int readField4 = b.e(parcel, header);
                intField4 = readField4;
                break;

            case 5: // '\005'
                int readField5 = b.e(parcel, header);
                intField5 = readField5;
                break;

            case 6: // '\006'
                int readField6 = b.e(parcel, header);
                intField6 = readField6;
                break;

            case 7: // '\007'
                int readField7 = b.e(parcel, header);
                intField7 = readField7;
                break;

            case 8: // '\b'
                int readField8 = b.e(parcel, header);
                intField8 = readField8;
                break;

            case 9: // '\t'
                int readField9 = b.e(parcel, header);
                intField9 = readField9;
                break;

            case 10: // '\n'
                String readField10 = b.m(parcel, header);
                stringField10 = readField10;
                break;

            case 11: // '\013'
                int readField11 = b.e(parcel, header);
                intField11 = readField11;
                break;

            case 12: // '\f'
                int readField12 = b.e(parcel, header);
                intField12 = readField12;
                break;

            case 13: // '\r'
                String readField13 = b.m(parcel, header);
                stringField13 = readField13;
                break;
            }
        } while (true);
        // The position must land exactly on end. Any other value means the reads did not line up,
        // and it throws instead of returning a partly filled k.
        if (parcel.dataPosition() != end)
        {
            throw new com.google.android.gms.common.internal.safeparcel.b.a_2((new StringBuilder(37)).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            // Constructor arguments follow ids 1 to 13 in order. The float is id 2, and the
            // strings are ids 10 and 13.
            return new k(intField1, floatField2, intField3, intField4, intField5, intField6, intField7, intField8, intField9, stringField10, intField11, intField12, stringField13);
        }
    }

    public Object createFromParcel(Parcel parcel)
    {
        return a(parcel);
    }

    public Object[] newArray(int size)
    {
        return a(size);
    }

    /**
     * start is taken before any field is written and handed back to c.a after the last one, so
     * every field write must stay between the two calls. Id 13 comes from the field value.a, not
     * from a getter.
     */
    static void a(k value, Parcel parcel, int flags)
    {
        int start = c.a(parcel);
        c.a(parcel, 1, value.a());
        c.a(parcel, 2, value.b());
        c.a(parcel, 3, value.c());
        c.a(parcel, 4, value.d());
        c.a(parcel, 5, value.e());
        c.a(parcel, 6, value.f());
        c.a(parcel, 7, value.g());
        c.a(parcel, 8, value.h());
        c.a(parcel, 9, value.i());
        c.a(parcel, 10, value.j(), false);
        c.a(parcel, 11, value.k());
        c.a(parcel, 12, value.l());
        c.a(parcel, 13, value.a, false);
        c.a(parcel, start);
    }
}
