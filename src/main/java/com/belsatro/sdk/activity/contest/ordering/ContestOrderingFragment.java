/*
 * Shows a contest's participants in a draggable vertical list so the user can rank them, and saves
 * the resulting votes. updateContent builds the adapter and a ContestDataLoader once. Each data
 * callback does the following: applies the contest's colors, chooses submit mode or share mode for
 * the bottom button, passes the participants to the adapter, inserts a ContestShareFragment into
 * shareLayout and switches to the content phase. The share view waits off-screen; onOkClick saves
 * votes and slides it up, and onBackPressed slides it back down. Votes are also saved in onPause,
 * and pending votes are submitted to the vote service in onDestroy.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.share.ContestShareFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

import java.util.List;

public class ContestOrderingFragment extends BelsatroContentFragment implements OnBackListener {

    // recycler adapter
    public ParticipantOrderingAdapter adapter;
    public FrameLayout shareLayout;
    public RecyclerView recyclerView;
    public ContestDataLoader dataLoader;

    // submit related fields
    public BelsatroContestData contestData;
    public CardView submitCard;
    public TextView submitText;

    // share related fields
    public final int hiddenOffset = Math.max(BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext()),
            BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext()));
    /**
     * True while the share view is slid into place. It decides whether a back press closes that
     * view or is passed on.
     */
    public boolean shareVisible = false;

    @Override
    public boolean onBackPressed() {
        // Consumes the back press by sliding the share view down over 400 ms. Returning false lets
        // the activity handle back as usual.
        if (shareVisible) {
            shareLayout.animate()
                    .translationY(hiddenOffset)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(400)
                    .start();
            shareVisible = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Recomputes the side padding for the new window width, using the same rule as
        // onLayoutCreated.
        int maxContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        if (windowWidth <= maxContentWidth) {
            recyclerView.setPadding(0, 0, 0, 0);
        } else {
            // Centers the list within maxContentWidth, with at least 16 dp on each side. For
            // example, a 1200 px window with an 800 px maximum gives (1200 - 800) / 2 = 200 px per
            // side, unless 16 dp is larger.
            int padding = Math.max((windowWidth - maxContentWidth) / 2, BelsatroUtil.view().dpToPx(16));
            recyclerView.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    public void onDestroy() {
        // contestData is only set once the loader has delivered data, so nothing is submitted if
        // the fragment closes before that.
        if (contestData != null) {
            // Submit any pending votes.
            BelsatroVoteService.getInstance().submitPendingVotes(contestData, null);
            d("Submit pending votes");
        }
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_contest_ordering_fragment;
    }

    @Override
    public void onLayoutCreated(View view, @Nullable Bundle savedInstanceState) {

        // init share fields
        shareLayout = findViewById(R.id.belsatro_contest_ordering_share_fragment_layout);
        // The share layout starts hidden; onOkClick animates it back to 0.
        shareLayout.setTranslationY(hiddenOffset);

        // init list fields
        recyclerView = findViewById(R.id.belsatro_contest_ordering_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));

        // init button fields
        submitCard = findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_card);
        // Hidden until contest data arrives and the data listener chooses the button's text and
        // action.
        submitCard.setVisibility(View.GONE);
        submitText = findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_text);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            // A zero change duration stops rows from cross-fading when the adapter rebinds them.
            animator.setChangeDuration(0);
        }

        Context context = getContext();
        if (context != null) {
            int maxContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
            int windowWidth = BelsatroUtil.view().getWindowWidth(context);
            if (windowWidth <= maxContentWidth) {
                recyclerView.setPadding(0, 0, 0, 0);
            } else {
                int padding = Math.max((windowWidth - maxContentWidth) / 2, BelsatroUtil.view().dpToPx(16));
                recyclerView.setPadding(padding, 0, padding, 0);
            }
        }

        // The loading state stays until the data listener calls startContentPhase.
        startLoadingPhase();
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        final String contestId = bundle.getString("intent_contest_key");
        // The adapter and loader are built only on the first call. Later calls reuse the loader
        // made with the first contestId and just call load() again.
        if (adapter == null) {
            adapter = new ParticipantOrderingAdapter(activity);
            adapter.setupDragAndDrop(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        if (dataLoader == null) {
            dataLoader = ContestDataLoader.init(activity, contestId)
                    .setNeedsVoteListener(false)
                    .setNeedsActiveData(false)
                    .setNeedsFirebaseConnection(true)
                    .setOnDataListener((data, participants) -> {
                        // A null contest leaves the screen in its loading phase, because
                        // startContentPhase is never reached.
                        if (data == null) {
                            return;
                        }
                        contestData = data;

                        // Button color precedence is white by default, then the ordering position
                        // style's primary color, then the vote button's background color. Each
                        // hexToColor call keeps the previous value as its fallback, and the text
                        // color is the contrast of the result.
                        int primaryColor = Color.WHITE;
                        BelsatroStyle styleData = data.getStyle();
                        // The list background takes the style's background color, or white when
                        // that color is empty. Without a style, the background is left unchanged.
                        if (styleData != null) {
                            String bgColor = styleData.getBgColor();
                            int color = Color.WHITE;
                            if (!CTextUtils.isEmpty(bgColor)) {
                                color = BelsatroUtil.color().hexToColor(bgColor);
                            }
                            recyclerView.setBackgroundColor(color);
                        }

                        int orderCount = 0;
                        BelsatroContestOrderingData ordering = data.getContestConfig().getOrdering();
                        if (ordering != null) {
                            List<BelsatroContestOrderingPositionData> positions = ordering.getPositions();
                            // Number of configured positions, shown as N in the share-your-top-N
                            // button text.
                            orderCount = positions.size();

                            BelsatroStyle positionStyle = ordering.getPositionStyle();
                            if (positionStyle != null) {
                                String bgColor = positionStyle.getPrimaryColor();
                                primaryColor = BelsatroUtil.color().hexToColor(bgColor, Color.WHITE);
                            }
                        }

                        BelsatroVoteButtonConfigData buttonConfig = data.getContestConfig().getVoteButton();
                        if (buttonConfig != null) {
                            BelsatroStyle style = buttonConfig.getStyle();
                            if (style != null) {
                                String bg = style.getBgColor();
                                primaryColor = BelsatroUtil.color().hexToColor(bg, primaryColor);
                            }
                        }
                        int textColor = BelsatroUtil.color().getContrastColor(primaryColor);

                        // Submit mode moves sharing to a toolbar button and makes the bottom card
                        // submit votes. Otherwise the bottom card itself opens the share view.
                        if (ordering != null && ordering.isSubmitButton()) {
                            // Submit button mode, set up a share button to the toolbar
                            activity.getToolbar().setRightButton(BelsatroButtonConfig.create("share")
                                    .setText(BelsatroSettings.getString(R.string.belsatro_share))
                                    .setOnClickListener(v -> onOkClick()));
                            submitCard.setCardBackgroundColor(primaryColor);
                            submitText.setTextColor(textColor);
                            submitText.setText(BelsatroSettings.getString(R.string.belsatro_submit));
                            submitCard.setVisibility(View.VISIBLE);
                            submitText.setOnClickListener(this::onSubmitClick);
                        } else {
                            // The bottom card opens the share view on click
                            submitCard.setCardBackgroundColor(primaryColor);
                            submitText.setTextColor(textColor);
                            submitText.setText(BelsatroSettings.getString(R.string.belsatro_share_your_top_n, orderCount));
                            submitCard.setVisibility(View.VISIBLE);
                            submitText.setOnClickListener(v -> onOkClick());
                        }

                        adapter.setContest(data, participants);
                        adapter.refreshAfterBackOff(recyclerView);

                        // insert share fragment
                        Fragment fragment = new ContestShareFragment();
                        Bundle arguments = new Bundle();
                        arguments.putString("intent_contest_key", data.getKey());
                        fragment.setArguments(arguments);
                        replaceFragment(shareLayout.getId(), fragment, false, false);
                        startContentPhase();
                    });
        }
        dataLoader.load();
    }


    @Override
    public void onOkClick() {
        QLog.d(getTag(), "on Share Button Click");
        // The share view slides in only when saveVotesAsync invokes this callback. It animates
        // translationY from hiddenOffset to 0 over 400 ms.
        adapter.saveVotesAsync(r -> {
            // animate the sharing layout
            ValueAnimator valueAnimator = ValueAnimator.ofInt(hiddenOffset, 0);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(400);
            valueAnimator.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                shareLayout.setTranslationY(value);
            });
            valueAnimator.start();
            shareVisible = true;
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current ordering when the screen leaves the foreground, with no callback.
        adapter.saveVotesAsync(null);
    }

    public void onSubmitClick(View view) {
        // Same save as onOkClick, followed by a short success toast instead of the share view.
        adapter.saveVotesAsync(r -> Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_submit_succeeded), Toast.LENGTH_SHORT).show());
    }

}
