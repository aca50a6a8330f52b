/*
 * Edit text that applies the app's branding as soon as it is built and drops focus when Back is
 * pressed while the input method is showing.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.telvilix.branding.BrandableItem;
import com.telvilix.branding.Branding;

public class CustomEditText extends AppCompatEditText implements BrandableItem {

    public CustomEditText(Context context) {
        super(context);
        applyBranding();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    @Override
    public void applyBranding() {
        Branding.getInstance().applyBranding(this);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared before the input method sees the key. The event is still passed on, so
        // default Back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
