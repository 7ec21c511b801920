/*
 * Stand-in for the task framework of the larger program: a unit of work that tells its observer
 * how it went.
 */
package com.tencent.mtt.base.task;

public abstract class Task implements Runnable {
    protected final TaskObserver mObserver;

    protected Task(TaskObserver observer) {
        mObserver = observer;
    }
}
