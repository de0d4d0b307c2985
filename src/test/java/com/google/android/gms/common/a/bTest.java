/*
 * Checks the parcel form of a_2 under Robolectric: written hands an a_2 and a fresh parcel to b.a
 * and rewinds, one test reads every field back through a_2.CREATOR, and the other corrupts the
 * declared length so that reading must throw SafeParcelReader.ParseException.
 */
package com.google.android.gms.common.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bTest {

    private static Parcel written(a_2 image) {
        Parcel parcel = Parcel.obtain();
        b.a(image, parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void everyFieldComesBack() {
        a_2 read = (a_2) a_2.CREATOR.createFromParcel(written(new a_2(2, Uri.parse("http://127.0.0.1/photo/a.png"), 100, 200)));
        assertEquals(2, read.a);
        assertEquals(Uri.parse("http://127.0.0.1/photo/a.png"), read.a());
        assertEquals(100, read.b());
        assertEquals(200, read.c());
    }

    @Test
    public void fieldsThatOverrunTheDeclaredEndThrow() {
        Parcel parcel = written(new a_2(2, Uri.parse("http://127.0.0.1/x"), 100, 200));
        // Declare the object 4 bytes shorter: its last field now runs past the end.
        parcel.setDataPosition(4);
        // The code takes the int at offset 4, right after the header int, as the object's byte
        // length; it is read here and written back 4 smaller.
        int size = parcel.readInt();
        parcel.setDataPosition(4);
        parcel.writeInt(size - 4);
        // Rewinding lets the reader start at the header again, as it would on an untouched parcel.
        parcel.setDataPosition(0);
        try {
            // Called directly rather than through createFromParcel; the catch below expects the
            // reader's ParseException to come out of this call.
            a_2.CREATOR.a(parcel);
            fail("an overrun must throw");
        } catch (com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException expected) {
            assertTrue(expected.getMessage().startsWith("Overread allowed size end="));
        }
    }
}
