/*
 * Lets one party raise a stop flag that another can poll.
 */
package jp.raltedex.sys;

public interface Cancellable {
	/** 停止信号設定 */
	public void setCancel();
	
	/** 停止信号取得 */
	public boolean isCancelled();
}
