/*
 * Builds a platform TimePicker (through mRadialPickerLayout) inside an AlertDialog that a
 * DialogFragment owns. newInstance puts the start time and 24-hour flag into the arguments Bundle
 * and keeps the listener in a field. The setters add title, subtitle, button texts, theme and
 * accent colour to that same Bundle, so they must run after newInstance and before the dialog is
 * created. onCreateDialog reads everything back from the Bundle. OK reports the picker's hour and
 * minute with seconds fixed at 0, and Cancel only closes the dialog.
 */
package com.gartevia.studios.swipeforfacebook.views.CustomTimePicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Time picker dialog over the platform TimePicker. A platform DialogFragment, shown with
 * getFragmentManager(). OK hands the picked hour (0-23) and minute to the listener; seconds are 0.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int second);
    }

    /**
     * Kept only in memory, not in the arguments, so it is null when the system re-creates the
     * fragment; onCreateDialog then falls back to the activity if that activity implements the
     * interface.
     */
    private OnTimeSetListener listener;

    /**
     * Creates the arguments Bundle that every setter below writes into through getArguments(), so
     * those setters need a dialog made by this factory.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putInt("hourOfDay", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24HourMode", is24HourMode);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setSubtitle(String subtitle) {
        getArguments().putString("subtitle", subtitle);
    }

    /**
     * getInt gives 0 for a missing key, and 0 is also a valid colour int (transparent), so the
     * extra flag is what tells onCreateDialog whether to recolour the buttons at all.
     */
    public void setAccentColor(int color) {
        getArguments().putInt("accentColor", color);
        getArguments().putBoolean("hasAccentColor", true);
    }

    public void setThemeDark(boolean dark) {
        getArguments().putBoolean("themeDark", dark);
    }

    public void setOkText(String text) {
        getArguments().putString("okText", text);
    }

    public void setCancelText(String text) {
        getArguments().putString("cancelText", text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // After a re-creation the listener is the activity that shows the picker
        if (listener == null && getActivity() instanceof OnTimeSetListener)
            listener = (OnTimeSetListener) getActivity();

        final mRadialPickerLayout picker = new mRadialPickerLayout(getActivity());
        picker.setIs24HourView(args.getBoolean("is24HourMode"));
        // The hour is given in 0-23 form whatever the display mode; for example, 15 shows as 3 PM
        // in the 12-hour view.
        picker.setCurrentHour(args.getInt("hourOfDay"));
        picker.setCurrentMinute(args.getInt("minute"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), args.getBoolean("themeDark") ?
                AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("subtitle"));
        builder.setView(picker);
        // The two-argument getString uses the default only when the key is absent, so the system's
        // OK label shows unless setOkText ran.
        builder.setPositiveButton(args.getString("okText", getString(android.R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus takes in a value still being typed into the picker's fields
                // before the hour and minute are read.
                picker.clearFocus();
                if (listener != null)
                    listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute(), 0);
            }
        });
        // A null click listener makes Cancel just dismiss the dialog, without calling
        // OnTimeSetListener.
        builder.setNegativeButton(args.getString("cancelText", getString(android.R.string.cancel)), null);
        final AlertDialog dialog = builder.create();
        if (args.getBoolean("hasAccentColor")) {
            // The dialog's buttons exist only once it is shown, so the recolouring waits for
            // onShow rather than running right after create().
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(args.getInt("accentColor"));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(args.getInt("accentColor"));
                }
            });
        }
        return dialog;
    }
}
