/*
 * Turns scraped HTML from the mobile site into NotificationItem and MessageItem lists, saves them
 * through WidgetPrefs and refreshes the home-screen widgets. Notifications are read with CSS
 * selectors. Messages come from one of two parsers: one reads table rows of the basic page, the
 * other splits raw page text on class-name markers. Each getFirst method runs its full list
 * builder, so it has the same saving and widget side effects, and then returns the head of the
 * list or null. A message list is saved only when the messaging-client preference matches its
 * parser, but widgets are refreshed either way.
 */
package com.gartevia.studios.swipeforfacebookpro.pojo;

import android.content.Context;
import android.text.Html;

import com.gartevia.studios.swipeforfacebookpro.widget.WidgetHelper;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetPrefs;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PojoHelper {

    public static ArrayList<NotificationItem> getNotifsList(Context context, Element notifs) {
        // Each matching div is one notification. An empty selection still produces an empty list,
        // which is saved and pushed to the widgets.
        Elements notificationElements = notifs.select("div.touchable-notification");
    //Im getting a couple notifications and them Im parsing them into Pojo objects
        ArrayList<NotificationItem> notifications = new ArrayList<>();

        for (Element element : notificationElements) {
            NotificationItem notification = new NotificationItem();

            String notifTime = element.select("span.mfss.fcg").text();
            notification.setTimestamp(notifTime);

            // The timestamp text is removed from the element's full text, so "X liked your photo 5
            // mins" with time "5 mins" gives "X liked your photo " (the trailing space stays).
            notification.setDescription(element.text().replace(notifTime, ""));

            String style = element.select("i.img.l.profpic").attr("style");
            String imageUrl = null;
            try {
                imageUrl = style.substring(style.indexOf("https://"), style.indexOf(")")).replace("\"", "");
            }
            catch (Exception e) {}
            notification.setImageUrl(imageUrl);

            notification.setLink(element.select("a.touchable").attr("href"));

            // A parent class containing "aclb" marks the notification as unread.
            notification.setIsRead(!element.parent().className().contains("aclb"));

            notifications.add(notification);
        }

    //I save the notifications for later use on the widget list
        WidgetPrefs.saveNotificationList(context, notifications);

    //Update widgets
        WidgetHelper.updateNotificationWidget(context);
        WidgetHelper.updateDualWidget(context);

        return notifications;
    }

    public static NotificationItem getFirstNotification(Context context, Element notifs) {
        ArrayList<NotificationItem> notifications = getNotifsList(context, notifs);

        if (notifications != null && !notifications.isEmpty()) {
            return notifications.get(0);
        }
        else {
            return null;
        }
    }

    public static ArrayList<MessageItem> getMessagesWorkaroundList(Context context, Document document) {
        // Each table with class "bo" is handled as one conversation.
        Elements messageElements = document.select("table.bo");

    //Im getting a couple messages and them Im parsing them into Pojo objects
        ArrayList<MessageItem> messages = new ArrayList<>();

        for (Element element : messageElements) {
            MessageItem message = new MessageItem();

            // Each table needs at least three h3 elements (title, preview, time) and one anchor.
            // Otherwise an exception ends the whole call.
            message.setTitle(element.select("h3").first().text());
            message.setDescription(element.select("h3").get(1).text());
            message.setTimestamp(element.select("h3").get(2).text());
            message.setImageUrl(null);
            message.setIsRead(element.className().contains("e"));
            // The href is relative, so the basic host is prefixed.
            message.setLink("https://mbasic.facebook.com"+element.select("a").first().attr("href"));

            messages.add(message);
        }

        // This parser saves only when the messaging client is 1, so it does not overwrite the list
        // from the other parser.
        if (WidgetPrefs.getMessagingClient(context) == 1) WidgetPrefs.saveMessagesList(context, messages);

    //Update widgets
        WidgetHelper.updateMessagesWidget(context);
        WidgetHelper.updateDualWidget(context);

        return messages;
    }

    public static MessageItem getFirstMessageWorkaround(Context context, Document document) {
        ArrayList<MessageItem> messages = getMessagesWorkaroundList(context, document);

        if (messages != null && !messages.isEmpty()) {
            return messages.get(0);
        }
        else {
            return null;
        }
    }

    public static ArrayList<MessageItem> getMessagesList(Context context, Document document) {
        String documentString = Html.fromHtml(document.html()).toString();
        int threadListIndex = documentString.indexOf("threadlist_rows");
        // Without the "threadlist_rows" marker the method returns early, and nothing is saved or
        // refreshed.
        if (threadListIndex < 0) return new ArrayList<>();
        String preparedString = documentString.substring(threadListIndex);

        String delims = "_55wp";
        // Segment 0 is the text before the first thread, so the loop skips it; each later segment
        // is one thread.
        String[] messagesElements = preparedString.split(delims);

    //Im getting a couple messages and them Im parsing them into Pojo objects
        ArrayList<MessageItem> messages = new ArrayList<>();

        for (int i = 0; i < messagesElements.length; i++) {
            if (i > 0) {

                MessageItem message = new MessageItem();
                String messageElement = messagesElements[i];

                message.setTitle(getTitle(messageElement));
                message.setImageUrl(getImageUrl(messageElement));
                message.setDescription(getDescription(messageElement));
                message.setUserId(getUserId(messageElement));
                message.setTimestamp(getTimestamp(messageElement));
                message.setIsRead(!messageElement.contains("aclb"));

                messages.add(message);
            }
        }

        if (WidgetPrefs.getMessagingClient(context) == 0) WidgetPrefs.saveMessagesList(context, messages);

    //Update widgets
        WidgetHelper.updateMessagesWidget(context);
        WidgetHelper.updateDualWidget(context);

        return messages;
    }

    public static MessageItem getFirstMessage(Context context, Document document) {
        ArrayList<MessageItem> messages = getMessagesList(context, document);

        if (messages != null && !messages.isEmpty()) {
            return messages.get(0);
        }
        else {
            return null;
        }
    }

/*
*   Getters that extract single fields from a raw message element
* */
    private static String getMessagePart(String messageElement, int index) {
        // Within a thread segment, part 0 holds the user id, part 1 the image, part 2 the title
        // and preview, and part 3 the timestamp. A segment with fewer parts throws, and nothing
        // catches it.
        String[] parts = messageElement.split("_5xu4");

        return parts[index];
    }

    private static String getTitle(String messageElement) {
        String part = getMessagePart(messageElement, 2);

        part = processTextToUTF8(part);

        part = part.substring(part.indexOf("<strong>"));

        // The title runs from the first "<strong>" to "<span>" if present, else to "</strong>", so
        // "<strong>Sam</strong>" gives "Sam". A missing "<strong>" makes substring throw.
        if (part.contains("<span>"))
        part = part.substring(0, part.indexOf("<span>")).replace("<strong>", "");
        else
        part = part.substring(0, part.indexOf("</strong>")).replace("<strong>", "");

        return part;
    }

    private static String getImageUrl(String messageElement) {
        String part = getMessagePart(messageElement, 1);

        part = part.substring(part.lastIndexOf("url&quot;") + 1, part.indexOf("&quot;)")).replace("\\", "").replace("\"", "");
        part = part.replace("&amp;", "&");
        part = part.replace("u0025","%");

        // Any text left before the first "https" is dropped.
        part = part.substring(part.indexOf("https"));

        return part;
    }

    private static String getTimestamp(String messageElement) {
        String part = getMessagePart(messageElement, 3);

        part = processTextToUTF8(part);

        // With `timestamp">3 hrs</abbr>` this yields "3 hrs".
        part = part.substring(part.indexOf("timestamp\">")).replace("timestamp\">", "");
        part = part.substring(0, part.indexOf("<"));

        return part;
    }

    private static String getDescription(String messageElement) {
        String part = getMessagePart(messageElement, 2);

        part = processTextToUTF8(part);

        // Newlines become <br/> so that Html.fromHtml keeps the line breaks. The loop below then
        // trims one trailing character on each pass while the text ends with the line separator.
        part = part.substring(part.indexOf("<span"), part.lastIndexOf("</span>")).replace("\n" , "<br/>");

        part = Html.fromHtml(part).toString();

        String newLine = System.getProperty("line.separator");
        while (part.endsWith(newLine)) {
            part = part.substring(0, part.length() - 1);
        }

        return part;
    }

    private static String getUserId(String message) {
        String part = getMessagePart(message, 0);

        // There are two id layouts: "other_user_fbid_thread_fbid_123\"" gives "123", and
        // "other_user_fbid_123thread_fbid" gives the text between the markers. Anything else gives
        // an empty string.
        if (part.contains("other_user_fbid_thread_fbid_")) {
            part = part.substring(part.indexOf("other_user_fbid_thread_fbid_"));
            part = part.replace("other_user_fbid_thread_fbid_", "");
            part = part.substring(0, part.indexOf("\\\""));
        } else if (part.contains("other_user_fbid_") && part.contains("thread_fbid")) {
            part = part.substring(part.indexOf("other_user_fbid_"), part.indexOf("thread_fbid"));
            part = part.replace("other_user_fbid_", "");
            part = part.replace("thread_fbid", "");
        } else {
            part = "";
        }

        return part;
    }

/*
*   Unescapes Java-style escape sequences in the text
* */
    private static String processTextToUTF8(String part) {
        try {
            part = StringEscapeUtils.unescapeJava(part);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return part;
    }

}
