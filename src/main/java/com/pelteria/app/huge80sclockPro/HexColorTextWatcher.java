/*
 * Keeps the OK button of the manual hex color dialog enabled only while the field holds exactly
 * six characters, checking again on every text change. For example, "FF8800" enables it, while
 * "FF880" or "#FF8800" disables it.
 */
package com.pelteria.app.huge80sclockPro;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class HexColorTextWatcher implements TextWatcher {
    final Button button;

    HexColorTextWatcher(Activity activity, Button button) {
        this.button = button;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        button.setEnabled(s.toString().length() == 6);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
