/*
 * Clamps an integer typed into an editable text field to the range min to max.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;

public class RangeTextWatcher implements TextWatcher {

    private String lastText = "";
    private int min;
    private int max;

    public RangeTextWatcher(int min, int max){
        this.min = min;
        this.max = max;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        final String newText = editable.toString();

        if (newText.equals(lastText)) return;

        int newNum;
        String numStr;
        try{
            newNum = Integer.parseInt(newText);

            // Example with min 10 and max 100: "250" is replaced by "100", and a first digit "5"
            // becomes "10" at once, because clamping runs on every edit.
            if ( newNum > max ){
                numStr = String.valueOf(max);
                editable.replace(0, editable.length(), numStr, 0, numStr.length());
            } else if ( newNum < min ){
                numStr = String.valueOf(min);
                editable.replace(0, editable.length(), numStr, 0, numStr.length());
            }
        } catch( NumberFormatException ex ) { }

        lastText = editable.toString();
    }
}
