/*
 * Holds one send job: the stream to send, the target address and port, the numbers placed in the
 * header, an optional Handler and the current TaskState. TaskThread reports outcomes through the
 * on* callbacks. Each callback sets the final state and removes the task from the queue attached
 * by setQueue, so setQueue must be called first, as SenderManager.addTask does. The hash code
 * comes only from the input stream, and TaskQueue.contains and SenderManager.addTask compare tasks
 * by it.
 */
package com.ralbedor.accountmanage.tcpsender;

import android.os.Handler;
import android.util.Log;

import com.ralbedor.accountmanage.multicast.Constants;

import java.io.InputStream;
import java.net.InetAddress;

/**
 * 发送任务
 */
public class Task {

    /**
     * 作用在队列中 ，作为维护队列的标志
     */
    private TaskQueue mQueue;

    /**
     * Sent as the first header field.
     */
    private int mPosition;
    /**
     * Read only for logging in TaskThread.stopTask.
     */
    private int position;
    /**
     * Sent as the third header field.
     */
    private int mCurrentItem;

    public Handler getmHander() {
        return mHander;
    }

    public void setmHander(Handler mHander) {
        this.mHander = mHander;
    }

    /**
     * Optional; when set, onFailed posts Constants.LOAD_ERROR to it.
     */
    private Handler mHander;
    private InputStream mInput;
    private int mPort;
    private InetAddress mInetAddress;

    public int getmCurrentItem() {
        return mCurrentItem;
    }

    public void setmCurrentItem(int mCurrentItem) {
        this.mCurrentItem = mCurrentItem;
    }

    public int getmPosition() {
        return mPosition;
    }

    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public InputStream getmInput() {
        return mInput;
    }

    public void setmInput(InputStream mInput) {
        this.mInput = mInput;
    }

    public InetAddress getmInetAddress() {
        return mInetAddress;
    }

    public void setmInetAddress(InetAddress mInetAddress) {
        this.mInetAddress = mInetAddress;
    }

    public int getmPort() {
        return mPort;
    }

    public void setmPort(int mPort) {
        this.mPort = mPort;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    private TaskState mState;

    public Task(int mPosition,int mCurrentItem, InputStream mInput,int mPort, InetAddress mInetAddress) {
        this.mPosition = mPosition;
        this.mPort = mPort;
        this.mCurrentItem = mCurrentItem;
        this.mInput = mInput;
        this.mInetAddress = mInetAddress;
        // Tasks start IDLE, and SenderManager.addTask sets IDLE again when it registers them.
        mState = TaskState.IDLE;
    }

    public Task(int mPosition, int mCurrentItem, InputStream mInput, int mPort, InetAddress mInetAddress, Handler mHander) {
        this.mPosition = mPosition;
        this.mPort = mPort;
        this.mCurrentItem = mCurrentItem;
        this.mInput = mInput;
        this.mInetAddress = mInetAddress;
        this.mHander = mHander;
        mState = TaskState.IDLE;
    }

    /**
     * Called by each finishing callback and by pause, cancel and stop. Removing a task that is not
     * queued leaves the queue unchanged.
     */
    void exitQueue() {
        mQueue.remove(this);
    }

    /**
     * Skipped when a task with the same hash is already queued, so repeated resumes add it once.
     * The check and the put run on a new thread.
     */
    void tryEnQueue() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!mQueue.contains(Task.this)) {
                        mQueue.put(Task.this);
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        thread.start();
    }

    public void onFailed(Throwable throwable) {
        Log.i("aaron","fail: "+throwable.getMessage());
        mState = TaskState.FAILED;
        exitQueue();
        if(this.mHander !=null){
            this.mHander.sendEmptyMessage(Constants.LOAD_ERROR);
        }
    }

    public void onUpdate(long currentSize,long totalSize) {

    }

    /**
     * Also reached when the send is stopped; a reply other than OK fails the task.
     */
    public void onComplete() {
        mState = TaskState.DONE;
        exitQueue();
    }

    public void onCanceled() {
        Log.i("aaron","onCanceled");
        mState = TaskState.CANCELED;
        exitQueue();
    }

    void onStop() {
        mState = TaskState.STOPPED;
        exitQueue();
    }

    void setState(TaskState state) {
        mState = state;
    }

    public TaskState getState() {
        return this.mState;
    }

    void setQueue(TaskQueue queue) {
        mQueue = queue;
    }

    /**
     * 以输入流计算hashcode
     */
    @Override
    public int hashCode() {
        // Tasks over the same stream object get the same hash, so they count as the same task in
        // the queue and in addTask.
        int result = 17;
        result = 31 * result + this.mInput.hashCode();
        result = 31 * result + mInput.hashCode();
        return result;
    }
}
