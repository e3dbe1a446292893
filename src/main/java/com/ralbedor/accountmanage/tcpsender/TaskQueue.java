/*
 * A monitor-guarded FIFO of tasks: put appends at the tail, and remove, clear and pop take tasks
 * out, each waking any waiters. top blocks until the list is non-empty and then returns the first
 * mConcurrentSize tasks without removing them. A task therefore stays visible to the scheduler
 * until something removes it.
 */
package com.ralbedor.accountmanage.tcpsender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 任务队列
 *
 */
public class TaskQueue {

    private final LinkedList<Task> mQueue = new LinkedList<Task>();
    private final int mQueueSize;
    private final int mConcurrentSize;

    public TaskQueue(int queueSize) {
        mQueueSize = queueSize + 1;
        mConcurrentSize = queueSize;
    }

    synchronized boolean contains(Task what) {
        Iterator<Task> iterator = mQueue.iterator();
        while (iterator.hasNext()) {
            Task inTask = iterator.next();
            // Matches by hashCode rather than equals, so any task over a stream with the same hash
            // counts as present.
            if (inTask.hashCode() == what.hashCode()) {
                return true;
            }
        }

        return false;
    }

    public synchronized void put(Task what) throws InterruptedException {
        mQueue.addLast(what);
        notifyAll();
    }

    public synchronized void pop() throws InterruptedException {
        while (mQueue.size() <= 0) {
            wait();
        }
        mQueue.removeFirst();
        notifyAll();
    }

    public synchronized List<Task> top() throws InterruptedException {

        while (mQueue.size() <= 0) {
            wait();
        }

        List<Task> taskList = new ArrayList<Task>();

        // With TaskQueue(1), as SenderManager builds it, the list holds just the head task.
        for (int i = 0; i < mConcurrentSize; i++) {
            taskList.add(mQueue.get(i));
        }

        return taskList;
    }

    public synchronized void remove(Task what) {
        boolean removed = mQueue.remove(what);
        if (removed) {
            notifyAll();
        }
    }

    public synchronized void clear() {
        mQueue.clear();
        notifyAll();
    }
}
