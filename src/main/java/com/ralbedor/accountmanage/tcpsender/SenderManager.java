/*
 * Keeps one process-wide registry mapping each sending Task to the TaskThread that runs it, plus a
 * TaskQueue of concurrency one that decides which task may run. addTask registers a task, marks it
 * IDLE and enqueues it. The scheduler thread started by the constructor wakes every second and
 * reads the head of the queue. It then starts that task's thread, wakes it if paused, or drops it
 * from the queue if finished. Pause, cancel and stop calls go straight to the task's TaskThread,
 * and cancel and stop also drop the task from the table so the scheduler skips it from then on.
 */
package com.ralbedor.accountmanage.tcpsender;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Task管理器
 *
 */
public class SenderManager {

    /**
     * Created eagerly, so the scheduler thread starts once per process, when the class is first
     * initialised.
     */
    private static final SenderManager INSTANCE = new SenderManager();

    /**
     * Lookups go through equals, which Task does not override, so only the same Task object is
     * found. A task missing from here is skipped by the scheduler even while still queued.
     */
    private Map<Task, TaskThread> mTable = new ConcurrentHashMap<Task, TaskThread>();
    /**
     * Concurrency of one: top returns only the head task, so tasks run one after another in
     * enqueue order.
     */
    private TaskQueue mQueue = new TaskQueue(1);

    private SenderManager() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks while the queue is empty. Otherwise it returns the head without
                        // removing it, so a task stays at the head until its own callback or a
                        // control call takes it out.
                        List<Task> topItem = mQueue.top();
                        Iterator<Task> iterator = topItem.iterator();
                        while (iterator.hasNext()) {
                            final Task task = iterator.next();
                            //如果任务已经停止,则跳过
                            if (task.getState() == TaskState.STOPPED) {
                                continue;
                            }
                            TaskThread taskThread = mTable.get(task);
                            if (taskThread == null) {
                                continue;
                            }
                            TaskState state = task.getState();
                            // A paused task left the queue in pauseTask and is back only because
                            // resumeTask re-enqueued it, so its thread is woken here.
                            if (state == TaskState.PAUSING) {
                                taskThread.resumeTask();
                            } else if (state == TaskState.IDLE || state == TaskState.PREPARED) {
                                // The head task stays IDLE or PREPARED while its thread connects
                                // or waits for the reply, and blocking socket reads report
                                // RUNNABLE. This check keeps later one-second passes from starting
                                // that thread again.
                                if (taskThread.getState() != Thread.State.RUNNABLE) {
                                    taskThread.start();
                                }
                            } else if (state == TaskState.DONE || state == TaskState.STOPPED
                                    || state == TaskState.FAILED || state == TaskState.CANCELED) {
                                //已结束的任务退出队列
                                mQueue.remove(task);
                            }
                        }
                        //一秒获取一次准备执行的任务
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        thread.start();
    }

    public static SenderManager getInstance() {
        return INSTANCE;
    }

    public void addTask(final Task task) {
        //查找是否已经存在
        TaskThread value = mTable.get(task);
        // First registration of this Task object. A fresh TaskThread is paired with it and the
        // shared queue is attached so its callbacks can leave it. It is marked IDLE before being
        // queued.
        if (value == null) {
            final TaskThread taskThread = new TaskThread(task);
            task.setQueue(mQueue);
            task.setState(TaskState.IDLE);
            mTable.put(task, taskThread);

            // The put runs on its own thread, so addTask returns without taking the queue's lock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mQueue.put(task);
                    } catch (InterruptedException e) {
                    }
                }
            }).start();
        } else {
            // Already registered: each key whose hashCode matches the given task's, that is one
            // built on a stream with the same hash, is re-armed unless it is WORKING or PAUSING.
            Iterator<Task> iterator = mTable.keySet().iterator();
            while (iterator.hasNext()) {
                Task key = iterator.next();
                if (key.hashCode() == task.hashCode()) {
                    if (key.getState() == TaskState.STOPPED
                            || key.getState() == TaskState.CANCELED
                            || key.getState() == TaskState.FAILED
                            || key.getState() == TaskState.DONE
                            || key.getState() == TaskState.IDLE
                            || key.getState() == TaskState.PREPARED) {

                        key.setQueue(mQueue);
                        key.setState(TaskState.IDLE);

                        // A new TaskThread is needed because a Java Thread can be started only
                        // once; it replaces the old one in the table.
                        final TaskThread taskThread = new TaskThread(key);
                        mTable.put(key, taskThread);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mQueue.put(key);
                                } catch (InterruptedException e) {
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    public void pauseTask(Task task) {
        TaskThread taskThread = mTable.get(task);
        if (taskThread == null) {
            return;
        }
        taskThread.pauseTask();
    }

    /**
     * Only re-enqueues the task; the scheduler then finds it PAUSING at the head and wakes its
     * thread.
     */
    public void resumeTask(Task task) {
        task.tryEnQueue();
    }

    public void cancelTask(Task task) {
        TaskThread taskThread = mTable.get(task);
        if (taskThread == null) {
            return;
        }

        taskThread.cancelTask();
        //直接把task对象移除mTable
        mTable.remove(task);
    }

    public void stopTask(Task task) {
        TaskThread taskThread = mTable.get(task);
        if (taskThread == null) {
            return;
        }

        taskThread.stopTask();
        //直接把task对象移除mTable
        mTable.remove(task);
    }

    /**
     * 暂停所有正在执行的任务
     */
    public void pauseAll() {
        for (Iterator<Task> iterator = mTable.keySet().iterator(); iterator.hasNext(); ) {
            Task key = iterator.next();
            // Only WORKING tasks are paused; tasks still waiting to start are left as they are.
            if (key.getState() == TaskState.WORKING) {
                TaskThread taskThread = mTable.get(key);
                if (taskThread == null) {
                    continue;
                }
                taskThread.pauseTask();
            }
        }
    }

    /**
     * 取消所有任务
     */
    public void cancelAll() {
        Log.i("aaron","cancelAll"+mTable.size());
        // Every task is cancelled and dequeued; a running one ends after its current chunk. The
        // table is then cleared for every task.
        for (Iterator<Task> iterator = mTable.keySet().iterator(); iterator.hasNext(); ) {
            Task key = iterator.next();
            Log.i("aaron","key.state: "+key.getState());
            if (key.getState() == TaskState.IDLE || key.getState() == TaskState.DONE
                    || key.getState() == TaskState.WORKING || key.getState() == TaskState.PAUSING
                    || key.getState() == TaskState.PREPARED) {
                Log.i("aaron","remove ");
                TaskThread taskThread = mTable.get(key);
                if (taskThread != null) {
                    taskThread.cancelTask();
                }
                key.exitQueue();
            }
        }
        //直接把task对象移除mTable
        mTable.clear();
    }

    /**
     * 停止所有任务
     */
    public void stopAll() {

        // IDLE and DONE tasks are cancelled and dequeued, and active ones are stopped. After that
        // both the table and the queue are emptied.
        for (Iterator<Task> iterator = mTable.keySet().iterator(); iterator.hasNext(); ) {
            Task key = iterator.next();
            Log.i("aaron","key.state: "+key.getState());
            if (key.getState() == TaskState.IDLE || key.getState() == TaskState.DONE) {
                Log.i("aaron","remove ");
                TaskThread taskThread = mTable.get(key);
                if (taskThread != null) {
                    taskThread.cancelTask();
                }
                key.exitQueue();
            }
            // Checked after the block above, whose cancel leaves the state unchanged, so an IDLE
            // or DONE task is not also stopped here.
            if(key.getState() == TaskState.WORKING || key.getState() == TaskState.PAUSING
                    || key.getState() == TaskState.PREPARED){
                TaskThread taskThread = mTable.get(key);
                if (taskThread != null) {
                    taskThread.stopTask();
                }
            }
        }
        //直接把task对象移除mTable
        mTable.clear();
        // Clearing the queue also wakes any thread blocked in top.
        mQueue.clear();
    }
}
