package com.gartevia.studios.swipeforfacebook.views.CustomTimePicker;

import android.content.Context;
import android.widget.TimePicker;

/**
 * The time picker view of TimePickerDialog, handed back to OnTimeSetListener.onTimeSet.
 */
public class mRadialPickerLayout extends TimePicker {

    public mRadialPickerLayout(Context context) {
        super(context);
    }
}
