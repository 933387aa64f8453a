/*
 * Shows a single-image picker sheet and passes the result to ChatHeadService, then finishes. It
 * requires a "url" extra, which becomes the messages URL sent back to the service; without it the
 * activity finishes at once. Picking an image sends its URI string, while dismissing the sheet
 * sends an empty string. Either way the service opens the head maximized and answers its pending
 * file chooser.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.views.picker.ImagePickerSheet;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class ChatHeadUploadActivity extends AppCompatActivity {

    /**
     * Replaced by the "url" extra in onCreate before the picker is shown.
     */
    private String messagesUrl = "https://m.facebook.com/messages";

    private void showPhotoPicker() {

        ImagePickerSheet.Builder builder = new ImagePickerSheet.Builder(this);
        builder.setOnImagesSelectedListener(new ImagePickerSheet.OnImagesSelectedListener() {
            @Override
            public void onImagesSelected(ArrayList<Uri> images) {
                // Only the first URI is forwarded, and an empty selection forwards nothing.
                if (!images.isEmpty()) {
                    forwardToService(images.get(0));
                }
            }
        });
        builder.setOnDismissListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // A cancelled pick still forwards, with no image, so the service can answer the
                // pending chooser with null.
                forwardToService(null);
            }

            @Override
            public void onDragStateChanged(int state) {

            }
        });
        // Multi-select is combined with a limit of one image, which the title's "(1)" echoes.
        builder.setMultiSelect(true);
        builder.setMaxCount(1);
        builder.setGravity(49);
        builder.setTitle(getString(R.string.action_select_photos) + " (1)");
        builder.setConfirmText(R.string.dialog_confirm);
        builder.setTitleBackgroundColor(R.color.BLACK);
        builder.setBackgroundColor(R.color.BLACK);

        ImagePickerSheet picker = builder.build();
        picker.show(getSupportFragmentManager());
    }

    /**
     * The service reads "url", "shouldOpen" and "mediaUri" from this intent, so the head for
     * messagesUrl opens maximized. The activity then finishes with the same transition used on
     * entry.
     */
    private void forwardToService(Uri uri) {
        Intent chatHeadIntent = new Intent(this, ChatHeadService.class);
        chatHeadIntent.putExtra("theme", -1);
        chatHeadIntent.putExtra("url", messagesUrl);
        chatHeadIntent.putExtra("shouldOpen", true);

        // An empty string (a cancelled pick) clears the service's media URI.
        chatHeadIntent.putExtra("mediaUri", (uri != null) ? uri.toString() : "");
        // From Android O the service must be started as a foreground service, and ChatHeadService
        // calls startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(chatHeadIntent);
        } else {
            startService(chatHeadIntent);
        }
        finish();
        overridePendingTransition(R.anim.stay, R.anim.stay);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.stay, R.anim.stay);
        setContentView(R.layout.activity_chat_head_upload);

        // change status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.getDarkTextColor(this));
        }

        // A missing "url" means there is no head to return to, so the activity closes without
        // showing the picker.
        if (getIntent().getStringExtra("url") != null) {
            messagesUrl = getIntent().getStringExtra("url");
            showPhotoPicker();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.stay, R.anim.stay);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a finishing pause, not a temporary one, records the app as opened.
        if (isFinishing()) {
            Preferences.markAppOpenedNow(this);
        }
    }
}
