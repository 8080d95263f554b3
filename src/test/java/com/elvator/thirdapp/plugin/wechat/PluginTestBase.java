/*
 * Each test starts a fresh host service through open, which loads a screen file, builds the menu
 * and clears the log, so a test's log holds only what its later calls cause. The tests advance the
 * main looper with idle, so posted steps and delays run inside select, focus and idle. node
 * returns the screen's own node, so changing it changes what the host reads next.
 */
package com.elvator.thirdapp.plugin.wechat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.standin.HostService;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Runs the plug-ins as the host does, on the stand-in screens; host.log is what the host was asked. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
	protected HostService host;

	/** Starts the host on a screen and opens the shortcut menu there; the log starts empty. */
	protected List<String> open(String screen) {
		host = Robolectric.setupService(HostService.class);
		host.wechat.open(new File("stubs/screens/" + screen));
		// Lets what opening the screen posted reach the host before the menu is built; the Moments
		// menu depends on the last screen name.
		idle(0);
		List<String> menu = host.openMenu();
		// Runs whatever opening the menu posted before the log is cleared.
		idle(0);
		host.log.clear();
		return menu;
	}

	/** Selects a menu item, lets the main looper run for that long and returns the log. */
	protected List<String> select(String menu, long millis) {
		// Fails naming the item when the menu last opened has no such item.
		assertTrue(menu, host.select(menu));
		idle(millis);
		return host.log;
	}

	protected List<String> select(String menu) {
		// Ten seconds of looper time cover delayed steps such as the 500 ms scroll retries.
		return select(menu, 10000);
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The showing screen's node with that text or description, as the screen built it. */
	protected AccessibilityNodeInfo node(String label) {
		for (AccessibilityNodeInfo node : host.wechat.nodes()) {
			// The first node in the screen's order whose text or description equals the label
			// exactly.
			if (TextUtils.equals(label, node.getText()) || TextUtils.equals(label, node.getContentDescription())) {
				return node;
			}
		}
		// Fails the test naming the label when no node has it.
		throw new AssertionError(label);
	}

	/** Moves accessibility focus as the user would; the log starts empty again. */
	protected void focus(String label) {
		node(label).performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
		// Lets what the focus action posted run before the log is cleared.
		idle(0);
		host.log.clear();
	}
}
