/*
 * Shows a rating prompt: an AlertDialog with a star bar and three buttons. Callers set options
 * through the chained setters and then call onAppLaunch. onAppLaunch counts launches in
 * SharedPreferences named after the package and shows the dialog once the count reaches the given
 * number, unless the stored disabled flag is set. On the positive button, low ratings go to
 * feedback and high ones to the store; positive and neutral set the disabled flag, and negative
 * resets the count to zero.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import rate.dialog.listeners.FeedbackListener;
import rate.dialog.listeners.RatingListener;

import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;

/**
 * Simple Android App rating dialog.
 */
public class RateAppDialog implements DialogInterface.OnClickListener {

    private boolean storeRatingDisabled = false;
    /**
     * Ratings at or above this value go to the store on OK and lower ones go to feedback; the
     * default is 4, and setStoreThreshold changes it.
     */
    private int storeThreshold = 4;

    private String supportEmail;
    private String title = null;
    private String message = null;
    private String positiveLabel;
    private String negativeLabel;
    private String neutralLabel;
    private int tintColor;

    private FeedbackListener feedbackListener;
    private RatingListener ratingListener;

    private AppCompatRatingBar ratingBar;
    private TextView textContent;
    private View dialogView;
    private final SharedPreferences prefs;
    private final Context context;

    private AlertDialog dialog;

    public RateAppDialog(Context context, String supportEmail) {
        this.context = context;
        // This is the package-named preferences file in mode 0, the same one disableRatingPrompt
        // writes the disabled flag to.
        this.prefs = context.getSharedPreferences(context.getPackageName(), 0);
        this.supportEmail = supportEmail;
    }

    private void buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeColors.getDialogTheme(context));
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rating, null);
        // The default title and message are used only when no setter supplied one, and they are
        // stored back into the fields.
        if (title == null) title = "Rate this app";
        if (message == null) message = "How much do you love our app?";
        textContent = dialogView.findViewById(R.id.text_content);
        textContent.setText(message);
        textContent.setTextColor(ThemeColors.getIconColor(context));
        ratingBar = dialogView.findViewById(R.id.ratingBar);
        if (Build.VERSION.SDK_INT >= 21) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(ThemeColors.getPrimaryColor(context)));
        }
        ratingBar.setOnRatingBarChangeListener(
            new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (storeRatingDisabled && rating >= storeThreshold) {
                        openStore();
                        if (ratingListener != null) {
                            ratingListener.onRatingSelected((int) ratingBar.getRating());
                        }
                    }
                }
            });
        // Tints layers 1 and 2 of the rating bar's LayerDrawable with SRC_ATOP and leaves layer 0
        // as it is.
        if (tintColor != -1) {
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(1).setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

        // All three buttons report back to this object's onClick; null labels fall back to Not
        // Now, Ok and Never.
        builder
            .setTitle(title)
            .setView(dialogView)
            .setNegativeButton((negativeLabel == null ? "Not Now" : negativeLabel), this)
            .setPositiveButton((positiveLabel == null ? "Ok" : positiveLabel), this)
            .setNeutralButton((neutralLabel == null ? "Never" : neutralLabel), this);
        dialog = builder.create();
    }

    /**
     * Sets the flag that showRatingDialogIfNeeded checks; nothing in this class clears it, so once
     * set the dialog no longer shows.
     */
    private void disableRatingPrompt() {
        SharedPreferences.Editor editor = context.getSharedPreferences(
            context.getPackageName(), 0).edit();
        editor.putBoolean("disabled", true);
        editor.apply();
    }

    private void openStore() {
        String appPackage = context.getPackageName();
        try {
            // Tries the market URI first; if no activity can handle it, the Google Play web page
            // for the same package opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + appPackage)));
        } catch (ActivityNotFoundException exception) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                ".com/store/apps/details?id=" + appPackage)));
        }
    }

    private void sendFeedbackEmail() {
        // Builds a mail addressed to supportEmail, with the package name in the subject and an
        // empty body, offered through a chooser.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/email");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        email.putExtra(Intent.EXTRA_SUBJECT, "App Report (" + context.getPackageName() + ")");
        email.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(Intent.createChooser(email, "Send mail..."));
    }

    private void showRatingDialogIfNeeded() {
        if (!prefs.getBoolean("disabled", false)) {
            buildDialog();
            dialog.show();
        }
    }

    public RateAppDialog setTintColor(int color) {
        tintColor = color;
        return this;
    }

    public RateAppDialog setFeedbackListener(FeedbackListener listener) {
        feedbackListener = listener;
        return this;
    }

    public RateAppDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public RateAppDialog setStoreThreshold(int rating) {
        storeThreshold = rating;
        return this;
    }

    public RateAppDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public void onAppLaunch(int numOfAccess) {
        // Build the dialog
        buildDialog();

        // Show dialog if the user hasn't disabled it
        // and if it reached the number of accesses
        SharedPreferences.Editor editor = prefs.edit();
        // The stored count goes up by one on each call, e.g. with numOfAccess 5 and a stored 4 the
        // count becomes 5 and the dialog is offered.
        int appAccessCount = prefs.getInt("numOfAccess", 0) + 1;

        editor.putInt("numOfAccess", appAccessCount);
        editor.apply();

        if (appAccessCount >= numOfAccess) {
            // Show the dialog
            showRatingDialogIfNeeded();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive: a rating below storeThreshold goes to feedbackListener if one is set,
        // otherwise to a feedback mail; a rating at or above the threshold opens the store. Either
        // way the prompt is then disabled, and ratingListener, if set, gets the rating cut to a
        // whole number, e.g. 3.5 becomes 3.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            if (ratingBar.getRating() < storeThreshold) {
                if (feedbackListener == null) {
                    sendFeedbackEmail();
                } else {
                    feedbackListener.onFeedback((int) ratingBar.getRating());
                }
            } else {
                if (!storeRatingDisabled) {
                    openStore();
                }
            }
            disableRatingPrompt();
            if (ratingListener != null) {
                ratingListener.onRatingSelected((int) ratingBar.getRating());
            }
        }
        if (which == AlertDialog.BUTTON_NEUTRAL) {
            disableRatingPrompt();
        }
        // Not Now keeps the prompt enabled but resets the launch count to zero, so numOfAccess
        // more calls to onAppLaunch are needed before it shows again.
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("numOfAccess", 0);
            editor.apply();
        }
        // Only hides the dialog; the next onAppLaunch builds a new one in its place.
        this.dialog.hide();
    }
}
