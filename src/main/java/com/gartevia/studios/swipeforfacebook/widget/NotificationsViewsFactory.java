/*
 * Feeds a home-screen collection widget with one row per stored notification. The constructor and
 * onDataSetChanged both replace the list with a filtered copy from UserPrefs2, and getCount and
 * getViewAt read that list, so positions handed to getViewAt refer to the list as of the last
 * reload. Each row gets HTML text, a timestamp, a background chosen by the entry's isVisible flag,
 * a tap intent built from its link, and an author picture that Glide loads while the call waits.
 */
package com.gartevia.studios.swipeforfacebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.util.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class NotificationsViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced as a whole on each reload rather than edited in place, so getCount and getViewAt
     * always read one consistent list.
     */
    private ArrayList<ContentText> notifications = new ArrayList<>();
    private Context context = null;

    public NotificationsViewsFactory(Context context) {
        this.context = context;
        notifications = getNotifications(context);
    }

    /**
     * The stored notifications without the "see more" entry the parser adds (it has no text).
     */
    private static ArrayList<ContentText> getNotifications(Context context) {
        ArrayList<ContentText> notifications = new ArrayList<>();
        // Entries with null text are dropped here, which lets getViewAt pass getText() to
        // Html.fromHtml without its own null check; for example, 21 stored entries with one
        // textless entry give a count of 20.
        for (ContentText notification : UserPrefs2.getNotifications(context)) {
            if (notification.getText() != null) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        // Runs when the widget host is told the data changed; swapping the reference means the
        // getCount and getViewAt calls that follow see the new entries.
        notifications = getNotifications(context);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // position runs from 0 to getCount() - 1; a fresh RemoteViews is built on every call, so
        // each property must be set on every path below.
        RemoteViews notificationItem = new RemoteViews(context.getPackageName(), R.layout.widget_notif_item);

        notificationItem.setTextViewText(R.id.widget_notif_description, Html.fromHtml(notifications.get(position).getText()));
        notificationItem.setTextColor(R.id.widget_notif_description, ThemeColors.getPopupColor(context));

        notificationItem.setTextColor(R.id.widget_notif_timestamp, ThemeColors.getContrastTextColor(context));
        notificationItem.setTextViewText(R.id.widget_notif_timestamp, notifications.get(position).getTimestamp());

        // Entries flagged visible get the theme's default color and the others get the blended
        // color, which sets the two kinds apart in the list.
        if (notifications.get(position).isVisible()) {
            notificationItem.setInt(R.id.widget_notif_background, "setBackgroundColor", ThemeColors.getDefaultColor(context));
        } else {
            notificationItem.setInt(R.id.widget_notif_background, "setBackgroundColor", ThemeColors.getBlendedColor(context));
        }

        // The host merges this fill-in intent with the pending-intent template set on the
        // collection view, so a tap opens this entry's own link.
        notificationItem.setOnClickFillInIntent(R.id.widget_notif_background, ActivityHelper.createStartIntent(notifications.get(position).getLink()));

        // The image view is shown on every row; only the picture it holds varies below.
        notificationItem.setInt(R.id.widget_notif_image, "setVisibility", View.VISIBLE);

        if (notifications.get(position).getAuthor() != null) {
            Bitmap image = null;
            try {
                // submit().get() blocks until Glide delivers the bitmap; the widget service calls
                // factory methods off the main thread, so the wait does not stall the UI. A
                // failure reported as an exception is logged and leaves image null.
                image = Glide.with(context)
                        .asBitmap()
                        .load(notifications.get(position).getAuthor())
                        .apply(RequestOptions.errorOf(R.mipmap.ic_facebook_logo))
                        .submit()
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e("Widget", "Error retrieving large icon from " + notifications.get(position).getAuthor(), e);
            }
            // Without a bitmap the row falls back to the logo, the same picture used when the
            // entry has no author.
            if (image != null) {
                notificationItem.setImageViewBitmap(R.id.widget_notif_image, image);
            } else {
                notificationItem.setImageViewResource(R.id.widget_notif_image, R.mipmap.ic_facebook_logo);
            }
        } else {
            notificationItem.setImageViewResource(R.id.widget_notif_image, R.mipmap.ic_facebook_logo);
        }


        return  notificationItem;

    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view while rows are built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
