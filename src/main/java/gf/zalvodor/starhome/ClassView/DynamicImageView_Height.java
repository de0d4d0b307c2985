/*
 * Once it has a drawable, this ImageView measures itself as a square with both sides taken from
 * the size in the height spec, ignoring the width spec and the spec modes. Without a drawable it
 * measures normally: a height size of 120 gives a 120×120 view.
 */
package gf.zalvodor.starhome.ClassView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView_Height extends ImageView
{
    public DynamicImageView_Height(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once a drawable is set, measure as a square sized by the height
        if(getDrawable() != null)
        {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = heightSize;

            setMeasuredDimension(widthSize, heightSize);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
