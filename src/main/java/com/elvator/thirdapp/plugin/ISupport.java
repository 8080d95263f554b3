/*
 * Gives plug-ins all they do on screen through the host: read the window's nodes, find them by cmd
 * node JSON or by a NodeFilter, act on them, and speak. The plug-ins shown pass every node they
 * get back from these methods to recycleNodes once done with it, and treat a null result as
 * nothing found.
 */
package com.elvator.thirdapp.plugin;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.io.File;
import java.util.List;

/**
 * The screen reader's service as the plug-ins see it. Nodes are found by "cmd node" JSON (className,
 * text, desc, index, childCount, matcheWithEquals).
 */
public interface ISupport {
	Context getContext();

	AccessibilityService getAccessibilityService();

	AccessibilityNodeInfoCompat getRoot();

	/** The node that holds accessibility focus. */
	AccessibilityNodeInfoCompat getFocus();

	/** The name of the last window that opened, e.g. the activity's class name. */
	String getLastScreenName();

	/**
	 * Callers test the result for null, which means no node matched; the plug-ins shown pass wait
	 * as false.
	 */
	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNode, boolean wait);

	/** Adds every node under root that matches the cmd node to result, depth first. */
	void findAllMatchesNodes(String cmdNode, AccessibilityNodeInfoCompat root, List<AccessibilityNodeInfoCompat> result);

	/**
	 * The callers shown read null as no node in root's subtree being accepted by the filter.
	 */
	AccessibilityNodeInfoCompat searchFromBfs(Context context, AccessibilityNodeInfoCompat root, NodeFilter filter);

	boolean clickCmdNode(String cmdNode, boolean wait);

	boolean clickCmdNode(String cmdNode, boolean wait, int msTimeout);

	boolean refresh(AccessibilityNodeInfoCompat node);

	/**
	 * Null entries are accepted: callers pass nodes that may be null, such as a failed findFocus
	 * or a missing root.
	 */
	void recycleNodes(AccessibilityNodeInfoCompat... nodes);

	void recycleNodes(List<AccessibilityNodeInfoCompat> nodes);

	void speakNow(String text);

	/** Speaks the text, then runs the runnable once it is spoken. */
	void speakNowWithRunnable(String text, Runnable runnable);

	/** Speaks the text to its end, not cut off by the next focus change. */
	void speakNowToEnd(String text);

	/** Drops what is queued to speak, and a runnable still waiting for its text. */
	void clearRemainSpeakItems();

	/** The next accessibility focus change is not spoken. */
	void ignoreAccessibilityFocusSpeak();

	/** Runs one of the host's own scripts. */
	void executeSOP(IPlugin plugin, MenuItem menuItem, File file);
}
