package com.belsatro.sdk.util.concurrency;

import com.belsatro.sdk.service.log.QLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Keeps FutureTasks by key so callers can check or cancel them as a group. Every map access locks
 * on the map itself.
 */
public class BelsatroTaskWaiter<Type> {

    private static final String TAG = "C-TaskWaiter";

    private final Map<String, FutureTask<Type>> futureMap;

    public BelsatroTaskWaiter() {
        futureMap = new HashMap<>();
    }

    /**
     * Adds a FutureTask to the waiter
     * @param task task to manage
     * @param key identifier
     */
    public void addTask(FutureTask<Type> task, String key) {
        // A null task is ignored and its key is not registered. Reusing a key replaces the earlier
        // task without cancelling it.
        if (task == null) return;
        QLog.d(TAG, "addTask: %s", key);
        synchronized (futureMap) {
            futureMap.put(key, task);
        }
    }

    /**
     * Cancels the task
     * @param task to cancel
     */
    public void cancelTask(FutureTask<Type> task) {
        cancelTask(task, true);
    }

    /**
     * Cancels the task
     * @param task to cancel
     * @param interrupt whether task can be interrupted if running
     */
    public void cancelTask(FutureTask<Type> task, boolean interrupt) {
        // The task stays in the map. Once cancelled it reports done, so isAllTasksCompleted treats
        // it as completed. task must not be null.
        task.cancel(interrupt);
    }

    /**
     * Clears this waiter and cancels all of the managed tasks.
     */
    public void clear() {
        clear(true);
    }

    /**
     * Clears this waiter and cancels all of the managed tasks.
     * @param interrupt whether tasks can be interrupted if running
     */
    public void clear(boolean interrupt) {
        // Cancels and clears under one lock, so no task can be added between the two steps.
        synchronized (futureMap) {
            for (String key : futureMap.keySet()) {
                FutureTask<Type> task = futureMap.get(key);
                if (task != null) {
                    task.cancel(interrupt);
                }
            }
            futureMap.clear();
        }
    }

    /**
     * Checks if an identifier is managed by this waiter
     * @param key to check
     * @return true if the identifier is associated with a managed task
     */
    public boolean contains(String key) {
        synchronized (futureMap) {
            return futureMap.containsKey(key);
        }
    }

    /**
     * Obtains a managed task
     * @param key identifier
     * @return task associated with the identifier
     */
    public FutureTask<Type> getTask(String key) {
        synchronized (futureMap) {
            return futureMap.get(key);
        }
    }

    /**
     * Checks if all of the managed tasks have completed
     * @return true if all tasks have completed
     */
    public boolean isAllTasksCompleted() {
        // An empty waiter reports true. Cancelled tasks count as completed and null entries are
        // skipped, so only unfinished tasks make this false.
        boolean state = true;

        synchronized (futureMap) {
            for (String key : futureMap.keySet()) {
                FutureTask<Type> future = futureMap.get(key);
                if (future == null) {
                    QLog.w(TAG, "task[%s] is null", key);
                } else {
                    if (!future.isDone()) {
                        QLog.d(TAG, "task[%s] not done", key);
                        state = false;
                    } else if (future.isCancelled()) {
                        QLog.w(TAG, "task[%s] is canceled", key);
                    } else {
                        QLog.i(TAG, "task[%s] is done", key);
                    }
                }
            }
        }

        QLog.d(TAG, "isAllTasksCompleted: %s", state);
        return state;
    }

    /**
     * Checks if the waiter is empty
     * @return true if the waiter is empty
     */
    public boolean isEmpty() {
        synchronized (futureMap) {
            return futureMap.isEmpty();
        }
    }

    /**
     * Creates a FutureTask that returns true
     * @return Boolean value true task
     */
    public FutureTask<Boolean> obtainSimpleBooleanTask() {
        // The task is not added to this waiter and has not run. It completes only once something
        // runs it.
        return new FutureTask<>(() -> Boolean.TRUE);
    }
}
