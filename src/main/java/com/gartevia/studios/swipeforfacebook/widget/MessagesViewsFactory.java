/*
 * Supplies the rows of a widget's messages list from the stored message items, loading each row's
 * image synchronously with Glide. The constructor and onDataSetChanged both replace items with
 * UserPrefs2.getMessages, and getCount and getViewAt read that list, so row positions refer to the
 * most recent load. getViewAt styles each row by the item's isLoggedIn state, attaches a fill-in
 * intent that merges with the list's click template, and picks an image by getUserId, falling back
 * to bundled icons when loading gives nothing.
 */
package com.gartevia.studios.swipeforfacebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.util.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Retrieves view data for the messages ListView
 */
public class MessagesViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced as a whole on each reload and never edited in place; the positions passed to
     * getViewAt index into it.
     */
    private ArrayList<AppSettings> items = new ArrayList<>();
    /**
     * Application context handed in by MessagesWidgetService, used here for resources,
     * preferences, theme colors and Glide.
     */
    private Context c = null;

    /**
     * Constructor
     * @param ctxt Context
     */
    public MessagesViewsFactory(Context ctxt) {
        c = ctxt;

        items = UserPrefs2.getMessages(c);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the list show the system's default loading row while getViewAt runs.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Any exception while the row is built, such as from a null account name when the span is
        // set up, is caught at the end, and the row then comes back null.
        try {
            RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.widget_message_item);

            // Runs after the RemoteViews is created; an empty list gives null here, and a position
            // past the end of a non-empty list throws and is caught below.
            if (getCount() <= 0) {
                return null;
            }

            // Set text colors
            row.setTextColor(R.id.widget_message_title, ThemeColors.getPopupColor(c));
            row.setTextColor(R.id.widget_message_description, ThemeColors.getContrastTextColor(c));
            row.setTextViewText(R.id.widget_message_description, items.get(position).getSessionToken());
            row.setTextViewText(R.id.widget_message_timestamp, items.get(position).getLang());

            // The title is styled by state: the isLoggedIn (read) branch uses normal weight and
            // the default background, the unread branch bold with the highlighted background.
            SpannableString string = new SpannableString(items.get(position).getAccountName());

            // Set text style and colors depending on the item's state
            if (items.get(position).isLoggedIn()) {
                // The span runs from 0 to the name's length, so a five-character name gets a span
                // of 0 to 5 and the weight covers the whole title.
                string.setSpan(new StyleSpan(Typeface.NORMAL), 0, items.get(position).getAccountName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.setTextViewText(R.id.widget_message_title, string);
                row.setInt(R.id.widget_message_background, "setBackgroundColor", ThemeColors.getDefaultColor(c));
                row.setTextColor(R.id.widget_message_timestamp, ThemeColors.getContrastTextColor(c));
            }
            else {
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, items.get(position).getAccountName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.setTextViewText(R.id.widget_message_title, string);
                row.setInt(R.id.widget_message_background, "setBackgroundColor", ThemeColors.getBlendedColor(c));
                row.setTextColor(R.id.widget_message_timestamp, ThemeColors.getPrimaryColor(c));
            }


            { // click
                // Set the fillInIntent for ListView items
                row.setOnClickFillInIntent(R.id.widget_message_background, ActivityHelper.createThreadIntent(c, items.get(position)));
            }

            // View image
            Bitmap img = null;

            // The user ID decides the image: the literal "group" or "fbImage" picks a bundled
            // icon, any other value is passed to Glide as the image source, and null skips loading
            // so the fallback below draws the logo.
            String item_id = items.get(position).getUserId();

            if (item_id != null) {
                if (item_id.equals("group") || item_id.equals("fbImage")) {
                    if (item_id.equals("group")) {
                        // With round images off, a group row loads nothing here and gets its plain
                        // group icon from the fallback below.
                        if (Preferences.isWidgetRoundImages(c)) {
                            RequestOptions options = new RequestOptions();
                            options.circleCrop();
                            try {
                                RequestBuilder<Bitmap> requestBuilder = Glide.with(c).asBitmap();
                                requestBuilder.load(R.mipmap.ic_facebook_group);
                                requestBuilder.apply(options);

                                // submit().get() blocks this thread until Glide finishes;
                                // getViewAt for widget lists runs off the main thread, which
                                // allows the wait.
                                img = requestBuilder.submit().get();
                            } catch (InterruptedException | ExecutionException e) {
                                Log.e("Widget", "Error showing group image", e);
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        try {
                            RequestOptions options = new RequestOptions();
                            if (Preferences.isWidgetRoundImages(c)) {
                                options.circleCrop();
                            }
                            RequestBuilder<Bitmap> requestBuilder = Glide.with(c).asBitmap();
                            requestBuilder.load(R.mipmap.ic_facebook_logo);
                            requestBuilder.apply(options);

                            img = requestBuilder.submit().get();
                        } catch (InterruptedException | ExecutionException e) {
                            Log.e("Widget", "Error showing fallback fb image", e);
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    try {
                        RequestOptions options = new RequestOptions();
                        // Integer.MIN_VALUE is Glide's marker for loading at the source's original
                        // size instead of a target size.
                        options.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
                        options.placeholder(R.mipmap.ic_facebook_logo);
                        if (Preferences.isWidgetRoundImages(c)) {
                            options.circleCrop();
                        }

                        RequestBuilder<Bitmap> requestBuilder = Glide.with(c).asBitmap();
                        requestBuilder.load(item_id);
                        // A load that fails with an exception from get() lands in the catch and
                        // leaves img null, so the fallback below runs.
                        requestBuilder.apply(RequestOptions.errorOf(R.mipmap.ic_facebook_logo));
                        requestBuilder.apply(options);

                        img = requestBuilder.submit().get();
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e("Widget", "Error retrieving large icon from " + item_id, e);
                        e.printStackTrace();
                    }
                }
            }

            // When no bitmap was produced, the fallback tries the bundled icon again with the
            // current rounding preference; if that also throws, it sets the icon by resource ID so
            // the row still gets an image.
            if (img != null) {
                row.setImageViewBitmap(R.id.widget_message_image, img);
            } else {
                if (item_id != null && item_id.equals("group")) {
                    try {
                        RequestOptions options = new RequestOptions();
                        if (Preferences.isWidgetRoundImages(c)) {
                            options.circleCrop();
                        }

                        RequestBuilder<Bitmap> requestBuilder = Glide.with(c).asBitmap();
                        requestBuilder.load(R.mipmap.ic_facebook_group);
                        requestBuilder.apply(options);

                        img = requestBuilder.submit().get();
                        row.setImageViewBitmap(R.id.widget_message_image, img);
                    } catch (Exception e) {
                        row.setImageViewResource(R.id.widget_message_image, R.mipmap.ic_facebook_group);
                    }
                } else {
                    try {
                        RequestOptions options = new RequestOptions();
                        if (Preferences.isWidgetRoundImages(c)) {
                            options.circleCrop();
                        }

                        RequestBuilder<Bitmap> requestBuilder = Glide.with(c).asBitmap();
                        requestBuilder.load(R.mipmap.ic_facebook_logo);
                        requestBuilder.apply(options);

                        img = requestBuilder.submit().get();
                        row.setImageViewBitmap(R.id.widget_message_image, img);
                    } catch (Exception e) {
                        row.setImageViewResource(R.id.widget_message_image, R.mipmap.ic_facebook_logo);
                    }
                }
            }
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Every row inflates widget_message_item, so one view type is enough.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // no-op
    }

    @Override
    public void onDataSetChanged() {
        // Runs when a provider calls notifyAppWidgetViewDataChanged for this list; the new list
        // replaces the old one before the host asks for rows again.
        items = UserPrefs2.getMessages(c);
    }

    @Override
    public void onDestroy() {

    }

}
