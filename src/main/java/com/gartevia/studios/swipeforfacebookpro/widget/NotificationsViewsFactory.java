package com.gartevia.studios.swipeforfacebookpro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.pojo.NotificationItem;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetCustomizer;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetPrefs;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class NotificationsViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private ArrayList<NotificationItem> notifications = new ArrayList<>();
    private Context context = null;

    public NotificationsViewsFactory(Context context) {
        this.context = context;
        notifications = WidgetPrefs.getNotificationList(context);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        notifications = WidgetPrefs.getNotificationList(context);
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

        RemoteViews notificationItem = new RemoteViews(context.getPackageName(), R.layout.widget_notif_item);

        notificationItem.setTextViewText(R.id.widget_notif_description, Html.fromHtml(notifications.get(position).getDescription()));
        notificationItem.setTextColor(R.id.widget_notif_description, WidgetCustomizer.getColorTextPrimary(context));

        notificationItem.setTextColor(R.id.widget_notif_timestamp, WidgetCustomizer.getColorTextSecondary(context));
        notificationItem.setTextViewText(R.id.widget_notif_timestamp, notifications.get(position).getTimestamp());

        if (notifications.get(position).getIsRead()) {
            notificationItem.setInt(R.id.widget_notif_background, "setBackgroundColor", WidgetCustomizer.getColorItemRead(context));
        } else {
            notificationItem.setInt(R.id.widget_notif_background, "setBackgroundColor", WidgetCustomizer.getColorItemUnread(context));
        }

        notificationItem.setOnClickFillInIntent(R.id.widget_notif_background, WidgetHelper.generateNotifsFillIntent(context, notifications.get(position).getLink()));

        if(WidgetPrefs.getIsImageBlockEnabled(context)) {
            notificationItem.setInt(R.id.widget_notif_image, "setVisibility", View.GONE);
        } else {
            notificationItem.setInt(R.id.widget_notif_image, "setVisibility", View.VISIBLE);

            if (notifications.get(position).getImageUrl() != null) {
                Bitmap image = null;
                try {
                    image = Glide.with(context)
                            .load(notifications.get(position).getImageUrl())
                            .asBitmap()
                            .error(R.mipmap.ic_launcher_messages)
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e("Widget", "Error retrieving large icon from " + notifications.get(position).getImageUrl(), e);
                }
                if (image != null) {
                    notificationItem.setImageViewBitmap(R.id.widget_notif_image, image);
                } else {
                    notificationItem.setImageViewResource(R.id.widget_notif_image, R.mipmap.ic_launcher_messages);
                }
            } else {
                notificationItem.setImageViewResource(R.id.widget_notif_image, R.mipmap.ic_launcher_messages);
            }
        }


        return  notificationItem;

    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
