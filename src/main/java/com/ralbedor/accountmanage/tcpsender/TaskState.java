package com.ralbedor.accountmanage.tcpsender;

/**
 * 任务状态
 *
 */
public enum TaskState {
    /**
     * 空转状态，等待拾取
     */
    IDLE,
    /**
     * 准备就绪
     */
    PREPARED,
    /**
     * 正在工作
     */
    WORKING,
    /**
     * 正在暂停
     */
    PAUSING,
    /**
     * 操作被取消
     */
    CANCELED,
    /**
     * 任务执行成功
     */
    DONE,
    /**
     * 任务执行失败
     */
    FAILED,
    /**
     * 任务被停止
     */
    STOPPED
}
