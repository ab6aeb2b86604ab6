/*
 * Shows contest participants one per page in a ViewPager2, with a top overlay, a bottom overlay
 * and a BottomSheetBehavior sheet that holds the participant's article and description.
 * updateContent starts a ContestDataLoader. Its listener picks vote or rating controls once,
 * refills the adapter, restores the last participant and calls updateForPosition. Page callbacks
 * also call updateForPosition, which always refreshes the controls but reloads the article and
 * story only when participantKey changes. updateSheetLayout derives the peek height and
 * bottomSheetOffset from measured heights, so it runs on layout changes and after delays;
 * setOverlayOffset and onPageScrolled read that offset, and all overlay movement stops while
 * overlaysVisible is false.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.vote.participant.ParticipantPagerAdapter;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.scroll.BelsatroNestedScrollView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.concurrent.TimeUnit;


/**
 * Implementing OnBackListener lets a back press collapse an open sheet before it leaves the
 * screen.
 */
public class BelsatroParticipantFragment extends BelsatroContentFragment implements OnBackListener {

    public ParticipantPagerAdapter adapter;
    public ViewPager2 viewPager;
    public ViewGroup topOverlay;
    public ViewGroup bottomOverlay;
    public ViewGroup topControlsContainer;
    public ViewGroup bottomControlsContainer;
    public ViewGroup scrollControlsContainer;
    public BelsatroNestedScrollView bottomScrollView;
    public BottomSheetBehavior bottomSheetBehavior;
    /**
     * Flipped by toggleOverlays; onPageScrolled and setOverlayOffset leave translations alone
     * while it is false, and the adapter gets a copy of it at creation.
     */
    public boolean overlaysVisible = true;
    public BelsatroContestData contestData;
    /**
     * Key of the participant last applied by updateForPosition; it is compared there so the
     * article is not reloaded for the same participant, and it takes precedence over the intent
     * key when a data reload restores the position.
     */
    public String participantKey;
    public ContestDataLoader contestDataLoader;
    /**
     * Cleared only inside the delayed runnable in updateSheetLayout, which applies the first
     * expanded or collapsed sheet state.
     */
    public boolean initialStatePending = true;
    /**
     * Pager height minus bottom overlay height: the distance from the pager top to the collapsed
     * overlay, e.g. 2000 - 300 = 1700 px.
     */
    public int bottomSheetOffset;
    public TextView storyText;
    public BelsatroArticleView articleView;
    public View bottomScrollContent;
    public BelsatroParticipantControls participantControls;

    public final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Reading the current item only after settling gives the final page of a fling rather
            // than an intermediate one.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                updateForPosition(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!overlaysVisible) {
                return;
            }

            // Any drag between pages collapses the sheet, so it never stays open over a different
            // participant.
            if (viewPager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            // don't animate controls if bottom sheet is open
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                // positionOffset runs 0..1 across a swipe; absT maps it to -1..1 and weight peaks
                // at 1 mid-swipe and is 0 at rest, then it is squared. Example t = 0.25: absT =
                // -0.5, weight = 0.5, linearIn = 0.25, so a 300 px overlay moves 300 * 2 * 0.25 =
                // 150 px.
                float t = positionOffset;
                float absT = (t - 0.5f) * 2f;
                float weight = 1f - Math.abs(absT);

                float linearIn = (float) Math.pow(weight, 2D);

                int yOffset = (int) (bottomOverlay.getHeight() * 2 * linearIn);
                yOffset = (Math.abs(yOffset) == bottomSheetOffset) ? 0 : yOffset;
                bottomOverlay.setTranslationY(yOffset);
                // The top overlay moves up by the same distance, computed from the bottom
                // overlay's height rather than its own.
                int topOffset = (int) (bottomOverlay.getHeight() * 2 * linearIn);
                topOverlay.setTranslationY(-topOffset);
            }

            BelsatroParticipantData data;

            // The page covering more than half the screen counts as current, so controls switch at
            // the midpoint. Example: position 2 with offset 0.6 selects item 3. The null check
            // below skips the update when the adapter returns no item for that index.
            if (positionOffset < 0.5f) {
                data = adapter.getItem(position);
            } else {
                data = adapter.getItem(position + 1);
            }

            if (data != null && !CTextUtils.isSame(participantKey, data.getKey())) {
                updateForPosition(position + (positionOffset < 0.5f ? 0 : 1));
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selections that arrive during a drag or settle are left to onPageScrolled and the
            // idle-state callback.
            if (viewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE){
                updateForPosition(position);
            }
        }
    };

    /**
     * Called by articleView whenever its data changes. With no data the sheet content gets the
     * belsatro_black_50 resource; otherwise a non-empty style background hex replaces that default
     * color.
     */
    public final void applyArticleBackground(@Nullable BelsatroArticleData data) {
        if (data == null) {
            bottomScrollContent.setBackgroundResource(R.color.belsatro_black_50);
            return;
        }
        int bgColor = BelsatroSettings.getColor(R.color.belsatro_black_50);
        BelsatroStyle style = data.getStyle();
        if (style != null) {
            String bgParam = style.getBgColor();
            if (!CTextUtils.isEmpty(bgParam)) {
                bgColor = BelsatroUtil.color().hexToColor(bgParam);
            }
        }
        bottomScrollContent.setBackgroundColor(bgColor);
    }

    @Nullable
    public final String getContestKey() {
        // Taken from the fragment arguments; null without arguments, and updateForPosition does
        // nothing while it is empty.
        Bundle args = getArguments();
        return (args == null) ? null : args.getString("intent_contest_key");
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_participant_fragment;
    }

    @Override
    public final boolean onBackPressed() {
        // Any state other than collapsed, including dragging or settling, is collapsed and the
        // back event consumed; returning false lets the back press proceed.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle configuration) {
        bottomOverlay = (ViewGroup) findViewById(R.id.belsatro_participant_fragment_bottom_overlay);
        bottomScrollView = (BelsatroNestedScrollView) findViewById(R.id.belsatro_participant_fragment_bottom_scroll_view);
        viewPager = (ViewPager2) findViewById(R.id.belsatro_participant_fragment_view_pager);
        topOverlay = (ViewGroup) findViewById(R.id.belsatro_participant_fragment_top_overlay);
        storyText = (TextView) findViewById(R.id.belsatro_participant_fragment_story_text);
        // Hidden until updateForPosition finds a participant description.
        storyText.setVisibility(View.GONE);
        bottomScrollContent = findViewById(R.id.belsatro_participant_fragment_bottom_scroll_content_layout);
        topControlsContainer = (ViewGroup) findViewById(R.id.belsatro_participant_fragment_top_controls_container);
        bottomControlsContainer = (ViewGroup) findViewById(R.id.belsatro_participant_fragment_bottom_controls_container);
        scrollControlsContainer = (ViewGroup) findViewById(R.id.belsatro_participant_fragment_scroll_controls_container);
        articleView = (BelsatroArticleView) findViewById(R.id.belsatro_participant_fragment_info_article);
        articleView.setThumbnails(false);
        // The sheet background follows whichever article the view has loaded.
        articleView.setOnDataChangeListener(this::applyArticleBackground);

        adapter = new ParticipantPagerAdapter();
        adapter.overlaysVisible = overlaysVisible;
        adapter.overlayToggle = this::toggleOverlays;
        viewPager.setAdapter(adapter);
        ViewPagerOrientationPageChangeCallback.attach(viewPager);
        viewPager.setOffscreenPageLimit(3);
        // Unregistering first means the callback is registered on this pager only once.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomScrollView);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int state) {
                // When the sheet collapses or hides, rating controls get their own view's
                // updateSheetLayout call; vote controls need nothing.
                if (state == BottomSheetBehavior.STATE_COLLAPSED || state == BottomSheetBehavior.STATE_HIDDEN) {
                    if (participantControls != null && participantControls instanceof BelsatroParticipantRatingControls){
                        ((BelsatroParticipantRatingControls) participantControls).ratingView.updateSheetLayout();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
                // Overlays follow the sheet as it is dragged, using the 0..1 slide offset.
                setOverlayOffset(slideOffset);
            }
        });
        View anchor = findViewById(R.id.belsatro_participant_fragment_bottom_touch_layout);
        // Tapping the anchor expands a collapsed sheet and collapses it in every other state.
        anchor.setOnClickListener(v -> {
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // The peek height depends on the bottom overlay's measured height, so every layout change
        // of that overlay recomputes the sheet geometry.
        bottomOverlay.addOnLayoutChangeListener(
                (view, leftSide, topSide, rightSide, bottomSide, leftWas, topWas, rightWas, bottomWas) -> updateSheetLayout());
        // Views report zero height before their first layout, so the first computation is delayed.
        BelsatroWorkService.runOnUiThreadDelayed(this::updateSheetLayout, 200L);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Geometry is recomputed after resume as well.
        BelsatroWorkService.runOnUiThreadDelayed(this::updateSheetLayout, 300L);
    }

    @Override
    public boolean onUpClick() {
        return OnBackListener.super.onUpClick();
    }

    /**
     * Example: pager 2000 px, overlay 300 px gives bottomSheetOffset 1700 and peek height 300. The
     * sheet height is the pager height minus the vote_bottom_sheet_peek_height dimension, and the
     * content's minimum height is 1700 - 300 = 1400.
     */
    public final void updateSheetLayout() {
        bottomSheetOffset = viewPager.getHeight() - bottomOverlay.getHeight();
        int peekHeight = bottomOverlay.getHeight();
        bottomSheetBehavior.setPeekHeight(peekHeight);
        int maxHeight = viewPager.getHeight() - BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.vote_bottom_sheet_peek_height);
        BelsatroUtil.view(bottomScrollView).setViewHeight(maxHeight);
        BelsatroUtil.view(articleView).setViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        int maxStoryHeight = bottomSheetOffset - bottomOverlay.getHeight();
        bottomScrollContent.setMinimumHeight(maxStoryHeight);

        // init
        if (initialStatePending) {
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                initialStatePending = false;

                boolean isRating = participantControls instanceof BelsatroParticipantRatingControls;
                boolean hasSubRatings = false;
                if (contestData != null) {
                    BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
                    if (ratingConfig != null) {
                        hasSubRatings = ratingConfig.hasSubRatings();
                    }
                }

                // Calling setOverlayOffset directly lines the overlays up with the new state
                // without waiting for onSlide.
                if (hasSubRatings && isRating) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    setOverlayOffset(1f);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    setOverlayOffset(0f);
                }
            }, 300L);
        }
    }

    /**
     * Maps sheet progress (0 collapsed, 1 expanded) to an upward shift of both overlays: yOffset =
     * -(bottomSheetOffset - (height - bottomSheetOffset)) * offset. Example: height 2000,
     * bottomSheetOffset 1700 gives -(1700 - 300) = -1400 px at 1 and -700 px at 0.5. It returns
     * early before the layout exists.
     */
    public final void setOverlayOffset(float offset) {
        if (!overlaysVisible || layout == null){
            return;
        }

        int height = layout.getHeight();

        int offsetFullHeight = height - bottomSheetOffset;

        int yOffset = (int) -(bottomSheetOffset * offset - offsetFullHeight * offset);

         bottomOverlay.setTranslationY(yOffset);
         topOverlay.setTranslationY(yOffset);
    }
    /**
     * Flips the flag first and then builds hide animations for both overlays, from rest to
     * off-screen, with the top one also fading out. Showing plays them reversed in 200 ms; hiding
     * plays them forward in 400 ms. The sheet itself slides by the bottom overlay's height, and
     * the method returns the new visibility.
     */
    public final boolean toggleOverlays() {
        overlaysVisible = !overlaysVisible;
        ObjectAnimator topOffAnim = ObjectAnimator.ofPropertyValuesHolder(topOverlay, PropertyValuesHolder.ofFloat("translationY", 0f, -topOverlay.getHeight()), PropertyValuesHolder.ofFloat("alpha", 1f, 0));
        topOffAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator bottomOffAnim = ObjectAnimator.ofPropertyValuesHolder(bottomOverlay, PropertyValuesHolder.ofFloat("translationY", 0f, bottomOverlay.getHeight()));
        bottomOffAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (overlaysVisible) {
            topOffAnim.setDuration(200);
            // reverse() runs from end to start, bringing translation back to 0 and alpha back to
            // 1.
            topOffAnim.reverse();
            bottomOffAnim.setDuration(200);
            bottomOffAnim.reverse();
            ObjectAnimator bottomSheetAnim = ObjectAnimator.ofPropertyValuesHolder(bottomScrollView, PropertyValuesHolder.ofFloat("translationY", bottomOverlay.getHeight(), 0f));
            bottomSheetAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomSheetAnim.setDuration(400);
            bottomSheetAnim.start();
        } else {
            // The sheet is collapsed first so it is not left open while its overlays slide away.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            topOffAnim.setDuration(400);
            topOffAnim.start();
            bottomOffAnim.setDuration(400);
            bottomOffAnim.start();
            ObjectAnimator bottomSheetAnim = ObjectAnimator.ofPropertyValuesHolder(bottomScrollView, PropertyValuesHolder.ofFloat("translationY", 0f, bottomOverlay.getHeight()));
            bottomSheetAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomSheetAnim.setDuration(200);
            bottomSheetAnim.start();
        }
        return overlaysVisible;
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle configuration) {
        String contestKey = getContestKey();

        if (contestDataLoader == null) {
            contestDataLoader = ContestDataLoader.init(activity, contestKey)
                    .setDataUpdateInterval(TimeUnit.HOURS.toMillis(8L))
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .setOnDataListener((contest, participants) -> {
                        // Assigned before the null check, so a null contest also clears
                        // contestData, and updateForPosition then returns early.
                        contestData = contest;

                        if (getContext() == null || contest == null) {
                            return;
                        }

                        // Controls are chosen only on the first delivery: VoteControls without a
                        // rating config, rating controls otherwise. Later deliveries keep that
                        // choice even if the config changes.
                        if (participantControls == null) {
                            if (contest.getContestConfig().getRating() == null) {
                                participantControls = new VoteControls();
                            } else {
                                participantControls = new BelsatroParticipantRatingControls();
                            }

                            // Each slot's container is cleared first. A returned fragment receives
                            // this fragment's arguments, including the contest key, and is placed
                            // in the slot; null leaves the slot empty.
                            Fragment topFragment = participantControls.attachTop();
                            topControlsContainer.removeAllViews();
                            if (topFragment != null) {
                                topFragment.setArguments(getArguments());
                                replaceFragment(topControlsContainer.getId(), topFragment, false);
                            }


                            Fragment bottomFragment = participantControls.attachBottom();
                            bottomControlsContainer.removeAllViews();
                            if (bottomFragment != null) {
                                bottomFragment.setArguments(getArguments());
                                replaceFragment(bottomControlsContainer.getId(), bottomFragment, false);
                            }

                            Fragment scrollFragment = participantControls.attachScroll();
                            scrollControlsContainer.removeAllViews();
                            if (scrollFragment != null) {
                                scrollFragment.setArguments(getArguments());
                                replaceFragment(scrollControlsContainer.getId(), scrollFragment, false);
                            }
                        }

                        // The adapter is rebuilt from scratch on every data delivery.
                        adapter.clear();
                        BelsatroVoteService.checkParticipantOrder(contest, participants, 0);

                        // The current participant is preferred over the intent's participant key,
                        // so a refresh keeps the user on the same page. With no match the pager
                        // keeps its current item.
                        String restoreKey = (participantKey == null) ? configuration.getString("intent_participant_key") : participantKey;
                        Integer restorePosition = null;
                        for (int i = 0; i < participants.size(); i++) {
                            BelsatroParticipantData participant = participants.get(i);
                            d("P[%s]: %d", participant.getTitle(), i);
                            adapter.add(participant.getKey(), participant);
                            // If the same key appears twice, the later index is kept.
                            if (CTextUtils.isSame(restoreKey, participant.getKey())) {
                                restorePosition = i;
                            }
                        }
                        adapter.notifyDataSetChanged();

                        if (restorePosition != null) {
                            d("setCurrentPosition: %s", restorePosition);
                            viewPager.setCurrentItem(restorePosition, false);
                        }
                        // This runs even without a restore. When the participant is unchanged,
                        // only the controls are refreshed.
                        updateForPosition(viewPager.getCurrentItem());
                    });
        }
        contestDataLoader.load();
    }

    /**
     * Returns without effect when the contest key is empty, the position is past getRealItemCount,
     * or the context, participant or contest is missing.
     */
    public final void updateForPosition(int position) {
        if (CTextUtils.isEmpty(getContestKey())) {
            return;
        }

        int validParticipantsSize = adapter.getRealItemCount();
        if (validParticipantsSize <= position) {
            return;
        }

        BelsatroContestData contest = contestData;
        BelsatroParticipantData currentParticipant = adapter.getItem(position);

        if (getContext() == null || currentParticipant == null || contest == null) {
            return;
        }

        // Controls refresh on every call, even for the same participant, so new contest data
        // reaches them after a reload.
        participantControls.updateControls(contest, currentParticipant, position);

        // Repeated scroll callbacks on the same page skip the article and story reload below.
        if (!CTextUtils.isSame(participantKey, currentParticipant.getKey())) {
            d("setCurrentPosition: %s participant: %s", position, currentParticipant.getKey());
            participantKey = currentParticipant.getKey();

            String articleKey = currentParticipant.getArticleKey();

            if (CTextUtils.isEmpty(articleKey)) {
                // INVISIBLE keeps the article's layout space, whereas an empty story below uses
                // GONE and frees its space.
                articleView.update((BelsatroArticleData) null);
                articleView.setVisibility(View.INVISIBLE);
            } else {
                articleView.setThumbnails(false);
                articleView.setVisibility(View.VISIBLE);
                articleView.update(articleKey);
            }

            if (!CTextUtils.isEmpty(currentParticipant.getDescription())) {
                storyText.setVisibility(View.VISIBLE);
                storyText.setText(currentParticipant.getDescription());
            } else {
                storyText.setText(null);
                storyText.setVisibility(View.GONE);
            }
        }
    }
}
