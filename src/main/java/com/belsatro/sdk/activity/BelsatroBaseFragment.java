/*
 * Supplies a base fragment that attaches itself to shared singleton services and to its host
 * activity for its lifetime. It registers with the event service from onCreate to onDestroy, and
 * registers with the host's back-listener list from onAttach to onDetach when the subclass
 * implements OnBackListener. Subclasses implement updateContent(activity, layout, args). The final
 * no-argument updateContent forwards to it only when a BelsatroBaseActivity host and a layout are
 * both present, and refreshContent and onParticipantDataChanged go through that same path. The
 * navigation helpers build transactions on the child or parent fragment manager: replaceFragment
 * swaps a child container, while replaceSelf and addOnTop place a new fragment in this fragment's
 * own container.
 */
package com.belsatro.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONObject;

/**
 * Base fragment for screens hosted by a BelsatroBaseActivity. Most helpers do nothing, or return
 * null or false, when the host is missing or of another type, so callers must expect no-ops.
 */
public abstract class BelsatroBaseFragment extends Fragment implements Handler.Callback {

    /**
     * Defaults to the runtime subclass's simple name, so every log helper below tags lines with
     * the concrete class; setLogTag replaces it.
     */
    private String logTag = getClass().getSimpleName();
    protected final BelsatroWorkService ws = BelsatroWorkService.getInstance();
    protected final BelsatroEventService eb = BelsatroEventService.getInstance();
    protected final BelsatroImageService is = BelsatroImageService.getInstance();

    private boolean debug = true;

    /**
     * True only between onResume and onPause, so it tells whether this fragment is currently
     * resumed.
     */
    protected boolean isFragmentOnTop = false;

    // region log
    public void e(String message, Object... args) {
        // The helpers map e, w, i and d to levels 1, 2, 3 and 0 for QLog.log and pass QLog's
        // global debug flag. The overloads without a Throwable pass null for it.
        QLog.log(null, logTag,  message, 1, QLog.getDebug(),  args);
    }
    public void w(String message, Object... args) {
        QLog.log(null, logTag, message, 2, QLog.getDebug(), args);
    }
    public void i(String message, Object... args) {
        QLog.log(null, logTag, message, 3, QLog.getDebug(), args);
    }
    public void d(String message, Object... args) {
        QLog.log(null, logTag, message, 0, QLog.getDebug(), args);
    }

    public void e(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 1, QLog.getDebug(), args);
    }
    public void w(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 2, QLog.getDebug(), args);
    }
    public void i(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 3, QLog.getDebug(), args);
    }
    public void d(Throwable t, String message, Object... args){
        QLog.log(t, logTag, message, 0, QLog.getDebug(), args);
    }
    // endregion

    protected int width;
    /**
     * Both are filled once in onCreate from the window size of the settings context, not from this
     * fragment's own view.
     */
    protected int height;

    /**
     * The root view that subclasses' updateContent receives. onDetach nulls it, so findViewById
     * must only be called while it is set.
     */
    protected View layout;

    /**
     * Searches only inside this fragment's layout, not the whole activity window.
     */
    public final <T extends View> T findViewById(@IdRes int id) {
        return layout.findViewById(id);
    }

    /**
     * finishAfterTransition lets any exit transition of the host run before it closes; this does
     * nothing when detached.
     */
    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finishAfterTransition();
        }
    }

    /**
     * Returns false when detached; otherwise it defers to the host's own notion of being on top.
     */
    public boolean isActivityOnTop() {
        BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();
        if (activity == null) {
            return false;
        }
        return activity.isActivityOnTop();
    }

    // region lifecycle
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only subclasses implementing OnBackListener are registered; onDetach removes the same
        // listener so a detached fragment is not kept by the activity.
        final BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && this instanceof OnBackListener) {
            activity.addOnBackListener((OnBackListener) this);
        }
    }

    /**
     * Default back handling pops the activity's back stack and reports whether anything was
     * popped.
     */
    public boolean onBackPressed() {
        return popBackStack();
    }

    /**
     * Called only through the final updateContent(), so the activity and layout passed here are
     * never null.
     */
    public abstract void updateContent(BelsatroBaseActivity activity, View layout, Bundle args);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeCallback in onDestroy, so events reach handleMessage only while this
        // fragment exists.
        eb.addCallback(this);

        width = BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext());
        height = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());
    }

    @Override
    public void onDestroy() {
        eb.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared before the host is looked up, so updateContent() becomes a no-op from here on.
        layout = null;
        final BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && this instanceof OnBackListener) {
            activity.removeOnBackListener((OnBackListener) this);
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentOnTop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentOnTop = true;
    }
    //endregion

    public boolean popBackStack() {
        // Works on the activity's fragment manager, not this fragment's child manager. Example:
        // with one back-stack entry it pops it and returns true; with zero entries nothing is
        // committed and it returns false.
        BelsatroBaseActivity activity = getBaseActivity();
        boolean popped = false;
        if (activity != null && isAdded()) {
            FragmentManager fragmentManager = getBaseActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                fragmentManager.beginTransaction().commitAllowingStateLoss();
                popped = true;
            }
        }
        return popped;
    }

    /**
     * By default both refreshContent and onParticipantDataChanged simply rerun the update path;
     * subclasses override them for finer handling.
     */
    public void refreshContent(boolean ignoreMemoryCache) {
        updateContent();
    }

    public void onParticipantDataChanged(final BelsatroContestData contest,
                                         final BelsatroParticipantData participant,
                                         final JSONObject participantJson) {
        updateContent();
    }

    /**
     * This and the next two setters only act when the host is a BelsatroScreenActivity; with any
     * other host they do nothing.
     */
    public void setBackAfterOk(boolean backAfterOk) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setBackAfterOk(backAfterOk);
        }
    }

    public void setHasDoneButton(boolean hasDone) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setHasDoneButton(hasDone);
        }
    }

    public void setDoneButtonText(String buttonText) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setDoneButtonText(buttonText);
        }
    }

    /**
     * Returns the host only when it is a BelsatroBaseActivity. Otherwise it logs a warning that
     * tells a missing host from a host of another class, and returns null.
     */
    public BelsatroBaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroBaseActivity) {
            return (BelsatroBaseActivity) activity;

        } else if (activity == null) {
            w("BelsatroBaseFragment attached to null activity?");

        } else {
            w("BelsatroBaseFragment attached to other than BelsatroBaseActivity! [%s]", activity.getClass().getSimpleName());
        }
        return null;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug(){
        return this.debug;
    }

    public void setLogTag(String tag) {
        this.logTag = tag;
    }

    /**
     * Silently skips the update before a layout exists or after onDetach, and when the host is not
     * a BelsatroBaseActivity.
     */
    public final void updateContent() {
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && layout != null) {
            updateContent(activity, layout, getArguments());
        }
    }

    /**
     * Same as the four-argument form, without animation.
     */
    public final void replaceFragment(@IdRes int id, Fragment newFragment, boolean addToBackstack) {
        replaceFragment(id, newFragment, addToBackstack, false);
    }

    /**
     * Uses the child fragment manager, so id must name a container inside this fragment's view. A
     * null newFragment still commits an empty transaction synchronously.
     */
    public final void replaceFragment(@IdRes int id, Fragment newFragment, boolean addToBackstack, boolean animate) {
        // getChildFragmentManager throws when the fragment is not attached, so the method returns
        // early instead.
        if (!isAdded()) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            // The four resources are used in order for enter, exit, pop-enter and pop-exit.
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom);
        }

        if (newFragment != null) {
            transaction.replace(id, newFragment, newFragment.getClass().getSimpleName());
        }

        if (newFragment != null && addToBackstack) {
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
        }

        // commitNow is not allowed on a transaction added to the back stack, so those are
        // committed asynchronously with commit(); the others take effect immediately.
        if (newFragment != null && addToBackstack) {
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
            transaction.commit();
        } else {
            transaction.commitNow();
        }
    }

    public final void replaceSelf(Fragment newFragment) {
        replaceSelf(newFragment, false);
    }

    /**
     * Places the fragment in this fragment's own container, in the parent manager. Does nothing
     * when there is no BelsatroBaseActivity host or this fragment is not added.
     */
    public final void replaceSelf(final Fragment fragment, boolean animate) {
        final BelsatroBaseActivity activity = getBaseActivity();
        if (activity == null || !isAdded()) return;

        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom);
        }
        // Hides this fragment and drops every other fragment sharing its container id, so no stale
        // sibling stays in that container.
        transaction.hide(this);

        for (Fragment next : fragmentManager.getFragments()) {
            if (next != null && next.getId() == getId() && next != this) {
                transaction.remove(next);
            }
        }

        if (fragment != null) {
            // This fragment's id is its container id, so this looks up the container view in the
            // activity.
            View parentView = activity.findViewById(getId());
            if (parentView instanceof ViewGroup) {
                // replace removes every fragment added to that container, this one included. If
                // the container is not found as a ViewGroup, the new fragment is added next to the
                // hidden one instead.
                transaction.replace(getId(), fragment, fragment.getClass().getSimpleName());
                validateViewGroup(fragment, (ViewGroup) parentView);
            } else {
                transaction.add(getId(), fragment, fragment.getClass().getSimpleName());
            }
        }
        // Commits synchronously, so the swap is done when the method returns unless it throws.
        try {
            transaction.commitNow();

        } catch (Exception e) {
            w(e, "Error performing fragment replaceSelf");
            // On failure it retries after 300 ms on the UI thread with the same arguments, but
            // only while shouldTryAgain allows it for this fragment's hash code with the limit
            // argument 2.
            if (fragment != null && BelsatroUtil.api().shouldTryAgain(fragment.hashCode(), 2)) {
                BelsatroWorkService.runOnUiThreadDelayed(() -> replaceSelf(fragment, animate), 300);
            }
        }
    }

    /**
     * Same as {@link #addOnTop(Fragment, boolean, boolean)} with the transition animated.
     * @param newFragment The {@link Fragment} to be added on top.
     * @param addToBackstack Whether to add or not the newFragment to the back-stack.
     */
    public final void addOnTop(Fragment newFragment, boolean addToBackstack) {
        addOnTop(newFragment, addToBackstack, true);
    }

    /**
     * Adds the {@link Fragment} provided on top of this fragment in the parent fragment manager.
     *
     * @param newFragment    The fragment to be placed on top of this fragment.
     * @param addToBackstack Whether to add or not the newFragment to the back-stack.
     * @param animate        Whether to animate the transition or not.
     */
    public final void addOnTop(Fragment newFragment, boolean addToBackstack, boolean animate) {
        // Returns without changes when detached or not added.
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;

        final FragmentManager fragmentManager;

        try {
            // getParentFragmentManager throws IllegalStateException when this fragment has no
            // manager; that is logged and the method returns.
            fragmentManager = getParentFragmentManager();

        } catch (IllegalStateException e) {
            w(e, "Unable to addOnTop parent fragment manager error");

            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom);
        }

        // Hiding rather than removing keeps this fragment and its view, so popping a back-stack
        // entry made here shows it again.
        transaction.hide(this);

        // Removes the other fragments in the same container, leaving only this hidden fragment and
        // the new one there.
        for (Fragment next : fragmentManager.getFragments()) {
            if (next != null && next.getId() == getId()
                    && next != this
                    ) {
                transaction.remove(next);
            }
        }

        if (newFragment != null) {
            View parentView = activity.findViewById(getId());
            // Adds rather than replaces, so this fragment stays beneath the new one in the
            // manager.
            transaction.add(getId(), newFragment, newFragment.getClass().getSimpleName());
            if (parentView instanceof ViewGroup) {
                validateViewGroup(newFragment, (ViewGroup) parentView);
            }
        }

        // Same commit rule as replaceFragment: back-stack transactions use the asynchronous
        // commit().
        if (newFragment != null && addToBackstack) {
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
            transaction.commit();
        } else {
            transaction.commitNow();
        }
    }

    /*
     * When the parent is a ViewPager2, re-applies the layout params of the
     * fragment's view once that view has been added.
     */
    public final void validateViewGroup(final Fragment fragment, final ViewGroup viewGroup) {
        // Has effect only for a ViewPager2. It installs a hierarchy listener that replaces any
        // listener already set on that view group.
        if (!(viewGroup instanceof ViewPager2)) return;

        viewGroup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {

                // Waits for the fragment's own view to be added. Setting its existing layout
                // params again makes the view request a new layout, and the listener then removes
                // itself, so it runs at most once.
                if (fragment.getView() == child) {
                    final ViewGroup.LayoutParams lp = child.getLayoutParams();

                    if (lp != null) {
                        child.setLayoutParams(lp);
                    }
                    viewGroup.setOnHierarchyChangeListener(null);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /**
     * By default no message is handled (false is returned); subclasses override this to react to
     * event-service messages.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
