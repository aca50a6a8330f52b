// Stand-in for the colour picker library com.flask.colorpicker, which Maven Central does not
// serve: told each colour the user moves to.
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
