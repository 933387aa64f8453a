package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement;

/**
 * Arrangement key used before another screen opens over the heads: they collapse as in
 * MinimizedArrangement.
 */
public class ChatHeadEvent extends MinimizedArrangement {
}
