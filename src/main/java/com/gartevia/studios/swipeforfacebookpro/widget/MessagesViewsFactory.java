/*
 * Supplies rows for a messages collection widget from the list stored in WidgetPrefs, loaded in
 * the constructor and again in onDataSetChanged, then read by getCount and getViewAt. Each row
 * takes its title, description and timestamp from a MessageItem, text and background colors from
 * WidgetCustomizer for the current widget theme, a background chosen by read state, and a click
 * fill-in intent from WidgetHelper. The sender picture is fetched while the call waits, and only
 * when image blocking is off and messaging client 0 is selected.
 */
package com.gartevia.studios.swipeforfacebookpro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.pojo.MessageItem;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetCustomizer;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetPrefs;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class MessagesViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Swapped for a new list on every reload rather than edited in place.
     */
    private ArrayList<MessageItem> messages = new ArrayList<>();
    private Context context = null;

    public MessagesViewsFactory(Context context) {
        this.context = context;
        messages = WidgetPrefs.getMessagesList(context);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        messages = WidgetPrefs.getMessagesList(context);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Built fresh for each position, so every branch below must set the image view's
        // visibility itself.
        RemoteViews messageItem = new RemoteViews(context.getPackageName(), R.layout.widget_message_item);

        messageItem.setTextViewText(R.id.widget_message_title, messages.get(position).getTitle());
        messageItem.setTextColor(R.id.widget_message_title, WidgetCustomizer.getColorTextPrimary(context));

        messageItem.setTextColor(R.id.widget_message_description, WidgetCustomizer.getColorTextSecondary(context));
        messageItem.setTextColor(R.id.widget_message_timestamp, WidgetCustomizer.getColorTextAccent(context));

        messageItem.setTextViewText(R.id.widget_message_description, messages.get(position).getDescription());
        messageItem.setTextViewText(R.id.widget_message_timestamp, messages.get(position).getTimestamp());


        //Background colors
        if (messages.get(position).getIsRead()) {
            // Both backgrounds come from the widget theme; under themes 11 and 12 read rows are
            // transparent while unread rows get colorSemiBlue.
            messageItem.setInt(R.id.widget_message_background, "setBackgroundColor", WidgetCustomizer.getColorItemRead(context));
        } else {
            messageItem.setInt(R.id.widget_message_background, "setBackgroundColor", WidgetCustomizer.getColorItemUnread(context));
        }


        // The host merges this with the collection's pending-intent template, so a tap carries
        // this message's data.
        messageItem.setOnClickFillInIntent(R.id.widget_message_background, WidgetHelper.generateMessagesFillIntent(context, messages.get(position)));

        // Image blocking takes priority over the client setting: when on, the view is hidden and
        // nothing is downloaded.
        if(WidgetPrefs.getIsImageBlockEnabled(context)) {
            messageItem.setInt(R.id.widget_message_image, "setVisibility", View.GONE);
        } else {
            // Only client 0 shows pictures; any other value hides the view, so client 1, for
            // example, gives a row with no image.
            if (WidgetPrefs.getMessagingClient(context) == 0) {
                messageItem.setInt(R.id.widget_message_image, "setVisibility", View.VISIBLE);

                if (messages.get(position).getImageUrl() != null) {
                    Bitmap image = null;
                    try {
                        // into(SIZE_ORIGINAL, SIZE_ORIGINAL) asks for the full-size bitmap and
                        // get() blocks until it arrives; widget factory calls run off the main
                        // thread, so the wait does not freeze the UI. An exception is logged and
                        // leaves image null.
                        image = Glide.with(context)
                                .load(messages.get(position).getImageUrl())
                                .asBitmap()
                                .error(R.mipmap.ic_launcher_messages)
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get();
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e("Widget", "Error retrieving large icon from " + messages.get(position).getImageUrl(), e);
                    }
                    // A failed download and a missing URL both end with the launcher icon.
                    if (image != null) {
                        messageItem.setImageViewBitmap(R.id.widget_message_image, image);
                    } else {
                        messageItem.setImageViewResource(R.id.widget_message_image, R.mipmap.ic_launcher_messages);
                    }
                } else {
                    messageItem.setImageViewResource(R.id.widget_message_image, R.mipmap.ic_launcher_messages);
                }

            } else {
                messageItem.setInt(R.id.widget_message_image, "setVisibility", View.GONE);
            }
        }

        return  messageItem;

    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Rows use their position as the item id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
