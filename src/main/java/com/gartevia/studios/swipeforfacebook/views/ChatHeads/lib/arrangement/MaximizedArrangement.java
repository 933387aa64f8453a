package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement;

/**
 * Arrangement key: heads in a row at the top of the screen with the selected head's page below.
 * A tap on another head selects it; a tap on the selected head or Back minimizes.
 */
public class MaximizedArrangement {
}
