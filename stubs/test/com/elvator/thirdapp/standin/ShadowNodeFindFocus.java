// Robolectric shadow for the stand-ins: AccessibilityNodeInfo.findFocus, which throws on nodes that
// no real window delivered. It searches the node and its descendants, depth first.
package com.elvator.thirdapp.standin;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

@Implements(AccessibilityNodeInfo.class)
public class ShadowNodeFindFocus extends ShadowAccessibilityNodeInfo {
	@RealObject
	private AccessibilityNodeInfo node;

	@Implementation
	protected AccessibilityNodeInfo findFocus(int focus) {
		return find(node, focus);
	}

	private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, int focus) {
		// Any value other than FOCUS_ACCESSIBILITY is treated as input focus, where Android throws
		// for an unknown focus type.
		if (focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY ? node.isAccessibilityFocused() : node.isFocused()) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo found = find(node.getChild(i), focus);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
