/*
 * Runs HTTPThread downloads one at a time on one shared worker thread. A map from task id to
 * Future lets enqueue skip duplicates, and lets dequeue cancel a task and close its stream.
 */
package com.draledor.mocospace.android.presentation.views.threading;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HTTPQueue {

    private static final ExecutorService imageExecutorService = Executors.newFixedThreadPool(1);
    private static HashMap<Long, Future<?>> mThreads = new HashMap<Long, Future<?>>();
    private static final Object mThreadsLock = new Object();

    private HTTPQueue() {
    }

    public static void enqueue(HTTPThread task) {
        synchronized (mThreadsLock) {
            // Ids are URL hash codes, so a task whose id is already in the map is dropped rather
            // than queued twice.
            if (mThreads.get(task.getId()) == null) {
                mThreads.put(task.getId(), imageExecutorService.submit(task));
            }
        }
    }


    public static void dequeue(HTTPThread task) {
        Future<?> httpTask;
        //remove task from q
        synchronized (mThreadsLock) {
            httpTask = mThreads.remove(task.getId());
        }
        //stop task
        if (httpTask != null) {
            httpTask.cancel(true);
        }
        task.closeConnection();

    }



}
