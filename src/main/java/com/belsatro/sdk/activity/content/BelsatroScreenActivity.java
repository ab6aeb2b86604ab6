/*
 * Hosts one content screen inside a drawer layout with a toolbar, a navigation bar, a side menu, a
 * loading spinner and a content area. onCreate either loads a configured screen by key through
 * BelsatroSDK.getScreenData, or shows a single content taken straight from the intent's internal
 * URL. Loaded screen data sets up the toolbar, menu and navigation before a content fragment is
 * chosen. showContent turns a URL into a content type with LinkEngine, asks ContentFragmentRouter
 * for the fragment, and swaps it in after clearing the toolbar actions that the previous content
 * added. Back presses close the newest popup first, then the open drawer, then go to the base
 * class's back listeners.
 */
package com.belsatro.sdk.activity.content;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.OnNavigationDataListener;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts every content screen: a configured screen by key ("intent_screen_key", with its toolbar,
 * navigation and menu), or a single content by internal URL / content type. Shows the loading
 * phase, the content phase and popups over the content.
 */
public class BelsatroScreenActivity extends BelsatroBaseActivity {

    private DrawerLayout drawer;
    private BelsatroToolbar toolbar;
    private ProgressBar loadingSpinner;
    private View contentContainer;
    private BelsatroNavigationLayout navigation;
    private BelsatroNavigationLayout menu;

    @Nullable
    private BelsatroScreenData screenData;
    /**
     * The fragment now in the content area, set by showContent or found again after a restore. Up
     * and done clicks are offered to it first.
     */
    @Nullable
    private BelsatroContentFragment contentFragment;
    /**
     * Popups in the order shown; back closes only the last one in the list.
     */
    private final List<BelsatroPopupFragment> popups = new ArrayList<>();

    /**
     * Buttons of the content shown as toolbar actions, in the order added.
     */
    private final List<BelsatroButtonConfig> topRightButtons = new ArrayList<>();
    /**
     * When true, the done button also presses back after the content's onOkClick has run.
     */
    private boolean backAfterOk = false;
    private boolean hasDoneButton = false;
    @Nullable
    private String doneButtonText;

    /**
     * Holds the listener for the one pending pick. A second openFilePicker call before a result
     * arrives replaces it, so the first listener never gets a result.
     */
    @Nullable
    private BelsatroResultListener<Uri> filePickerListener;
    /**
     * Registered as a field initializer, which satisfies the Activity Result API's rule that
     * registration happen before the activity starts. The listener is cleared after one result.
     */
    private final ActivityResultLauncher<String> filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (filePickerListener != null) {
            filePickerListener.onResult(uri);
            filePickerListener = null;
        }
    });

    /**
     * Navigation entries without a screen of their own are shown in this screen's content area.
     */
    private final OnNavigationDataListener onNavigationDataListener = new OnNavigationDataListener() {
        // The colour argument is not used; the drawer is closed and the entry's URL is shown in
        // this screen.
        @Override
        public void onNavigationClick(String color, BelsatroNavigationData data) {
            drawer.closeDrawer(GravityCompat.START);
            showContent(data.getInternalUrl(), null);
        }

        @Override
        public void onHideNavigation(String taskId) {
            // Hides the navigation bar; the taskId argument is not used.
            navigation.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belsatro_screen_activity);

        drawer = findViewById(R.id.belsatro_screen_drawer);
        toolbar = findViewById(R.id.belsatro_screen_toolbar);
        loadingSpinner = findViewById(R.id.belsatro_screen_loading_spinner);
        contentContainer = findViewById(R.id.belsatro_screen_content_container);
        navigation = findViewById(R.id.belsatro_screen_navigation);
        menu = findViewById(R.id.belsatro_screen_menu);

        // Both bars share one listener, so a click in the bottom navigation or in the drawer menu
        // shows content in this same screen.
        navigation.setOnNavigationDataListener(onNavigationDataListener);
        menu.setOnNavigationDataListener(onNavigationDataListener);
        navigation.setVisibility(View.GONE);
        // Locks the drawer shut until screen data brings a menu.
        setMenu(null);

        // Extras may be absent; the empty Bundle makes the getBoolean and getString calls below
        // return false and null instead of failing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.getBoolean("intent_opaque")) {
            getWindow().getDecorView().setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color));
        }

        // After recreation the fragment manager has already put the old content back into the
        // container. Keeping a reference here makes onScreenLoaded and the branch below leave it
        // in place.
        if (savedInstanceState != null) {
            // The fragment manager restored the content, only the screen data is read again.
            contentFragment = (BelsatroContentFragment) getSupportFragmentManager().findFragmentById(R.id.belsatro_screen_content_container);
        }

        // A screen key takes priority over an internal URL; without a key, the URL is used only
        // when no content was restored.
        String screenKey = extras.getString("intent_screen_key");
        if (!CTextUtils.isEmpty(screenKey)) {
            loadScreen(screenKey);
        } else if (contentFragment == null) {
            showContent(extras.getString("intent_internal_url"), extras);
        }
    }

    // region screen
    public final void loadScreen(String screenKey) {
        d("loadScreen: %s", screenKey);
        // The content area stays hidden behind the spinner until onScreenLoaded or an error popup.
        startLoadingPhase();
        BelsatroSDK.getScreenData(screenKey)
                .onData(data -> {
                    // A null is followed by the error callback when loading failed.
                    if (data != null) {
                        onScreenLoaded(data);
                    }
                })
                .onError((code, message) -> {
                    w("screen %s error %s: %s", screenKey, code, message);
                    // The popup is posted to the UI thread, and the isDestroyed check skips it
                    // when the activity was destroyed before the post ran.
                    BelsatroWorkService.runOnUiThread(() -> {
                        if (!isDestroyed()) {
                            showErrorPopup(code);
                        }
                    });
                })
                .load();
    }

    public final void onScreenLoaded(@NonNull BelsatroScreenData data) {
        // Data for a screen the user has already left is dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        screenData = data;
        BelsatroUtil.view(contentContainer).applyBackgroundColor(data.getStyle());
        toolbar.setupToolbar(data.getToolbar());
        setMenu(data.getMenu());

        BelsatroNavigationBlockData navigationBlock = data.getNavigation();
        // A screen without a navigation block hides the bar; the block is passed on even when it
        // is null.
        navigation.setVisibility(navigationBlock != null ? View.VISIBLE : View.GONE);
        navigation.setNavigationBlock(navigationBlock);

        // The content may start its own loading phase.
        startContentPhase();
        if (contentFragment != null) {
            // Restored content stays.
            return;
        }
        // The screen's own content, or else its first navigation entry.
        String internalUrl = data.getInternalUrl();
        // Example: a screen with no internal URL but two navigation entries shows the first
        // entry's URL. With neither, showContent(null, null) finds no type, the router returns
        // null, and the 404 popup appears.
        if (CTextUtils.isEmpty(internalUrl) && navigation.getNavItemCount() > 0) {
            internalUrl = navigation.getNavigationData(0).getInternalUrl();
        }
        showContent(internalUrl, null);
    }

    /**
     * Shows the fragment for the internal URL, or for the "intent_content_type" of the
     * arguments, in the content area. Unknown content shows the error popup.
     */
    public final void showContent(@Nullable String internalUrl, @Nullable Bundle arguments) {
        // The copy keeps the caller's bundle, such as the intent extras, free of the keys added
        // below and by the router.
        Bundle args = arguments != null ? new Bundle(arguments) : new Bundle();
        String type = args.getString("intent_content_type");
        if (!CTextUtils.isEmpty(internalUrl)) {
            LinkEngine link = BelsatroUtil.link(internalUrl);
            args.putString("intent_internal_url", internalUrl);
            link.updateDataFromUrl(args);
            // An "intent_content_type" already in the arguments overrides the type parsed from the
            // URL.
            if (type == null) {
                type = link.getType();
            }
        }

        BelsatroContentFragment fragment = ContentFragmentRouter.routeFragment(this, type, args);
        if (fragment == null) {
            w("No content for type[%s] url[%s]", type, internalUrl);
            showErrorPopup(404);
            return;
        }
        // A fragment that already has arguments, for instance from the app's factory, keeps them;
        // only a fragment without arguments gets args.
        if (fragment.getArguments() == null) {
            fragment.setArguments(args);
        }
        contentFragment = fragment;
        // Buttons from the previous content are dropped before the new content adds its own, and
        // invalidateOptionsMenu rebuilds the toolbar actions from the now empty list.
        toolbar.setRightButton(null);
        topRightButtons.clear();
        invalidateOptionsMenu();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.belsatro_screen_content_container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
        // Marks the entry keyed by this internal URL as selected in both the bottom bar and the
        // drawer menu.
        navigation.setSelectedNavigationByKey(internalUrl);
        menu.setSelectedNavigationByKey(internalUrl);
    }

    @Nullable
    public BelsatroScreenData getScreenData() {
        return screenData;
    }

    public BelsatroToolbar getToolbar() {
        return toolbar;
    }

    public void setHasToolbar(boolean hasToolbar) {
        toolbar.setVisibility(hasToolbar ? View.VISIBLE : View.GONE);
    }

    /**
     * The side menu opens from the toolbar; null removes it.
     */
    public void setMenu(@Nullable BelsatroNavigationBlockData menuData) {
        // Null locks the drawer shut so it cannot be swiped open, and the menu contents are left
        // untouched.
        if (menuData == null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        menu.setNavigationBlock(menuData);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The toggle supplies the toolbar's menu icon, and syncState matches that icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.belsatro_open_menu, R.string.belsatro_close_menu);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        toolbar.setDrawerToggle(drawerToggle);
        // Tapping the toolbar's navigation icon opens the drawer from the start edge.
        toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
    }
    // endregion

    // region phases
    public void startLoadingPhase() {
        loadingSpinner.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the content area's layout space. It also makes
        // startContentPhase see a hidden container and fade it in.
        contentContainer.setVisibility(View.INVISIBLE);
    }

    public void startContentPhase() {
        loadingSpinner.setVisibility(View.GONE);
        // Only a hidden container fades in, from alpha 0 to 1 over 200 ms. A call while it is
        // already visible just hides the spinner.
        if (contentContainer.getVisibility() != View.VISIBLE) {
            contentContainer.setAlpha(0f);
            contentContainer.setVisibility(View.VISIBLE);
            contentContainer.animate().alpha(1f).setDuration(200).start();
        }
    }
    // endregion

    // region popups
    public void showErrorPopup(int errorCode) {
        // The spinner is hidden first so the error popup does not sit over a loading state that
        // never ends.
        loadingSpinner.setVisibility(View.GONE);
        BelsatroPopupFragment.createForErrorCode(errorCode).showIn(this);
    }

    public void showPopup(BelsatroPopupFragment popup) {
        // The popup is tracked when the add is queued, so a back press right afterwards already
        // finds it as the top popup.
        popups.add(popup);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.belsatro_screen_popup_container, popup, popup.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public void removePopup(BelsatroPopupFragment popup) {
        popups.remove(popup);
        getSupportFragmentManager().beginTransaction()
                .remove(popup)
                .commitAllowingStateLoss();
    }
    // endregion

    // region back, up and done
    /**
     * Back closes the top popup first, then the side menu, then goes to the back listeners.
     */
    @Override
    public void handleOnBackPressed() {
        // Order matters: with a popup open and the drawer open, one press closes the popup and a
        // second press closes the drawer.
        if (!popups.isEmpty()) {
            popups.get(popups.size() - 1).closePopup();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            checkOnBackListeners();
        }
    }

    @Override
    public boolean onUpClick() {
        // The content gets the first say; only when it returns false does the base class finish
        // the activity.
        if (contentFragment != null && contentFragment.onUpClick()) {
            return true;
        }
        return super.onUpClick();
    }

    public void setBackAfterOk(boolean backAfterOk) {
        this.backAfterOk = backAfterOk;
    }

    public void setHasDoneButton(boolean hasDoneButton) {
        this.hasDoneButton = hasDoneButton;
        invalidateOptionsMenu();
    }

    public void setDoneButtonText(String doneButtonText) {
        this.doneButtonText = doneButtonText;
        invalidateOptionsMenu();
    }

    /**
     * A button with the id of one already shown replaces it.
     */
    public void addTopRightButton(BelsatroButtonConfig buttonConfig) {
        for (int i = 0; i < topRightButtons.size(); i++) {
            // A match on id replaces the button in place, keeping its position. Example: with
            // [share, edit] shown, adding a new share gives [new share, edit].
            if (CTextUtils.isSame(topRightButtons.get(i).getId(), buttonConfig.getId())) {
                topRightButtons.set(i, buttonConfig);
                invalidateOptionsMenu();
                return;
            }
        }
        topRightButtons.add(buttonConfig);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        for (int i = 0; i < topRightButtons.size(); i++) {
            BelsatroButtonConfig config = topRightButtons.get(i);
            // Item ids are Menu.FIRST plus the list index, so onOptionsItemSelected can map an id
            // back. Menu.FIRST is 1, so the third button gets id 3 and index 2.
            MenuItem item = optionsMenu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, config.getText());
            // A tint applies only together with an icon; a button without an image shows its text
            // alone.
            if (config.getImageRes() != 0) {
                item.setIcon(config.getImageRes());
                if (config.getIconTint() != null) {
                    item.setIconTintList(ColorStateList.valueOf(config.getIconTint()));
                }
            }
            // hideTextInToolbar leaves out SHOW_AS_ACTION_WITH_TEXT, so only the icon appears in
            // the toolbar when there is room.
            item.setShowAsAction(config.isHideTextInToolbar() ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (hasDoneButton) {
            // The done button is always shown, and its text falls back to the belsatro_ok string
            // when no custom text is set.
            optionsMenu.add(Menu.NONE, R.id.belsatro_screen_done_button, Menu.NONE,
                            CTextUtils.isEmpty(doneButtonText) ? getString(R.string.belsatro_ok) : doneButtonText)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The done button is checked first, by its resource id, before the index scheme below.
        if (item.getItemId() == R.id.belsatro_screen_done_button) {
            if (contentFragment != null) {
                contentFragment.onOkClick();
            }
            if (backAfterOk) {
                getOnBackPressedDispatcher().onBackPressed();
            }
            return true;
        }
        // Reverses the id scheme from onCreateOptionsMenu; ids that map outside 0 to size-1 fall
        // through to the superclass.
        int index = item.getItemId() - Menu.FIRST;
        if (index >= 0 && index < topRightButtons.size()) {
            BelsatroButtonConfig config = topRightButtons.get(index);
            // A click listener takes precedence over navigation data, and the toolbar is passed as
            // the clicked view.
            if (config.getOnClickListener() != null) {
                config.getOnClickListener().onClick(toolbar);
            } else if (config.getNavData() != null) {
                new OnBelsatroContentClick().setData(config.getNavData()).onClick(toolbar);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // endregion

    /**
     * Lets the user pick a file; the listener gets its Uri, or null when nothing was picked.
     */
    public void openFilePicker(BelsatroResultListener<Uri> listener) {
        filePickerListener = listener;
        filePicker.launch("*/*");
    }
}
