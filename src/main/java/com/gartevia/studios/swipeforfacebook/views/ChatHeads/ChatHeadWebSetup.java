/*
 * Applies theme colours to a chat-head page: the pull-to-refresh spinner gets the primary colour,
 * and the page's theme style is removed before the theme CSS is injected again.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.container.DefaultChatHeadManager;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;

public class ChatHeadWebSetup {

    public static void setUp(ChatHeadService cha, WebView w, DefaultChatHeadManager cc, SwipeRefreshLayout r) {
        r.setColorSchemeColors(ThemeColors.getPrimaryColor(cha));

        PageScripts.removeThemeStyle(w);
        PageScripts.injectThemeCss(cha, w);
    }


}
