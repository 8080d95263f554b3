/*
 * Runs on the main looper in steps: execute marks the task started and posts one search. The
 * search takes the first ListView on screen, skips past the row holding accessibility focus and
 * focuses the first later row whose subtree holds a count TextView. If no visible row has one it
 * scrolls forward and searches again 500 ms later; when there is no list or it cannot scroll, it
 * says there are no unread messages. The task counts as processing until one of these ends calls
 * onFinish.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.util.regex.Pattern;

/**
 * Moves accessibility focus to the next conversation on the chat list that shows an unread count,
 * starting after the focused one, scrolling forward while the visible rows hold none; the host
 * speaks it as it takes focus.
 */
public class MMToUnreadMessageTask extends ShortcutTask {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void execute(ISupport iSupport) {
		taskStart(iSupport);
		mHandler.post(mFindRunnable);
	}

	private final Runnable mFindRunnable = new Runnable() {

		@Override
		public void run() {
			String cmd = "{\"childCount\":-1,\"className\":\"android.widget.ListView\",\"index\":-1}";
			AccessibilityNodeInfoCompat listViewNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmd, false);
			if (listViewNode != null) {
				// 从焦点所在会话的下一个会话开始查找
				int start = 0;
				// With no focused row start stays 0, so the search begins at the top; focus in row
				// 1 makes start 2.
				for (int i = 0; i < listViewNode.getChildCount(); i++) {
					AccessibilityNodeInfoCompat item = listViewNode.getChild(i);
					AccessibilityNodeInfoCompat focus = item.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
					// Both nodes are recycled before the null test, which only compares the
					// reference afterwards.
					iSupport.recycleNodes(item, focus);
					if (focus != null) {
						start = i + 1;
						break;
					}
				}

				// After a scroll the rerun looks for the focus again; if the focused row has
				// scrolled off, start falls back to 0 and every visible row is checked.
				for (int i = start; i < listViewNode.getChildCount(); i++) {
					AccessibilityNodeInfoCompat item = listViewNode.getChild(i);
					AccessibilityNodeInfoCompat countNode = iSupport.searchFromBfs(iSupport.getContext(), item, mUnreadCountFilter);
					if (countNode != null) {
						// The host speaks the conversation as it takes focus.
						item.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
						iSupport.recycleNodes(countNode, item, listViewNode);
						onFinish();
						return;
					}
					iSupport.recycleNodes(item);
				}

				// Reached only when no row from start on held a count.
				boolean scrolled = listViewNode.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
				iSupport.recycleNodes(listViewNode);
				if (scrolled) {
					// Reposts the same runnable, giving the list time to update before its rows
					// are read again; the task stays processing meanwhile.
					mHandler.postDelayed(this, 500);
					return;
				}
			}
			// Reached when no list was found or it could not scroll further.
			iSupport.speakNow("没有未读消息");
			onFinish();
		}
	};

	/** 未读消息数，如 3 或 99+ */
	private final NodeFilter mUnreadCountFilter = new NodeFilter() {

		@Override
		public boolean accept(Context context, AccessibilityNodeInfoCompat node) {
			// A null text is excluded before matching; text with anything besides digits and one
			// trailing plus, such as a time, fails the pattern.
			return TextUtils.equals("android.widget.TextView", node.getClassName()) && node.getText() != null
					&& Pattern.matches("^\\d+\\+?$", node.getText());
		}
	};
}
