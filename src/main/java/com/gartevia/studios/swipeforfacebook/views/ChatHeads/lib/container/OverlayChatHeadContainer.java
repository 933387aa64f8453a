package com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.container;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The overlay window that holds the heads, added through WindowManager (TYPE_APPLICATION_OVERLAY
 * from API 26, TYPE_PHONE before). It is either a small window around the minimized stack, which
 * leaves the rest of the screen to the apps below, or full screen (while maximized or dragging).
 */
public class OverlayChatHeadContainer {

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final FrameLayout frame;
    private Runnable backListener;
    private boolean added;

    @SuppressWarnings("deprecation")
    public OverlayChatHeadContainer(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        frame = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backListener != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) backListener.run();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(frame, params);
        added = true;
    }

    FrameLayout getFrame() {
        return frame;
    }

    /** Back while the window has focus (only when full screen and focusable). */
    void setOnBackListener(Runnable backListener) {
        this.backListener = backListener;
    }

    /** focusable lets the shown page take key input, Back included. */
    void setFullScreen(boolean focusable) {
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.flags = focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        update();
    }

    void setSmall(int x, int y, int size) {
        params.x = x;
        params.y = y;
        params.width = size;
        params.height = size;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        update();
    }

    private void update() {
        if (added) windowManager.updateViewLayout(frame, params);
    }

    public void destroy() {
        if (added) {
            added = false;
            windowManager.removeView(frame);
        }
    }
}
