/*
 * Shows one contest screen. onLayoutCreated finds the contest key, builds a header view that it
 * hands to the participant widget, and calls updateContent. updateContent starts a
 * ContestDataLoader, and each load ends in onContestDataLoaded, which sets colours, fills the
 * header through bindHeader, shows the participation area and shows or hides the vote submit area.
 * The contestKey and contestData fields are shared by all of these steps, and each load replaces
 * them. Picked images arrive through imagePickListener, which is registered under request ID 5001
 * in onLayoutCreated and removed in onDestroy, and are uploaded by participateWithImage. When all
 * ratings are required, unsent pending votes are cleared when the user leaves the screen.
 */
package com.belsatro.sdk.activity.contest;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.DeleteContestParticipant;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.contest.ParticipateContest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.ContestParticipantWidget;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.time.CircleTimer;
import com.belsatro.sdk.util.view.time.TimeView;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The contest fragment that is used in the default implementation.
 */
public class BelsatroDefaultContestFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Comes from the "intent_contest_key" argument or from saved state, and each load replaces it
     * with the loaded contest's key. It is also the key used in the purchase and vote queries.
     */
    public String contestKey;

    /**
     * Same value as View.VISIBLE, used in some of the visibility ternaries below.
     */
    public static final int VISIBLE = View.VISIBLE;

    public ViewGroup headerImageLayout;
    public BelsatroParallaxImageView headerImage;

    public BelsatroVideoView headerVideo;

    public View headerTextLayout;

    public TextView titleText;
    public TextView descriptionText;

    public ProgressBar headerLoadingSpinner;
    public View pendingVotesButton;

    public ContestParticipantWidget participantWidget;
    /**
     * Created only when a "participate" contest is loaded. setUploading does nothing to the list
     * while this is null.
     */
    public ParticipantGridAdapter adapter;
    public RecyclerView myImagesRecycler;

    /**
     * Stays null until the first load callback. Methods that need it return early while it is
     * null.
     */
    public BelsatroContestData contestData;

    /**
     * Built once, on the first updateContent call. Later calls reuse it and only call load()
     * again.
     */
    public ContestDataLoader dataLoader;

    public ImageButton shareButton;

    public CardView bottomControlCard;
    public TimeView centerTimeView;

    /**
     * Counts down to the next free vote renewal and hides itself when its timer finishes.
     */
    public CircleTimer renewCircle;

    public View addImageLayout;
    public View myImagesLayout;

    public View submitLayout;
    public Button submitButton;
    public ProgressBar submitSpinner;

    /**
     * Keeps the live contest connection to one start per fragment instance, even though
     * onContestDataLoaded runs on every reload.
     */
    public boolean firebaseConnected = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_fragment;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Only message 13 gets extra handling here. Every message, 13 included, is still passed to
        // super afterwards.
        switch (msg.what) {
            // message carries the key of a participant to delete
            case 13:
                // When the activity is not on top, nothing is deleted and the message only goes to
                // super.
                if (!isActivityOnTop()) {
                    return super.handleMessage(msg);
                }

                String participantKey = (String) msg.obj;
                // Content is reloaded only if the delete succeeds. A failed delete leaves the
                // screen as it is.
                new DeleteContestParticipant(participantKey) {
                    @Override
                    public void onAfterRequest(boolean success) {
                        if (success) {
                            updateContent();
                        }
                    }
                }.runRequest();
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public final boolean onBackPressed() {
        // Returns true only when the warning dialog is shown, which consumes the back event. Every
        // other path returns false so the default back handling runs.
        logDebug("onBackPressed");
        Context context = getContext();
        BelsatroContestData contestData = this.contestData;
        if (contestData == null || context == null) {
            return false;
        }

        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        // No dialog is shown when there is no rating config, when all ratings are not required, or
        // when no participant has a pending vote.
        if (ratingConfig == null || !ratingConfig.isAllRatingsRequired() || BelsatroVoteService.getInstance().getPendingVoteParticipantKeys().size() <= 0) {
            return false;
        }

        String message = BelsatroSettings.getString(R.string.belsatro_submit_rating_popup_warning_description);
        if (ratingConfig.isAllRatingsRequired()) {
            message = BelsatroSettings.getString(R.string.belsatro_submit_rating_popup_warning_all_required_description);
        }
        // Leave clears this contest's unsent pending votes before closing the screen. Cancel keeps
        // the user on the screen with the votes still pending.
        new AlertDialog.Builder(context).setTitle(BelsatroSettings.getString(R.string.belsatro_warning)).setMessage(message).setPositiveButton(R.string.belsatro_leave, (dialog, which) -> {
            BelsatroVoteService.getInstance().clearUnsentPendingVotes(contestKey);
            dialog.dismiss();
            finish();
        }).setNegativeButton(R.string.belsatro_cancel, (dialog, which) -> dialog.cancel()).setCancelable(true).create().show();
        return true;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This is null until onLayoutCreated has built the header, and stays null if setup ended
        // early because there was no key.
        ViewGroup headerImageLayout = this.headerImageLayout;
        if (headerImageLayout != null) {
            // 16:9 header
            int height = BelsatroUtil.view(headerImageLayout).setupViewHeight(1.7777777777777777);
            // The parallax is half the new height, using integer division: a height of 607 gives
            // 303.
            headerImage.setParallax(height / 2);
            headerImage.setParallaxTopOffset(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
        }
    }

    @Override
    public final void onDestroy() {
        // Uses the same request ID as the registration, so picks made after destruction no longer
        // reach this fragment.
        BelsatroSettings.image().removeImagePickListener(5001, imagePickListener);

        BelsatroContestData contestData = this.contestData;
        if (contestData != null) {
            BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
            // Unsent votes are dropped only when all ratings are required. Otherwise they are
            // kept.
            if (ratingConfig != null && ratingConfig.isAllRatingsRequired()) {
                BelsatroVoteService.getInstance().clearUnsentPendingVotes(contestKey);
                QLog.d("BelsatroContestFragment", "Clear unsent pending votes");
            }
        }

        super.onDestroy();
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        BelsatroSettings.image().addImagePickListener(5001, imagePickListener);

        Bundle args = getArguments();
        // With arguments present, a key already in the field wins over the argument. With no
        // arguments the key becomes null. Saved state then overrides both.
        contestKey = args == null ? null : contestKey != null ? contestKey : args.getString("intent_contest_key");
        if (savedInstanceState != null) {
            contestKey = savedInstanceState.getString("intent_contest_key");
        }

        // Without a key the screen closes before any view is looked up, so the view fields stay
        // null.
        if (contestKey == null || CTextUtils.isEmpty(contestKey)) {
            finish();
            return;
        }

        participantWidget = findViewById(R.id.contest_participant_widget);

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Inflated without a parent and handed to the participant widget as its header, so header
        // views must be looked up on headerView, not on the fragment.
        View headerView = inflater.inflate(R.layout.contest_content_header, null, false);

        headerTextLayout = headerView.findViewById(R.id.gig_header_text_layout);
        participantWidget.setHeader(headerView);

        renewCircle = headerView.findViewById(R.id.contest_contest_header_renew_circle);
        renewCircle.setOnTimerFinishesListener(() -> renewCircle.setVisibility(View.GONE));

        addImageLayout = headerView.findViewById(R.id.gig_content_header_add_image_layout);
        // Uses the same request ID 5001 under which imagePickListener is registered, so the picked
        // image comes back to this fragment.
        addImageLayout.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(5001));

        myImagesRecycler = headerView.findViewById(R.id.gig_header_my_images_recycler);
        myImagesRecycler.setHasFixedSize(true);
        myImagesRecycler.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        myImagesLayout = headerView.findViewById(R.id.gig_header_my_images_layout);
        // Stays hidden until a running "participate" contest is loaded.
        myImagesLayout.setVisibility(View.GONE);

        headerImageLayout = headerView.findViewById(R.id.gig_header_image_layout);
        headerImage = headerView.findViewById(R.id.gig_header_image);
        headerVideo = headerView.findViewById(R.id.gig_header_video);
        // Gives the header a 16:9 height and applies the same parallax setup as
        // onConfigurationChanged.
        int height = BelsatroUtil.image(headerImage).setupViewHeight(1.7777777777777777);
        headerImage.setParallax(height / 2);
        headerImage.setParallaxTopOffset(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));

        titleText = headerView.findViewById(R.id.gig_header_title);
        descriptionText = headerView.findViewById(R.id.gig_header_text);
        bottomControlCard = findViewById(R.id.contest_bottom_control_card);
        shareButton = findViewById(R.id.contest_bottom_share_image);

        centerTimeView = findViewById(R.id.contest_time_center_time_view);
        centerTimeView.setTextPrefix(BelsatroSettings.getString(R.string.belsatro_contest_status_running).toUpperCase());

        headerLoadingSpinner = headerView.findViewById(R.id.gig_header_loading_spinner);

        pendingVotesButton = headerView.findViewById(R.id.gig_header_pending_votes_button);
        // Captures the key as it is now. A key that a later load replaces does not reach this
        // listener.
        pendingVotesButton.setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));

        BelsatroUtil.color().setupSpinnerColor(headerLoadingSpinner, ContextCompat.getColor(view.getContext(), R.color.belsatro_primary));
        submitLayout = findViewById(R.id.contest_submit_layout);
        submitButton = findViewById(R.id.contest_submit_button);
        submitButton.setOnClickListener(this::onSubmitClick);

        submitSpinner = findViewById(R.id.contest_submit_spinner);
        BelsatroUtil.color().setupSpinnerColor(submitSpinner, Color.WHITE);
        // The loading phase lasts until onContestDataLoaded calls startContentPhaseWithDelay.
        startLoadingPhase();

        // Records open and close of this contest, tied to the fragment lifecycle.
        BelsatroAnalytic.event("contest").setAction("open", "close").addData("key", contestKey).startObservingLifecycle(this);
        centerTimeView.setVisibility(View.VISIBLE);

        updateContent();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads only after a first load, so resuming right after onLayoutCreated does not start
        // a second load before the first one ends.
        if (contestData != null) {
            updateContent();
        }
    }

    @Override
    public final boolean onUpClick() {
        logDebug("onUpClick");
        return onBackPressed();
    }

    @Override
    public final void setupShare(BelsatroBaseActivity activity, BelsatroNavigationData navData) {
        // When the resource flag is false, neither the share button nor super.setupShare is
        // touched.
        boolean contestShareEnabled = BelsatroSettings.getContext().getResources().getBoolean(R.bool.belsatro_contest_share_enabled);
        if (!contestShareEnabled) {
            logDebug("Contest share disabled");
            return;
        }
        // Without navigation data the button is hidden and its click listener is cleared.
        shareButton.setVisibility(navData == null ? View.GONE : View.VISIBLE);
        if (navData != null) {
            shareButton.setOnClickListener(navData.getOnBelsatroClickListener());
        } else {
            shareButton.setOnClickListener(null);
        }
        super.setupShare(activity, navData);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        // Both purchase lookups run asynchronously on every update, before the contest data is
        // loaded.
        updatePendingPurchaseButton(contestKey);
        addPurchaseHistoryButton(contestKey);

        if (dataLoader == null) {
            // Asks for the vote listener, active data and the participant list ordered by running
            // number, with a 24-hour update interval. Results go to onContestDataLoaded and errors
            // go to onLoadError.
            dataLoader = ContestDataLoader.init(activity, contestKey)
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(true)
                    .setNeedsParticipantList(true)
                    .setDataUpdateInterval(TimeUnit.HOURS.toMillis(24))
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setOnDataListener((contestData, participantList) -> onContestDataLoaded(activity, contestData, participantList))
                    .setOnErrorListener(this::onLoadError);
        }
        dataLoader.load();
    }

    public final void onContestDataLoaded(BelsatroScreenActivity activity, BelsatroContestData contestData, List participantList) {
        // The data is stored before the context check, so a detached fragment still keeps the
        // latest result.
        this.contestData = contestData;

        Context context = getContext();
        if (context == null) {
            return;
        }

        this.contestKey = this.contestData != null ? this.contestData.getKey() : null;

        BelsatroContestData data = this.contestData;
        // With no contest only bindHeader runs. The colour, participation and submit steps are
        // skipped.
        if (data == null) {
            logWarning("Contest is null!");
            bindHeader();
            return;
        }

        BelsatroScreenData screenData = activity.getScreenData();

        // Colour precedence, from lowest to highest: the white background default, then the screen
        // style, then the contest style. For example, if the screen style sets only a background
        // and the contest style sets only a text colour, the background comes from the screen and
        // the text from the contest.
        Integer screenTextColor = null;
        int screenBgColor = Color.WHITE;

        BelsatroStyle style = data.getStyle();

        if (screenData != null) {
            BelsatroStyle screenStyle = screenData.getStyle();
            if (screenStyle != null) {
                String hexTextColor = screenStyle.getTextColor();
                if (!CTextUtils.isEmpty(hexTextColor)) {
                    screenTextColor = ColorParser.parseHexColor(hexTextColor);
                }
                String hexBgColor = screenStyle.getBgColor();
                if (!CTextUtils.isEmpty(hexBgColor)) {
                    screenBgColor = BelsatroUtil.color().hexToColor(hexBgColor);
                }
            }
        }

        if (style != null) {
            String bgColor = style.getBgColor();
            String textColor = style.getTextColor();
            if (!CTextUtils.isEmpty(textColor)) {
                screenTextColor = ColorParser.parseHexColor(textColor);
            }
            if (!CTextUtils.isEmpty(bgColor)) {
                screenBgColor = BelsatroUtil.color().hexToColor(bgColor);
            }
        }

        if (screenTextColor == null) {
            // With no text colour in either style, the text uses a contrast colour computed from
            // the final background.
            screenTextColor = BelsatroUtil.color().getContrastColor(screenBgColor);
        }

        participantWidget.setBackgroundColor(screenBgColor);
        headerTextLayout.setBackgroundColor(screenBgColor);

        BelsatroUtil.image(shareButton).changeIconTint(screenTextColor).setupRippleBackground(0, screenTextColor, Color.WHITE, 1);

        centerTimeView.setTextColor(screenTextColor);

        titleText.setTextColor(screenTextColor);
        descriptionText.setTextColor(screenTextColor);

        // Share data loads asynchronously and is applied in onShareLoaded.
        BelsatroUtil.share().getShare(this.contestData, shareData -> onShareLoaded(activity, shareData));

        if (!firebaseConnected && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
            logDebug("Connect to firebase");
            // Each update pushed over this connection calls updateContent again.
            ContestFirebaseConnection.init(this.contestData.getKey()).setOnUpdate(this::updateContent).startConnection(this);
            firebaseConnected = true;
        }

        boolean running = this.contestData.isRunning();

        bindHeader();

        String contestType = this.contestData.getContestType();
        // The participation section is handled only for the "participate" type, in any letter
        // case. For other types these views are not changed here.
        if ("participate".equalsIgnoreCase(contestType)) {
            if (adapter == null) {
                adapter = new ParticipantGridAdapter(activity);
                myImagesRecycler.setAdapter(adapter);
            }
            // Every load resets the adapter: loading is turned off, the items are cleared and the
            // list is redrawn.
            adapter.setLoading(false);
            adapter.clear();
            adapter.notifyDataSetChanged();
            if (running || adapter.getRealItemCount() > 0) {
                myImagesLayout.setVisibility(View.VISIBLE);
            }
            myImagesRecycler.setVisibility(participantList.isEmpty() ? View.GONE : View.VISIBLE);
            // The add-image entry is shown only while the contest is running.
            addImageLayout.setVisibility(running ? VISIBLE : View.GONE);
        }

        this.participantWidget.setContestData(this.contestData, participantList);

        BelsatroRatingConfig ratingConfig = this.contestData.getContestConfig().getRating();
        if (ratingConfig != null && ratingConfig.isSubmitButton()) {
            // The submit area is shown unless the service reports that all votes are submitted. A
            // null result counts as not submitted and shows it.
            BelsatroVoteService.getInstance().isAllSubmitted(contestData, success -> submitLayout.setVisibility(Boolean.TRUE.equals(success) ? View.GONE : View.VISIBLE));
        } else {
            submitLayout.setVisibility(View.GONE);
        }

        // The content phase replaces the loading phase 400 ms later.
        startContentPhaseWithDelay(400);
    }


    /**
     * Updates the pending purchases button visibility. The button is visible when
     * the contest has pending purchases.
     */
    public final void updatePendingPurchaseButton(String contestKey) {
        BelsatroRealmHelper.read(realm -> {
            // Counts this contest's purchases whose status is "pending". A null result is treated
            // as false and hides the button.
            long count = realm.where(BelsatroPurchaseData.class)
                    .equalTo("key", contestKey)
                    .equalTo("status", "pending")
                    .count();
            return count > 0;
        }).onResult(isVisible -> {
            if (isVisible == null) {
                isVisible = false;
            }
            pendingVotesButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }).runTransactionAsync();
    }

    /**
     * A single picked image turns on the uploading state and starts participation. Picking several
     * images does nothing. Cancel and upload failure turn the uploading state off.
     */
    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePicked(String imgUri) {
            setUploading(true);
            participateWithImage(imgUri);
        }

        @Override
        public void onMultipleImagesPicked(String[] imgUris) {

        }

        @Override
        public void onImagePickCanceled() {
            setUploading(false);
        }

        @Override
        public void onImageUploadStarted() {
            setUploading(true);
        }

        @Override
        public void onImageUploadFailed() {
            setUploading(false);
        }
    };

    /**
     * Vote listening is paused on both the widget and the loader until onVotesSubmitted turns it
     * back on. The button text is cleared so the spinner shows in its place.
     */
    public final void onSubmitClick(View view) {
        if (contestData == null) {
            return;
        }

        participantWidget.toggleLoadingLayout(true);
        participantWidget.isVoteListeningEnabled(false);
        if (dataLoader != null) {
            dataLoader.setVoteListeningEnabled(false);
        }
        submitButton.setText("");
        submitSpinner.setVisibility(View.VISIBLE);
        submitSpinner.setElevation(10);

        BelsatroVoteService.getInstance().submitPendingVotes(contestData, success -> onVotesSubmitted(view, success));
    }

    public final void onVotesSubmitted(View view, Boolean success) {
        // The button, spinner and vote listening are restored whatever the outcome.
        submitButton.setText(BelsatroSettings.getString(R.string.belsatro_submit));
        submitSpinner.setVisibility(View.GONE);
        submitSpinner.setElevation(10);
        if (dataLoader != null) {
            dataLoader.setVoteListeningEnabled(true);
        }
        participantWidget.isVoteListeningEnabled(true);

        if (Boolean.TRUE.equals(success)) {
            logDebug("onSubmit: success");
            // After a successful submit, the submitted state is checked again to decide whether
            // the submit area stays visible.
            BelsatroVoteService.getInstance().isAllSubmitted(contestData, allSubmitted -> submitLayout.setVisibility(Boolean.TRUE.equals(allSubmitted) ? View.GONE : View.VISIBLE));
            // Reloads the contest data with an argument of one hour, which is 3,600,000 ms.
            this.participantWidget.loadContestData(TimeUnit.HOURS.toMillis(1));
            BelsatroWorkService.runOnUiThread(() -> ImageToast.make(view.getContext()).setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote)).setImage(contestData.getImageChooser()).show());
        } else {
            logDebug("onSubmit: fail");
            Toast.makeText(getContext(), R.string.belsatro_submit_rating_all_required_toast, Toast.LENGTH_SHORT).show();
            // After a failed submit, the list scrolls to the first participant that still lacks a
            // submitted rating.
            participantWidget.scrollToFirstUnSubmitted();
        }

        participantWidget.toggleLoadingLayout(false);
    }

    public final void addPurchaseHistoryButton(String contestKey) {
        BelsatroRealmHelper.read(realm -> {
            // Counts purchases with this key whatever their status. Nothing is added when the
            // count is zero or the read gives null.
            long purchaseDataCount = realm.where(BelsatroPurchaseData.class).equalTo("key", contestKey).count();
            return purchaseDataCount > 0;
        }).onResult(result -> {
            if (result == null || !result) {
                return;
            }
            BelsatroButtonConfig buttonConfig = BelsatroButtonConfig.create("pending_purchase")
                    .setText(BelsatroSettings.getString(R.string.belsatro_purchase_history))
                    .setHideTextInToolbar(true)
                    .setImageRes(R.drawable.belsatro_ic_purchase_history)
                    .setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));
            addTopRightButton(buttonConfig);
        }).runTransactionAsync();
    }

    /**
     * Sets contest data to Views
     */
    public final void bindHeader() {
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        // Runs in three stages: a database read of free-vote eligibility and cooldown end, then
        // onResult sets up the renew circle, then onAfterTransaction binds the text, time card,
        // video and image.
        BelsatroRealmHelper.read(realm -> {
            boolean canGiveFreeVote = BelsatroVoteService.canGiveFreeVote(contestData, null, realm);
            long cooldownEndTime = BelsatroVoteService.getCooldownEndTime(realm, contestKey, null);
            return new Pair<>(canGiveFreeVote, cooldownEndTime);
        }).onResult(result -> {
            // These defaults apply when the read gives no result. With an end time of -1 the
            // circle ends up hidden.
            long cooldownEndTime = -1;
            boolean canGiveFreeVote = false;

            if (result != null) {
                canGiveFreeVote = result.first;
                cooldownEndTime = result.second;
            }

            // The circle is hidden when there is no data, renewal is disabled, the free maximum is
            // zero or less, or a free vote can be given now.
            if (contestData == null || !contestData.isRenewEnabled() || contestData.getContestConfig().getFree().getMaxContest() <= 0 || canGiveFreeVote) {
                renewCircle.setVisibility(View.GONE);
            } else {
                BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
                long cooldownDuration = 0;
                if (renewFreeVote != null) {
                    // A positive cooldown is used directly. Otherwise the days between renewals
                    // are converted, so a cooldown of 0 and 2 days gives 172,800,000 ms. Without a
                    // renew config the duration stays 0.
                    cooldownDuration = renewFreeVote.getCooldown() > 0 ? renewFreeVote.getCooldown() : TimeUnit.DAYS.toMillis(renewFreeVote.getDaysBetween());
                }
                if (cooldownEndTime >= 0) {
                    renewCircle.startTimer(cooldownEndTime, cooldownDuration);
                    renewCircle.setVisibility(View.VISIBLE);
                } else {
                    renewCircle.setVisibility(View.GONE);
                }
            }

        }).onAfterTransaction(result -> {
            if (contestData == null) {
                return;
            }

            ImageChooser imageChooser = contestData.getImageChooser();
            String description = contestData.getText();

            // The bold and normal font keys are used unless the contest style gives a font key, in
            // which case both texts use it.
            String titleFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
            String descriptionFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
            BelsatroStyle contestStyle = contestData.getStyle();
            if (contestStyle != null && !CTextUtils.isEmpty(contestStyle.getFontKey())) {
                titleFont = contestStyle.getFontKey();
                descriptionFont = titleFont;
            }

            BelsatroUtil.text(titleText).html(contestData.getTitle()).setFont(titleFont);
            BelsatroUtil.text(descriptionText).html(description).setFont(descriptionFont).linkify().setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

            BelsatroContestData.ContestState contestState = BelsatroContestData.ContestState.getContestState(contestData);

            // When the end time is configured as hidden, the whole bottom card is hidden whatever
            // the contest state.
            boolean isContestEndTimerShown = BelsatroSettings.getBoolean(R.bool.belsatro_is_contest_end_time_shown);
            if (!isContestEndTimerShown) {
                this.bottomControlCard.setVisibility(View.GONE);
            } else {
                switch (contestState) {
                    case SETUP:
                    case ANNOUNCED:
                        this.bottomControlCard.setVisibility(View.GONE);
                        break;
                    case RUNNING:
                        this.bottomControlCard.setVisibility(View.VISIBLE);
                        // Clears any "has ended" text left over from an earlier load and restores
                        // the running prefix.
                        centerTimeView.overrideText(null);
                        centerTimeView.setTextPrefix(BelsatroSettings.getString(R.string.belsatro_contest_status_running).toUpperCase());
                        break;
                    case FINISHED:
                        this.bottomControlCard.setVisibility(View.VISIBLE);
                        centerTimeView.overrideText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
                        break;
                    default:
                        break;
                }

                // The end time is set for every state while shown, including SETUP and ANNOUNCED,
                // where the card is hidden.
                centerTimeView.setEndTime(contestData.getContestConfig().getEnd());
            }


            BelsatroVideoData videoData = contestData.getVideo();
            boolean hasVideo = BelsatroVideoData.hasVideo(videoData);
            headerVideo.setVisibility(hasVideo ? VISIBLE : View.GONE);
            if (hasVideo) {
                headerVideo.setVideoData(videoData);
            }

            imageChooser.setImageServiceListener((imageKey, bitmap, state) -> {
                // The spinner is hidden on any image service callback, whatever state it reports.
                headerLoadingSpinner.setVisibility(View.GONE);
            });
            imageChooser.to(headerImage);
        }).runTransactionAsync();
    }

    public final void participateWithImage(String imagePath) {
        // Without contest data or a key, no request is sent.
        if (contestData == null || contestKey == null) {
            return;
        }
        new ParticipateContest(contestKey, imagePath).setOnSuccessListener(() -> {
            setUploading(false);
            updateContent();
        }).setOnErrorListener(error -> {
            setUploading(false);
            // The uploading state is turned off and a generic error toast is shown. Content is not
            // reloaded after an error.
            Toast.makeText(BelsatroSettings.getContext(), R.string.belsatro_generic_error, Toast.LENGTH_LONG).show();
        }).runRequest();
    }

    /**
     * Sets the current uploading status.
     *
     * @param uploading true if upload is in progress, false if not.
     */
    public final void setUploading(boolean uploading) {
        // The work is posted to the UI thread, so picker and request callbacks can call this.
        BelsatroWorkService.runOnUiThread(() -> {
            if (adapter != null) {
                logDebug("toggle uploading[%s]", uploading);
                // The loading marker is placed at position 0. The recycler is shown when an upload
                // starts but is not hidden when it stops.
                adapter.setLoading(0, uploading, true);
                adapter.notifyDataSetChanged();
                if (uploading) {
                    myImagesRecycler.setVisibility(View.VISIBLE);
                }
            }
            QLog.d("BelsatroContestFragment", "Uploading");
        });
    }
}
