package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement;

/**
 * Arrangement key: all heads in one stack at a screen edge, the selected one on top and no page
 * shown. The stack can be dragged, snaps to the nearer side, and a tap maximizes it.
 */
public class MinimizedArrangement {
}
