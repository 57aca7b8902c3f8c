/*
 * Appends a fixed digit to a shared static entry and shows the entry in the pad's number field on
 * each tap.
 */
package dmi.byvejr.vejret;

import android.view.View;
import android.widget.TextView;

import dmi.byvejr.vejret.data.WeatherData;

/**
 * One digit key of the numberpads layout. The digit is appended to the shared entry and shown in
 * the pad's number field; the field's owner closes the pad once four digits are entered.
 */
public class NumberClickListener implements View.OnClickListener {

    private final String digit;
    private final View numberPad;

    public NumberClickListener(String digit, View numberPad) {
        this.digit = digit;
        this.numberPad = numberPad;
    }

    public void onClick(View v) {
        // The entry is static, so it outlives this listener and the pad; this method only appends
        // to it, e.g. "12" plus digit "3" gives "123".
        WeatherData.enteredNumberWidget = WeatherData.enteredNumberWidget + digit;
        ((TextView) numberPad.findViewById(R.id.number)).setText(WeatherData.enteredNumberWidget);
    }
}
