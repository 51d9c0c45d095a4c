/*
 * Timer task with a stop flag that subclasses can poll.
 */
package jp.raltedex.sys;

import java.util.TimerTask;

/**
 * 中断フラグ付きTimerTask
 */
public abstract class CancellableTimerTask extends TimerTask implements Cancellable {
	/**
	 * volatile so the timer thread sees a flag set on another thread.
	 */
	protected volatile boolean mCancelled = false;
	
	
	public CancellableTimerTask()
	{
		super();
	}
	
	
	public boolean isCancelled()
	{
		return this.mCancelled;
	}
	
	public void setCancel()
	{
		this.mCancelled = true;
	}
}
