// Stand-in for the screen reader that hosts the plug-ins: not the real host, only what the plug-ins
// call on it. It holds the three WeChat plug-ins, forwards events, key events and gestures to them,
// finds nodes by cmd node JSON, and logs what it is asked to do (speech, focus, clicks, scripts).
package com.elvator.thirdapp.standin;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.elvator.thirdapp.plugin.wechat.AppMenuImplV1;
import com.elvator.thirdapp.plugin.wechat.ChatMenuImplV1;
import com.elvator.thirdapp.plugin.wechat.SnsTimeLineMenuImplV1;
import com.googlecode.eyesfree.utils.NodeFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostService extends AccessibilityService implements ISupport {
	public final List<IPlugin> plugins = Arrays.asList(new AppMenuImplV1(), new ChatMenuImplV1(), new SnsTimeLineMenuImplV1());
	public final List<String> log = new ArrayList<>();
	public final WechatApp wechat = new WechatApp(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable speakDone;
	private boolean ignoreFocusSpeak;
	private String lastScreenName;
	private final Map<MenuItem, IPlugin> menu = new LinkedHashMap<>();

	public void log(String line) {
		log.add(line);
		System.out.println(line);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			lastScreenName = event.getClassName().toString();
		} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
			if (!ignoreFocusSpeak) {
				speakNow(TextUtils.join(",", event.getText()));
			}
			ignoreFocusSpeak = false;
		}
		for (IPlugin plugin : plugins) {
			plugin.onAccessibilityEvent(event);
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean consumed = false;
		for (IPlugin plugin : plugins) {
			consumed |= plugin.onKeyEvent(event);
		}
		return consumed;
	}

	@Override
	public boolean onGesture(int gestureId) {
		boolean consumed = false;
		for (IPlugin plugin : plugins) {
			consumed |= plugin.onGesture(gestureId);
		}
		return consumed;
	}

	/** Opens the shortcut menu as its user would: each matching plug-in's visible items, by name. */
	public List<String> openMenu() {
		menu.clear();
		List<String> names = new ArrayList<>();
		for (IPlugin plugin : plugins) {
			if (plugin.isMatch(this)) {
				for (MenuItem item : plugin.getMenuItems()) {
					if (plugin.isVisible(item)) {
						menu.put(item, plugin);
						names.add(item.getName());
					}
				}
			}
		}
		return names;
	}

	/** Selects the item of that name from the menu last opened; false when it has none. */
	public boolean select(String name) {
		for (Map.Entry<MenuItem, IPlugin> entry : menu.entrySet()) {
			if (entry.getKey().getName().equals(name)) {
				entry.getValue().onMenuSelected(this, entry.getKey());
				return true;
			}
		}
		return false;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public AccessibilityService getAccessibilityService() {
		return this;
	}

	@Override
	public AccessibilityNodeInfoCompat getRoot() {
		return wechat.root() == null ? null : AccessibilityNodeInfoCompat.wrap(AccessibilityNodeInfo.obtain(wechat.root()));
	}

	@Override
	public AccessibilityNodeInfoCompat getFocus() {
		AccessibilityNodeInfoCompat root = getRoot();
		return root == null ? null : root.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
	}

	@Override
	public String getLastScreenName() {
		return lastScreenName;
	}

	@Override
	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNode, boolean wait) {
		List<AccessibilityNodeInfoCompat> found = new ArrayList<>();
		findAllMatchesNodes(cmdNode, getRoot(), found);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public void findAllMatchesNodes(String cmdNode, AccessibilityNodeInfoCompat root, List<AccessibilityNodeInfoCompat> result) {
		try {
			find(new JSONObject(cmdNode), root, -1, result);
		} catch (JSONException e) {
			throw new IllegalArgumentException(cmdNode, e);
		}
	}

	/** Depth first; index is the node's position among its parent's children, -1 when unknown. */
	private void find(JSONObject cmd, AccessibilityNodeInfoCompat node, int index, List<AccessibilityNodeInfoCompat> result) {
		if (node == null) {
			return;
		}
		if (matches(cmd, node, index)) {
			result.add(node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			find(cmd, node.getChild(i), i, result);
		}
	}

	private static boolean matches(JSONObject cmd, AccessibilityNodeInfoCompat node, int index) {
		int wantIndex = cmd.optInt("index", -1), childCount = cmd.optInt("childCount", -1);
		return (!cmd.has("className") || TextUtils.equals(cmd.optString("className"), node.getClassName()))
				&& matchesText(cmd, "text", node.getText()) && matchesText(cmd, "desc", node.getContentDescription())
				&& (wantIndex < 0 || wantIndex == index)
				&& (childCount < 0 || (childCount == 0) == (node.getChildCount() == 0));
	}

	private static boolean matchesText(JSONObject cmd, String key, CharSequence value) {
		if (!cmd.has(key)) {
			return true;
		}
		String want = cmd.optString(key);
		return value != null && (cmd.optBoolean("matcheWithEquals") ? want.equals(value.toString()) : value.toString().startsWith(want));
	}

	@Override
	public AccessibilityNodeInfoCompat searchFromBfs(Context context, AccessibilityNodeInfoCompat root, NodeFilter filter) {
		Deque<AccessibilityNodeInfoCompat> queue = new ArrayDeque<>();
		queue.add(AccessibilityNodeInfoCompat.obtain(root));
		while (!queue.isEmpty()) {
			AccessibilityNodeInfoCompat node = queue.poll();
			if (filter.accept(context, node)) {
				return node;
			}
			for (int i = 0; i < node.getChildCount(); i++) {
				queue.add(node.getChild(i));
			}
		}
		return null;
	}

	@Override
	public boolean clickCmdNode(String cmdNode, boolean wait) {
		AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNode, wait);
		return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
	}

	@Override
	public boolean clickCmdNode(String cmdNode, boolean wait, int msTimeout) {
		return clickCmdNode(cmdNode, wait);
	}

	@Override
	public boolean refresh(AccessibilityNodeInfoCompat node) {
		return node != null && node.refresh();
	}

	@Override
	public void recycleNodes(AccessibilityNodeInfoCompat... nodes) {
		recycleNodes(Arrays.asList(nodes));
	}

	@Override
	public void recycleNodes(List<AccessibilityNodeInfoCompat> nodes) {
		for (AccessibilityNodeInfoCompat node : nodes) {
			if (node != null) {
				node.recycle();
			}
		}
	}

	@Override
	public void speakNow(String text) {
		log("speak: " + text);
	}

	/** The runnable runs once the text is spoken, here after a short delay. */
	@Override
	public void speakNowWithRunnable(String text, Runnable runnable) {
		speakNow(text);
		speakDone = runnable;
		handler.postDelayed(runnable, 100);
	}

	@Override
	public void speakNowToEnd(String text) {
		speakNow(text);
	}

	@Override
	public void clearRemainSpeakItems() {
		// Only the runnable last given to speakNowWithRunnable is dropped in this stub, since
		// speakNow only logs and queues nothing, whereas ISupport describes dropping all queued
		// speech as well.
		handler.removeCallbacks(speakDone);
	}

	@Override
	public void ignoreAccessibilityFocusSpeak() {
		ignoreFocusSpeak = true;
	}

	/** The script format is the host's own: this stand-in runs none, it logs which one is asked for. */
	@Override
	public void executeSOP(IPlugin plugin, MenuItem menuItem, File file) {
		log("script: " + file.getPath().substring(getFilesDir().getPath().length() + 1));
	}
}
