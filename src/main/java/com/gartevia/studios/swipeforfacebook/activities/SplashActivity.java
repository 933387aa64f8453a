/*
 * Shows a launch screen, then opens the main activity. On create it migrates state based on the
 * stored app version string and loads theme color strings into colors. It then takes one of three
 * paths: no splash, where main starts at once; a logo splash, where main starts after 500 ms; or,
 * when the stored version is "1.0", an intro screen whose switches write notification, chat-head
 * and sponsored-post preferences and whose login button starts main. Every start of main goes
 * through launchMainDelayed, which then finishes this activity. Row taps are routed through the
 * matching switch, so each preference has a single write path.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.ThemeAdapter2;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemePresets;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.Calendar;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    TextView helloText, themeText, notifsText, chatheadsText, adblockText, copyrightText, versionText;
    View introBg;
    CardView introCard;
    SwitchCompat notifsSwitch, chatheadsSwitch, adblockSwitch;
    /**
     * Theme color strings parsed with Color.parseColor. applyThemeColors reads indexes 0, 1, 2 and
     * 6 through 10, so there must be at least eleven entries. Set in onCreate before any view is
     * styled.
     */
    public String[] colors;

    /**
     * Posts the start of main on a Handler after delayMillis, so 0 still runs it on a later
     * message. The isFinishing check skips the launch if this activity is already closing by then,
     * for example after back was pressed during the delay. The slide transition is used only while
     * the splash is enabled, and finish removes this screen from the back stack.
     */
    private void launchMainDelayed(int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                Intent intent = Helpers.createMainActivityIntent(SplashActivity.this);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (UserPrefs.getSplashScreenEnabled(SplashActivity.this))
                    SplashActivity.this.overridePendingTransition(com.jude.swipbackhelper.R.anim.slide_in_right, R.anim.slide_out_left);
                SplashActivity.this.finish();
            }
        }, delayMillis);
    }

    private void setupViews() {
        helloText = findViewById(R.id.splash_hello);
        // Character.toChars returns a surrogate pair for code points above 0xFFFF, so the prefix
        // is built as a String rather than a single char.
        helloText.setText(new String(Character.toChars(0x1F603)) + " " + getResources().getString(R.string.splash_hello));

        themeText = findViewById(R.id.splash_settings_theme_text);
        notifsText = findViewById(R.id.splash_settings_notifs_text);
        chatheadsText = findViewById(R.id.splash_settings_chatheads_text);
        adblockText = findViewById(R.id.splash_settings_adblock_text);
        copyrightText = findViewById(R.id.splash_copyright);

        copyrightText.setText("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Acme Apps");
        versionText = findViewById(R.id.splash_app_version);
        versionText.setText(getResources().getString(R.string.app_name) + " 9.0.1");

        introBg = findViewById(R.id.splash_intro_bg);
        introCard = findViewById(R.id.splash_intro_card);

        final View logoTextView = findViewById(R.id.logo_text);
        final View logoHolder = findViewById(R.id.logo_holder_helper);
        final View splashIntro = findViewById(R.id.splash_intro);

        // Timed reveal: at 2200 ms the logo is hidden and the intro background is shown, and 200
        // ms later, 2400 ms after setup, the intro panel appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                logoTextView.setVisibility(View.GONE);
                logoHolder.setVisibility(View.GONE);
                introBg.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashIntro.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        }, 2200);

        findViewById(R.id.splash_login).setOnClickListener(this);

        findViewById(R.id.splash_settings_theme_bg).setOnClickListener(this);

        findViewById(R.id.splash_settings_notifs_bg).setOnClickListener(this);
        notifsSwitch = findViewById(R.id.splash_settings_notifs);

        // For these users the chat-head preference is forced off and its row is hidden. The switch
        // is still looked up, so applyThemeColors can tint it without a null field, but it gets no
        // click listener.
        if (Helpers.isEuropeanUser(this)) {
            Preferences.setChatHeadsEnabled(SplashActivity.this, false);
            findViewById(R.id.splash_settings_chatheads_bg).setVisibility(View.GONE);
            chatheadsSwitch = findViewById(R.id.splash_settings_chatheads);
        } else {
            findViewById(R.id.splash_settings_chatheads_bg).setOnClickListener(this);
            chatheadsSwitch = findViewById(R.id.splash_settings_chatheads);
            // A choice already stored is kept; until one is made, the switch starts unchecked.
            Preferences.setChatHeadsEnabled(this, Preferences.getPreferences(this).getBoolean("isChatHeadsEnabled", false));
            chatheadsSwitch.setChecked(Preferences.isChatHeadsEnabled(SplashActivity.this));
            chatheadsSwitch.setOnClickListener(this);
        }

        findViewById(R.id.splash_settings_adblock_bg).setOnClickListener(this);
        adblockSwitch = findViewById(R.id.splash_settings_adblock);

        // A choice already stored is kept; until one is made, both preferences are off. The
        // combined switch below is checked only when both are true.
        notifsSwitch.setChecked(Preferences.isNotifsEnabled(SplashActivity.this) && Preferences.isMessagesEnabled(SplashActivity.this));
        notifsSwitch.setOnClickListener(this);

        adblockSwitch.setChecked(Preferences.isSponsoredPostsHidden(SplashActivity.this));
        adblockSwitch.setOnClickListener(this);

        // Called last because it colors the text views, card and switches assigned above.
        applyThemeColors();
    }

    /**
     * Content and bar colors apply on every path. The other views exist only in the intro layout,
     * which is used when the stored version is "1.0", so for any other version the method returns
     * before touching them.
     */
    public void applyThemeColors(){
        ThemeUtils.setContentBackground(this, Color.parseColor(colors[0]));
        ThemeUtils.setStatusBarColor(this, Color.parseColor(colors[9]));
        ThemeUtils.setNavigationBarColor(this, Color.parseColor(colors[10]));

        String ver = Preferences.getAppVersion(SplashActivity.this);
        if(!ver.equals("1.0")) return;

        ImageView logoText = findViewById(R.id.logo_text);
        logoText.setColorFilter(Color.parseColor(colors[2]));

        introBg.setBackgroundColor(Color.parseColor(colors[8]));
        introCard.setCardBackgroundColor(Color.parseColor(colors[7]));

        helloText.setTextColor(Color.parseColor(colors[6]));
        themeText.setTextColor(Color.parseColor(colors[6]));
        notifsText.setTextColor(Color.parseColor(colors[6]));
        chatheadsText.setTextColor(Color.parseColor(colors[6]));
        adblockText.setTextColor(Color.parseColor(colors[6]));
        versionText.setTextColor(Color.parseColor(colors[6]));
        copyrightText.setTextColor(Color.parseColor(colors[6]));

        ThemeUtils.tintSwitch(notifsSwitch, Color.parseColor(colors[1]));
        ThemeUtils.tintSwitch(chatheadsSwitch, Color.parseColor(colors[1]));
        ThemeUtils.tintSwitch(adblockSwitch, Color.parseColor(colors[1]));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resource lookups for this activity go through the context returned by localeHelper.wrap.
        super.attachBaseContext(MyApplication.localeHelper.wrap(newBase));
    }

    public void showThemePicker() {
        final Dialog r = new Dialog(this, ThemeColors.getDialogTheme(SplashActivity.this));
        // Width fills the screen and height wraps the content. getWindow can return null, hence
        // the check.
        if (r.getWindow() != null) r.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        r.setContentView(R.layout.dialog_recycler_themes);
        r.setCanceledOnTouchOutside(true);
        r.setCancelable(true);
        r.show();

        // Runs after show. findViewById on the dialog works once setContentView has run.
        ThemeUtils.applyViewBackground(this, r.findViewById(R.id.root_themes_dialog));

        RecyclerView rv = r.findViewById(R.id.recycler_themes);
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        RecyclerView.Adapter adapter = new ThemeAdapter2(this, r, ThemePresets.getPresets());
        rv.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each row background toggles its switch and then calls callOnClick, which runs this
        // listener again with the switch id but does not toggle. A direct tap on a switch is
        // already toggled by the time onClick runs. Either way the preference is written in the
        // switch case, from isChecked.
        switch (view.getId()) {
            case R.id.splash_settings_theme_bg:
                showThemePicker();
                break;
            case R.id.splash_settings_chatheads_bg:
                chatheadsSwitch.toggle();
                chatheadsSwitch.callOnClick();
                break;
            case R.id.splash_settings_chatheads:
                Preferences.setChatHeadsEnabled(SplashActivity.this, chatheadsSwitch.isChecked());
                break;
            case R.id.splash_settings_notifs_bg:
                notifsSwitch.toggle();
                notifsSwitch.callOnClick();
                break;
            case R.id.splash_settings_notifs:
                // One switch drives both the notification and message preferences, matching the
                // combined check in setupViews.
                Preferences.setNotifsEnabled(SplashActivity.this, notifsSwitch.isChecked());
                Preferences.setMessagesEnabled(SplashActivity.this, notifsSwitch.isChecked());
                break;
            case R.id.splash_settings_adblock_bg:
                adblockSwitch.toggle();
                adblockSwitch.callOnClick();
                break;
            case R.id.splash_settings_adblock:
                Preferences.setSponsoredPostsHidden(SplashActivity.this, adblockSwitch.isChecked());
                break;
            case R.id.splash_login:
                // The intro path never schedules a launch in onCreate, so this button is its only
                // way to the main activity.
                launchMainDelayed(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays 0 when the splash is disabled, so main starts with no layout set on this activity.
        int delay = 0;

        // ver is dereferenced without a null check, so the stored version must be non-null. "1.0"
        // gets legacy bar colors and a sync update. Any other value except "9.0.1" resets cache
        // state and prefers the top feed; a value starting with "7." also gets legacy bar colors,
        // and one not starting with "9." also runs the sync update. For example, "8.3" resets,
        // prefers top feed and syncs, while "9.0.0" only resets and prefers top feed.
        final String ver = Preferences.getAppVersion(SplashActivity.this);
        if (ver.equals("1.0")) {
            ThemeUtils.applyLegacyBarColors(SplashActivity.this);
            Helpers.updateSyncState(SplashActivity.this);
        } else if (!ver.equals("9.0.1")){
            Helpers.resetCacheState(SplashActivity.this);
            Preferences.setTopFeedPreferred(SplashActivity.this, true);
            if (ver.startsWith("7."))
                ThemeUtils.applyLegacyBarColors(SplashActivity.this);
            if (!ver.startsWith("9."))
                Helpers.updateSyncState(SplashActivity.this); // Only run if upgrading from versions below 9.x.
        }
        // Read before either layout path below indexes into it.
        colors = ThemeHelper.getThemeColorNames(SplashActivity.this);

        ThemeHelper.applySplashTheme(SplashActivity.this);

        if (Preferences.getDeviceUserAgent(SplashActivity.this) == null || !ver.equals("9.0.1"))
            Preferences.getAppLanguage(SplashActivity.this);

        if (UserPrefs.getSplashScreenEnabled(SplashActivity.this)) {
            delay = 500;
            // Only "1.0" gets the intro layout. Returning here skips launchMainDelayed, so the
            // screen stays until login is tapped.
            if (ver.equals("1.0")) {
                setContentView(R.layout.activity_splash_new);
                setupViews();
                return;
            } else {
                // Logo splash: tint the logo with colors[2] and apply content and bar colors,
                // since applyThemeColors returns early for this version. Then fall through to a
                // 500 ms launch.
                setContentView(R.layout.activity_splash);
                ImageView t = findViewById(R.id.text_logo);
                t.setColorFilter(Color.parseColor(colors[2]));
                applyThemeColors();
            }
        }

        launchMainDelayed(delay);
    }
}
