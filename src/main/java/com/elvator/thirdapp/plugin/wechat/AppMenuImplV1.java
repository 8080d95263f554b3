/*
 * Gives the shortcut menu shown while the user is in WeChat, with one entry per AppFun constant. A
 * selection either starts a built-in task that finds unread messages or hands a JSON script file
 * to the host through executeSOP. Only the built-in task is tracked, so isRunning and event
 * forwarding cover that path alone.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.content.Context;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppMenuImplV1 implements IPlugin {
	/**
	 * Filled once in the constructor with each item's id equal to the AppFun ordinal, which
	 * onMenuSelected depends on to map a selection back.
	 */
	private final List<MenuItem> menuItems = new ArrayList<>();
	/**
	 * Assigned only on the unread-message path, and SOP runs leave it untouched.
	 */
	private ShortcutTask shortcutTask;

	public AppMenuImplV1() {
		AppFun[] appFuns = AppFun.values();
		for (int i=0;i<appFuns.length;i++) {
			menuItems.add(new MenuItem(i, appFuns[i].getDesc()));
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public String getName() {
		return "微信快捷菜单";
	}

	@Override
	public boolean isMatch(ISupport iSupport) {
		return WechatUtilV1.isInApp(iSupport);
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
		return "wechat.app.menu.v1";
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
	public void onMenuSelected(ISupport iSupport,MenuItem menuItem) {
		int id = menuItem.getId();
		// The id is used directly as an ordinal, so id 0 selects the first AppFun constant; ids
		// outside the enum would throw.
		AppFun appFun = AppFun.values()[id];
		if (appFun == AppFun.CheckUnreadMsg) {
			shortcutTask = new MMToUnreadMessageTask();
			shortcutTask.execute(iSupport);
		}
		else {
			Context context = iSupport.getContext();
			// A function named, say, X is read from filesDir/plugin/com.tencent.mm/X.json.
			File file = new File(context.getFilesDir(), "plugin/com.tencent.mm/" + menuItem.getName() + ".json");
			iSupport.executeSOP(this, menuItem, file);
		}
	}
	@Override
	public boolean isRunning() {
		return shortcutTask != null && shortcutTask.isProccessing();
	}

	@Override
	public boolean onGesture(int gestureID) {
		return false;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Events reach the task only while it is still processing, and are dropped once it
		// finishes.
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
