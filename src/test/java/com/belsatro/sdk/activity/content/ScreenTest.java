package com.belsatro.sdk.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.BelsatroArticleFragment;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.content.survey.SurveyFragment;
import com.belsatro.sdk.activity.profile.user.UserLoginProfileView;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    /**
     * Turns a content click into its intent using the application context, then runs the screen
     * through setup so it is created, started and resumed.
     */
    private static ActivityController<BelsatroScreenActivity> open(OnBelsatroContentClick click) {
        Intent intent = click.makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
    }

    /**
     * Returns the fragment currently in the content container, or null while none has been placed.
     */
    private static Fragment content(BelsatroScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.belsatro_screen_content_container);
    }

    @Test
    public void screenByKeyShowsToolbarNavigationAndMenu() {
        ActivityController<BelsatroScreenActivity> screen = open(new OnBelsatroContentClick().setScreenKey("home"));
        BelsatroScreenActivity activity = screen.get();
        TestHost.waitFor("the first entry's article", () -> content(activity) instanceof BelsatroArticleFragment);
        Toolbar toolbar = activity.findViewById(R.id.belsatro_toolbar);
        assertEquals("Studio", toolbar.getTitle());
        assertEquals("Home", toolbar.getSubtitle());
        BelsatroNavigationLayout navigation = activity.findViewById(R.id.belsatro_screen_navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        // The home screen's bottom navigation shows five items.
        assertEquals(5, navigation.getNavItemCount());

        // Navigation items act in two ways. Item 2 swaps the survey into this screen's content
        // container, while item 1 starts a new activity for the contests screen.
        navigation.getNavigationView(2).performClick();
        TestHost.waitFor("the survey in place", () -> content(activity) instanceof SurveyFragment);
        navigation.getNavigationView(1).performClick();
        assertEquals("contests", shadowOf(activity).getNextStartedActivity().getStringExtra("intent_screen_key"));

        DrawerLayout drawer = activity.findViewById(R.id.belsatro_screen_drawer);
        // A one-element array lets the anonymous listener record the latest drawer state. -1 means
        // no change has been seen yet.
        int[] drawerState = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        // The first ImageButton found depth-first in the toolbar is taken as its menu icon.
        find(toolbar, ImageButton.class).performClick();
        // The click only starts the drawer moving, so the state seen is settling rather than an
        // open drawer.
        assertEquals("the menu icon opens the menu", DrawerLayout.STATE_SETTLING, drawerState[0]);
        BelsatroNavigationLayout menu = activity.findViewById(R.id.belsatro_screen_menu);
        UserLoginProfileView profile = find(menu, UserLoginProfileView.class);
        assertNotNull("the menu's footer", find(menu, BelsatroArticleView.class));
        // The profile item shows Sign in once the user state has loaded, so the test waits for
        // that text before clicking.
        TestHost.waitFor("the sign-in item", () -> "Sign in".contentEquals(profile.nameView.getText()));
        profile.performClick();
        assertEquals("belsatro://studio/profile", shadowOf(activity).getNextStartedActivity().getStringExtra("intent_internal_url"));
        // The first menu item swaps the about article into the same content container rather than
        // starting an activity.
        menu.getNavigationView(0).performClick();
        TestHost.waitFor("the menu's article in place", () -> content(activity) instanceof BelsatroArticleFragment
                && "about".equals(content(activity).getArguments().getString("intent_article_key")));

        // Recreated (e.g. rotated), the screen keeps the content shown, once.
        BelsatroScreenActivity recreated = screen.recreate().get();
        // After recreate, the test waits for the toolbar title to be set again before reading the
        // restored content.
        TestHost.waitFor("the screen again", () -> "Studio".contentEquals(((Toolbar) recreated.findViewById(R.id.belsatro_toolbar)).getTitle()));
        assertEquals("about", content(recreated).getArguments().getString("intent_article_key"));
        // Exactly one fragment sits in the content container, so recreating restores the shown
        // article without adding a second copy.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.belsatro_screen_content_container).count());
    }

    @Test
    public void linkOpensItsFragment() {
        BelsatroScreenActivity activity = open(BelsatroUtil.link("belsatro://article/about").clickFromUrl()).get();
        TestHost.waitFor("the article", () -> content(activity) instanceof BelsatroArticleFragment);
        assertEquals("about", content(activity).getArguments().getString("intent_article_key"));
        // An https URL yields an ACTION_VIEW intent carrying that URL as data, instead of a screen
        // intent.
        Intent web = OnBelsatroContentClick.internalUrl("https://example.org/page").makeBelsatroContentIntent(activity);
        // Action and data are compared as one string, so a failure shows both at once.
        assertEquals(Intent.ACTION_VIEW + " https://example.org/page", web.getAction() + " " + web.getDataString());
    }

    @Test
    public void unknownScreenOrLinkShowsTheErrorPopupClosedByBack() {
        // An unknown screen key and an unknown link type must give the same popup and the same
        // back behaviour.
        for (OnBelsatroContentClick click : new OnBelsatroContentClick[]{
                new OnBelsatroContentClick().setScreenKey("no-such-screen"), OnBelsatroContentClick.internalUrl("belsatro://no-such-type/x")}) {
            BelsatroScreenActivity activity = open(click).get();
            BelsatroPopupFragment[] popup = new BelsatroPopupFragment[1];
            // The assignment inside the lambda keeps the popup it found for the checks that
            // follow. isResumed makes sure the popup is actually showing, not only added.
            TestHost.waitFor("the error popup", () -> (popup[0] = (BelsatroPopupFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.belsatro_screen_popup_container)) != null && popup[0].isResumed());
            assertEquals("This content does not exist.", popup[0].descriptionText.getText().toString());
            // Back closes the popup first, then the screen.
            activity.getOnBackPressedDispatcher().onBackPressed();
            // The first back press removes the popup asynchronously. Only once it is gone does the
            // second press finish the screen.
            TestHost.waitFor("the popup to close", () -> !popup[0].isAdded());
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Searches depth-first in pre-order. It returns the view itself when it matches, otherwise the
     * first match among children in index order, and null when nothing matches. The unchecked cast
     * is guarded by isInstance.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
