// Stand-in for ChatKit (com.stfalcon.chatkit), a chat UI library Maven Central does not serve:
// a text field with a send button. The text is handed to the InputListener and cleared when the
// listener accepts it.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    public interface InputListener {
        /** Returns true to accept the input, which then clears the field. */
        boolean onSubmit(CharSequence input);
    }

    private final EditText mInput;
    private final ImageButton mSend;
    private InputListener mInputListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mInput = new EditText(context);
        mInput.setMaxLines(5);
        addView(mInput, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mSend = new ImageButton(context);
        mSend.setImageResource(android.R.drawable.ic_menu_send);
        mSend.setContentDescription(context.getString(android.R.string.ok));
        mSend.setEnabled(false);
        mSend.setOnClickListener(v -> submit());
        addView(mSend, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSend.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        mInputListener = inputListener;
    }

    private void submit() {
        if (mInputListener != null && mInputListener.onSubmit(mInput.getText().toString())) {
            mInput.setText("");
        }
    }
}
