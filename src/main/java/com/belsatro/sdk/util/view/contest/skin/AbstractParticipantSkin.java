/*
 * Base class for participant skins: a subclass builds its view in createView, may register
 * components, and renders data in onUpdate. attach clears the components, creates and adds the
 * view, starts lifecycle observing through the parent's context and registers the vote listener;
 * detach stops both. Each update stores the contest and participant, then, only when both are
 * non-null, re-registers the vote listener, pushes style and data to every registered component in
 * registration order and finally calls onUpdate. Vote events come back through the listener into
 * updateContest, and the listener is removed on pause and re-added on resume.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.component.SkinComponent;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractParticipantSkin implements DefaultLifecycleObserver {
    /**
     * Filled by registerComponent and emptied at each attach, before createView runs.
     */
    private final List<SkinComponent> skinComponents = new ArrayList<>();
    public BelsatroParticipantData participant;
    protected BelsatroContestData contestData;
    protected StyleUtilEngine styleUtil = BelsatroUtil.style();
    protected BelsatroParticipantView parentView;
    protected int index;
    private String runningNumber;
    /**
     * Built once per skin; the same instance is passed to every add and remove so removal matches
     * what was added.
     */
    private final VoteListener voteListener = ParticipantSkinUtils.createVoteListener(this);

    public final void attach(ViewGroup parent) {
        // Clearing before createView means only components registered while building the new view
        // are kept.
        skinComponents.clear();
        View layout = createView(parent.getContext());
        BelsatroUtil.lifecycle().startContextLifecycleObserving(parent.getContext(), this);
        parent.addView(layout);
        // Does nothing while contestData is still null; the first real registration then happens
        // in update.
        addVoteListener();
    }

    /**
     * Undoes attach for a skin that is being replaced: it stops following the lifecycle and
     * hearing votes.
     */
    public final void detach(ViewGroup parent) {
        BelsatroUtil.lifecycle().stopContextLifecycleObserving(parent.getContext(), this);
        if (contestData != null) {
            BelsatroVoteService.getInstance().removeContestListener(contestData.getKey(), voteListener);
        }
    }

    public abstract View createView(Context context);

    public void addVoteListener() {
        if (contestData != null) {
            // Removing before adding means each call ends with a single add of this listener, even
            // though this runs on every update and every resume.
            BelsatroVoteService.getInstance().removeContestListener(contestData.getKey(), voteListener);
            BelsatroVoteService.getInstance().addContestListener(contestData.getKey(), voteListener);
        }
    }

    public BelsatroContestData getContestData() {
        return contestData;
    }

    public BelsatroParticipantData getParticipant() {
        return participant;
    }

    public String getRunningNumber() {
        return runningNumber;
    }

    /**
     * The result depends only on the contest: both contests non-null, the same key and an equal
     * internal update time. Example: same key but a newer update time gives false, which sends the
     * view down its rebuild path.
     */
    public boolean isSameData(BelsatroContestData contestData, BelsatroParticipantData participantData) {

        return contestData != null
                && this.contestData != null
                &&
                CTextUtils.isSame(contestData.getKey(), this.contestData.getKey())
                && contestData.getInternalUpdateTime().equals(this.contestData.getInternalUpdateTime());
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // While paused the skin stops hearing votes; onResume registers the listener again.
        if (contestData != null) {
            BelsatroVoteService.getInstance().removeContestListener(contestData.getKey(), voteListener);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        addVoteListener();
    }

    public final void registerComponent(SkinComponent skinComponent) {
        skinComponents.add(skinComponent);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setParticipantParentView(BelsatroParticipantView parentView) {
        this.parentView = parentView;
    }

    public void setRunningNumber(String runningNumber) {
        this.runningNumber = runningNumber;
    }

    public void setStyleUtil(StyleUtilEngine styleUtil) {
        // Null is ignored, so the skin keeps its current engine, initially BelsatroUtil.style().
        if (styleUtil != null) {
            this.styleUtil = styleUtil;
        }
    }

    public final void update(BelsatroParticipantData participant, BelsatroContestData contestData) {
        this.contestData = contestData;
        this.participant = participant;
        update();
    }

    /**
     * The contest is always replaced, but the participant only when the keys match. Example: a
     * skin showing participant A that receives a vote event for B refreshes the contest-wide data
     * and keeps A.
     */
    public final void updateContest(BelsatroParticipantData participant, BelsatroContestData contestData) {
        this.contestData = contestData;
        if (participant != null && this.participant != null && this.participant.getKey().equals(participant.getKey())) {
            this.participant = participant;
        }
        update();
    }

    private void update() {
        // With either value missing nothing is registered or rendered.
        if (isMissingData()) {
            return;
        }
        addVoteListener();
        for (int i = 0; i < skinComponents.size(); i++) {
            SkinComponent skinComponent = skinComponents.get(i);
            if (skinComponent != null) {
                // Each component gets its style before its data, and the subclass onUpdate runs
                // last, after all components are updated.
                skinComponent.onUpdateStyle(styleUtil);
                skinComponent.onUpdate(participant, contestData);
            }
        }
        onUpdate(participant, contestData);
    }

    private boolean isMissingData() {
        return contestData == null || participant == null;
    }

    public abstract void onUpdate(BelsatroParticipantData participant, BelsatroContestData contestData);
}
