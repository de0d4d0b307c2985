// Stand-in for the Play Services image class that creator common.a.b reads and writes (no registry
// serves it under this name): a version, an image address and its size.
package com.google.android.gms.common.a;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class a_2 implements Parcelable
{
    public static final b CREATOR = new b();

    final int a;
    private final Uri url;
    private final int width;
    private final int height;

    public a_2(int version, Uri url, int width, int height)
    {
        this.a = version;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public Uri a() { return url; }
    public int b() { return width; }
    public int c() { return height; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        b.a(this, parcel, flags);
    }
}
