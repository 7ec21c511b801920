/*
 * Schedules download tasks on its own looper thread, keeping a list of started runners and a
 * sorted queue of waiting tasks. Public calls, runner callbacks and network switch events all post
 * runnables, and those runnables change `runners` and `pendingTasks` on the looper thread;
 * `dumpState` and `setUIInterceptor` act on the caller's thread. `scheduleNext` starts queued
 * tasks from the head while the head is HIGH priority or a normal slot is free, and runner
 * callbacks release their runner and call it again. Network changes pause everything, requeue
 * tasks from the database, or keep only tasks whose policy is ALL_NETWORK. The constructor must
 * start the thread and create the handler before loading tasks, because `post` drops work while
 * the handler is null.
 */
package com.tencent.mtt.browser.download.engine.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.IDownloadDBPolicy;
import com.tencent.mtt.browser.download.engine.IDownloadEngineLifecycle;
import com.tencent.mtt.browser.download.engine.IDownloadUIInterceptor;
import com.tencent.mtt.browser.download.engine.NetworkPolicy;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.Priority;
import com.tencent.mtt.browser.download.engine.RemovePolicy;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;
import com.tencent.mtt.browser.download.engine.network.IDownloadNetworkPolicy;
import com.tencent.mtt.browser.download.engine.network.NetworkType;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.slice.DownloadSliceStore;
import com.tencent.mtt.browser.download.engine.slice.IDownloadSliceStore;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * One object serves three roles: it is the scheduler API, it is passed to every runner through
 * `setCallback`, and it is registered with the network policy in the constructor.
 */
final class DownloadScheduler extends HandlerThread implements
        IDownloadRunner.Callback,
        DownloadTaskScheduler,
        IDownloadNetworkPolicy.OnNetworkSwitchListener {

    private static final String TAG = "QB_DOWN::DownScheduler";

    private final IDownloadConfig config;
    private final IDownloadDBPolicy dbPolicy;
    private final IDownloadSliceStore sliceStore;
    private final IDownloadCallbackDispatcher callbackDispatcher;
    private final IDownloadNetworkPolicy networkPolicy;
    /**
     * Read once at construction. It caps only the runners whose task is not HIGH, as counted by
     * `hasFreeSlot`; with 3, a fourth normal task waits while any number of HIGH tasks may run.
     */
    private final int maxConcurrent;

    /**
     * Stays null until `setUIInterceptor` is called. While it is null, `pauseForMobile` shows no
     * dialog or tip.
     */
    private IDownloadUIInterceptor uiInterceptor;

    /**
     * Null until the constructor builds it on this thread's looper, so work posted before then is
     * silently dropped.
     */
    private Handler handler;
    /**
     * Runners that have been started. Entries are added in `startRunner` and taken out by
     * `findRunner`, `releaseRunner` and `pauseForMobile`.
     */
    private final LinkedList<IDownloadRunner> runners = new LinkedList<>();
    /**
     * Tasks waiting for a slot. Most paths re-sort it with `comparator` so that `scheduleNext` can
     * take the head.
     */
    private final LinkedList<DownloadTask> pendingTasks = new LinkedList<>();
    private final Comparator<DownloadTask> comparator = new DownloadTaskComparator();

    /**
     * The network listener is registered before the handler exists, so a switch reported that
     * early is dropped by `post`. `getLooper()` waits until the started thread has its looper,
     * after which loading can post safely.
     */
    DownloadScheduler(IDownloadConfig config, IDownloadDBPolicy dbPolicy) {
        super("down_sdl", -1);
        this.config = config;
        this.dbPolicy = dbPolicy;
        this.maxConcurrent = config.getMaxDownloadCountMeanwhile();
        this.callbackDispatcher = config.getCallbackDispatcher();
        this.networkPolicy = config.getNetworkPolicy();
        this.networkPolicy.registerOnNetworkSwitchListener(this);
        this.sliceStore = new DownloadSliceStore(dbPolicy);

        DLogger.d(TAG, "DownloadScheduler() init");
        start();
        handler = new Handler(getLooper());
        loadNonFinishedTasks();
    }

    /**
     * Orders tasks by ascending priority value, with ties broken by earlier creation time. For
     * example, equal priorities with create times 100 and 200 return -1, so the task created at
     * 100 sorts first. Priority values 1 and 2 also return -1.
     */
    private class DownloadTaskComparator implements Comparator<DownloadTask> {

        @Override
        public int compare(DownloadTask o1, DownloadTask o2) {
            if (o1.getDownloadPriority() == o2.getDownloadPriority()) {
                return o1.getCreateTime() > o2.getCreateTime() ? 1 :
                        o1.getCreateTime() == o2.getCreateTime() ? 0 : -1;
            }

            int first = o1.getDownloadPriority().getValue();
            int second = o2.getDownloadPriority().getValue();

            return first > second ? 1 : first == second ? 0 : -1;
        }
    }

    /**
     * Copies the field to a local so that the null check and the post use the same reference.
     */
    private void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * The runner is destroyed before it leaves the list. If `findRunner` or `pauseForMobile`
     * already removed it, the removal does nothing.
     */
    private void releaseRunner(IDownloadRunner runner) {
        runner.destroy();
        runners.remove(runner);
    }

    /**
     * Status 7 is set and dispatched before the database row is removed. The file on disk goes
     * only under DELETE_TASK_AND_FILE; under any other policy it stays.
     */
    private void deleteTask(DownloadTask task, RemovePolicy removePolicy) {
        task.setDownloadStatus(7);
        callbackDispatcher.dispatchStatusChange(7, task, null);

        dbPolicy.removeDownloadTaskRecord(task.getTaskId());
        if (removePolicy == RemovePolicy.DELETE_TASK_AND_FILE) {
            task.removeTaskFile();
        }
    }

    /**
     * Used from the mobile dialog callback, so the work is posted. The network is checked when the
     * runnable runs: under NO_NETWORK the tasks are not queued; otherwise they are merged,
     * re-sorted and scheduled.
     */
    private void addPendingTasks(final List<DownloadTask> tasks) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (networkPolicy.getNetworkType() != NetworkType.NO_NETWORK) {
                    pendingTasks.addAll(tasks);
                    Collections.sort(pendingTasks, comparator);
                    scheduleNext();
                }
            }
        };

        post(runnable);
    }

    private void loadNonFinishedTasks() {
        // The rows are read before init hands out the manager, so a task that is started right
        // after init is not also read back from its new row and started a second time.
        DLogger.d(TAG, "loadAllNonFinishList ...");
        final List<DownloadTask> list = dbPolicy.queryAllNonFinishedAndNonManualPausedTaskList();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The query may return null. In that case no task is touched, but the lifecycle
                // callback below still fires.
                DLogger.d(TAG, "loadAllNonFinishList size:[" + (list == null ? 0 : list.size()) + "]");
                if (list != null) {
                    NetworkType type = networkPolicy.getNetworkType();
                    boolean mobile = type == NetworkType.MOBILE;
                    // QUEEN counts as Wi-Fi both here and in `onNetworkSwitch`.
                    boolean wifi = type == NetworkType.WIFI ||
                            type == NetworkType.QUEEN;

                    List<DownloadTask> highPriorityTasks = new ArrayList<>();
                    // Under Wi-Fi every task is kept. Under mobile only ALL_NETWORK tasks are
                    // kept. Under any other network type the tasks are neither queued nor changed.
                    // The local `networkPolicy` shadows the field of the same name.
                    for (DownloadTask task : list) {
                        NetworkPolicy networkPolicy = task.getNetworkPolicy();
                        if (wifi) {
                            if (task.getDownloadPriority() == Priority.HIGH) {
                                highPriorityTasks.add(task);
                            } else {
                                pendingTasks.add(task);
                            }
                        } else if (mobile) {
                            if (networkPolicy == NetworkPolicy.ALL_NETWORK) {
                                if (task.getDownloadPriority() == Priority.HIGH) {
                                    highPriorityTasks.add(task);
                                } else {
                                    pendingTasks.add(task);
                                }
                            } else {
                                // The status is set on the task, but no status change is
                                // dispatched for it.
                                task.setDownloadStatus(6);
                            }
                        }
                    }

                    Collections.sort(pendingTasks, comparator);
                    DLogger.d(TAG, "loadAllNonFinishList [HIGH] = " + highPriorityTasks);
                    DLogger.d(TAG, "loadAllNonFinishList [NORMAL] =" + pendingTasks);

                    // HIGH tasks start directly before the queue is drained. They never enter
                    // `pendingTasks` and are not counted by `hasFreeSlot`.
                    if (!highPriorityTasks.isEmpty()) {
                        for (DownloadTask task : highPriorityTasks) {
                            startRunner(task);
                        }
                    }

                    scheduleNext();
                }

                // Fires after the loaded tasks have been started or queued, and also when nothing
                // was loaded.
                IDownloadEngineLifecycle lifecycle = config.getEngineLifecycle();
                if (lifecycle != null) {
                    lifecycle.onEngineInitFinished();
                }
            }
        };

        post(runnable);
    }

    /**
     * `fromResume` skips the network test. With MOBILE and an ONLY_WIFI task, `startTask` ends at
     * status 6 with reason NO_NETWORK, while `resumeTask` goes on to start or queue it.
     */
    private void scheduleTask(DownloadTask task, boolean fromResume) {
        Priority priority = task.getDownloadPriority();
        NetworkType type = networkPolicy.getNetworkType();
        boolean should = fromResume || !(type == NetworkType.NO_NETWORK ||
                (type == NetworkType.MOBILE && task.getNetworkPolicy() == NetworkPolicy.ONLY_WIFI));

        if (should) {
            if (priority == Priority.HIGH || hasFreeSlot()) {
                startRunner(task);
            } else {
                // When no slot is free, the reason is reset and status 20 is dispatched.
                // `requeueTask` puts the task at the tail without sorting, so `scheduleNext` can
                // still start the head only if that head is HIGH.
                task.setPauseReason(PauseReason.NONE);
                task.setDownloadStatus(20);
                callbackDispatcher.dispatchStatusChange(20, task, null);
                requeueTask(task);
                scheduleNext();
            }
        } else {
            task.setPauseReason(PauseReason.NO_NETWORK);
            task.setDownloadStatus(6);
            callbackDispatcher.dispatchStatusChange(6, task, null);
        }
    }

    /**
     * Drains the head of the queue until it reaches a task that cannot start. A HIGH task behind
     * that blocked head waits. For example, with maxConcurrent 2, one normal runner and a queue of
     * [N1, N2], N1 starts; the count then reaches 2 and N2 stays queued.
     */
    private void scheduleNext() {
        NetworkType type = networkPolicy.getNetworkType();
        DLogger.d(TAG, "scheduleNextDownloadTask: network=[" + type + "], "
                + "running=[" + runners.size() + "], "
                + "pending=[" + pendingTasks.size() + "]");
        if (type == NetworkType.NO_NETWORK) {
            return;
        }

        // The loop ends because every pass that continues removes one task from the queue, whether
        // or not `startRunner` succeeds.
        while (true) {
            DownloadTask task = pendingTasks.peekFirst();
            if (task != null && (task.getDownloadPriority() == Priority.HIGH || hasFreeSlot())) {
                pendingTasks.remove(task);
                startRunner(task);
            } else {
                break;
            }
        }
    }

    /**
     * Counts only runners whose task exists and is not HIGH, and iterates over a copy of the list.
     */
    private boolean hasFreeSlot() {
        int count = 0;
        List<IDownloadRunner> runners = new ArrayList<>(this.runners);
        for (IDownloadRunner runner : runners) {
            if (runner != null) {
                DownloadTask task = runner.getDownloadTask();
                if (task != null && task.getDownloadPriority() != Priority.HIGH) {
                    count++;
                }
            }
        }

        return count < maxConcurrent;
    }

    /**
     * A runner still held by the task is restarted; otherwise a new one is built from the stored
     * slices. It joins `runners` before `start()`, so it is already listed when its posted
     * callbacks run.
     */
    private void startRunner(DownloadTask task) {
        IDownloadRunner runner = task.getDownloadRunner();
        if (runner == null) {
            List<DownloadSlice> list = sliceStore.getDownloadSlice(task.getTaskId());
            DLogger.d(TAG, "[START_RIGHT_NOW] called with: task = [" + task + "], sliceList = [" + list + "]");
            try {
                runner = new DownloadRunner(task, list, config, sliceStore);
                runners.addLast(runner);
                runner.setCallback(this);
                runner.start();
            } catch (Exception e) {
                // If construction fails, the task is neither running nor queued.
                e.printStackTrace();
            }
        } else {//restart runner
            runners.addLast(runner);
            runner.setCallback(this);
            runner.start();
        }
    }

    /**
     * Removing the task first keeps it from appearing twice, so this both appends and moves an
     * existing entry to the tail.
     */
    private void requeueTask(DownloadTask task) {
        pendingTasks.remove(task);
        pendingTasks.addLast(task);
    }

    /**
     * Matches with `DownloadTask.equals` and removes the match from `runners`. The later
     * `releaseRunner` from that runner's callback therefore finds nothing to remove.
     */
    private IDownloadRunner findRunner(DownloadTask task) {
        for (Iterator<IDownloadRunner> iterator = runners.iterator(); iterator.hasNext(); ) {
            IDownloadRunner runner = iterator.next();
            if (runner.getDownloadTask().equals(task)) {
                iterator.remove();
                return runner;
            }
        }

        return null;
    }

    /**
     * Reports destruction to the lifecycle listener, if one is configured.
     */
    @Override
    public void destroy() {
        IDownloadEngineLifecycle lifecycle = config.getEngineLifecycle();
        if (lifecycle != null) {
            lifecycle.onEngineDestroyed();
        }
    }

    /**
     * Status 0 is dispatched on the caller's thread before the posted scheduling. Listeners
     * therefore see it before any status 20, status 6 or runner updates.
     */
    @Override
    public void startTask(final DownloadTask task) {
        DLogger.d(TAG, "startDownloadTask: " + task);
        callbackDispatcher.dispatchStatusChange(0, task, null);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                scheduleTask(task, false);
            }
        };

        post(runnable);
    }

    /**
     * Appends the list in its given order behind queued tasks, with no sort and no network check
     * of its own. `scheduleNext` still returns early under NO_NETWORK.
     */
    @Override
    public void startTasks(final List<DownloadTask> list) {
        DLogger.d(TAG, "startDownloadTaskList() called with: taskList = [" + list + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pendingTasks.addAll(list);
                scheduleNext();
            }
        };

        post(runnable);
    }

    /**
     * For a running task, the final status arrives later through `onRunnerPause`. For a queued
     * task, the task leaves the queue and status 6 is dispatched at once. Either way a slot is
     * freed, so the queue is drained.
     */
    @Override
    public void pauseTask(final DownloadTask task, final PauseReason pauseReason) {
        DLogger.d(TAG, "pauseDownloadTask() called with: task = [" + task + "], "
                + "reason = [" + pauseReason + "]");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                IDownloadRunner runner = findRunner(task);
                task.setPauseReason(pauseReason);
                if (runner == null) {
                    pendingTasks.remove(task);
                    task.setDownloadStatus(6);
                    callbackDispatcher.dispatchStatusChange(6,
                            task, new DownloadResult(6, pauseReason));
                } else {
                    runner.pause(pauseReason);
                }
                scheduleNext();
            }
        };

        post(runnable);
    }

    /**
     * Passes `fromResume` as true, so a resumed task is started or queued whatever the network
     * type.
     */
    @Override
    public void resumeTask(final DownloadTask task) {
        DLogger.d(TAG, "resumeDownloadTask() called with: task = [" + task + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                scheduleTask(task, true);
            }
        };

        post(runnable);
    }

    /**
     * A running task keeps the policy on itself and is paused with REMOVE; `onRunnerPause` then
     * calls `deleteTask` with that stored policy. A queued or idle task is deleted at once.
     */
    @Override
    public void removeTask(final DownloadTask task, final RemovePolicy policy) {
        DLogger.d(TAG, "removeDownloadTask() called with: task = [" + task + "], policy = [" + policy + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                IDownloadRunner runner = findRunner(task);
                if (runner != null) {
                    task.setRemovePolicy(policy);
                    runner.pause(PauseReason.REMOVE);
                } else {
                    pendingTasks.remove(task);
                    deleteTask(task, policy);
                }

                scheduleNext();
            }
        };

        post(runnable);
    }

    /**
     * A running task is paused with RESTART and reset in `onRunnerPause`. Otherwise it is reset
     * here, which puts it at the tail of the queue.
     */
    @Override
    public void restartTask(final DownloadTask task) {
        DLogger.d(TAG, "restartDownloadTask() called with: task = [" + task + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                IDownloadRunner runner = findRunner(task);
                if (runner != null) {
                    runner.pause(PauseReason.RESTART);
                } else {
                    pendingTasks.remove(task);
                    resetTask(task);
                }

                scheduleNext();
            }
        };

        post(runnable);
    }

    /**
     * Network types other than the ones tested here are ignored.
     */
    @Override
    public void onNetworkSwitch(final NetworkType net) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DLogger.d(TAG, "onNetworkSwitch: [" + net + "]");

                if (net == NetworkType.NO_NETWORK) {
                    pauseAllForNoNetwork();
                } else if (net == NetworkType.WIFI || net == NetworkType.QUEEN) {
                    resumeAllForWifi();
                } else if (net == NetworkType.MOBILE) {
                    pauseForMobile();
                }
            }
        };

        post(runnable);
    }

    /**
     * Runners stay listed until their NO_NETWORK pause callback releases them. That callback skips
     * `scheduleNext`, so nothing restarts while offline.
     */
    private void pauseAllForNoNetwork() {
        DLogger.d(TAG, "pauseAllTasksCauseByNoNetwork() called");
        PauseReason pauseReason = PauseReason.NO_NETWORK;
        for (IDownloadRunner runner : runners) {
            if (runner != null)
                runner.pause(pauseReason);
        }
        // Each queued task gets the reason and a dispatched status 6, then the queue is emptied.
        // These tasks come back only through the database query in `resumeAllForWifi` or
        // `pauseForMobile`.
        for (DownloadTask task : pendingTasks) {
            if (task != null) {
                task.setPauseReason(pauseReason);
                callbackDispatcher.dispatchStatusChange(6, task, new DownloadResult(6, pauseReason));
            }
        }
        pendingTasks.clear();
    }

    private void resumeAllForWifi() {
        // Rebuilds the queue entirely from the database instead of the in-memory queue. This also
        // drops tasks that exist only in memory; tasks that are still running are left out.
        pendingTasks.clear();
        List<DownloadTask> list = dbPolicy.queryAllNonFinishedAndNonManualPausedTaskList();
        if (list != null) {
            pendingTasks.addAll(list);
        }
        for (IDownloadRunner runner : runners) {
            pendingTasks.remove(runner.getDownloadTask());
        }
        DLogger.d(TAG, "resumeAllTasksCauseByWifi() list:" + list);
        Collections.sort(pendingTasks, comparator);
        scheduleNext();
    }

    /**
     * Dispatches status 10, clears the stored slices and the task's own state, deletes its file
     * and appends it to the tail. Both callers run `scheduleNext` afterwards.
     */
    private void resetTask(DownloadTask task) {
        task.setDownloadStatus(10);
        callbackDispatcher.dispatchStatusChange(10, task, null);

        dbPolicy.clearDownloadSliceList(task.getTaskId());

        task.clearTask();
        task.removeTaskFile();
        requeueTask(task);
    }

    /**
     * Every runner is paused with AUTO_PAUSE, and its task is requeued only when its policy is
     * ALL_NETWORK. Queued tasks with other policies are paused and reported. The database then
     * adds any ALL_NETWORK tasks not yet collected, and sorts WIFI and ONLY_WIFI tasks into
     * separate lists for the prompts below.
     */
    private void pauseForMobile() {
        DLogger.d(TAG, "pauseTaskListCauseByMobileNetwork() called");
        Iterator<IDownloadRunner> iterator = runners.iterator();
        List<DownloadTask> allNetworkList = new LinkedList<>();
        List<DownloadTask> wifiOnlyList = new LinkedList<>();
        List<DownloadTask> wifiList = new LinkedList<>();
        while (iterator.hasNext()) {
            IDownloadRunner runner = iterator.next();
            if (runner != null) {
                runner.pause(PauseReason.AUTO_PAUSE);
                DownloadTask task = runner.getDownloadTask();
                if (task != null && task.getNetworkPolicy() == NetworkPolicy.ALL_NETWORK) {
                    allNetworkList.add(task);
                }
            }
            // Removal happens here, so `runners` is empty when the queue is rebuilt and
            // `hasFreeSlot` sees every slot free.
            iterator.remove();
        }

        for (DownloadTask task : pendingTasks) {
            if (task.getNetworkPolicy() != NetworkPolicy.ALL_NETWORK) {
                task.setPauseReason(PauseReason.AUTO_PAUSE);
                callbackDispatcher.dispatchStatusChange(6, task, new DownloadResult(6, PauseReason.AUTO_PAUSE));
            } else {
                allNetworkList.add(task);
            }
        }

        List<DownloadTask> list = dbPolicy.queryAllNonFinishedAndNonManualPausedTaskList();
        if (list != null) {
            for (DownloadTask task : list) {
                NetworkPolicy policy = task.getNetworkPolicy();
                if (policy == NetworkPolicy.ALL_NETWORK) {
                    // Relies on `DownloadTask.equals`, so a task already collected from a runner
                    // or the queue is not added twice.
                    if (!allNetworkList.contains(task)) {
                        allNetworkList.add(task);
                    }
                } else if (policy == NetworkPolicy.WIFI) {
                    wifiList.add(task);
                } else if (policy == NetworkPolicy.ONLY_WIFI) {
                    wifiOnlyList.add(task);
                }
            }
        }

        pendingTasks.clear();
        pendingTasks.addAll(allNetworkList);
        Collections.sort(pendingTasks, comparator);
        scheduleNext();

        //show dialog to remind user
        if (uiInterceptor != null) {
            // WIFI tasks get a confirmation dialog, and OK sends them through `addPendingTasks`,
            // which rechecks the network and sorts. The ONLY_WIFI tip appears only when there are
            // no WIFI tasks.
            if (!wifiList.isEmpty()) {
                uiInterceptor.showMobileNetworkConfirmDialog(new IDownloadUIInterceptor.OnResultCallback() {
                    @Override
                    public void onResult(IDownloadUIInterceptor.OnResultCallback.Result result, Object obj) {
                        if (result == IDownloadUIInterceptor.OnResultCallback.Result.OK) {
                            addPendingTasks(wifiList);
                        }
                    }
                });
            } else if (!wifiOnlyList.isEmpty()) {
                uiInterceptor.showAutoPausedDownloadTaskTips();
            }
        }
    }

    /**
     * Written on the caller's thread and read on the scheduler thread in `pauseForMobile`.
     */
    @Override
    public void setUIInterceptor(IDownloadUIInterceptor interceptor) {
        this.uiInterceptor = interceptor;
    }

    /**
     * Runs on the caller's thread. It copies both lists first and iterates the copies, listing
     * null runners as IS_NULL.
     */
    @Override
    public String dumpState() {
        List<IDownloadRunner> runners = new ArrayList<>(this.runners);
        List<DownloadTask> pendingTasks = new ArrayList<>(this.pendingTasks);
        StringBuilder builder = new StringBuilder();
        builder.append(">>>>>>>>>>>>>>>>>>>>> DOWNLOAD_SCHEDULER >>>>>>>>>>>>>>>>\n");
        builder.append("RUNNER size=[").append(runners.size()).append("],")
                .append("configSize=[").append(maxConcurrent).append("],")
                .append("time=[").append(Utils.now()).append("],")
                .append("network=[").append(networkPolicy.getNetworkType()).append("]\n");

        for (IDownloadRunner runner : runners) {
            if (runner == null) {
                builder.append("RUNNER [IS_NULL] \n");
            } else {
                builder.append("RUNNER [").append(runner.getDownloadTask()).append("]\n");
            }
        }

        builder.append("PENDING_TASK size=[").append(pendingTasks.size()).append("]\n");
        for (DownloadTask task : pendingTasks) {
            builder.append("PENDING_TASK [").append(task).append("]\n");
        }

        return builder.toString();
    }


    /**
     * Posted so that the list changes stay on the scheduler thread. It releases the runner and
     * fills the freed slot; no status is dispatched here.
     */
    @Override
    public void onRunnerFailed(final IDownloadRunner runner,
                               DownloadTask task,
                               DownloadErrorDetail error) {
        DLogger.d(TAG, "onRunnerFailed() called task = [" + task + "], error = [" + error + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                releaseRunner(runner);
                scheduleNext();
            }
        };

        post(runnable);
    }

    /**
     * For NO_NETWORK the runner is only released, because draining the queue offline would start
     * nothing. REMOVE deletes the task with its stored policy, RESTART resets and requeues it, and
     * any other reason only frees the slot before the queue is drained.
     */
    @Override
    public void onRunnerPause(final IDownloadRunner runner,
                              final DownloadTask task,
                              final PauseReason reason) {
        DLogger.d(TAG, "onRunnerPause() called task = [" + task + "], reason = [" + reason + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                releaseRunner(runner);
                if (reason != PauseReason.NO_NETWORK) {
                    if (reason == PauseReason.REMOVE) {
                        deleteTask(task, task.getRemovePolicy());
                    } else if (reason == PauseReason.RESTART) {
                        resetTask(task);
                    }

                    scheduleNext();
                }
            }
        };

        post(runnable);
    }

    /**
     * Frees the finished runner's slot and starts the next queued task that qualifies.
     */
    @Override
    public void onRunnerOk(final IDownloadRunner runner, final DownloadTask task) {
        DLogger.d(TAG, "onRunnerOk() called task = [" + task + "]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                releaseRunner(runner);
                scheduleNext();
            }
        };

        post(runnable);
    }
}
