package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib;

import android.os.Bundle;

import java.io.Serializable;

/**
 * What a head's page clients may ask of the heads: add one, find one, select one and switch the
 * arrangement (MinimizedArrangement, MaximizedArrangement or ChatHeadEvent).
 */
public interface ChatHeadController<T extends Serializable> {

    /** Returns the existing head when one has this key. */
    ChatHead<T> addChatHead(T key, boolean isSticky, boolean animated, String imageUrl);

    ChatHead<T> findChatHeadByKey(T key);

    void bringToFront(ChatHead<T> chatHead);

    void setArrangement(Class<?> arrangement, Bundle extras);
}
