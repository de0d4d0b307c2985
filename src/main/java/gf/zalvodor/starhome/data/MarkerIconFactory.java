/*
 * Draws a square marker bitmap in three layers onto one canvas. The marker shape is drawn tinted
 * with the colour, the overlay is drawn untinted, and the decoded icon is drawn tinted and centred
 * near the top. Sizes in dp are converted with densityScale. The two drawables belong to the
 * caller and are re-bounded and re-tinted on every call, so one factory must not draw two icons at
 * once.
 */
package gf.zalvodor.starhome.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * Makes the bitmap of a map marker: the marker drawable painted in the category's colour, the
 * overlay drawable on top, and the category's icon (a Base64 image as stored in GAMBAR) in the
 * marker's head, painted in the same colour. The marker is 48 by 48 dp.
 */
public class MarkerIconFactory {

    private static final int MARKER_DP = 48;
    private static final int ICON_DP = 24;
    private static final int ICON_TOP_DP = 8;

    /**
     * Pixels per dp, e.g. 2.0 on a screen where one dp is two pixels.
     */
    private double densityScale;
    private Drawable markerDrawable;
    private Drawable overlayDrawable;

    public MarkerIconFactory(double densityScale, Drawable markerDrawable, Drawable overlayDrawable) {
        this.densityScale = densityScale;
        this.markerDrawable = markerDrawable;
        this.overlayDrawable = overlayDrawable;
    }

    /**
     * A blank or unreadable image leaves the head empty; a blank or unreadable colour leaves the
     * drawables in their own colours.
     */
    public Bitmap createIcon(String imageData, String colorHex) {
        // At densityScale 1.5 the marker is round(72) = 72 px, the icon 36 px at left (72-36)/2 =
        // 18 and top 12.
        int size = toPixels(MARKER_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        PorterDuffColorFilter colorFilter = makeColorFilter(colorHex);

        if (markerDrawable != null) {
            // The filter is set on every call, null included, so the previous icon's colour does
            // not carry over.
            markerDrawable.setColorFilter(colorFilter);
            markerDrawable.setBounds(0, 0, size, size);
            markerDrawable.draw(canvas);
        }

        if (overlayDrawable != null) {
            overlayDrawable.setBounds(0, 0, size, size);
            overlayDrawable.draw(canvas);
        }

        Bitmap icon = decodeImage(imageData);
        if (icon != null) {
            // Centred across the width. The icon is scaled into a 24 dp square whatever its own
            // size.
            int left = (size - toPixels(ICON_DP)) / 2;
            int top = toPixels(ICON_TOP_DP);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(icon, null, new Rect(left, top, left + toPixels(ICON_DP), top + toPixels(ICON_DP)), paint);
        }

        return bitmap;
    }

    private int toPixels(int dp) {
        return (int) Math.round(dp * densityScale);
    }

    private PorterDuffColorFilter makeColorFilter(String colorHex) {
        if (colorHex == null || colorHex.trim().equals("")) {
            return null;
        }

        try {
            // "#FF" adds full alpha to a six-digit hex, e.g. "336699" becomes "#FF336699". An
            // eight-digit hex gives ten digits, which parseColor rejects, so no filter is used.
            // SRC_ATOP keeps each layer's alpha and replaces its colour.
            return new PorterDuffColorFilter(Color.parseColor("#FF" + colorHex.trim()), PorterDuff.Mode.SRC_ATOP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // The Base64 part follows the first comma, as in a data URI; without a comma the whole text
    // is decoded.
    private Bitmap decodeImage(String imageData) {
        if (imageData == null || imageData.trim().equals("")) {
            return null;
        }

        try {
            // indexOf returns -1 without a comma, so substring(0) keeps the whole text. Malformed
            // Base64 throws IllegalArgumentException, which is caught below.
            byte[] bytes = Base64.decode(imageData.substring(imageData.indexOf(",") + 1), Base64.DEFAULT);
            // Bytes that are not an image give null here, and the head stays empty.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
