// Stand-in for the Play Services text-track style that creator cast.z reads and writes (no registry
// serves it under this name): the values in the order of their parcel ids 1 to 13.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

public class k implements Parcelable
{
    public static final z CREATOR = new z();

    private final int version;
    private final float fontScale;
    private final int foregroundColor, backgroundColor, edgeType, edgeColor;
    private final int windowType, windowColor, windowCornerRadius;
    private final String fontFamily;
    private final int fontGenericFamily, fontStyle;
    String a;

    public k(int version, float fontScale, int foregroundColor, int backgroundColor, int edgeType,
             int edgeColor, int windowType, int windowColor, int windowCornerRadius,
             String fontFamily, int fontGenericFamily, int fontStyle, String customData)
    {
        this.version = version;
        this.fontScale = fontScale;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.windowType = windowType;
        this.windowColor = windowColor;
        this.windowCornerRadius = windowCornerRadius;
        this.fontFamily = fontFamily;
        this.fontGenericFamily = fontGenericFamily;
        this.fontStyle = fontStyle;
        this.a = customData;
    }

    public int a() { return version; }
    public float b() { return fontScale; }
    public int c() { return foregroundColor; }
    public int d() { return backgroundColor; }
    public int e() { return edgeType; }
    public int f() { return edgeColor; }
    public int g() { return windowType; }
    public int h() { return windowColor; }
    public int i() { return windowCornerRadius; }
    public String j() { return fontFamily; }
    public int k() { return fontGenericFamily; }
    public int l() { return fontStyle; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        z.a(this, parcel, flags);
    }
}
