/*
 * ImageView that, once it has a drawable, measures as a square whose side is the width. This lets
 * images in a list take their height from the column width.
 */
package gf.zalvodor.starhome.ClassView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView_Width extends ImageView
{
    public DynamicImageView_Width(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With a drawable, the height spec is ignored and the view measures square from the width: a
     * width of 120 gives 120 by 120.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once a drawable is set, measure as a square sized by the width
        if(getDrawable() != null)
        {
            // The spec's mode is not read. An UNSPECIFIED width, whose size is usually 0, measures
            // 0 by 0.
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = widthSize;

            setMeasuredDimension(widthSize, heightSize);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
