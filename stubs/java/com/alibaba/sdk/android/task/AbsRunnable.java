// Stand-in for the Alibaba trade SDK's task base (outside SDK): run() calls runWithoutException().
package com.alibaba.sdk.android.task;

public abstract class AbsRunnable implements Runnable {
	public abstract void runWithoutException();

	@Override
	public void run() {
		runWithoutException();
	}
}
