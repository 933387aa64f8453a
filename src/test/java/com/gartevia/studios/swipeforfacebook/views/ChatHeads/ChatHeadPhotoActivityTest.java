/*
 * One test opens ChatHeadPhotoActivity on a file URL holding a 40×30 PNG it writes to the cache.
 * It waits up to 10 s for the image to show as a bitmap and checks the shape is kept. Then it
 * checks the copy menu item puts the URL on the clipboard and the share item starts a chooser
 * around a text intent carrying the URL.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadPhotoActivityTest {

    @Test
    public void showsTheImageAndCopiesAndSharesItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40×30 bitmap is enough, since only the image's proportions are checked.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String imageUrl = "file://" + file.getAbsolutePath();

        // As UrlRouter.openChatHeadPhoto opens it.
        Intent open = new Intent(app, ChatHeadPhotoActivity.class).putExtra("imageUrl", imageUrl);
        ChatHeadPhotoActivity photo = Robolectric.buildActivity(ChatHeadPhotoActivity.class, open).setup().get();
        ImageView view = photo.findViewById(R.id.fullSizedImage);
        // The drawable may be set only after setup returns, so the looper is pumped until a bitmap
        // appears or 10 s pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Cross-multiplying accepts any scaling that keeps 4:3; shown at 80×60, 40·60 = 30·80 =
        // 2400.
        assertEquals(40 * shown.getHeight(), 30 * shown.getWidth());

        assertTrue(shadowOf(photo).clickMenuItem(R.id.action_copy_url));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(imageUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(shadowOf(photo).clickMenuItem(R.id.action_share_url));
        // Share starts a chooser whose EXTRA_INTENT is the actual share intent, which carries the
        // URL as its text.
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(imageUrl, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
