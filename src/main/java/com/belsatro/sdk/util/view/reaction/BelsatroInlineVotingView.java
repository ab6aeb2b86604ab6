/*
 * Shows a contest's participants as a row of fixed-ratio cards with a live vote listener.
 * setContent stores the contest key and style, sizes the layout, shows a spinner and builds a
 * ContestDataLoader whose data callback rebuilds the row. An optional Firebase connection and each
 * regained context reload through updateContent. Participant holders are kept in holderList and
 * reused by position across loads until a load error, or updateContent without a context, calls
 * reset.
 */
package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.ViewLifecycle;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroInlineVotingView extends BelsatroLifecycleFrameLayout {

    /**
     * Width-to-height ratio of each participant card; a card 250 px tall gets (int) (250 * 0.64) =
     * 160 px of width.
     */
    private static final double PARTICIPANT_ASPECT_RATIO = 0.64;

    // Helpers
    private final List<ParticipantVH> holderList = new ArrayList<>();

    // Views
    protected ViewGroup participantLayout;
    private ProgressBar loadingSpinner;

    // Data
    private String contestKey;
    /**
     * Style from the last setContent call; when it is null, card and spinner heights fall back to
     * the default dimension and the width to MATCH_PARENT.
     */
    private BelsatroStyle style;
    /**
     * Loader for the current contest key; it is replaced on every setContent with a non-empty key,
     * and its listeners are detached while the view has no context.
     */
    private ContestDataLoader contestDataLoader;

    public BelsatroInlineVotingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BelsatroInlineVotingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroInlineVotingView(Context context) {
        super(context);
        init();
    }

    /**
     * Takes the style height converted from dp and falls back to the default inline-voting height
     * when there is no style or the result is zero or negative, then derives the width from
     * PARTICIPANT_ASPECT_RATIO. It is called only when a holder is created, so reused holders keep
     * their first size.
     */
    private void applySizeToHolder(@NonNull ParticipantVH holder) {
        int viewHeightPx = style != null ? BelsatroUtil.view().dpToPx(style.getHeight()) : 0;
        if (viewHeightPx <= 0) {
            viewHeightPx = getResources().getDimensionPixelSize(R.dimen.belsatro_inline_voting_view_default_height);
        }

        int viewWidthPx = (int) (viewHeightPx * PARTICIPANT_ASPECT_RATIO);

        ViewGroup.LayoutParams viewLayoutParams = holder.itemView.getLayoutParams();
        // A new card view has no layout params yet, so LinearLayout params are created; existing
        // params are changed in place.
        if (viewLayoutParams == null) {
            viewLayoutParams = new LinearLayout.LayoutParams(viewWidthPx, viewHeightPx);
            holder.itemView.setLayoutParams(viewLayoutParams);
        } else {
            viewLayoutParams.width = viewWidthPx;
            viewLayoutParams.height = viewHeightPx;
        }
    }

    /**
     * The width comes from the style when positive, else the view fills its parent, and the height
     * always wraps the row. The spinner takes the same height source as the cards, so the loading
     * state is as tall as the loaded row.
     */
    private void applySizeToLayout() {
        int viewWidthPx = 0, viewHeightPx = 0;
        if (style != null) {
            viewWidthPx = BelsatroUtil.view().dpToPx(style.getWidth());
            viewHeightPx = BelsatroUtil.view().dpToPx(style.getHeight());
        }

        ViewGroup.LayoutParams thisLayoutParams = getLayoutParams();
        // Params are null before this view has a parent, and then its own size is left as it is.
        if (thisLayoutParams != null) {
            if (viewWidthPx > 0) {
                thisLayoutParams.width = viewWidthPx;
            } else {
                thisLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            thisLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams loadingSpinnerLayoutParams = loadingSpinner.getLayoutParams();
        if (loadingSpinnerLayoutParams != null) {
            if (viewHeightPx > 0) {
                loadingSpinnerLayoutParams.height = viewHeightPx;
            } else {
                loadingSpinnerLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.belsatro_inline_voting_view_default_height);
            }
        }
    }

    /**
     * Hands the contest and participant data to the card with the parent style and the skin from
     * getSkinType, then shows the card only when its stored key matches the participant's key. A
     * null participant or a missing context clears the key and hides the card without updating it.
     */
    private void bindHolder(@NonNull ParticipantVH holder, BelsatroContestData contestData, BelsatroParticipantData participantData) {
        if (getContext() == null || participantData == null) {
            ParticipantVH.setCurrentParticipantKey(holder, null);
            holder.itemView.setVisibility(GONE);
            return;
        }

        ParticipantVH.getParticipantView(holder).addParentStyle("parent", style);

        ParticipantVH.getParticipantView(holder).update(contestData, participantData, getSkinType());

        String updateParticipantKey = participantData.getKey();
        String currentParticipantKey = ParticipantVH.getCurrentParticipantKey(holder);

        if (!TextUtils.equals(currentParticipantKey, updateParticipantKey)) {// If a different participant is bound to the view holder, hide the view
            holder.itemView.setVisibility(GONE);
        } else {
            holder.itemView.setVisibility(VISIBLE);
        }
    }

    /**
     * Participant skin of the views; subclasses show another skin.
     */
    protected String getSkinType() {
        return "reaction_style";
    }

    private ParticipantVH createHolder() {
        return new ParticipantVH(new BelsatroParticipantView(getContext()));
    }

    /**
     * On gaining a context with a key set, the loader gets its listeners back, reconnects its vote
     * listener and reloads; on losing it, the vote listener is disconnected and the listeners are
     * cleared, so callbacks stop reaching this view.
     */
    private void init() {
        ViewLifecycle.attach(this)
                .setOnGainContext(() -> {
                    // Guards against a callback that comes before the layout has been inflated
                    // below.
                    if (participantLayout == null) return;
                    if (!TextUtils.isEmpty(contestKey)) {
                        if (contestDataLoader != null) {
                            contestDataLoader.setOnDataListener(this::onContestDataLoaded).setOnErrorListener((responseCode, message) -> reset());
                            contestDataLoader.connectVoteListener();
                        }
                        updateContent();
                    }
                })
                .setOnLoseContext(() -> {
                    if (contestDataLoader != null) {
                        contestDataLoader.disconnectVoteListener();
                        contestDataLoader.setOnDataListener(null).setOnErrorListener(null);
                    }
                });

        setLogTag("CInlineVotingView");
        // Inflates into this view, so both lookups below search the inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_layout, this, true);

        participantLayout = findViewById(R.id.belsatro_inline_voting_layout);
        loadingSpinner = findViewById(R.id.belsatro_inline_voting_layout_loading_spinner);
    }

    /**
     * The holder at each index is reused, or created, sized and stored once the list runs out,
     * then reattached with half-margin spacing on both sides and bound. With 3 holders and 5
     * participants, indexes 0 to 2 reuse holders and 3 to 4 create new ones; with fewer
     * participants the extra holders stay in holderList but are not added. A null list leaves the
     * row empty.
     */
    private void onContestDataLoaded(BelsatroContestData contestData, List<BelsatroParticipantData> participantList) {
        participantLayout.removeAllViews();
        if (participantList != null) {
            int index = 0;
            for (BelsatroParticipantData participantData : participantList) {
                ParticipantVH holder = null;
                if (index < holderList.size()) {
                    holder = holderList.get(index);
                }

                if (holder == null) {
                    holder = createHolder();
                    holderList.add(holder);
                    applySizeToHolder(holder);
                }

                // A reused card may still have a parent, and ViewGroup.addView rejects a child
                // that already has one.
                if (holder.itemView.getParent() != null) {
                    participantLayout.removeView(holder.itemView);
                }

                int margin = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
                ViewGroup.LayoutParams holderParams = holder.itemView.getLayoutParams();
                // Width and height come from the holder's params set by applySizeToHolder; the
                // margins go on fresh LinearLayout params.
                LinearLayout.LayoutParams participantParams = new LinearLayout.LayoutParams(holderParams.width, holderParams.height);
                participantParams.rightMargin = margin;
                participantParams.leftMargin = margin;

                participantLayout.addView(holder.itemView, participantParams);
                // The key is stored before binding so the key check in bindHolder sees this
                // participant.
                ParticipantVH.setCurrentParticipantKey(holder, participantData.getKey());
                bindHolder(holder, contestData, participantData);
                index++;
            }
        }
    }

    /**
     * Drops all holders and views, so the next successful load creates fresh holders.
     */
    private void reset() {
        holderList.clear();
        participantLayout.removeAllViews();
    }

    /**
     * Replaces any cards with the spinner; the next data callback clears it again through
     * removeAllViews.
     */
    private void startLoading() {
        participantLayout.removeAllViews();
        participantLayout.addView(loadingSpinner);
        loadingSpinner.setVisibility(VISIBLE);
    }

    public void setContent(String contestKey, BelsatroStyle belsatroStyle) {
        this.style = belsatroStyle;
        this.contestKey = contestKey;
        QLog.d(getLogTag(), "setContent() ContestKey[%s]", contestKey);

        applySizeToLayout();

        // An empty key still stores the style and sizes the layout, but no loading starts.
        if (CTextUtils.isEmpty(contestKey)) return;

        LifecycleOwner lifecycleOwner = getLifecycleOwner();
        // The Firebase connection opens only when enabled in settings and a lifecycle owner
        // exists; each update reloads through updateContent.
        if (BelsatroSettings.config().isContestFirebaseConnectionEnabled() && lifecycleOwner != null) {
            QLog.d(getLogTag(), "Connect to firebase");
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(lifecycleOwner);
        }

        startLoading();
        // The previous loader is disconnected and its listeners cleared first, so late results for
        // an old contest cannot rebuild the row.
        if (contestDataLoader != null) {
            contestDataLoader.disconnectVoteListener().setOnDataListener(null).setOnErrorListener(null);
        }
        // The loader gets a three-day update interval, participants ordered by running number and
        // a vote listener; a load error empties the row through reset.
        contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3))
                .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                .setNeedsVoteListener(true)
                .setOnDataListener(this::onContestDataLoaded)
                .setOnErrorListener((responseCode, message) -> reset());
        contestDataLoader.load();
    }

    /**
     * Reloads with the current loader, or empties the row through reset when there is no context.
     */
    public void updateContent() {
        if (getContext() == null) {
            reset();
            return;
        }
        contestDataLoader.load();
    }

    /**
     * Pairs a participant card with the key of the participant last assigned to it; the outer view
     * reads and writes both through the static accessors.
     */
    public static class ParticipantVH extends RecyclerView.ViewHolder {

        private final BelsatroParticipantView participantView;
        private String currentParticipantKey;

        public ParticipantVH(BelsatroParticipantView participantView) {
            super(participantView);
            this.participantView = participantView;
            // Card corners use the half-margin dimension, the same value used as spacing between
            // cards.
            this.participantView.setRadius(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        }

        static String getCurrentParticipantKey(ParticipantVH holder) {
            return holder.currentParticipantKey;
        }

        static BelsatroParticipantView getParticipantView(ParticipantVH holder) {
            return holder.participantView;
        }

        static void setCurrentParticipantKey(ParticipantVH holder, String currentParticipantKey) {
            holder.currentParticipantKey = currentParticipantKey;
        }
    }
}
