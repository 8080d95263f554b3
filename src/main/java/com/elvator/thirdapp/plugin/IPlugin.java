/*
 * The host learns from the identity getters which app and menu a plug-in serves, builds that menu
 * from getMenuItems filtered by isVisible, and hands the chosen item to onMenuSelected. A selected
 * function may keep working after that call returns, which isRunning reports; onGesture and
 * onKeyEvent answer whether the plug-in took the input.
 */
package com.elvator.thirdapp.plugin;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.List;

/**
 * A plug-in of the screen reader: the host asks isMatch when its user opens the shortcut menu, shows
 * the visible menu items, calls onMenuSelected, and forwards events, key events and gestures.
 */
public interface IPlugin {
	int getType();

	String getName();

	boolean isMatch(ISupport iSupport);

	String getPackageName();

	int getVesionCode();

	String getMenuOrderKey();

	List<MenuItem> getMenuItems();

	boolean isVisible(MenuItem menuItem);

	void onMenuSelected(ISupport iSupport, MenuItem menuItem);

	boolean isRunning();

	boolean onGesture(int gestureID);

	void onAccessibilityEvent(AccessibilityEvent event);

	ExeResult executeTask(AutomationTask step, String spokenText);

	boolean onKeyEvent(KeyEvent event);
}
