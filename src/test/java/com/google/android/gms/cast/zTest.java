/*
 * Checks that a k survives a trip through an Android Parcel under Robolectric: writtenAndRead
 * hands the object and a fresh parcel to z.a, rewinds, and reads it back through k.CREATOR, and
 * the two tests compare every getter with what went in, null strings included.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class zTest {

    private static k writtenAndRead(k style) {
        Parcel parcel = Parcel.obtain();
        z.a(style, parcel, 0);
        // Without rewinding, createFromParcel would start reading at the end of what was just
        // written.
        parcel.setDataPosition(0);
        return (k) k.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void everyFieldComesBack() {
        // Each number echoes its argument position (1.5 is second, 3 to 9, then 11 and 12), so a
        // field read into the wrong slot fails its own assertion.
        k read = writtenAndRead(new k(1, 1.5F, 3, 4, 5, 6, 7, 8, 9, "serif", 11, 12, "{\"x\":13}"));
        assertEquals(1, read.a());
        assertEquals(1.5F, read.b(), 0F);
        assertEquals(3, read.c());
        assertEquals(4, read.d());
        assertEquals(5, read.e());
        assertEquals(6, read.f());
        assertEquals(7, read.g());
        assertEquals(8, read.h());
        assertEquals(9, read.i());
        assertEquals("serif", read.j());
        assertEquals(11, read.k());
        assertEquals(12, read.l());
        assertEquals("{\"x\":13}", read.a);
    }

    @Test
    public void absentStringsStayNull() {
        k read = writtenAndRead(new k(1, 0F, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, null));
        assertNull(read.j());
        assertNull(read.a);
    }
}
