/*
 * Loads one contest's data, vote counts and participants through the SDK and reports them together
 * to a listener once every pending load step has finished. Each asynchronous request is tracked as
 * a FutureTask<Boolean> in the tasks map and serves only as a completion flag: run() marks success
 * and cancel() marks failure. notifyIfAllTasksCompleted() fires only when every registered task is
 * done, and then clears the map. load() starts the chain: contest data, then optionally vote
 * counts (which reload the contest), then either one participant or the full list. A vote service
 * listener and an optional live connection can trigger updates later, and onDestroy of the
 * observed lifecycle tears these down.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnection;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.contest.FetchContestVoteCounts;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * <h1>Contest Data Loader</h1>
 * Util class that helps loading different contest resources, contest, participants and vote counts.
 */
public final class ContestDataLoader extends BelsatroLogService implements DefaultLifecycleObserver {

    /**
     * Names under which load steps are stored in the tasks map; because addTask puts into a map,
     * adding a step under a name already present replaces the earlier task for that step.
     */
    public static class LoadTask {
        static final String CONTEST_DATA = "contest_data";
        static final String PARTICIPANTS_LIST_DATA = "participants_list_data";
        static final String SINGLE_PARTICIPANT_DATA = "single_participant_data";
        static final String VOTE_COUNTS = "vote_counts";

        private LoadTask() {}
    }

    /**
     * Called on the UI thread with the latest contest data and a copy of the participant list, so
     * the receiver may keep or change the list without affecting the loader.
     */
    public interface OnDataListener {
        void onData(BelsatroContestData contestData, List<BelsatroParticipantData> participantDataList);
    }

    /**
     * Key of the contest that every request in this loader targets; an empty key makes
     * connectVoteListener and disconnectVoteListener do nothing.
     */
    private final String contestKey;
    /**
     * Held weakly so the loader does not keep the context alive; onDestroy reads it to stop
     * lifecycle observing.
     */
    private final WeakReference<Context> weakContext;

    private OnDataListener onDataListener;
    /**
     * Flags read as each step is added: needsActiveData chooses the vote count step,
     * needsParticipantList the list step, and needsVoteListener and needsFirebaseConnection the
     * live update sources.
     */
    private boolean needsParticipantList = true;
    private boolean needsVoteListener = false;
    private boolean needsActiveData = true;
    private boolean needsFirebaseConnection = false;
    /**
     * Refresh intervals in milliseconds. 24 hours is 86,400,000 ms for contest and participant
     * data, and 5 minutes is 300,000 ms, compared against the stored vote count update time.
     */
    private long dataUpdateInterval = TimeUnit.HOURS.toMillis(24);
    private long activeDataUpdateInterval = TimeUnit.MINUTES.toMillis(5);
    /**
     * Latest contest data, replaced by each contest load and each vote change; it is passed to the
     * listener and used to order participants.
     */
    private BelsatroContestData contestData;

    /**
     * When non-empty, only this participant is loaded instead of the list.
     */
    private String singleParticipantKey;
    /**
     * Guarded by synchronizing on itself, because worker threads write it and it is copied before
     * notifying.
     */
    private final List<BelsatroParticipantData> participantList = new ArrayList<>();
    private FetchContestParticipants.ParticipantOrder participantOrder = FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER;
    /**
     * Pending load steps by name, guarded by synchronizing on the map; a non-empty map makes
     * load() return without starting anything.
     */
    private final Map<String, Future<Boolean>> tasks = new HashMap<>();
    private BelsatroSdkHelper.OnErrorListener onErrorListener;

    private FirebaseConnection firebaseConnection;

    /**
     * When false, vote events are ignored while the listener stays registered.
     */
    private boolean isVoteListening = true;
    /**
     * Applies vote service events. It replaces the matching participant in place, or reloads the
     * whole list when the participant is null or not in the list, and then notifies if no load
     * step is pending.
     */
    private final VoteListener voteListener = new VoteListener() {
        @Override
        public void onVoteChange(BelsatroContestData contestData, BelsatroParticipantData participantData, int voteChange) {
            // Handle received vote counts and contest data to update participant listings etc.
            if (!isVoteListening) return;

            if (participantData != null) {
                d("onVoteChange() c[%s] p[%s]", contestData.getKey(), participantData.getKey());
            }

            // Keep the contest data received from the vote service.
            ContestDataLoader.this.contestData = contestData;

            // Try to update a single participant first, if this returns false,
            // we need to update the whole list.
            if (updateSingleParticipant(participantData)) {
                notifyIfAllTasksCompleted();
            } else {
                // This reload is not registered as a task, so it does not block load(); the notify
                // check runs after the list is replaced.
                BelsatroSDK.getContestParticipants(contestKey, participantOrder)
                        .onData(data -> BelsatroWorkService.execute(() -> {
                            if (data != null) {
                                updateParticipantsList(data);
                            }
                            notifyIfAllTasksCompleted();
                        }))
                        .load();
            }
        }
    };

    /**
     * Registers this loader as a lifecycle observer of the context so onDestroy can release
     * listeners; if observing fails this is only logged, and no lifecycle callbacks will arrive.
     */
    private ContestDataLoader(Context context, String contestKey) {
        this.contestKey = contestKey;

        // Start observing lifecycle of context.
        if (BelsatroUtil.lifecycle().startContextLifecycleObserving(context, this)) {
            d("Started observing lifecycle");
        } else {
            w("Unable to observe to Lifecycle");
        }

        this.weakContext = new WeakReference<>(context);
        // Suppress logging
        setDebug(false);
    }

    /**
     * Requests contest data and registers its completion flag. With loadVoteCounts true the vote
     * count step follows, and that step adds participant loading itself; with false, participant
     * loading is added directly. The flag is completed only after the next step is registered, so
     * the map is not all done between steps.
     */
    private void addContestLoadingTask (boolean loadVoteCounts) {
        // The callable only returns true; running it is what marks the step done.
        FutureTask<Boolean> task = new FutureTask<>(() -> true);

        BelsatroSDK.getContest(contestKey)
                .setUpdateInterval(dataUpdateInterval)
                .onError((code, msg) -> onError(task, code, msg))
                .onData(data -> {
                    contestData = data;
                    if (loadVoteCounts) {
                        addVoteCountLoadingTask();
                    } else {
                        addParticipantLoadingTask();
                    }
                    completeTask(task, true, "Contest data load ready");
                })
                .load();

        addTask(task, LoadTask.CONTEST_DATA);
    }

    /**
     * A single participant key takes precedence over the list flag; with neither, no participant
     * step is added and the listener gets the existing list.
     */
    private void addParticipantLoadingTask () {
        if (!CTextUtils.isEmpty(singleParticipantKey)) {
            addTask(createRequestForSingleParticipant(), LoadTask.SINGLE_PARTICIPANT_DATA);
        } else if (needsParticipantList) {
            addTask(createRequestForAllParticipants(), LoadTask.PARTICIPANTS_LIST_DATA);
        }
    }

    /**
     * Null tasks are ignored, and a task with an existing name replaces the old entry.
     */
    private void addTask (Future<Boolean> task, String taskName) {
        if (task == null) return;
        synchronized (tasks) {
            tasks.put(taskName, task);
        }
    }

    /**
     * Refreshes vote counts when the stored ones are older than activeDataUpdateInterval.
     * Visibility "never" skips straight to participants. Otherwise the step is registered before
     * the asynchronous Realm read, so load() sees it as pending at once.
     */
    private void addVoteCountLoadingTask () {
        BelsatroContestData contestData = this.contestData;
        if (contestData == null) return;
        String visibility = contestData.getContestConfig().getVoteVisibility();
        if ("never".equalsIgnoreCase(visibility)) {
            d("vote loading not needed, vote visibility: %s", visibility);
            addParticipantLoadingTask();
            return;
        }

        FutureTask<Boolean> task = new FutureTask<>(() -> true);
        addTask(task, "ContestVoteData");

        BelsatroRealmHelper.read(realm -> {
            VoteCountData countData = realm.where(VoteCountData.class)
                    .equalTo("key", contestKey)
                    .findFirst();

            Date updateTime = countData != null ? countData.getInternalUpdateTime() : null;
            return BelsatroUtil.time().shouldUpdate(updateTime, activeDataUpdateInterval);
        }).onResult(needsLoading -> {
            if (Boolean.TRUE.equals(needsLoading)) {
                // Reloads contest data after the vote counts have been fetched.
                new FetchContestVoteCounts(contestKey)
                        .setOnAfterRequestListener(success -> {
                            addContestLoadingTask(false);
                            addParticipantLoadingTask();
                            // The step completes with the request's success value; false cancels
                            // it, and a cancelled task still counts as done.
                            completeTask(task, success, "Fetch Vote Counts ready");
                        })
                        .runRequest();
            } else {
                addParticipantLoadingTask();
                completeTask(task, true, "Vote Counts: no fetch needed");
            }
        }).runTransactionAsync();
    }

    /**
     * Returns true when every non-null task is done, with cancelled tasks counted as done, and
     * then empties the map so the next load() can start. A null entry is logged and does not hold
     * back completion, and an empty map also returns true.
     */
    private boolean checkAllTasksCompletedAndClear () {
        boolean completed = true;
        synchronized (tasks) {
            Set<String> keys = tasks.keySet();
            for (String key : keys) {
                Future<Boolean> task = tasks.get(key);
                if (task == null) {
                    w("task[%s] is null", key);
                } else if (!task.isDone()) {
                    completed = false;
                }
            }
            if (completed) {
                tasks.clear();
            }
        }
        return completed;
    }

    /**
     * Marks a step finished: success runs the FutureTask so isDone() becomes true, and failure
     * cancels it. An already-done task is left unchanged, but the completion check still runs.
     */
    private void completeTask(FutureTask<Boolean> task, boolean status, String message) {
        d("completeTask(%s): %s", status, message);
        if (task.isDone()) {
            notifyIfAllTasksCompleted();
            return;
        }

        if (status) {
            task.run();
        } else {
            task.cancel(true);
        }
        notifyIfAllTasksCompleted();
    }

    /**
     * Loads the full list in participantOrder; the list is replaced on a worker thread before the
     * step completes.
     */
    private Future<Boolean> createRequestForAllParticipants() {
        FutureTask<Boolean> task = new FutureTask<>(() -> true);

        BelsatroSDK.getContestParticipants(contestKey, participantOrder)
                .setUpdateInterval(dataUpdateInterval)
                .onError((code, msg) -> onError(task, code, msg))
                .onData(data -> BelsatroWorkService.execute(() -> {
                    if (data != null) {
                        updateParticipantsList(data);
                    }
                    // While this task is still in the map, this check reports a pending step; the
                    // completeTask call below performs the check that can notify.
                    notifyIfAllTasksCompleted();
                    completeTask(task, true, "Participants load ready");
                }))
                .load();

        return task;
    }

    /**
     * Loads one participant by key and stores it as a one-item list, replacing any previous list.
     */
    private Future<Boolean> createRequestForSingleParticipant() {
        FutureTask<Boolean> task = new FutureTask<>(() -> true);

        BelsatroSDK.getSingleParticipant(singleParticipantKey)
                .setUpdateInterval(dataUpdateInterval)
                .onError((code, msg) -> onError(task, code, msg))
                .onData(data -> BelsatroWorkService.execute(() -> {
                    if (data != null) {
                        List<BelsatroParticipantData> singleParticipantList = new ArrayList<>();
                        singleParticipantList.add(data);
                        updateParticipantsList(singleParticipantList);
                    }
                    completeTask(task, true, "Single participant load ready");
                }))
                .load();

        return task;
    }

    /**
     * Creates a loader for one contest and starts observing the context's lifecycle; configure it
     * with the setters, then call load().
     */
    public static ContestDataLoader init(Context context, String contestKey) {
        return new ContestDataLoader(context, contestKey);
    }

    /**
     * The list is copied under its lock so the UI thread gets a stable snapshot. The listener is
     * checked again on the UI thread because onDestroy may clear it before the posted code runs.
     */
    private void notifyIfAllTasksCompleted() {
        if (checkAllTasksCompletedAndClear() && onDataListener != null) {
            final List<BelsatroParticipantData> participants;
            synchronized (participantList) {
                participants = new ArrayList<>(participantList);
            }

            BelsatroWorkService.runOnUiThread(() -> {
                if (onDataListener != null) {
                    d("notifyIfAllTasksCompleted()");
                    onDataListener.onData(contestData, participants);
                }
            });
        }
    }


    ///
    /// Contest data loading
    ///

    private void onError (FutureTask<Boolean> task, int code, String message) {
        // A failure cancels the step, which counts as done, so the data listener can still be
        // notified with whatever data is present. The error listener is read into a local so the
        // null check and the call use the same reference.
        w("Error[%d] msg: %s", code, message);
        completeTask(task, false, message);
        BelsatroSdkHelper.OnErrorListener listener = this.onErrorListener;
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    /**
     * Created once per loader; every update from the connection calls load(), which does nothing
     * while steps are pending.
     */
    private void setupFirebaseConnection() {
        if (firebaseConnection == null) {
            firebaseConnection = ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(() -> {
                        ContestDataLoader.this.load();
                    });

            firebaseConnection.startConnection(null);
        }
    }

    /**
     * Replaces the whole list, then passes it to the vote service together with the current
     * contest data to check participant order.
     */
    private void updateParticipantsList (List<BelsatroParticipantData> newParticipantList) {
        synchronized (participantList) {
            participantList.clear();
            participantList.addAll(newParticipantList);
            BelsatroVoteService.checkParticipantOrder(contestData, participantList);
        }
    }

    /**
     * Finds the participant by key in a linear scan and replaces it in place; returns false for
     * null input or an unknown key and leaves the list unchanged.
     */
    private boolean updateSingleParticipant (BelsatroParticipantData singleParticipantData) {
        boolean applied = false;
        synchronized (participantList) {
            Integer index = null;
            if (singleParticipantData != null) {
                for (int i = 0 ; i < participantList.size(); i++) {
                    BelsatroParticipantData pData = participantList.get(i);
                    if (pData.getKey().equals(singleParticipantData.getKey())) {
                        index = i;
                        break;
                    }
                }
            }
            if (index != null) {
                participantList.set(index, singleParticipantData);
                applied = true;
            }
        }
        return applied;
    }

    /**
     * Setter for preffered update times, by default are set to longer update intervals
     */

    public ContestDataLoader setActiveDataUpdateInterval(long updateInterval) {
        this.activeDataUpdateInterval = updateInterval;
        return this;
    }

    /**
     * Setter for preffered update times, by default are set to longer update intervals
     */
    public ContestDataLoader setDataUpdateInterval(long updateInterval) {
        this.dataUpdateInterval = updateInterval;
        return this;
    }

    /**
     * When true, the contest load is followed by the vote count step before participants; when
     * false, it goes straight to participants.
     */
    public ContestDataLoader setNeedsActiveData(boolean needsActiveData) {
        this.needsActiveData = needsActiveData;
        return this;
    }

    public ContestDataLoader setNeedsFirebaseConnection(boolean needsFirebaseConnection) {
        this.needsFirebaseConnection = needsFirebaseConnection;
        return this;
    }

    /**
     * Ignored when a single participant key is set.
     */
    public ContestDataLoader setNeedsParticipantList(boolean needsParticipantList) {
        this.needsParticipantList = needsParticipantList;
        return this;
    }

    /**
     * Read by connectVoteListener(), which load() calls, so it must be set before load() to take
     * effect.
     */
    public ContestDataLoader setNeedsVoteListener(boolean needsVoteListener) {
        this.needsVoteListener = needsVoteListener;
        return this;
    }

    public ContestDataLoader setOnDataListener (OnDataListener listener) {
        this.onDataListener = listener;
        return this;
    }

    public ContestDataLoader setOnErrorListener (BelsatroSdkHelper.OnErrorListener listener) {
        this.onErrorListener = listener;
        return this;
    }

    public ContestDataLoader setParticipantOrder(FetchContestParticipants.ParticipantOrder participantOrder) {
        this.participantOrder = participantOrder;
        return this;
    }

    public ContestDataLoader setSingleParticipantKey (String singleParticipantKey) {
        this.singleParticipantKey = singleParticipantKey;
        return this;
    }


    ///
    /// Vote listener
    ///

    public ContestDataLoader connectVoteListener () {
        if (needsVoteListener && !CTextUtils.isEmpty(contestKey)) {
            d("connectVoteListener()");
            BelsatroVoteService.getInstance().addContestListener(contestKey, voteListener);
        }
        return this;
    }

    public ContestDataLoader disconnectVoteListener () {
        // Runs regardless of needsVoteListener, so it also removes a listener added before that
        // flag was turned off.
        if (!CTextUtils.isEmpty(contestKey)) {
            d("disconnectVoteListener()");
            BelsatroVoteService.getInstance().removeContestListener(contestKey, voteListener);
        }
        return this;
    }

    /**
     * If vote listening is enabled, this ContestLoader receives events from Belsatro vote system
     * concerning the corresponding contest and will update participant list accordingly.
     */

    public boolean isVoteListeningEnabled () {
        return isVoteListening;
    }
    public void setVoteListeningEnabled(boolean voteListeningEnabled) {
        isVoteListening = voteListeningEnabled;
    }


    ///
    /// Public API
    ///

    public ContestDataLoader load () {
        d("load()");
        // Only one load chain runs at a time. If any step is still registered, the call does
        // nothing, so repeated calls from the live connection or from callers do not stack
        // requests.
        boolean isActive;
        synchronized (tasks) {
            isActive = !tasks.isEmpty();
        }

        // Don't start a new load while earlier tasks are still pending
        if (isActive) {
            return this;
        }

        // The connection is set up once, and later loads reuse it.
        if (needsFirebaseConnection) {
            setupFirebaseConnection();
        }

        addContestLoadingTask (needsActiveData);

        connectVoteListener ();

        return this;
    }

    /**
     * Only onDestroy does work; the other lifecycle callbacks delegate to the interface defaults.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // May be null if the context has been collected; it is passed on unchanged.
        Context context = weakContext.get();
        // Disconnect the vote listener and the live connection
        disconnectVoteListener();
        if (firebaseConnection != null) {
            firebaseConnection.stopConnection();
        }

        // Stop lifecycle observing
        if (!BelsatroUtil.lifecycle().stopContextLifecycleObserving(context, this)) {
            QLog.w(TAG, "Was unable to stop lifecycle observing");
        }
        // Clearing the listeners stops later callbacks from reaching the caller, since the notify
        // path and onError check them for null.
        onErrorListener = null;
        onDataListener = null;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

}
