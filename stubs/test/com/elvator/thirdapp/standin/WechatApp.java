// Stand-in for the WeChat app that the plug-ins read: not the real app. Screens come from small JSON
// files (stubs/screens) as AccessibilityNodeInfo trees; clicks, accessibility focus and scrolls act
// on them, and their events reach the host through the main looper.
package com.elvator.thirdapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class WechatApp {
	private final HostService host;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** A screen's nodes in file order, the root first, as they were built (getChild gives copies). */
	private record Screen(String name, List<AccessibilityNodeInfo> nodes) {
	}

	/** The screens opened, the showing one first. */
	private final Deque<Screen> screens = new ArrayDeque<>();
	private AccessibilityNodeInfo focused;

	WechatApp(HostService host) {
		this.host = host;
	}

	/** Opens a screen file; a new window when its screen name differs from the showing one's. */
	public void open(File file) {
		try {
			JSONObject screen = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			String name = screen.getString("name");
			List<AccessibilityNodeInfo> nodes = new ArrayList<>();
			build(file, screen.getJSONObject("root"), nodes).setContentDescription(screen.optString("desc", null));
			boolean newWindow = screens.isEmpty() || !name.equals(screens.peek().name());
			screens.push(new Screen(name, nodes));
			if (newWindow) {
				post(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, root(), name);
			}
			for (AccessibilityNodeInfo node : nodes) {
				if (node.getExtras().containsKey("focusEvent")) {
					post(AccessibilityEvent.TYPE_VIEW_FOCUSED, node, node.getExtras().getStringArray("focusEvent"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("screen " + file, e);
		}
	}

	/** The showing screen's nodes, the root first. */
	public List<AccessibilityNodeInfo> nodes() {
		return screens.isEmpty() ? List.of() : screens.peek().nodes();
	}

	public AccessibilityNodeInfo root() {
		return screens.isEmpty() ? null : nodes().get(0);
	}

	/** The global BACK action: returns to the screen before. */
	public void back() {
		host.log("global action: back");
		String name = screens.pop().name();
		if (!name.equals(screens.peek().name())) {
			post(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, root(), screens.peek().name());
		}
	}

	private AccessibilityNodeInfo build(File file, JSONObject json, List<AccessibilityNodeInfo> nodes) throws Exception {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		nodes.add(node);
		node.setPackageName("com.tencent.mm");
		node.setClassName(json.optString("class", "android.widget.TextView"));
		node.setText(json.optString("text", null));
		node.setContentDescription(json.optString("desc", null));
		node.setClickable(json.has("opens"));
		// Left and right edges; a row spans the screen unless told.
		JSONArray bounds = json.optJSONArray("bounds");
		// Every node gets top 0 and bottom 100, so all rows share one strip, unlike a real screen
		// where rows stack down it.
		node.setBoundsInScreen(bounds == null ? new Rect(0, 0, 1080, 100) : new Rect(bounds.getInt(0), 0, bounds.getInt(1), 100));
		if (json.optBoolean("focus")) {
			node.setAccessibilityFocused(true);
			focused = node;
		}
		JSONArray focusEvent = json.optJSONArray("focusEvent");
		if (focusEvent != null) {
			String[] texts = new String[focusEvent.length()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = focusEvent.getString(i);
			}
			node.getExtras().putStringArray("focusEvent", texts);
		}
		shadowOf(node).setOnPerformActionListener((action, arguments) -> perform(file, json, node, action));
		JSONArray children = json.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			shadowOf(node).addChild(build(file, children.getJSONObject(i), nodes));
		}
		return node;
	}

	private boolean perform(File file, JSONObject json, AccessibilityNodeInfo node, int action) {
		String label = label(node);
		if (action == AccessibilityNodeInfo.ACTION_CLICK) {
			host.log("click: " + label);
			post(AccessibilityEvent.TYPE_VIEW_CLICKED, node, label);
			if (json.has("opens")) {
				open(new File(file.getParentFile(), json.optString("opens")));
			}
			return true;
		}
		if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
			if (focused != null) {
				focused.setAccessibilityFocused(false);
			}
			focused = node;
			node.setAccessibilityFocused(true);
			host.log("focus: " + label);
			post(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, node, label);
			return true;
		}
		// Every list fits on one screen: scrolling answers false.
		return false;
	}

	/** What a screen reader reads of a node: its text, else its description, else its children's. */
	private static String label(AccessibilityNodeInfo node) {
		if (!TextUtils.isEmpty(node.getText()) || !TextUtils.isEmpty(node.getContentDescription())) {
			return String.valueOf(TextUtils.isEmpty(node.getText()) ? node.getContentDescription() : node.getText());
		}
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < node.getChildCount(); i++) {
			labels.add(label(node.getChild(i)));
		}
		return TextUtils.join(",", labels);
	}

	private void post(int type, AccessibilityNodeInfo source, String... texts) {
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName("com.tencent.mm");
		event.setClassName(type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ? texts[0] : source.getClassName());
		event.getText().addAll(Arrays.asList(texts));
		shadowOf(event).setSourceNode(source);
		// Events reach the host only when the main looper runs, so a test must idle it, whereas
		// Android delivers them from the system.
		handler.post(() -> host.onAccessibilityEvent(event));
	}
}
