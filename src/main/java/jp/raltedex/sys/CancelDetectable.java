/*
 * Lets a caller ask whether a stop signal has been detected.
 */
package jp.raltedex.sys;

public interface CancelDetectable {
	/** 中止信号取得 */
	public boolean isCancelDetected();
}
