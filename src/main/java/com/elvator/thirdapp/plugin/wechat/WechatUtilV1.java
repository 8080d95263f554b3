/*
 * Static checks on the window the host exposes: one compares the root's package, one looks for the
 * chat-info button, and one compares the last screen name. Nodes used only for a check are
 * recycled before returning, while getChatInfoNode hands its node to the caller to recycle.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import com.elvator.thirdapp.plugin.ISupport;

/** Tells which WeChat screen is showing. */
public class WechatUtilV1 {
	public static final String PACKAGE_NAME = "com.tencent.mm";

	public static boolean isInApp(ISupport iSupport) {
		AccessibilityNodeInfoCompat root = iSupport.getRoot();
		// A null root, when no window is exposed, counts as not in the app.
		boolean isInApp = root != null && TextUtils.equals(PACKAGE_NAME, root.getPackageName());
		iSupport.recycleNodes(root);
		return isInApp;
	}

	/** The chat screen's "聊天信息" button, beside the title; null outside a chat. */
	public static AccessibilityNodeInfoCompat getChatInfoNode(ISupport iSupport) {
		String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"聊天信息\",\"index\":-1,\"matcheWithEquals\":true}";
		return iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNode, false);
	}

	public static boolean isInChatUI(ISupport iSupport) {
		AccessibilityNodeInfoCompat chatInfoNode = getChatInfoNode(iSupport);
		// Only the reference is tested after recycling, not the node's contents.
		iSupport.recycleNodes(chatInfoNode);
		return chatInfoNode != null;
	}

	public static boolean isInSnsTimeLineUI(ISupport iSupport) {
		// Reads the last window that opened, so it stays true after the Moments screen is left
		// until another window opens.
		return TextUtils.equals("com.tencent.mm.plugin.sns.ui.SnsTimeLineUI", iSupport.getLastScreenName());
	}
}
