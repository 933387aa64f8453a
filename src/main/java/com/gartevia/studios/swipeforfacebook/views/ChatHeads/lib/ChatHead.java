package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

/**
 * One floating head, keyed by T. A sticky head is not removed on its own by dropping it on the
 * close target; it goes only with the whole stack.
 */
public class ChatHead<T extends Serializable> extends ImageView {

    private final T key;
    private final boolean sticky;

    public ChatHead(Context context, T key, boolean sticky) {
        super(context);
        this.key = key;
        this.sticky = sticky;
    }

    public T getKey() {
        return key;
    }

    public boolean isSticky() {
        return sticky;
    }
}
