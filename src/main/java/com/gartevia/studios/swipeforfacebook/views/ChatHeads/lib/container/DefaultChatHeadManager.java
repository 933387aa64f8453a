/*
 * Keeps the heads' state in a few fields and draws it by setting each head's translation inside
 * the overlay frame and by resizing or moving the overlay window. Adding, removing, selecting,
 * switching arrangement and ending a drag all end in layout(). layout() reads chatHeads, selected,
 * attached, maximized and the stack position, then applies them and attaches or detaches pages
 * through the adapter. Each head has its own DragListener, and all of them change this shared
 * state. addChatHead calls the adapter at once, so setViewAdapter has to come before the first
 * head is added.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.container;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHead;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHeadController;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHeadViewAdapter;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement.MaximizedArrangement;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement.MinimizedArrangement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one head per key in an OverlayChatHeadContainer and lays them out for the current
 * arrangement: minimized, a stack at a screen edge; maximized, a row at the top with the selected
 * head's page (from the ChatHeadViewAdapter) below it. Heads are dragged; dropping one on the
 * close target at the bottom removes it (maximized, unless sticky) or the whole stack (minimized).
 * Heads move without animation.
 */
public class DefaultChatHeadManager<T extends Serializable> implements ChatHeadController<T> {

    private final Context context;
    private final OverlayChatHeadContainer container;
    private final FrameLayout contentHolder;
    private final ImageView closeTarget;
    /**
     * List order is row order when maximized. Index i sits at x = margin + i * (headSize +
     * margin).
     */
    private final List<ChatHead<T>> chatHeads = new ArrayList<>();
    /**
     * A 56 dp head and an 8 dp margin, in pixels.
     */
    private final int headSize;
    private final int margin;
    private final int touchSlop;
    private ChatHeadViewAdapter<T> viewAdapter;
    /** The head on top of the stack, whose page shows when maximized. */
    private ChatHead<T> selected;
    /** The head whose page is in contentHolder now. */
    private ChatHead<T> attached;
    private boolean maximized;
    /**
     * Screen position, in pixels, of the small window that holds the minimized stack. It starts at
     * the left edge, a quarter of the way down the screen.
     */
    private float stackX;
    private float stackY;

    public DefaultChatHeadManager(Context context, OverlayChatHeadContainer container) {
        this.context = context;
        this.container = container;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, density 2 gives headSize 112 px and margin 16 px.
        headSize = Math.round(56 * metrics.density);
        margin = Math.round(8 * metrics.density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        stackY = metrics.heightPixels / 4f;

        contentHolder = new FrameLayout(context);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Leaves room for the row of heads above the page: one head plus a margin on each side.
        contentParams.topMargin = headSize + 2 * margin;
        contentHolder.setVisibility(View.GONE);
        // The frame draws children added later on top of earlier ones. The page is added first,
        // then the close target, then the heads, so a dragged head is drawn over both.
        container.getFrame().addView(contentHolder, contentParams);

        closeTarget = new ImageView(context);
        closeTarget.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeTarget.setVisibility(View.GONE);
        container.getFrame().addView(closeTarget, new FrameLayout.LayoutParams(headSize, headSize));

        container.setOnBackListener(() -> setArrangement(MinimizedArrangement.class, null));
    }

    public void setViewAdapter(ChatHeadViewAdapter<T> viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public List<ChatHead<T>> getChatHeads() {
        return chatHeads;
    }

    @Override
    public ChatHead<T> addChatHead(T key, boolean isSticky, boolean animated, String imageUrl) {
        // An equal key returns the existing head untouched. Its sticky flag and image are not
        // updated, and layout is not run again.
        ChatHead<T> existing = findChatHeadByKey(key);
        if (existing != null) return existing;

        final ChatHead<T> chatHead = new ChatHead<>(context, key, isSticky);
        chatHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key, imageUrl));
        chatHead.setOnClickListener(v -> onChatHeadClicked(chatHead));
        // DragListener consumes every touch, so the click listener runs only through its
        // performClick on a tap without a drag.
        chatHead.setOnTouchListener(new DragListener(chatHead));
        chatHeads.add(chatHead);
        container.getFrame().addView(chatHead, new FrameLayout.LayoutParams(headSize, headSize));
        // The first head becomes selected. Later heads are added above it, so the selected head is
        // raised again to stay on top of the stack, where every head shares one position.
        if (selected == null) selected = chatHead;
        else selected.bringToFront();
        layout();
        return chatHead;
    }

    @Override
    public ChatHead<T> findChatHeadByKey(T key) {
        for (ChatHead<T> chatHead : chatHeads) {
            // Matches by equals, so two distinct but equal keys stand for one head.
            if (chatHead.getKey().equals(key)) return chatHead;
        }
        return null;
    }

    @Override
    public void bringToFront(ChatHead<T> chatHead) {
        // Selecting also decides which page layout() attaches while maximized.
        selected = chatHead;
        chatHead.bringToFront();
        layout();
    }

    /** Any class other than MaximizedArrangement (or a subclass) minimizes. */
    @Override
    public void setArrangement(Class<?> arrangement, Bundle extras) {
        // The extras are not used. ChatHeadEvent is a subclass of MinimizedArrangement, so it
        // minimizes.
        maximized = MaximizedArrangement.class.isAssignableFrom(arrangement);
        layout();
    }

    /** Asks the adapter for the head's icon again, with a new image URL. */
    public void updateChatHeadImage(T key, String imageUrl) {
        ChatHead<T> chatHead = findChatHeadByKey(key);
        if (chatHead != null) chatHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key, imageUrl));
    }

    private void removeChatHead(ChatHead<T> chatHead) {
        // The head leaves the list before the adapter's removeView is called.
        chatHeads.remove(chatHead);
        container.getFrame().removeView(chatHead);
        // Clearing attached stops layout() from calling detachView on a head that is being
        // removed.
        if (attached == chatHead) attached = null;
        // The new selection is the last head left in the list. With heads [a, b, c] and b
        // selected, removing b selects c.
        if (selected == chatHead) selected = chatHeads.isEmpty() ? null : chatHeads.get(chatHeads.size() - 1);
        viewAdapter.removeView(chatHead.getKey(), chatHead, contentHolder);
        layout();
    }

    private void onChatHeadClicked(ChatHead<T> chatHead) {
        if (!maximized) setArrangement(MaximizedArrangement.class, null);
        else if (chatHead == selected) setArrangement(MinimizedArrangement.class, null);
        else bringToFront(chatHead);
    }

    /**
     * Applies the current state. With no heads the window shrinks to size 0 but stays added. When
     * maximized it is full screen with heads in a row. Otherwise it is one head-sized window at
     * the stack position.
     */
    private void layout() {
        if (chatHeads.isEmpty()) {
            container.setSmall(Math.round(stackX), Math.round(stackY), 0);
        } else if (maximized) {
            container.setFullScreen(true);
            for (int i = 0; i < chatHeads.size(); i++) {
                ChatHead<T> chatHead = chatHeads.get(i);
                // With headSize 112 and margin 16, the head at i = 2 goes to x = 16 + 2 * 128 =
                // 272.
                chatHead.setTranslationX(margin + i * (headSize + margin));
                chatHead.setTranslationY(margin);
                chatHead.setAlpha(chatHead == selected ? 1f : 0.6f);
            }
            contentHolder.setVisibility(View.VISIBLE);
            // The adapter is called only when the selection has changed since the last attach, so
            // repeated layouts do not attach the same page again.
            if (attached != selected) {
                if (attached != null) viewAdapter.detachView(attached.getKey(), attached, contentHolder);
                attached = selected;
                viewAdapter.attachView(selected.getKey(), selected, contentHolder);
            }
        } else {
            if (attached != null) {
                viewAdapter.detachView(attached.getKey(), attached, contentHolder);
                attached = null;
            }
            contentHolder.setVisibility(View.GONE);
            for (ChatHead<T> chatHead : chatHeads) {
                // The window itself sits at the stack position and is one head in size, so every
                // head sits at the frame origin, one on top of another.
                chatHead.setTranslationX(0);
                chatHead.setTranslationY(0);
                chatHead.setAlpha(1f);
            }
            container.setSmall(Math.round(stackX), Math.round(stackY), headSize);
        }
    }

    private DisplayMetrics screen() {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Compares top-left corners and counts a drop within one head size. Target at (484, 1696) and
     * head at (500, 1700) gives a distance of about 16.5 px, which is over the target.
     */
    private boolean isOverCloseTarget(ChatHead<T> chatHead) {
        float dx = chatHead.getTranslationX() - closeTarget.getTranslationX();
        float dy = chatHead.getTranslationY() - closeTarget.getTranslationY();
        return Math.hypot(dx, dy) < headSize;
    }

    /** Moves one head when maximized, the whole stack when minimized (in screen coordinates). */
    private class DragListener implements View.OnTouchListener {

        private final ChatHead<T> chatHead;
        private float downX, downY, startX, startY;
        private boolean dragging;

        DragListener(ChatHead<T> chatHead) {
            this.chatHead = chatHead;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // The stack's screen position is used when minimized. At the first move the
                    // window becomes full screen, so a translation there equals a screen position.
                    startX = maximized ? chatHead.getTranslationX() : stackX;
                    startY = maximized ? chatHead.getTranslationY() : stackY;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Below the touch slop nothing moves, and a release is treated as a tap.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        // The minimized window grows to full screen without focus so the stack can
                        // be dragged anywhere. The maximized window is already full screen.
                        if (!maximized) container.setFullScreen(false);
                        // Centred horizontally, two head sizes above the bottom. A 1080 px wide
                        // screen with headSize 112 gives x = 484.
                        closeTarget.setTranslationX((screen().widthPixels - headSize) / 2f);
                        closeTarget.setTranslationY(screen().heightPixels - 2 * headSize);
                        closeTarget.setVisibility(View.VISIBLE);
                    }
                    if (dragging) {
                        if (maximized) {
                            chatHead.setTranslationX(startX + dx);
                            chatHead.setTranslationY(startY + dy);
                        } else {
                            // Every head moves together because the whole stack is being dragged.
                            for (ChatHead<T> stacked : chatHeads) {
                                stacked.setTranslationX(startX + dx);
                                stacked.setTranslationY(startY + dy);
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        view.performClick();
                        return true;
                    }
                    dragging = false;
                    closeTarget.setVisibility(View.GONE);
                    if (isOverCloseTarget(chatHead)) {
                        if (!maximized) {
                            // Iterates over a copy because removeChatHead changes chatHeads.
                            // layout has already run inside each removal.
                            for (ChatHead<T> stacked : new ArrayList<>(chatHeads)) removeChatHead(stacked);
                            return true;
                        } else if (!chatHead.isSticky()) {
                            removeChatHead(chatHead);
                            return true;
                        }
                    } else if (!maximized) {
                        // The stack snaps to the nearer side, at the height it was dropped.
                        stackX = chatHead.getTranslationX() + headSize / 2f < screen().widthPixels / 2f ? 0 : screen().widthPixels - headSize;
                        // Clamped so the whole head stays on screen vertically.
                        stackY = Math.max(0, Math.min(chatHead.getTranslationY(), screen().heightPixels - headSize));
                    }
                    // Restores the small window when minimized, or row slots when maximized, so a
                    // maximized head dragged anywhere except onto the target returns to its place.
                    layout();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    closeTarget.setVisibility(View.GONE);
                    // The stack position is not updated here, so the stack returns to where it was
                    // before the drag.
                    layout();
                    return true;
            }
            return false;
        }
    }
}
