package com.gartevia.studios.swipeforfacebook;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.evernote.android.job.JobManager;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.service.SyncJobCreator;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Locale;

/**
 * Application class: sets up the sync jobs, the notification channels and the remote-config
 * defaults, and holds the app-wide state the screens share.
 */
public class MyApplication extends Application {

    private static Context appContext;
    private static int openActivityCount = 0;

    /**
     * Index of the page shown now in UserPrefs2's navigation list. Callers read it under several
     * names; it never goes below 0.
     */
    public static int currentIndex = 0;

    /**
     * Wraps a context in the app language (Preferences.getAppLanguage). Callers use it under
     * several names.
     */
    public static final LocaleHelper localeHelper = new LocaleHelper();
    public static final LocaleHelper contextWrapper = localeHelper;
    public static final LocaleHelper contextHelper = localeHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        JobManager.create(this).addJobCreator(new SyncJobCreator());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("com.gartevia.studios.swipeforfacebook.notifications",
                    getString(R.string.all_notifications), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel("com.gartevia.studios.swipeforfacebook.messages",
                    getString(R.string.all_messages), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("com.gartevia.studios.swipeforfacebook.chatheads",
                    getString(R.string.action_chatheads), NotificationManager.IMPORTANCE_LOW));
        }

        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                openActivityCount++;
            }

            public void onActivityDestroyed(Activity activity) {
                openActivityCount--;
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Activities created and not yet destroyed.
     */
    public static int getOpenActivityCount() {
        return openActivityCount;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static int getHistoryIndex() {
        return currentIndex;
    }

    public static int getNavigationIndex() {
        return currentIndex;
    }

    public static int getPeekCount() {
        return currentIndex;
    }

    public static int getPeekDepth() {
        return currentIndex;
    }

    /**
     * A page was closed: back to the page under it.
     */
    public static void onPageClosed() {
        currentIndex = Math.max(0, currentIndex - 1);
    }

    public static void resetHistory() {
        onPageClosed();
    }

    public static class LocaleHelper {

        public Context wrap(Context context) {
            Locale locale = Helpers.parseLocale(Preferences.getAppLanguage(context));
            Locale.setDefault(locale);
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }

        public Context setLocale(Context context) {
            return wrap(context);
        }

        public Context attach(Context context) {
            return wrap(context);
        }

        public Context wrapContext(Context context) {
            return wrap(context);
        }
    }
}
