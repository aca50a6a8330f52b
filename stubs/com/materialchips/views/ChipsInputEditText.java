// Stand-in for the chips input library com.materialchips, which Maven Central does not serve:
// the text field of a ChipsInput, where the user types to find chips.
package com.materialchips.views;

import android.content.Context;
import android.widget.EditText;

public class ChipsInputEditText extends EditText {

    public ChipsInputEditText(Context context) {
        super(context);
    }
}
