/*
 * Screen for editing the home-screen widget preferences held in WidgetPrefs. Each resume reads the
 * stored values into the summary texts, and one click listener routes every row tap by view id.
 * Most rows open a single-choice dialog: a tap only records the index in that row's selection
 * field, and the positive button saves it, then refreshes the widgets and, for some settings,
 * restarts the WidgetData service. Both buttons reset the field to -1, so the next dialog starts
 * unset. The toolbar menu sends a bug report or feedback through an email chooser.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.service.WidgetData;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.widget.DualWidgetProvider;
import com.gartevia.studios.swipeforfacebookpro.widget.WidgetHelper;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetPrefs;

import java.util.Arrays;

/**
 * Implements View.OnClickListener so that every row and the image switch can share one onClick
 * that tells them apart by view id.
 */
public class WidgetSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Labels for the sync-frequency dialog. Their order must match timeIntervalMillis, because a
     * label and its value share an index.
     */
    private final String[] timeIntervals = {"5 minutes", "15 minutes", "30 minutes", "1 hour", "2 hours", "3 hours", "6 hours", "12 hours"};
    /**
     * Intervals in milliseconds, each matching the label at the same index: index 0 is 5 × 60 ×
     * 1000 = 300000 and index 3 is 3600000, one hour. Boxed Integer is used so Arrays.asList gives
     * a list of values whose indexOf can find a stored millisecond value.
     */
    private final Integer[] timeIntervalMillis = {300000, 900000, 1800000, 3600000, 7200000, 10800000, 21600000, 43200000};

    LinearLayout widgetSyncFrequency;
    TextView widgetSyncFrequencyText;
    /**
     * Holds a millisecond value, not an index. The dialog code loads it from the stored frequency,
     * a tap replaces it, and -1 means nothing is pending.
     */
    private int SELECTED_INTERVAL = -1;

    LinearLayout widgetOpenNotifsWith;
    /**
     * Array positions are the values WidgetPrefs stores for this setting, so reordering entries
     * changes what saved preferences mean.
     */
    private CharSequence[] notifOpenOptions = {"Swipe for Facebook Pro", "Facebook", "Browser/Other"};
    TextView widgetOpenNotifsWithText;
    /**
     * Index picked in the open-notifications dialog, or -1 when the user has tapped nothing since
     * the last button press.
     */
    private int SELCTED_OPEN_NOTIFS = -1;

    LinearLayout widgetOpenMessagesWith;
    /**
     * As with notifOpenOptions, the stored preference is an index into this array, so its order
     * must stay stable.
     */
    private CharSequence[] messageOpenOptions = {"Swipe for Facebook Pro", "Facebook", "Messenger", "Messenger Lite", "Disa", "Browser/Other"};
    TextView widgetOpenMessagesWithText;
    private int SELCTED_OPEN_MESSAGES = -1;

    LinearLayout widgetMessagingClient;
    /**
     * Choices for how messages are fetched. The stored messaging-client value indexes this array.
     */
    private CharSequence[] workarounds = {"Default", "Workaround (no images)"};
    TextView widgetMessagingClientText;
    private int SELECTED_MESSAGING_CLIENT = -1;

    LinearLayout widgetTheme;
    /**
     * Index picked in the theme dialog, or -1. No summary text shows the theme, so only the dialog
     * reads the stored value.
     */
    private int SELECTED_WIDGET_THEME = -1;

    LinearLayout widgetDontShowImages;
    /**
     * Reflects the stored image-block flag. Tapping it, or its row, writes the flag back.
     */
    Switch widgetSwitchDontShowImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the lookups below because those views come from the layout this call
        // applies.
        AppCustomizer.setWidgetSettingsThemeAndLayout(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can be null if the applied theme gives no action bar, so the up
        // button and title are set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Widget Settings");
        }

        initializeLayout();
    }

    /**
     * Binds each settings row and registers this activity as its click listener. The summary texts
     * are filled later by loadSettings rather than here.
     */
    private void initializeLayout() {
        widgetSyncFrequency = (LinearLayout) findViewById(R.id.widget_sync_frequency);
        widgetSyncFrequency.setOnClickListener(this);
        widgetSyncFrequencyText = (TextView) findViewById(R.id.widget_sync_frequency_text);

        widgetOpenNotifsWith = (LinearLayout) findViewById(R.id.widget_open_notifs_with);
        widgetOpenNotifsWith.setOnClickListener(this);
        widgetOpenNotifsWithText = (TextView) findViewById(R.id.widget_open_notifs_with_text);

        widgetOpenMessagesWith = (LinearLayout) findViewById(R.id.widget_open_messages_with);
        widgetOpenMessagesWith.setOnClickListener(this);
        widgetOpenMessagesWithText = (TextView) findViewById(R.id.widget_open_messages_with_text);

        widgetMessagingClient = (LinearLayout) findViewById(R.id.widget_messaging_client);
        widgetMessagingClient.setOnClickListener(this);
        widgetMessagingClientText = (TextView) findViewById(R.id.widget_messaging_client_text);

        widgetTheme = (LinearLayout) findViewById(R.id.widget_theme);
        widgetTheme.setOnClickListener(this);

        widgetDontShowImages = (LinearLayout) findViewById(R.id.widget_dont_show_images);
        widgetDontShowImages.setOnClickListener(this);
        widgetSwitchDontShowImages = (Switch) findViewById(R.id.widget_switch_dont_show_images);
        // The switch gets its own listener, separate from its row, so a direct tap on it also
        // reaches the save branch in onClick.
        widgetSwitchDontShowImages.setOnClickListener(this);
    }

    /**
     * Settings are reloaded on every resume, not just at creation, so the summary texts match
     * stored values whenever the screen returns to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadSettings();
    }

    /**
     * Fills each summary text from WidgetPrefs. Every stored value must be a valid position: the
     * option reads index their arrays directly, and the frequency must equal one of the
     * timeIntervalMillis entries. Otherwise indexOf gives -1, and indexing timeIntervals with -1
     * throws.
     */
    private void loadSettings() {
        SELECTED_INTERVAL = WidgetPrefs.getWidgetSyncFrequency(this);
        // Reverse lookup from milliseconds to label: a stored 1800000 is found at index 2 in
        // timeIntervalMillis, so the label shown is timeIntervals[2], "30 minutes", after the
        // prefix.
        widgetSyncFrequencyText.setText(getResources().getString(R.string.settings_notif_frequency_prefix) + " " + timeIntervals[Arrays.asList(timeIntervalMillis).indexOf(SELECTED_INTERVAL)]);
        widgetOpenNotifsWithText.setText(notifOpenOptions[WidgetPrefs.getOpenNotificationsWith(this)]);
        widgetOpenMessagesWithText.setText(messageOpenOptions[WidgetPrefs.getOpenMessagesWith(this)]);
        // The label and the workaround message are joined with no separator, so any spacing has to
        // come from the string resource.
        widgetMessagingClientText.setText(workarounds[WidgetPrefs.getMessagingClient(this)]
                + getResources().getString(R.string.settings_messages_workaround_message));
        widgetSwitchDontShowImages.setChecked(WidgetPrefs.getIsImageBlockEnabled(this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation replaces the default exit transition. The
        // toolbar's up button also comes through here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.widget_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like the back key, including its slide animation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_bug) {
            // The message/rfc822 type narrows the chooser to apps that handle email. The body
            // carries device info from Helpers.getDeviceInfo.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@studio.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Swipe for Facebook Pro - Bug Report");
            intent.putExtra(Intent.EXTRA_TEXT, Helpers.getDeviceInfo(this));
            try {
                startActivity(Intent.createChooser(intent, "Submit Bug Report"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.action_feedback) {
            // Same email intent as the bug report, but with a different subject and no body.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@studio.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Swipe for Facebook Pro - Feedback");
            try {
                startActivity(Intent.createChooser(intent, "Send Feedback"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
            }
        }

        // The bug and feedback branches do not return early, so they also fall through to the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // SELECTED_INTERVAL is preloaded with the stored value so the current option starts
            // checked. Confirming without a tap therefore saves that same value again and restarts
            // the service.
            case R.id.widget_sync_frequency:
                SELECTED_INTERVAL = WidgetPrefs.getWidgetSyncFrequency(this);
                AlertDialog.Builder builderSF = new AlertDialog.Builder(this);
                builderSF.setSingleChoiceItems(timeIntervals, Arrays.asList(timeIntervalMillis).indexOf(SELECTED_INTERVAL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Converts the tapped position to milliseconds right away: tapping
                                // "2 hours" at index 4 stores 7200000.
                                SELECTED_INTERVAL = timeIntervalMillis[item];
                            }
                        });
                builderSF.setPositiveButton(getResources().getString(R.string.dialog_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The smallest listed interval is 60000 × 5 = 300000, so every
                                // real choice passes and only the -1 sentinel is rejected.
                                // Example: "1 hour" gives 3600000, which is saved, shown via index
                                // 3, and WidgetData is started so the new interval takes effect.
                                if (SELECTED_INTERVAL >= 60000 * 5) {
                                    WidgetPrefs.saveWidgetSyncFrequency(WidgetSettingsActivity.this, SELECTED_INTERVAL);
                                    widgetSyncFrequencyText.setText(getResources().getString(R.string.settings_notif_frequency_prefix) + " " + timeIntervals[Arrays.asList(timeIntervalMillis).indexOf(SELECTED_INTERVAL)]);
                                    startService(new Intent(WidgetSettingsActivity.this, WidgetData.class));
                                }
                                // Reset after either outcome so a later dialog does not reuse this
                                // choice.
                                SELECTED_INTERVAL = -1;
                                dialog.dismiss();
                            }
                        }
                );
                builderSF.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SELECTED_INTERVAL = -1;
                                dialog.dismiss();
                            }
                        }
                );
                builderSF.setTitle("Widget Sync Frequency");
                final AlertDialog dialogSF = builderSF.create();
                // Buttons exist only once the dialog is shown (getButton returns null before
                // that), so the cancel button is recolored in the show listener.
                dialogSF.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialogSF.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(WidgetSettingsActivity.this, R.color.colorGray));
                    }
                });
                dialogSF.show();
                break;

            case R.id.widget_open_notifs_with:
                AlertDialog.Builder openNotifsBuilder = new AlertDialog.Builder(this);
                openNotifsBuilder.setTitle("Open Notifications Using");
                // The stored index pre-checks the current option. A tap only records the position,
                // and nothing is saved until Apply.
                openNotifsBuilder.setSingleChoiceItems(notifOpenOptions, WidgetPrefs.getOpenNotificationsWith(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                SELCTED_OPEN_NOTIFS = item;
                            }
                        });
                openNotifsBuilder.setPositiveButton(getResources().getString(R.string.dialog_apply),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Still -1 when Apply is pressed without a tap, so the stored
                                // value stays as it is. The summary below is re-read from
                                // WidgetPrefs either way.
                                if (SELCTED_OPEN_NOTIFS >= 0) {
                                    WidgetPrefs.saveOpenNotificationsWith(WidgetSettingsActivity.this, SELCTED_OPEN_NOTIFS);
                                    // Existing widgets are redrawn so they use the new setting.
                                    WidgetHelper.updateAllWidgets(WidgetSettingsActivity.this);
                                }
                                SELCTED_OPEN_NOTIFS = -1;
                                dialog.dismiss();
                                // Reads back from storage instead of the local field, which has
                                // just been reset to -1.
                                widgetOpenNotifsWithText.setText(notifOpenOptions[WidgetPrefs.getOpenNotificationsWith(WidgetSettingsActivity.this)]);
                            }
                        }
                );
                openNotifsBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SELCTED_OPEN_NOTIFS = -1;
                                dialog.dismiss();
                            }
                        }
                );
                final AlertDialog openNotifsDialog = openNotifsBuilder.create();
                openNotifsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        openNotifsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(WidgetSettingsActivity.this, R.color.colorGray));
                    }
                });
                openNotifsDialog.show();
                break;

            case R.id.widget_open_messages_with:
                AlertDialog.Builder openMessagesBuilder = new AlertDialog.Builder(this);
                openMessagesBuilder.setTitle("Open Messages Using");
                // Same pattern as the notifications dialog, but it indexes messageOpenOptions and
                // saves through saveOpenMessagesWith.
                openMessagesBuilder.setSingleChoiceItems(messageOpenOptions, WidgetPrefs.getOpenMessagesWith(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                SELCTED_OPEN_MESSAGES = item;
                            }
                        });
                openMessagesBuilder.setPositiveButton(getResources().getString(R.string.dialog_apply),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A -1 here means no option was tapped, so nothing is written and
                                // no widget update happens.
                                if (SELCTED_OPEN_MESSAGES >= 0) {
                                    WidgetPrefs.saveOpenMessagesWith(WidgetSettingsActivity.this, SELCTED_OPEN_MESSAGES);
                                    WidgetHelper.updateAllWidgets(WidgetSettingsActivity.this);
                                }
                                SELCTED_OPEN_MESSAGES = -1;
                                dialog.dismiss();
                                widgetOpenMessagesWithText.setText(messageOpenOptions[WidgetPrefs.getOpenMessagesWith(WidgetSettingsActivity.this)]);
                            }
                        }
                );
                openMessagesBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SELCTED_OPEN_MESSAGES = -1;
                                dialog.dismiss();
                            }
                        }
                );
                final AlertDialog openMessagesDialog = openMessagesBuilder.create();
                openMessagesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        openMessagesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(WidgetSettingsActivity.this, R.color.colorGray));
                    }
                });
                openMessagesDialog.show();
                break;

            case R.id.widget_messaging_client:
                AlertDialog.Builder messagingClientBuilder = new AlertDialog.Builder(this);
                messagingClientBuilder.setTitle("Fetch Messages Using");
                // The stored messaging-client index pre-checks the current fetch mode.
                messagingClientBuilder.setSingleChoiceItems(workarounds, WidgetPrefs.getMessagingClient(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                SELECTED_MESSAGING_CLIENT = item;
                            }
                        });
                messagingClientBuilder.setPositiveButton(getResources().getString(R.string.dialog_apply),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Besides refreshing the widgets, a changed fetch mode restarts
                                // WidgetData. The frequency dialog restarts it too, but the
                                // open-with settings do not.
                                if (SELECTED_MESSAGING_CLIENT >= 0) {
                                    WidgetPrefs.saveMessagingClient(WidgetSettingsActivity.this, SELECTED_MESSAGING_CLIENT);
                                    WidgetHelper.updateAllWidgets(WidgetSettingsActivity.this);
                                    startService(new Intent(WidgetSettingsActivity.this, WidgetData.class));
                                }
                                SELECTED_MESSAGING_CLIENT = -1;
                                dialog.dismiss();
                                // Rebuilds the summary the same way loadSettings does, from the
                                // stored index plus the workaround message.
                                widgetMessagingClientText.setText(workarounds[WidgetPrefs.getMessagingClient(WidgetSettingsActivity.this)] + getResources().getString(R.string.settings_messages_workaround_message));
                            }
                        }
                );
                messagingClientBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SELECTED_MESSAGING_CLIENT = -1;
                                dialog.dismiss();
                            }
                        }
                );
                final AlertDialog messagingClientDialog = messagingClientBuilder.create();
                messagingClientDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        messagingClientDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(WidgetSettingsActivity.this, R.color.colorGray));
                    }
                });
                messagingClientDialog.show();
                break;

            case R.id.widget_theme:
                AlertDialog.Builder builderTheme = new AlertDialog.Builder(this);
                builderTheme.setTitle("Widget Theme");
                // Appended to most theme labels below. As an empty string it leaves them
                // unchanged.
                String donateSuffix = "";
                // Theme position equals the stored theme value: index 0 is the first entry and
                // index 12 the last, so entries must only ever be added at the end.
                final CharSequence[] appThemes = {
                        "Facebook Blue",
                        "Material Dark",
                        "AMOLED Black",
                        "YouTube Red" + donateSuffix,
                        "Whatsapp Green" + donateSuffix,
                        "LINE Lime Green" + donateSuffix,
                        "Keep Yellow" + donateSuffix,
                        "Twitter Cyan" + donateSuffix,
                        "Viber Purple" + donateSuffix,
                        "Reddit Slate" + donateSuffix,
                        "Ribbon Pink" + donateSuffix,
                        "Transparent Light" + donateSuffix,
                        "Transparent Dark" + donateSuffix
                };

                builderTheme.setSingleChoiceItems(appThemes, WidgetPrefs.getWidgetTheme(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                SELECTED_WIDGET_THEME = item;
                            }
                        });
                builderTheme.setPositiveButton(getResources().getString(R.string.dialog_apply),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // An applied theme redraws all widgets through WidgetHelper. It
                                // also sends an explicit broadcast with the action
                                // "onNotifTabClick" straight to DualWidgetProvider, so that
                                // provider receives it in addition to the general update.
                                if (SELECTED_WIDGET_THEME >= 0) {
                                    WidgetPrefs.saveWidgetTheme(WidgetSettingsActivity.this, SELECTED_WIDGET_THEME);
                                    WidgetHelper.updateAllWidgets(WidgetSettingsActivity.this);
                                    Intent updateDualWidget = new Intent(WidgetSettingsActivity.this, DualWidgetProvider.class);
                                    updateDualWidget.setAction("onNotifTabClick");
                                    sendBroadcast(updateDualWidget);
                                }
                                SELECTED_WIDGET_THEME = -1;
                                dialog.dismiss();
                            }
                        }
                );
                builderTheme.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SELECTED_WIDGET_THEME = -1;
                                dialog.dismiss();
                            }
                        }
                );
                final AlertDialog themeDialog = builderTheme.create();
                themeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        // Same recoloring as the other dialogs, but through the Resources color
                        // lookup instead of ContextCompat.
                        themeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorGray));
                    }
                });
                themeDialog.show();
                break;

            // Tapping the row flips the switch, then runs the switch's click listener so the save
            // happens in one place.
            case R.id.widget_dont_show_images:
                widgetSwitchDontShowImages.toggle();
                // callOnClick only invokes the listener and does not toggle, which is why toggle()
                // comes first. Without it the flag would be saved unchanged.
                widgetSwitchDontShowImages.callOnClick();
                break;

            // Reached from a direct tap, where the switch has already changed its state, or
            // through the row. In both cases isChecked holds the new value to save.
            case R.id.widget_switch_dont_show_images:
                WidgetPrefs.saveIsImageBlockEnabled(this, widgetSwitchDontShowImages.isChecked());
                WidgetHelper.updateAllWidgets(this);
                break;
        }
    }
}
