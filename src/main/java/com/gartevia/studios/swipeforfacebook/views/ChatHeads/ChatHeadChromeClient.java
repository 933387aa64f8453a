/*
 * Sends web page file-upload requests from a chat-head WebView to ChatHeadUploadActivity. When
 * storage permission is granted, onShowFileChooser keeps the page's result callback on the service
 * and, if a controller exists, switches it to the ChatHeadEvent arrangement and then starts the
 * activity. Without permission it returns false, and the WebView shows no chooser.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHeadController;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement.ChatHeadEvent;

public class ChatHeadChromeClient extends WebChromeClient {

    private final ChatHeadService service;
    private final ChatHeadController chatHeadController;
    private final WebView webView;
    private final String url;

    public ChatHeadChromeClient(ChatHeadService service, ChatHeadController chatHeadController, WebView webView, String url) {
        super();
        this.service =          service;
        this.chatHeadController = chatHeadController;
        this.webView =          webView;
        this.url =              url;
    }

    /**
     * Does nothing without a controller. The 500 ms delay lets the arrangement change begin before
     * the activity opens. FLAG_ACTIVITY_NEW_TASK is required because the launch comes from a
     * Service context.
     */
    public void openUploadActivity() {
        if (chatHeadController != null) {
            chatHeadController.setArrangement(ChatHeadEvent.class, (Bundle) null);
            // Not webView.postDelayed: minimizing detaches the WebView, which holds its posts.
            new Handler().postDelayed(() -> {
                final Intent uploadIntent = new Intent(service, ChatHeadUploadActivity.class);
                uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                uploadIntent.putExtra("url", url);
                service.startActivity(uploadIntent);
            }, 500);
        }
    }


    /* ======== We handle file choosing from here ======== */
    @Override
    public boolean onShowFileChooser(WebView wV, ValueCallback<Uri[]> uMsgArray, FileChooserParams fChP) {
        if (!Helpers.hasStoragePermission(service) || chatHeadController == null) {
            // Returning false tells the WebView that no chooser was shown for this request.
            return false;
        }
        openUploadActivity();
        // Stored on the service because the upload activity is separate from this client.
        service.uploadMessageArray = uMsgArray;
        return true;
    }


}
