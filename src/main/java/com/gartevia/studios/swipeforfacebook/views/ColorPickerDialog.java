/*
 * Builds the dialog from its arguments Bundle alone. ColorPickerBuilder fills the Bundle, build()
 * attaches it along with the listener, and onCreateDialog reads every setting back to make the
 * palette, the optional hex field and the buttons. selectedColor is the one piece of state
 * everything shares. Swatch taps, the hex field and restored state write it, and the positive
 * button and dismiss-on-select read it. The listener is held only in a field and is not part of
 * the saved state.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.thebluealliance.spectrum.SpectrumPalette;

/**
 * Colour swatch picker on an AndroidX AlertDialog, drawn with spectrum's SpectrumPalette. The
 * listener gets (true, colour) on the positive button (or on a swatch tap when the dialog dismisses
 * on selection) and (false, the starting colour) on the negative button. Dialog type 1 adds a field
 * for a custom hex colour; type 2 shows the swatches only.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface ColorPickerListener {
        void onColorSelected(boolean positive, @ColorInt int color);
    }

    private ColorPickerListener listener;
    /**
     * The current choice. It is saved in onSaveInstanceState, so a recreated dialog resumes from
     * it instead of from the starting colour.
     */
    @ColorInt
    private int selectedColor;

    public void setOnColorSelectedListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if no arguments were set, so the dialog has to come from the
        // builder or be given the same keys.
        final Bundle args = requireArguments();
        final Context context = requireContext();
        // A missing key reads as 0. The builder sets no starting colour unless setSelectedColor is
        // called.
        final int originalColor = args.getInt("selectedColor");
        selectedColor = savedInstanceState != null ? savedInstanceState.getInt("selectedColor", originalColor) : originalColor;

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        int padding = Helpers.dpToPx(context, 24);

        final SpectrumPalette palette = new SpectrumPalette(context);
        palette.setPadding(padding, padding, padding, padding);
        palette.setOutlineWidth(args.getInt("outlineWidth"));
        palette.setColors(args.getIntArray("colors"));
        palette.setSelectedColor(selectedColor);
        holder.addView(palette);

        // Any value other than 1, including the builder's default of 2, shows only the swatches.
        if (args.getInt("dialogType") == 1) {
            final EditText customColor = new EditText(context);
            customColor.setHint("#RRGGBB");
            customColor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, 0, padding, padding);
            holder.addView(customColor, params);
            customColor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String hex = s.toString().trim();
                    // The "#" is optional, so "ff5722" becomes "#ff5722", which has length 7 and
                    // is parsed.
                    if (!hex.startsWith("#"))
                        hex = "#" + hex;
                    // Only complete #RRGGBB or #AARRGGBB values are taken
                    if (hex.length() != 7 && hex.length() != 9)
                        return;
                    // Text of the right length that is not hex, such as "#zzzzzz", throws
                    // IllegalArgumentException. It is ignored and selectedColor keeps its last
                    // value.
                    try {
                        int color = Color.parseColor(hex);
                        // Without alpha the value is forced opaque, so "#80ff0000" is stored as
                        // 0xFFFF0000.
                        selectedColor = args.getBoolean("showAlpha") ? color : (color | 0xFF000000);
                        palette.setSelectedColor(selectedColor);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            });
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(holder);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, args.getInt("themeRes"));
        builder.setTitle(args.getCharSequence("title"));
        builder.setView(scrollView);
        builder.setPositiveButton(args.getCharSequence("positiveText"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onColorSelected(true, selectedColor);
            }
        });
        // Reports the colour the dialog opened with, not the last one tapped or typed.
        builder.setNegativeButton(args.getCharSequence("negativeText"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onColorSelected(false, originalColor);
            }
        });
        final AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so it is enabled or disabled
        // here rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(args.getBoolean("positiveEnabled"));
            }
        });

        palette.setOnColorSelectedListener(new SpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(@ColorInt int color) {
                selectedColor = color;
                // With dismissOnColorSelected, which the builder turns on by default, a tap
                // reports the colour as positive and closes the dialog. Without it, the tap only
                // updates selectedColor and waits for the positive button.
                if (args.getBoolean("dismissOnColorSelected")) {
                    if (listener != null)
                        listener.onColorSelected(true, selectedColor);
                    dismiss();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedColor", selectedColor);
    }

    public static class ColorPickerBuilder {
        private final Bundle args = new Bundle();
        private ColorPickerListener listener;

        /**
         * Defaults: the platform OK and Cancel labels, positive button enabled, dismiss on tap,
         * alpha kept, and swatches only.
         */
        public ColorPickerBuilder(Context context, int themeRes) {
            args.putInt("themeRes", themeRes);
            args.putCharSequence("positiveText", context.getString(android.R.string.ok));
            args.putCharSequence("negativeText", context.getString(android.R.string.cancel));
            args.putBoolean("positiveEnabled", true);
            args.putBoolean("dismissOnColorSelected", true);
            args.putBoolean("showAlpha", true);
            args.putInt("dialogType", 2);
        }

        public void setTitle(String title) {
            args.putCharSequence("title", title);
        }

        public void setColors(int[] colors) {
            args.putIntArray("colors", colors);
        }

        public void setSelectedColor(@ColorInt int color) {
            args.putInt("selectedColor", color);
        }

        public void setOutlineWidth(int width) {
            args.putInt("outlineWidth", width);
        }

        public void setDismissOnColorSelected(boolean dismiss) {
            args.putBoolean("dismissOnColorSelected", dismiss);
        }

        public void setPositiveButtonText(String text) {
            args.putCharSequence("positiveText", text);
        }

        public void setNegativeButtonText(String text) {
            args.putCharSequence("negativeText", text);
        }

        public void setPositiveEnabled(boolean enabled) {
            args.putBoolean("positiveEnabled", enabled);
        }

        public void setShowAlphaSlider(boolean show) {
            args.putBoolean("showAlpha", show);
        }

        public void setDialogType(int type) {
            args.putInt("dialogType", type);
        }

        /**
         * true picks type 1 (with the hex field) and false picks type 2.
         */
        public void setCustomEnabled(boolean enabled) {
            setDialogType(enabled ? 1 : 2);
        }

        public void setOnColorSelectedListener(ColorPickerListener listener) {
            this.listener = listener;
        }

        /**
         * The listener is set on the new instance directly, not through the Bundle.
         */
        public ColorPickerDialog build() {
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.setArguments(args);
            dialog.setOnColorSelectedListener(listener);
            return dialog;
        }
    }
}
