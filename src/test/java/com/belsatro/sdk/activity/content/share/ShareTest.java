/*
 * Robolectric test for the share link screen. It registers one fake app that accepts plain-text
 * ACTION_SEND through the shadow package manager and opens a share link whose url parameter is
 * percent-encoded. It then waits for the target list to hold that one app and checks that picking
 * it sends the decoded URL to that package.
 */
package com.belsatro.sdk.activity.content.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    @Test
    public void shareLinkListsTargetsAndSendsTheUrl() throws Exception {
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.SendActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The target must exist as an activity and carry a matching intent filter, or the package
        // manager query would not list it as a share target.
        packages.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(chat, filter);

        Intent intent = BelsatroUtil.link("belsatro://share/?url=https%3A%2F%2Fexample.org%2Fa%3Fb%3D1").clickFromUrl()
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        ListView[] list = new ListView[1];
        TestHost.waitFor("the share targets", () -> (list[0] = activity.findViewById(R.id.share_list)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 1);
        // The click passes a null view and an id of 0; only position 0 matters, and it selects the
        // single target.
        list[0].performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.chat", sent.getPackage());
        assertEquals("https://example.org/a?b=1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
