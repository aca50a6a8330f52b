// Stand-in for the colour picker library com.flask.colorpicker, which Maven Central does not
// serve: a dialog button that hands over the chosen colour.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
