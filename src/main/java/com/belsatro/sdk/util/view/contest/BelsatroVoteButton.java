/*
 * Draws a card-style vote button for one contest participant and sends a vote or unvote request
 * when it is clicked. Keys come from XML attributes or setters, and each setter detaches the vote
 * listener and calls updateContent(). That method loads both records asynchronously, then the
 * two-argument overload works out free-vote eligibility, re-registers the listener, and copies
 * counts and config into fields. Next it creates the text or circle layout once and draws it
 * through updateLayout, the skin methods and updateRenewCircle. Vote events, renewal timers and
 * ViewLifecycle context gains all re-run updateContent, and onVoteClick reads the fields stored by
 * the latest pass.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.ViewLifecycle;
import com.belsatro.sdk.util.view.time.CircleTimer;


import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Extends CardView, so the text skin can set background color and corner radius on the card
 * itself, and the battle skin can color it through togglePercentage.
 */
public class BelsatroVoteButton extends CardView {

    private static final String TAG = "BelsatroVoteButton";

    /**
     * Icon alpha used by skinDefault when neither a free vote nor a star vote can be given.
     */
    private static final float NOT_IN_USE_ALPHA = 0.2f;
    /**
     * Milliseconds; animateIn uses it as both start delay and duration, so a fade-in finishes 600
     * ms after the call.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Copied from the contest config on each update; onVoteClick only sends unvotes while this is
     * true.
     */
    private boolean canRemoveVotes = false;
    /**
     * The user's own vote totals for this participant and for the whole contest, refreshed on each
     * update and compared with the free-vote limits in onVoteClick.
     */
    private long myParticipantVotes = 0;
    private long myContestVotes;
    /**
     * Contest skin type, but skinDefault overwrites it with "normal", which keeps onVoteClick off
     * the battle branch.
     */
    private String skin;
    private ViewGroup root;
    private String contestKey;
    private String participantKey;
    private boolean hasVoted;
    /**
     * At most one holder is ever created, by createLayout, and neither is reset, so the layout
     * type chosen first stays for the life of the view.
     */
    private CircleViewHolder circleHolder;
    private TextViewHolder textHolder;
    private BelsatroContestFactory.VoteButtonModel voteButtonModel;
    private boolean isTextButton = false;
    private BelsatroStyle parentStyle;
    private BelsatroStyle style;
    private boolean canGiveFreeVote = false;
    /**
     * Kept so skinDefault can apply the setting when it draws a layout created after the setter
     * ran.
     */
    private boolean voteCountVisible = true;

    /**
     * Null until the first update with both records present; onVoteClick checks for that.
     */
    private BelsatroContestConfig contestConfig;

    /**
     * init runs before readAttrs because the key setters reach updateContent, which later inflates
     * into root.
     */
    public BelsatroVoteButton(Context context) {
        super(context);
        init();
        readAttrs(context, null);
    }

    public BelsatroVoteButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttrs(context, attrs);
    }

    public BelsatroVoteButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttrs(context, attrs);
    }

    /**
     * Used only as a holder for the circle layout's child views; it is never bound to a
     * RecyclerView.
     */
    public static class CircleViewHolder extends RecyclerView.ViewHolder {

        CircleTimer renewCircle;
        BelsatroImageView voteIcon;
        TextView countText;
        View resultPercentageLayout;
        TextView resultPercentage;

        private CircleViewHolder(View view) {
            super(view);
            renewCircle = view.findViewById(R.id.belsatro_vote_button_layout_renewal_circle);
            // The renewal ring hides itself when its countdown ends.
            renewCircle.setOnTimerFinishesListener(() -> renewCircle.setVisibility(GONE));
            voteIcon = view.findViewById(R.id.vote_button_icon);
            countText = view.findViewById(R.id.vote_button_unused_count);
            resultPercentageLayout = view.findViewById(R.id.vote_button_percentage_layout);
            resultPercentage = view.findViewById(R.id.vote_button_result_percentage);
        }

        public static CircleViewHolder init(Context context, ViewGroup parent) {
            // With attachToRoot true, inflate returns parent itself, so itemView is the passed
            // container rather than the inflated child.
            View inflated = LayoutInflater.from(context).inflate(R.layout.belsatro_vote_button_circle_layout, parent, true);
            return new CircleViewHolder(inflated);
        }

    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView buttonText;

        private TextViewHolder(View view) {
            super(view);
            buttonText = view.findViewById(R.id.vote_button_text);
        }

        public static TextViewHolder init(Context context, ViewGroup parent) {
            View inflated = LayoutInflater.from(context).inflate(R.layout.belsatro_vote_button_text_layout, parent, true);
            return new TextViewHolder(inflated);
        }

    }


    /**
     * Registers lifecycle hooks, inflates the outer card layout and routes clicks on the inner
     * root to onVoteClick.
     */
    private void init() {
        ViewLifecycle.attach(this).setOnGainContext(this::updateContent).setOnLoseContext(this::removeListener).setForegroundRequired(false);
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_vote_button_layout, this, true);
        root = findViewById(R.id.belsatro_vote_button_root);
        root.setOnClickListener(this::onVoteClick);
        // In the layout editor, the circle layout is inflated directly so the preview shows a
        // button.
        if (isInEditMode()) {
            CircleViewHolder.init(getContext(), root);
        }
        BelsatroUtil.view(root).setupRippleForeground(0, Color.BLACK);
    }

    /**
     * Only attributes actually present are visited. Because updateContent returns until both keys
     * are set, only the setter call made after the second key reaches the database.
     */
    private void readAttrs(Context context, AttributeSet attrs) {
        if (attrs == null || context == null) {
            return;
        }
        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, R.styleable.BelsatroVoteButton, 0, 0);
            for (int i = 0; i < array.getIndexCount(); i++) {
                int index = array.getIndex(i);
                if (index == R.styleable.BelsatroVoteButton_cvb_contest_id) {
                    setContestKey(array.getString(index));
                } else if (index == R.styleable.BelsatroVoteButton_cvb_participant_key) {
                    setParticipantKey(array.getString(index));
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            if (array != null) {
                array.recycle();
            }
        }
    }

    /**
     * Receives changes from the vote service. For this participant it redraws from the delivered
     * objects without a new read. Any other event, such as a vote for another participant reported
     * by the contest-wide listener, triggers a full reload.
     */
    private final VoteListener voteListener = new VoteListener() {
        @Override
        public void onVoteChange(BelsatroContestData contest, BelsatroParticipantData participant, int delta) {
            if (participant != null && participant.getKey().equals(participantKey)) {
                QLog.d(TAG, "onVoteChange: %s", participant.getTitle());
                updateContent(contest, participant);
                // Only positive deltas show the thank-you toast; unvotes and zero changes do not.
                // The image key is read before posting, so the UI-thread task does not touch the
                // participant object.
                if (delta > 0) {
                    String imageKey = participant.getImageKey();
                    BelsatroWorkService.runOnUiThread(() -> ImageToast.make(getContext())
                            .setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
                            .setImage(imageKey)
                            .show());
                }
            } else {
                updateContent();
            }
        }
    };

    /**
     * Held in a field so the same instance that updateRenewCircle posts can be cancelled with
     * removeCallbacks.
     */
    private final Runnable onRenew = this::updateContent;

    /**
     * Removes any earlier registration first, so the listener is never registered twice; it
     * registers nothing while detached or without a contest key.
     */
    private void addListener(String skinType) {
        removeListener();
        if (!isAttachedToWindow() || TextUtils.isEmpty(contestKey)) {
            return;
        }

        // Battle contests listen to the whole contest, so the opponent's votes also reach this
        // button; other skins listen to this participant only.
        if ("one_vs_one".equals(skinType)) {
            BelsatroVoteService.getInstance().addContestListener(contestKey, voteListener);
        } else {
            BelsatroVoteService.getInstance().addVoteListener(contestKey, participantKey, voteListener);
        }
    }

    /**
     * Unregisters under the current keys, so it has to run before either key field changes, as
     * both setters do.
     */
    private void removeListener() {
        if (TextUtils.isEmpty(contestKey)) {
            return;
        }
        BelsatroVoteService.getInstance().removeListener(contestKey, participantKey, voteListener);
    }

    /**
     * Results are not handled here; the resulting change comes back through voteListener, which
     * redraws the button.
     */
    private void onVoteClick(View view) {
        // In the battle skin, any own vote on this participant turns a click into an unvote when
        // removal is allowed.
        if ("one_vs_one".equals(skin) && canRemoveVotes && myParticipantVotes > 0) {
            BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey, null, null);
            return;
        }

        // Otherwise an unvote is sent only when a free limit is reached. Example: maxContest 3,
        // myContestVotes 3, myParticipantVotes 1 gives an unvote; myContestVotes 2 with
        // maxParticipant 5 gives a vote.
        if (myParticipantVotes > 0 && canRemoveVotes &&
                contestConfig != null &&
                (myContestVotes >= contestConfig.getFree().getMaxContest()
                        || myParticipantVotes >= contestConfig.getFree().getMaxParticipant())
        ) {
            BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey, null, null);

        } else {
            BelsatroVoteService.getInstance().setVote(contestKey, participantKey, null, null);
        }
    }

    /**
     * Detaches under the old key before replacing it, then reloads.
     */
    public void setContestKey(String contestKey) {
        removeListener();
        this.contestKey = contestKey;
        updateContent();
    }

    public void setParticipantKey(String participantKey) {
        removeListener();
        this.participantKey = participantKey;
        updateContent();
    }

    /**
     * Applies at once to an existing circle, using INVISIBLE so the space stays; skinDefault later
     * uses GONE when hidden.
     */
    public void setVoteCountVisible(boolean isVisible) {
        if (circleHolder != null) {
            circleHolder.countText.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
        this.voteCountVisible = isVisible;
    }

    /**
     * One-time creation; later changes to isTextButton do not swap the layout.
     */
    private void createLayout() {
        if (textHolder != null || circleHolder != null)
            return; // Layout already created.
        if (isTextButton) {
            textHolder = TextViewHolder.init(getContext(), root);
        } else {
            circleHolder = CircleViewHolder.init(getContext(), root);
        }
    }

    /**
     * Reads both records in an async Realm transaction and hands the pair to the two-argument
     * overload; either record may be null inside the pair, and a null pair skips the update.
     */
    public void updateContent() {
        if (TextUtils.isEmpty(contestKey) || TextUtils.isEmpty(participantKey))
            return; // Key is null or empty.
        BelsatroRealmHelper.read(realm -> {
                    BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
                    BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
                    return new Pair<>(contest, participant);
                }).onResult(data -> {
                    if (data != null) {
                        updateContent(data.first, data.second);
                    }
                }).runTransactionAsync();
    }

    /**
     * Keys are taken from the records, or cleared when either is missing. Once cleared, the
     * no-argument updateContent returns early until a setter supplies keys again.
     */
    public void updateContent(BelsatroContestData contest, BelsatroParticipantData participant) {
        if (contest != null && participant != null) {
            contestKey = contest.getKey();
            participantKey = participant.getKey();
            addListener(contest.getSkinType());
        } else {
            contestKey = null;
            participantKey = null;
        }

        // Free-vote eligibility is computed inside a Realm read, and a null result counts as
        // false.
        BelsatroRealmHelper.read(realm -> BelsatroVoteService.canGiveFreeVote(contest, participant, realm))
                .onResult(result -> {
                    canGiveFreeVote = Objects.requireNonNullElse(result, false);
                    // Cancels any pending renewal refresh, so only the one scheduled in this pass
                    // by updateRenewCircle remains.
                    removeCallbacks(onRenew);
                    removeListener();
                    // Missing records hide the button with INVISIBLE, which keeps its space, and
                    // leave the listener removed.
                    if (contest == null || participant == null) {
                        setVisibility(INVISIBLE);
                        return;
                    }
                    addListener(contest.getSkinType());

                    parentStyle = contest.getStyle();
                    style = participant.getStyle();

                    // This field drives the custom-model icon in updateLayout and the text
                    // button's visibility check.
                    hasVoted = participant.getVoteCountData().getMyVotes().hasVoted();
                    skin = contest.getSkinType();
                    contestConfig = contest.getContestConfig();
                    canRemoveVotes = contestConfig.isVoteRemovalAllowed();
                    myContestVotes = contest.getVoteCountData().getMyVotes().getTotalCount();
                    myParticipantVotes = participant.getVoteCountData().getMyVotes().getTotalCount();

                    // A null factory or a null model leaves the earlier voteButtonModel and
                    // isTextButton values in place.
                    BelsatroContestFactory factory = BelsatroSettings.factory().getContestFactory();
                    if (factory != null) {
                        voteButtonModel = factory.getCustomModel(skin);
                    }

                    if (voteButtonModel != null) {
                        isTextButton = voteButtonModel.isTextVoteButton();
                    }

                    // A contest that is not running hides the button and leaves the layout
                    // untouched.
                    if (!contest.isRunning()) {
                        setVisibility(INVISIBLE);
                    } else {
                        createLayout();
                        updateLayout(contest, participant);
                        // Non-battle skins get their final visibility from the async
                        // canGiveAnyVote check; battle buttons keep their current visibility.
                        if (!"one_vs_one".equals(skin)) {
                            BelsatroVoteService.canGiveAnyVote(contest, participant, canVote -> setVisibility(canVote != null && canVote ? VISIBLE : INVISIBLE));
                        }
                    }
                }).runTransactionAsync();
    }

    /**
     * Draws whichever holder exists. A custom model selects gold or free icons, otherwise the skin
     * type picks the battle or default drawing, and the renewal ring is refreshed last.
     */
    private void updateLayout(BelsatroContestData contest, BelsatroParticipantData participant) {

        if (textHolder != null) {
            updateTextVoteButton();
        }

        if (circleHolder != null) {
            if (voteButtonModel != null) {
                // itemView is the root container here, so this makes the whole inner layout
                // visible.
                circleHolder.itemView.setVisibility(VISIBLE);
                int res = hasVoted ? voteButtonModel.getGoldVoteIcon() : voteButtonModel.getFreeVoteIcon();
                circleHolder.voteIcon.setImageResource(res);
                circleHolder.voteIcon.setImageTintList(null);
            } else if ("one_vs_one".equals(skin)) {
                circleHolder.resultPercentageLayout.setVisibility(View.VISIBLE);
                // The percentage view also triggers voting, since it takes the icon's place once
                // shown.
                circleHolder.resultPercentage.setOnClickListener(this::onVoteClick);
                skinBattle(contest, participant, canGiveFreeVote);
            } else {
                circleHolder.resultPercentageLayout.setVisibility(View.GONE);
                circleHolder.resultPercentage.setOnClickListener(null);
                skinDefault(contest, participant, canGiveFreeVote);
            }
        }

        updateRenewCircle(contestKey, participantKey);

    }

    /**
     * Shows the text button only when a free vote is possible or the user has voted; otherwise it
     * animates out and skips styling. The fade-in runs only when not already visible, so a visible
     * button is not re-animated.
     */
    private void updateTextVoteButton() {
        if (textHolder == null) {
            return;
        }

        if (canGiveFreeVote || hasVoted) {
            if (getVisibility() != VISIBLE) {
                animateIn(this);
            }
        } else {
            animateOut(this);
            return;
        }

        BelsatroUtil.view(this)
                .setViewHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setViewWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        String fontKey = null;

        // Font priority: contest style, then participant style, then the app's bold font key.
        if (parentStyle != null) {
            fontKey = parentStyle.getFontKey();
        } else if (style != null) {
            fontKey = style.getFontKey();
        }

        if (CTextUtils.isEmpty(fontKey)) {
            fontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        }

        String voteText = null;
        Integer buttonBgColor = null;

        if (voteButtonModel != null) {
            // With removal allowed and no free vote left, the button offers an unvote, using the
            // model's texts and colors or defaults of red for unvote and green for vote.
            if (canRemoveVotes && !canGiveFreeVote) {
                voteText = voteButtonModel.getUnVoteText();
                buttonBgColor = voteButtonModel.getUnVoteButtonBgColor();
            } else {
                voteText = voteButtonModel.getVoteText();
                buttonBgColor = voteButtonModel.getVoteButtonBgColor();
            }
        } else {
            if (canRemoveVotes && !canGiveFreeVote) {
                voteText = BelsatroSettings.getString(R.string.belsatro_unvote);
                buttonBgColor = BelsatroSettings.getColor(R.color.belsatro_red_light);
            } else {
                voteText = BelsatroSettings.getString(R.string.belsatro_vote);
                buttonBgColor = BelsatroSettings.getColor(R.color.belsatro_green);
            }
        }

        // An empty text leaves the previous label in place.
        if (!CTextUtils.isEmpty(voteText)) {
            BelsatroUtil.text(textHolder.buttonText)
                    .html(voteText)
                    .setFont(fontKey);
        }

        Integer textColor = voteButtonModel != null ? voteButtonModel.getVoteButtonTextColor() : null;
        if (textColor != null) {
            textHolder.buttonText.setTextColor(textColor);
        }

        // Corner radius comes from the large margin dimension and is applied even when no
        // background color is set.
        int round = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large);
        if (buttonBgColor != null) {
            setCardBackgroundColor(buttonBgColor);
        }

        setRadius(round);
    }

    /**
     * Card color is gold while the contest runs with no free vote left but paid votes allowed,
     * otherwise primary dark, with a contrasting text color. Config icons and style colors
     * override these, and hexToColor falls back to the computed value.
     */
    private void skinDefault(BelsatroContestData contest, BelsatroParticipantData participant, boolean canGiveFreeVote) {
        if (circleHolder == null) {
            return;
        }
        skin = "normal";
        Context context = getContext();
        // Shadows the field with the flag from the participant's vote count data.
        boolean hasVoted = participant.getVoteCountData().hasVoted();

        int color;
        if (contest.isRunning() && !canGiveFreeVote && contest.isPaidVoteAllowed()) {
            color = ContextCompat.getColor(context, R.color.belsatro_gold);
        } else {
            color = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
        }
        int textColor = BelsatroUtil.color().getContrastColor(color);

        ImageIdentifierInterface image = null;
        BelsatroVoteButtonConfigData config = contest.getContestConfig().getVoteButton();
        if (config != null) {
            if (hasVoted) {
                image = config.getVotedIcon();
            } else {
                image = config.getIcon();
            }
            BelsatroStyle style = config.getStyle();
            if (style != null) {
                if (hasVoted) {
                    color = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), color);
                } else {
                    color = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), color);
                }
                textColor = BelsatroUtil.color().hexToColor(style.getTextColor(), textColor);
            }
        }

        if (image != null) {
            image.getImageChooser().to(circleHolder.voteIcon);
        } else {
            int res = hasVoted ? R.drawable.belsatro_ic_star_filled : R.drawable.belsatro_ic_star_hollow;
            circleHolder.voteIcon.setImageResource(res);
        }

        BelsatroUtil.image(circleHolder.voteIcon).changeIconTint(color);
        // Shows this participant's own vote count, hidden with GONE when counts are turned off.
        BelsatroUtil.text(circleHolder.countText).textColor(textColor).formatNumber(myParticipantVotes)
                .setVisibility(voteCountVisible ? VISIBLE : GONE);

        // The icon stays at full alpha and the card enabled when either a free or a star vote is
        // possible.
        boolean canVote = BelsatroVoteService.canGiveStarVote(contest, participant);
        if (canGiveFreeVote || canVote) {
            BelsatroUtil.view(circleHolder.voteIcon).changeViewAlpha(1f);
            setEnabled(true);
        } else {
            BelsatroUtil.view(circleHolder.voteIcon).changeViewAlpha(NOT_IN_USE_ALPHA);
            setEnabled(false);
        }

        circleHolder.countText.postInvalidate();
    }

    /**
     * Battle skin: colors come only from the config style; without a config every case uses
     * primary dark. Null colors fall back to primary dark and to the contrast of black, and the
     * count text is always hidden.
     */
    private void skinBattle(BelsatroContestData contest, BelsatroParticipantData participant, boolean canGiveFreeVote) {
        if (circleHolder == null) {
            return;
        }

        circleHolder.resultPercentage.setTextColor(Color.WHITE);

        Context context = getContext();
        boolean hasVoted = participant.getVoteCountData().hasVoted();
        boolean isRunning = contest.isRunning();

        ImageIdentifierInterface image = null;
        Integer color = null;
        Integer textColor = null;
        BelsatroVoteButtonConfigData config = contest.getContestConfig().getVoteButton();
        if (config != null) {
            if (hasVoted) {
                image = config.getVotedIcon();
            } else {
                image = config.getIcon();
            }
            BelsatroStyle style = config.getStyle();
            if (style != null) {
                if (hasVoted) {
                    color = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
                } else {
                    color = BelsatroUtil.color().hexToColor(style.getSecondaryColor());
                }
                textColor = BelsatroUtil.color().hexToColor(style.getTextColor());
            }
        } else {
            if (canGiveFreeVote && isRunning) {
                color = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
            } else if (hasVoted) {
                color = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
            } else {
                color = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
            }
        }

        if (image != null) {
            image.getImageChooser().to(circleHolder.voteIcon);
        } else {
            int res = hasVoted ? R.drawable.belsatro_ic_star_filled : R.drawable.belsatro_ic_star_hollow;
            circleHolder.voteIcon.setImageResource(res);
        }

        if (color == null) {
            color = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
        }
        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(Color.BLACK);
        }

        // Show the percentage if votes are not hidden and you have voted or time is up.
        BelsatroMyVotes myVotes = contest.getVoteCountData().getMyVotes();
        // Voting for any participant also qualifies, because the contest-wide own total counts;
        // hidden votes always suppress the percentage.
        boolean showPercentage = !contest.isVotesHidden() && (hasVoted || myVotes.getTotalCount() > 0 || !contest.isRunning());
        togglePercentage(showPercentage, contest, participant);

        BelsatroUtil.image(circleHolder.voteIcon).changeIconTint(color);
        BelsatroUtil.text(circleHolder.countText).textColor(textColor).setVisibility(View.GONE);
    }

    /**
     * Card turns dark green if this participant was voted for and dark red otherwise. The label
     * shows getPercentage of the participant's total against the contest total; hiding restores a
     * white card and the icon.
     */
    private void togglePercentage(boolean show, BelsatroContestData contest, BelsatroParticipantData participant) {
        if (circleHolder == null) {
            return;
        }
        if (show) {
            if (participant.getVoteCountData().hasVoted()) {
                setCardBackgroundColor(getResources().getColor(R.color.belsatro_green_dark, null));
            } else {
                setCardBackgroundColor(getResources().getColor(R.color.belsatro_red_dark, null));
            }
            long count = participant.getVoteCountData().getTotalVoteCount();
            long fullCount = contest.getVoteCountData().getTotalVoteCount();
            int percentage = BelsatroUtil.text().getPercentage(count, fullCount);
            String text = getContext().getString(R.string.belsatro_percentage_format, percentage);
            circleHolder.resultPercentage.setText(text);
        } else {
            setCardBackgroundColor(Color.WHITE);
            circleHolder.voteIcon.setVisibility(VISIBLE);
        }

        // Skips the animation when showing while the card's alpha is below 1, or hiding while the
        // percentage layout's alpha is already below 1.
        if ((show && getAlpha() < 1) || !show && circleHolder.resultPercentageLayout.getAlpha() < 1) {
            return;
        }

        if (show) {
            // Resets alpha and scale to zero so animateIn grows the layout from nothing.
            circleHolder.voteIcon.setVisibility(GONE);
            circleHolder.resultPercentageLayout.setAlpha(0);
            circleHolder.resultPercentageLayout.setScaleX(0);
            circleHolder.resultPercentageLayout.setScaleY(0);
            animateIn(circleHolder.resultPercentageLayout);
        } else {
            animateOut(circleHolder.resultPercentageLayout);
        }
    }

    /**
     * Made visible before animating so the fade is seen; setListener(null) clears the end listener
     * a previous animateOut attached.
     */
    private static void animateIn(View targetView) {
        targetView.setVisibility(VISIBLE);
        targetView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(ANIMATION_DURATION)
                .setListener(null)
                .start();
    }

    /**
     * AnimationEndListener gets the target view and receives the animation's end callback.
     */
    private static void animateOut(View targetView) {
        targetView.animate()
                .alpha(0f).scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION)
                .setListener(new AnimationEndListener(targetView))
                .start();
    }

    /**
     * Reads cooldown data off the UI thread. A missing contest or disabled renewal returns without
     * changing the ring.
     */
    private void updateRenewCircle(String contestKey, String participantKey) {
        if (circleHolder == null) {
            return;
        }

        BelsatroRealmHelper.read(realm -> {
            BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
            BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);

            if (contest == null || !contest.isRenewEnabled()) {
                return;
            }
            boolean canGiveFreeVote = BelsatroVoteService.canGiveFreeVote(contest, participant, realm);
            long renewTime = BelsatroVoteService.getCooldownEndTime(realm, contestKey, participantKey);
            long currentTime = System.currentTimeMillis();

            // Views and postDelayed are touched on the UI thread, using values captured in the
            // read.
            BelsatroWorkService.runOnUiThread(() -> {
                // Schedules a refresh when the cooldown ends; a renewTime 60,000 ms ahead posts
                // onRenew after 60,000 ms.
                if (currentTime < renewTime) {
                    postDelayed(onRenew, renewTime - currentTime);
                }
                if (!canGiveFreeVote) {
                    BelsatroRenewFreeVote renew = contest.getRenewFreeVote();
                    // Without a positive cooldown, the config's day count is used, so 1 day gives
                    // 86,400,000 ms.
                    long duration = renew != null ? renew.getCooldown() : 0L;
                    if (duration <= 0) {
                        duration = TimeUnit.DAYS.toMillis(contest.getContestConfig().getRenewFreeVote().getDaysBetween());
                    }
                    // A negative end time hides the ring instead of starting a countdown.
                    if (renewTime >= 0) {
                        circleHolder.renewCircle.startTimer(renewTime, duration);
                        circleHolder.renewCircle.setVisibility(VISIBLE);
                    } else {
                        circleHolder.renewCircle.setVisibility(GONE);
                    }
                } else {
                    circleHolder.renewCircle.setVisibility(GONE);
                }
            });
        }).runTransactionAsync();
    }

}
