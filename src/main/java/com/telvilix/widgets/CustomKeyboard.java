/*
 * Drives an on-screen KeyboardView from a host Activity in place of the system input method. The
 * constructor loads the keyboard layout into the view and routes every key press to handleOnKey,
 * which edits whichever EditText currently has focus. registerEditText wires each field so focus
 * or a click shows the view, losing focus hides it, and touches never open the system keyboard.
 * The host window's soft input is set to always hidden for the same reason.
 */
package com.telvilix.widgets;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomKeyboard {

    /**
     * These match Keyboard.KEYCODE_CANCEL and KEYCODE_DELETE, the codes the layout's cancel and
     * delete keys send.
     */
    private static final int CODE_CANCEL = -3;
    private static final int CODE_DELETE = -5;
    private final Activity mHostActivity;
    private final KeyboardView mKeyboardView;
    private final InputMethodManager mInputManager;

    public CustomKeyboard(final Activity host, int viewKeyboardResId, int layoutXmlResId) {
        mHostActivity = host;

        mKeyboardView = mHostActivity.findViewById(viewKeyboardResId);
        mInputManager = (InputMethodManager) mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The layout XML defines the keys and their codes, and any code other than the two above
        // is inserted as a character.
        Keyboard mKeyboard = new Keyboard(host, layoutXmlResId);
        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                handleOnKey(primaryCode, keyCodes);
            }

            @Override
            public void onPress(int primaryCode) {}

            @Override
            public void onRelease(int primaryCode) {}

            @Override
            public void onText(CharSequence text) {}

            @Override
            public void swipeDown() {}

            @Override
            public void swipeLeft() {}

            @Override
            public void swipeRight() {}

            @Override
            public void swipeUp() {}
        });

        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void handleOnKey(int primaryCode, int[] keyCodes) {
        View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
        // Key presses that arrive while a non-text view or nothing has focus are ignored.
        if (focusCurrent == null || !(focusCurrent instanceof EditText)) {
            return;
        }
        EditText edittext = (EditText) focusCurrent;
        Editable editable = edittext.getText();
        int start = edittext.getSelectionStart();
        if (primaryCode == CODE_CANCEL) {
            hideCustomKeyboard();
        } else if (primaryCode == CODE_DELETE) {
            // Deletes the one character before the cursor, and does nothing at position 0.
            if (editable != null && start > 0) editable.delete(start - 1, start);
        } else {
            // The code is cast to a single UTF-16 char, so code 65 inserts "A" at the selection
            // start.
            editable.insert(start, Character.toString((char) primaryCode));
        }
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        // Show and hide always set visibility and enabled together, while isCustomKeyboardVisible
        // reads only visibility.
        mKeyboardView.setEnabled(false);
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void registerEditText(int resid) {
        // Looks the field up in the host Activity's layout, so the id must belong to an EditText
        // there.
        EditText edittext = mHostActivity.findViewById(resid);
        registerEditText(edittext);
    }

    public void registerEditText(EditText editText) {
        // Upper-case input without suggestions.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setAllCaps(true);

        // Shows the custom keyboard on focus, hides it when focus is lost.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                showCustomKeyboard(v);
            } else {
                hideCustomKeyboard();
            }
        });

        // Shows the custom keyboard when clicked.
        editText.setOnClickListener(this::showCustomKeyboard);

        // Disables standard soft input.
        editText.setOnTouchListener((v, event) -> {
            // The input type cleared for the native handler is put back afterwards, so the
            // upper-case and no-suggestion flags set above survive each touch.
            EditText mEdit = ((EditText)v);
            int inputType = mEdit.getInputType(); // Backup the input type
            mEdit.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
            mEdit.onTouchEvent(event); // Call native handler
            mEdit.setInputType(inputType); // Restore input type
            return true; // Consume touch event
        });
    }

    public void showCustomKeyboard(View view) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (view == null) return;
        // The view's window token is needed to close any system keyboard. With a null view the
        // custom keyboard is shown but the system one is left as it is.
        mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
