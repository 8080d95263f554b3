/*
 * Base for one run of a menu function: execute calls taskStart first, which stores the ISupport
 * the later steps use, and onFinish once done. Steps are posted on mHandler, so they run on the
 * main thread; isProccessing stays false and iSupport null until taskStart.
 */
package com.elvator.thirdapp.plugin;

import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

/** One run of a menu function. isProccessing is true from taskStart to onFinish. */
public abstract class ShortcutTask {
	protected ISupport iSupport;
	protected Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean isProccessing;

	public abstract void execute(ISupport iSupport);

	public abstract void onAccessibilityEvent(AccessibilityEvent event);

	public boolean isProccessing() {
		return isProccessing;
	}

	protected void taskStart(ISupport iSupport) {
		this.iSupport = iSupport;
		isProccessing = true;
	}

	protected void onFinish() {
		isProccessing = false;
	}
}
