package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * Supplies each head's icon and the page shown below the row of heads while that head is
 * selected. attachView adds the view to parent itself; detachView takes it out but keeps it;
 * removeView ends it when the head is removed (after the head has left the manager's list).
 */
public interface ChatHeadViewAdapter<T> {

    View attachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void detachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void removeView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    Drawable getChatHeadDrawable(T key, String imageUrl);
}
