/*
 * Checks the two entry points other apps reach, resolving each through the package manager. A
 * browsable facebook.com link resolves only to MainLauncher, which forwards it to MainActivity;
 * MainActivity then opens it in a full peek on the mobile host. A shared image/gif resolves to
 * GifLauncher, which stores the stream URI for the composer.
 */
package com.gartevia.studios.swipeforfacebook.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainLauncherTest {

    @Test
    public void facebookLinkFromAnotherAppOpensInApp() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/42/posts/7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // Exactly one activity may claim the link, so a second browsable filter for this host
        // would fail here.
        assertEquals(1, found.size());
        assertEquals(MainLauncher.class.getName(), found.get(0).activityInfo.name);

        // MainLauncher finishes in onCreate, so Android takes it no further.
        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class, view.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)).create().get();
        // The launcher's forward is its next started intent. MainActivity is built from that
        // intent to check it routes the www address to the mobile host.
        Intent toMain = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PeekActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.facebook.com/groups/42/posts/7", opened.getStringExtra("url"));
    }

    @Test
    public void sharedGifIsKeptForTheComposerAndTheLauncherEndsWithOrWithoutIt() {
        Uri gif = Uri.parse("content://media/external/images/media/9");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/gif");
        // The first match is taken, and the assertion below requires it to be GifLauncher.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0).get(0);
        share.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        assertEquals(GifLauncher.class.getName(), found.activityInfo.name);

        // Each finishes in onCreate, so Android takes it no further.
        assertTrue(Robolectric.buildActivity(GifLauncher.class, new Intent(share).putExtra(Intent.EXTRA_STREAM, gif)).create().get().isFinishing());
        // The stream URI is saved as a string through UserPrefs2.
        assertEquals(gif.toString(), UserPrefs2.getGifUri(RuntimeEnvironment.getApplication()));
        // A share without EXTRA_STREAM still ends the launcher.
        assertTrue(Robolectric.buildActivity(GifLauncher.class, share).create().get().isFinishing());
    }
}
