/*
 * Matches only while the last window the host reported is SnsTimeLineUI; every item is always
 * visible, and selecting one starts a new MMCommentTask for the function whose ordinal is the
 * item's id. The latest task is kept so that isRunning and accessibility events reach it, while
 * key events, gestures and script steps are never taken.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** The Moments screen's menu; each item runs an MMCommentTask. */
public class SnsTimeLineMenuImplV1 implements IPlugin {
	private final List<MenuItem> menuItems = new ArrayList<>();
	/**
	 * Replaced on every selection, so an earlier task still running no longer receives events and
	 * isRunning reports only the newest one.
	 */
	private MMCommentTask shortcutTask;

	/**
	 * Menu item ids are the SnsTimeLineFun ordinals.
	 */
	public SnsTimeLineMenuImplV1() {
		SnsTimeLineFun[] snsTimeLineFuns = SnsTimeLineFun.values();
		for (int i = 0; i < snsTimeLineFuns.length; i++) {
			menuItems.add(new MenuItem(i, snsTimeLineFuns[i].getDesc()));
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getName() {
		return "微信朋友圈快捷菜单";
	}

	@Override
	public boolean isMatch(ISupport iSupport) {
		return WechatUtilV1.isInSnsTimeLineUI(iSupport);
	}

	@Override
	public String getPackageName() {
		return "com.tencent.mm";
	}

	@Override
	public int getVesionCode() {
		return 10000;
	}

	@Override
	public String getMenuOrderKey() {
		return "wechat.sns.menu.v1";
	}

	@Override
	public List<MenuItem> getMenuItems() {
		return menuItems;
	}

	@Override
	public boolean isVisible(MenuItem menuItem) {
		return true;
	}

	@Override
	public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
		// menuItem must be one of this plug-in's items: an id outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException.
		shortcutTask = new MMCommentTask(SnsTimeLineFun.values()[menuItem.getId()]);
		shortcutTask.execute(iSupport);
	}

	@Override
	public boolean isRunning() {
		// False before the first selection, while shortcutTask is still null.
		return shortcutTask != null && shortcutTask.isProccessing();
	}

	@Override
	public boolean onGesture(int gestureID) {
		return false;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Events reach the task only while it is processing, so a finished task sees nothing.
		if (isRunning()) {
			shortcutTask.onAccessibilityEvent(event);
		}
	}

	@Override
	public ExeResult executeTask(AutomationTask step, String spokenText) {
		return null;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}
}
