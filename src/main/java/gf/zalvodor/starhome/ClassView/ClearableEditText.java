/*
 * Extends an EditText with a clear icon at its right end, shown only while the field has focus and
 * holds text; tapping that end empties the field. The focus, touch and text listeners each call
 * updateClearIcon, which sets the right compound drawable from the stored focus flag and the
 * current text.
 */
package gf.zalvodor.starhome.ClassView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.zalvodor.starhome.R;

public class ClearableEditText extends EditText {

    /**
     * Field initializers run before the constructor bodies continue, so setupListeners can use the
     * icon.
     */
    private Drawable clearIcon = getResources().getDrawable(R.drawable.ic_menu_close_grey);
    /**
     * Copies the focus state from the last focus-change callback; it starts as false.
     */
    private boolean hasFocus = false;

    public ClearableEditText(Context context) {
        super(context);
        setupListeners();
    }

    public ClearableEditText(Context context, AttributeSet aSet) {
        super(context, aSet);
        setupListeners();
    }

    public ClearableEditText(Context context, AttributeSet aSet, int defStyle) {
        super(context, aSet, defStyle);
        setupListeners();
    }

    void setupListeners() {

        // setCompoundDrawables uses the drawable's own bounds, so they are set here to the icon's
        // intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus_) {
                hasFocus = hasFocus_;
                updateClearIcon();
            }
        });

        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent m) {
                ClearableEditText et = ClearableEditText.this;
                // Index 2 is the right drawable, which is non-null only while the icon is shown. A
                // tap counts past width minus right padding minus icon width: width 400, padding
                // 16 and icon 48 give x > 336.
                if (et.getCompoundDrawables()[2] != null && m.getAction() == MotionEvent.ACTION_UP) {
                    if (m.getX() > et.getWidth()
                            - et.getPaddingRight()
                            - clearIcon.getIntrinsicWidth()) {
                        et.setText("");
                        updateClearIcon();
                    }
                }
                // Returns false so normal touch handling, such as focus and cursor placement,
                // still runs.
                return false;
            }

        });

        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                updateClearIcon();
            }

        });

        updateClearIcon();

    }

    /**
     * Only the right drawable is replaced; the left, top and bottom drawables are kept.
     */
    void updateClearIcon() {
        Drawable icnDraw = null;
        if(hasFocus) {
            icnDraw = getText().toString().equals("") ? null : clearIcon;
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    icnDraw,
                    getCompoundDrawables()[3]);
        }
        else {
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    null,
                    getCompoundDrawables()[3]);
        }
    }
}
