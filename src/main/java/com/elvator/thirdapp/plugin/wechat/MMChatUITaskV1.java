/*
 * Drives spoken shortcuts on a chat screen through the accessibility tree: reading messages one
 * after another, jumping to the last message, searching older messages for red packets, transfers
 * or mentions, and opening panel functions such as transfer, red packet, calls or location
 * sharing. execute picks a branch by curChatFun, stores the message list in listViewNode and
 * schedules runnables on mHandler. mBrowseMsgRunnable reposts itself to scroll, speak or search
 * until it reaches an end. listViewNode, lastSpeakNode, browseNewMsgIndex and isNewMsgBrowsing are
 * shared by execute, the runnables and cancelNewMsgBrowsing, and nodes held in fields are recycled
 * when replaced. The friend name and nickname are static, so a nickname read once is kept across
 * tasks for the same friend.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MMChatUITaskV1 extends ShortcutTask {
	/**
	 * isScrollEnd stays true while the list should keep scrolling forward to the bottom.
	 * isNewMsgBrowsing is true while sequential reading is running.
	 */
	private boolean isScrollEnd, isNewMsgBrowsing;
	/**
	 * listViewNode is owned by this task and recycled by getListViewNode before it is replaced.
	 * lastSpeakNode keeps the last visible item across a forward scroll so reading can resume
	 * after it.
	 */
	private AccessibilityNodeInfoCompat listViewNode, lastSpeakNode;
	/**
	 * Index of the next list child to speak. -1 means the list has just scrolled and the position
	 * must be found again from lastSpeakNode.
	 */
	private int browseNewMsgIndex;
	private final ChatFunV1 curChatFun;
	private final ChatMenuImplV1 chatMenuImpl;
	private final boolean isGroupChat;
	/**
	 * Static, so the values outlive one task instance.
	 */
	private static String mFriendName, nickName;

	public MMChatUITaskV1(ChatFunV1 chatFun, ChatMenuImplV1 chatMenuImpl,
			String friendName, boolean isGroupChat, boolean isInVoiceMsg) {
		// Example: building a task for "A" twice keeps the nickname read earlier, while then
		// building one for "B" resets it to null so searchAMyMsg reads it again.
		if (!TextUtils.equals(mFriendName, friendName)) {
			mFriendName = friendName;
			nickName = null;
		}
		this.chatMenuImpl = chatMenuImpl;
		this.isGroupChat = isGroupChat;
		curChatFun = chatFun;
	}

	@SuppressLint("NewApi")
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Any hover-enter stops sequential reading without moving focus.
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
			cancelNewMsgBrowsing(false);
		}
	}

	@Override
	public void execute(ISupport iSupport) {
		// The runnables and helpers below all read iSupport, so execute must run before any of
		// them.
		this.iSupport = iSupport;
		switch (curChatFun) {
		case browseNewMsg: {
			listViewNode = getListViewNode();
			if (listViewNode != null) {
				if (listViewNode.getChildCount() == 0) {
					iSupport.speakNow("当前会话界面没有聊天消息！");
					break;
				}

				// Index 0 is kept when no list child matches the focused node.
				browseNewMsgIndex = 0;
				AccessibilityNodeInfoCompat focusedNode = listViewNode.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
				if (focusedNode != null) {
					// The focused node may be a list item, a child of one or a grandchild, so it,
					// its parent and its grandparent are each compared with every list child.
					AccessibilityNodeInfoCompat focusedMsgNode = focusedNode.getParent(), focusedMsgNodeParent = focusedMsgNode.getParent();
					for (int i = 0; i < listViewNode.getChildCount(); i++) {
						AccessibilityNodeInfoCompat listItemNode = listViewNode.getChild(i);
						try {
							if (focusedMsgNode.equals(listItemNode)
									|| focusedNode.equals(listItemNode)
									|| (focusedMsgNodeParent != null && focusedMsgNodeParent.equals(listItemNode))) {
								browseNewMsgIndex = i;
								break;
							}
						} finally {
							iSupport.recycleNodes(listItemNode);
						}
					}

					iSupport.recycleNodes(focusedMsgNode, focusedMsgNodeParent);

					// Reading only starts when something has accessibility focus. The runnable
					// speaks from browseNewMsgIndex onward.
					isNewMsgBrowsing = true;
					mHandler.postDelayed(mBrowseMsgRunnable, 20);
				} else {
					iSupport.speakNow(listViewNode.getChildCount() == 0 ? "当前会话界面没有聊天消息！": "请选中一个消息焦点后再试!");
				}
				
				iSupport.recycleNodes(focusedNode);
			}
			break;
		}

		case toLastMsg:
		case searchRedPackage:
		case searchReceivables:
			// These cases first scroll to the bottom; the runnable searches or speaks only after a
			// forward scroll fails.
			isScrollEnd = true;
			listViewNode = getListViewNode();
			if (listViewNode != null)
				mHandler.postDelayed(mBrowseMsgRunnable, 20);
			break;

		case toTransferAccount:
		case toRedPacket:
		case initiateVoiceCall:
		case initiateVideoCall:
		case openMoreFuns:
		case shareLocation: {
			// openMoreFuns only opens the panel: it never calls taskStart, never posts
			// mMoreFunsRunnable and never calls onFinish.
			if (curChatFun != ChatFunV1.openMoreFuns)
				taskStart(iSupport);

			// If the favorites entry is on screen the panel is taken as already open, so nothing
			// is clicked and a shorter 200 ms wait follows.
			String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"我的收藏\"}";
			AccessibilityNodeInfoCompat favoritesNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNode, false);
			if (favoritesNode != null) {
				iSupport.recycleNodes(favoritesNode);

				if (curChatFun != ChatFunV1.openMoreFuns)
					mHandler.postDelayed(mMoreFunsRunnable, 200);
				break;
			}

			// Otherwise the more-functions button is clicked and the wait is 500 ms for the panel
			// to appear. Without the button the task finishes at once.
			cmdNode = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"更多功能按钮\",\"index\":3,\"msTimeout\":0,\"needTryScroll\":false}";
			AccessibilityNodeInfoCompat moreFunBtn = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNode, false);
			if (moreFunBtn != null) {
				moreFunBtn.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
				moreFunBtn.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
				iSupport.recycleNodes(moreFunBtn);

				if (curChatFun != ChatFunV1.openMoreFuns)
					mHandler.postDelayed(mMoreFunsRunnable, 500);
			} else if (curChatFun != ChatFunV1.openMoreFuns)
				onFinish();
			break;
		}

		case toVoiceMsg:
		case toWordsMsg: {
			// The same toggle button is clicked for both cases; after 200 ms the hold-to-talk
			// button gets focus if present.
			String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"切换到\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false}";
			iSupport.clickCmdNode(cmdNode, false);
			mHandler.postDelayed(focusVoiceButtonRunnable, 200);
			break;
		}

		case searchAMyMsg: {
			// mSearchNodeFilter needs the nickname to match "@nickname" mentions.
			if (nickName == null) {
				// 先进入聊天信息界面读取自己在群里的昵称
				AccessibilityNodeInfoCompat chatNode = WechatUtilV1.getChatInfoNode(iSupport);
				if (chatNode != null) {
					chatNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
					mHandler.postDelayed(new Runnable() {

						@Override
						@SuppressLint({"InlinedApi", "NewApi"})
						public void run() {
							// Runs on the chat info screen, where the nickname is child 1 of the
							// parent of the nickname label.
							String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"我在群里的昵称\"}";
							AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNode, true);
							if (node != null) {
								AccessibilityNodeInfoCompat parentNode = node.getParent();
								AccessibilityNodeInfoCompat nickNameNode = parentNode.getChild(1);
								nickName = nickNameNode.getText().toString();
								// Going back and waiting 1000 ms lets the chat screen return
								// before the list is looked up.
								iSupport.getAccessibilityService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
								iSupport.recycleNodes(parentNode, nickNameNode);
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										listViewNode = getListViewNode();
										mHandler.postDelayed(mBrowseMsgRunnable, 500);
									}
								}, 1000);
							} else {
								// 昵称不在当前屏幕，向下滚动后重试
								cmdNode = "{\"childCount\":2147483647,\"className\":\"android.widget.ListView\",\"index\":-1}";
								node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNode, true);
								if (node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD)) {
									mHandler.postDelayed(this, 500);
								}
							}
							iSupport.recycleNodes(node);
						}
					}, 500);
					iSupport.recycleNodes(chatNode);
				}
			} else {
				listViewNode = getListViewNode();
				mHandler.postDelayed(mBrowseMsgRunnable, 500);
			}
			break;
		}

		// Opens chat info, then after 500 ms runs a stored step sequence from a JSON file named
		// after the function description, with the enum ordinal as the menu item id.
		case clearChatRecord: {
			AccessibilityNodeInfoCompat chatNode = WechatUtilV1.getChatInfoNode(iSupport);
			if (chatNode != null) {
				chatNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Context context = iSupport.getContext();
						File file = new File(context.getFilesDir(),
								"plugin/com.tencent.mm/" + curChatFun.getDesc() + ".json");
						MenuItem menuItem = new MenuItem(curChatFun.ordinal(), "");
						iSupport.executeSOP(chatMenuImpl, menuItem, file);
					}
				}, 500);
				iSupport.recycleNodes(chatNode);
			}
			break;
		}
		}
	}

	/**
	 * Finds the message list. It returns null outside the chat screen and otherwise takes the last
	 * RecyclerView in the found order. The match is copied with obtain because the found list is
	 * recycled in the finally block. A single lookup is the fallback when none is found.
	 */
	private AccessibilityNodeInfoCompat getListViewNode() {
		iSupport.recycleNodes(listViewNode);
		listViewNode = null;

		if (WechatUtilV1.isInChatUI(iSupport)) {
			String cmd = "{\"childCount\":-1,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}";
			AccessibilityNodeInfoCompat rootNode = iSupport.getRoot();
			List<AccessibilityNodeInfoCompat> listViewNodes = new ArrayList<>();
			iSupport.findAllMatchesNodes(cmd, rootNode, listViewNodes);
			try {
				if (!listViewNodes.isEmpty())
					return AccessibilityNodeInfoCompat.obtain(listViewNodes
							.get(listViewNodes.size() - 1));
			} finally {
				iSupport.recycleNodes(rootNode);
				iSupport.recycleNodes(listViewNodes);
			}

			return iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmd, true);
		}

		return null;
	}

	/**
	 * Builds comma-separated speech from each child's description, else its text, else its own
	 * children recursively. An empty clickable FrameLayout is spoken as "按钮". Example in a group
	 * chat: children [ImageView "Tom头像", TextView "Tom", TextView "hi"] give "Tom,hi,". The avatar
	 * yields sender "Tom", and the repeated name TextView is skipped once.
	 */
	private String getSpeakText(AccessibilityNodeInfoCompat listItem) {
		StringBuilder sb = new StringBuilder();
		CharSequence senderName = null;
		for (int i = 0; i < listItem.getChildCount(); i++) {
			AccessibilityNodeInfoCompat item = listItem.getChild(i);
			if (item == null)
				continue;

			CharSequence text;
			if (!TextUtils.isEmpty(item.getContentDescription())) {
				text = item.getContentDescription();
			} else if (!TextUtils.isEmpty(item.getText())) {
				text = item.getText();
			} else {
				text = getSpeakText(item);
			}

			if (TextUtils.isEmpty(text) && TextUtils.equals(item.getClassName(), "android.widget.FrameLayout")
					&& item.isClickable()) {
				text = "按钮";
			}

			if (!TextUtils.isEmpty(text)) {
				boolean isSenderName = false;
				if (Pattern.matches("^.+头像$", text)
						&& TextUtils.equals("android.widget.ImageView", item.getClassName())) {
					// 头像在最后即为自己发送，否则去掉"头像"得到发送者名称
					if (i == listItem.getChildCount() - 1) {
						text = "我发送";
					} else {
						// Drops the two-character "头像" suffix.
						text = text.subSequence(0, text.length() - 2);
						senderName = text;
						isSenderName = true;
					}
				}

				// 群聊中跳过与头像重复的发送者名称
				if (isGroupChat && !isSenderName && TextUtils.equals(senderName, text)) {
					senderName = null;
				} else if (!TextUtils.isEmpty(text)) {
					sb.append(text).append(",");
				}
			}
			iSupport.recycleNodes(item);
		}
		return sb.toString();
	}
	
	/**
	 * Acts only while still on the chat screen or on a popup whose last screen name matches the
	 * design or app widget patterns. It then calls onFinish, except on the call path that reposts.
	 */
	private Runnable mMoreFunsRunnable = new Runnable() {

		@Override
		public void run() {
			String lastScreenName = iSupport.getLastScreenName();
			if (WechatUtilV1.isInChatUI(iSupport)
					|| (lastScreenName != null && (Pattern.matches(
							"^android\\.support\\.design\\.widget\\..$",
							lastScreenName) || lastScreenName
							.startsWith("com.tencent.mm.ui.widget")))) {

				switch (curChatFun) {
				case toTransferAccount: {
					String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"转账\"}";
					iSupport.clickCmdNode(cmdNode, true, -1);
					break;
				}
				case toRedPacket: {
					String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"红包\"}";
					iSupport.clickCmdNode(cmdNode, true, -1);
					break;
				}
				// In the chat screen the call entry is clicked, group chats using the voice call
				// text and others the video call text, and this runnable reposts. On the next pass
				// the chat screen is gone, so the option chosen by curChatFun is clicked.
				case initiateVoiceCall:
				case initiateVideoCall:
					// 不在聊天界面
					if (!WechatUtilV1.isInChatUI(iSupport)) {
						String cmdNode = null;
						if (curChatFun == ChatFunV1.initiateVoiceCall)
							cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"语音通话\"}";
						else
							cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"视频通话\"}";
						iSupport.clickCmdNode(cmdNode, true, -1);
					} else {
						String cmdNode = null;
						if (isGroupChat)
							cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"语音通话\"}";
						else
							cmdNode = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"视频通话\"}";
						iSupport.clickCmdNode(cmdNode, true, -1);
						mHandler.postDelayed(this, 500);
						// Returning here skips onFinish until the second pass.
						return;
					}
					break;
				// Runs a stored step sequence the same way as clearChatRecord.
				case shareLocation: {
					Context context = iSupport.getContext();
					File file = new File(context.getFilesDir(),
							"plugin/com.tencent.mm/"
									+ curChatFun.getDesc() + ".json");
					MenuItem menuItem = new MenuItem(curChatFun.ordinal(), "");
					iSupport.executeSOP(chatMenuImpl, menuItem, file);
					break;
				}
				default:
					break;
				}
			}

			onFinish();
		}
	};
			
	/**
	 * Retries left after a failed backward scroll, reset to 2 on each successful scroll. Example:
	 * three failures in a row wait 2000 ms twice, then speak the not-found message.
	 */
	private int scrollBackwardRetry = 2;
	private Runnable mBrowseMsgRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// A false refresh or an exception means the list node is no longer valid, so
				// browsing stops.
				if (!listViewNode.refresh()) {
					isNewMsgBrowsing = false;
					return;
				}
			} catch (Exception e) {
				isNewMsgBrowsing = false;
				return;
			}

			switch (curChatFun) {
			case browseNewMsg: {
				if (isNewMsgBrowsing) {
					// After a forward scroll, reading resumes just after lastSpeakNode, or at
					// child 0 if it is not found.
					if (browseNewMsgIndex == -1) {
						browseNewMsgIndex = 0;
						for (int i = 0; i < listViewNode.getChildCount(); i++) {
							AccessibilityNodeInfoCompat item = listViewNode
									.getChild(i);
							try {
								if (lastSpeakNode.equals(item)) {
									browseNewMsgIndex = i + 1;
									break;
								}
							} finally {
								iSupport.recycleNodes(item);
							}
						}
					}

					if (browseNewMsgIndex < listViewNode.getChildCount()) {
						AccessibilityNodeInfoCompat listItem = listViewNode
								.getChild(browseNewMsgIndex);
						String text = getSpeakText(listItem);
						iSupport.recycleNodes(listItem, lastSpeakNode);
						lastSpeakNode = null;
						// This runnable is handed to speakNowWithRunnable, which is how the next
						// item gets scheduled. The index advances after the call.
						iSupport.speakNowWithRunnable(text, this);
						browseNewMsgIndex++;
					} else {
						// With every visible child spoken, the last one is kept and the list
						// scrolls forward, waiting 1000 ms to settle. A failed scroll means the
						// end is reached, so the last item gets focus.
						lastSpeakNode = listViewNode.getChild(listViewNode
								.getChildCount() - 1);
						boolean succ = listViewNode.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
						if (succ) {
							browseNewMsgIndex = -1;
							mHandler.postDelayed(this, 1000);
						} else {
							isNewMsgBrowsing = false;
							focusMsgNode(iSupport, lastSpeakNode, true);
							iSupport.recycleNodes(lastSpeakNode);
							lastSpeakNode = null;
						}
					}
				} // end if
				break;
			}

			case toLastMsg: {
				if (isScrollEnd) {
					// Keeps scrolling while scrolls succeed, reposting after 200 ms, and after 500
					// ms once one fails. The next pass then speaks and focuses the last child.
					isScrollEnd = listViewNode.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
					mHandler.postDelayed(this, isScrollEnd ? 200: 500);
					iSupport.ignoreAccessibilityFocusSpeak();
				} else {
					if (listViewNode.getChildCount() == 0) {
						iSupport.speakNow("当前会话界面没有聊天消息！");
						break;
					}

					AccessibilityNodeInfoCompat listItem = listViewNode.getChild(listViewNode.getChildCount() - 1);
					String text = getSpeakText(listItem);
					iSupport.speakNow(text);
					focusMsgNode(iSupport, listItem, true);
					iSupport.recycleNodes(listItem);
				}
				break;
			}

			case searchRedPackage:
			case searchReceivables:
			case searchAMyMsg: {
				if (isScrollEnd) {
					isScrollEnd = listViewNode.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
					mHandler.postDelayed(this, 200);
				} else {
					AccessibilityNodeInfoCompat msgNode = null;
					// Scans the visible items from bottom to top and stops at the first match.
					for (int i = listViewNode.getChildCount() - 1; i >= 0; i--) {
						final AccessibilityNodeInfoCompat listItem = listViewNode.getChild(i);
						// The user's own items are skipped for searchReceivables and searchAMyMsg,
						// and for searchRedPackage outside group chats. In group chats the user's
						// own red packets are searched too.
						if (listItem != null && listItem.getChildCount() > 0
								&& (!isMysend(listItem)
										|| (ChatFunV1.searchReceivables != curChatFun
												&& (ChatFunV1.searchRedPackage != curChatFun || isGroupChat)
												&& ChatFunV1.searchAMyMsg != curChatFun))) {
							msgNode = iSupport.searchFromBfs(iSupport.getContext(), listItem, mSearchNodeFilter);
							iSupport.recycleNodes(listItem);
							if (msgNode != null)
								break;
						} else
							iSupport.recycleNodes(listItem);
					}

					if (msgNode != null) {
						// For mentions the parent of the matched TextView gets focus. Otherwise a
						// copy is used, so msgNode can be recycled right away.
						final AccessibilityNodeInfoCompat finalTargetNode = ChatFunV1.searchAMyMsg == curChatFun ? msgNode.getParent() : AccessibilityNodeInfoCompat.obtain(msgNode);
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (finalTargetNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS)) {
									iSupport.ignoreAccessibilityFocusSpeak();
								}

								String text = getSpeakText(finalTargetNode);
								iSupport.speakNow(text);
								iSupport.recycleNodes(finalTargetNode);
							}
						}, 500);
						iSupport.recycleNodes(msgNode);
					} else {
						// Nothing matched on this screen, so scroll back to older messages.
						boolean succ = listViewNode.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
						if (succ) {
							scrollBackwardRetry = 2;
							mHandler.postDelayed(this, 500);
						} else if (scrollBackwardRetry > 0) {
							scrollBackwardRetry--;
							mHandler.postDelayed(this, 2000);
						} else
							iSupport.speakNowToEnd(curChatFun.getDesc()
									.replaceAll("搜索", "搜索不到"));
					}
				}
				break;
			}
			}
		}
	};

	private Runnable focusVoiceButtonRunnable = new Runnable() {

		@Override
		public void run() {
			String cmdNode = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"按住说话\",\"index\":1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
			AccessibilityNodeInfoCompat btnNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNode, true);
			if (btnNode != null) {
				btnNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
				iSupport.recycleNodes(btnNode);
			}
		}
	};

	private NodeFilter mSearchNodeFilter = new NodeFilter() {
		
		@Override
		public boolean accept(Context context, AccessibilityNodeInfoCompat node) {
			if (node != null && node.getChildCount() > 0 && node.getClassName() != null && Pattern.matches("android\\.widget\\.(Linear|Frame|Relative)Layout", node.getClassName())) {
				for (int i = 0; i < node.getChildCount(); i++) {
					AccessibilityNodeInfoCompat childNode = node.getChild(i);
					if (childNode != null) {
						try {
							if (TextUtils.equals("android.widget.TextView", childNode.getClassName())) {
								CharSequence text = childNode.getText();
								if (ChatFunV1.searchReceivables == curChatFun || ChatFunV1.searchRedPackage == curChatFun) {
									// 已领取或已失效的红包、转账不再查找
									if (text != null && Pattern.matches("^(已领取|已被领取|已被接收|已被退还|已被领完|已收钱|已过期|已退还).*$", text)) {
										return false;
									}
									if (ChatFunV1.searchReceivables == curChatFun) {
										if ("微信转账".equals(text))
											return true;
									} else if ("领取红包".equals(text) || "查看红包".equals(text) || "微信红包".equals(text))
										return true;
								}
							}
						} catch (Exception e) {
						} finally {
							iSupport.recycleNodes(childNode);
						}
					}
				}
			} else if (ChatFunV1.searchAMyMsg == curChatFun && node != null && TextUtils.equals("android.widget.TextView", node.getClassName())) {
				CharSequence text = node.getText();
				if (text != null && (text.toString().contains("@" + nickName) || text.toString().contains("@所有人")))
					return true;
			}

			return false;
		}
	};

	/**
	 * 停止浏览新消息
	 *
	 * @param focusNode 是否设置焦点
	 * @return 是否正在浏览新消息
	 */
	public boolean cancelNewMsgBrowsing(boolean focusNode) {
		// Removes any pending mBrowseMsgRunnable, which also stops the last-message and search
		// loops that share it. Returns whether reading was running.
		boolean isBrowsing = isNewMsgBrowsing;
		mHandler.removeCallbacks(mBrowseMsgRunnable);
		if (isBrowsing) {
			// The index was advanced after each item was spoken, so the item just read is one
			// back. Example: index 5 focuses child 4, and index 0 or -1 focuses child 0.
			int childIndex = Math.max(0, browseNewMsgIndex - 1);
			isNewMsgBrowsing = false;
			iSupport.clearRemainSpeakItems();
			iSupport.recycleNodes(lastSpeakNode);
			lastSpeakNode = null;
			if (focusNode) {
				try {
					if (listViewNode.refresh()) {
						if (childIndex < listViewNode.getChildCount()) {
							AccessibilityNodeInfoCompat listItemNode = listViewNode.getChild(childIndex);
							focusMsgNode(iSupport, listItemNode, false);
							iSupport.recycleNodes(listItemNode);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return isBrowsing;
	}

	public boolean isNewMsgBrowsing() {
		return isNewMsgBrowsing;
	}

	/**
	 * Scans children from last to first for an avatar ImageView and focuses the sibling nearer the
	 * item centre: child i+1 when the avatar is left of centre, child i-1 otherwise. Children with
	 * more than one child are searched recursively, and the scan goes on after them. Exceptions
	 * while handling a child are ignored.
	 */
	public static void focusMsgNode(ISupport iSupport, AccessibilityNodeInfoCompat listItemNode, boolean ignoreAccessibilityFocusSpeak) {
		Rect itemRect = new Rect();
		listItemNode.getBoundsInScreen(itemRect);
		for (int i = listItemNode.getChildCount() - 1; i >= 0; i--) {
			AccessibilityNodeInfoCompat item = listItemNode.getChild(i);
			if (item != null) {
				try {
					if (!TextUtils.isEmpty(item.getContentDescription())
							&& Pattern.matches("^.+头像$", item.getContentDescription())
							&& TextUtils.equals("android.widget.ImageView", item.getClassName())) {
						Rect rect = new Rect();
						item.getBoundsInScreen(rect);
						// 消息内容位于头像靠近列表中间的一侧
						AccessibilityNodeInfoCompat focusNode = itemRect.centerX() > rect.centerX() 
								? listItemNode.getChild(i + 1) : listItemNode.getChild(i - 1);
						boolean succ = focusNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
						if (succ && ignoreAccessibilityFocusSpeak) {
							iSupport.ignoreAccessibilityFocusSpeak();
						}
						break;
					} else if (item.getChildCount() > 1) {
						focusMsgNode(iSupport, item, ignoreAccessibilityFocusSpeak);
					}
				} catch (Exception e) {
				} finally {
					iSupport.recycleNodes(item);
				}
			}
		}
	}

	/**
	 * Finds the first avatar scanning from the last child and reports an own message when its
	 * centre is at or right of the item centre. Example: item centre 540, avatar centre 1020,
	 * gives true. A nested false does not end the scan; only a nested true is returned.
	 */
	private boolean isMysend(AccessibilityNodeInfoCompat listItemNode) {
		Rect itemRect = new Rect();
		listItemNode.getBoundsInScreen(itemRect);
		for (int i = listItemNode.getChildCount() - 1; i >= 0; i--) {
			AccessibilityNodeInfoCompat item = listItemNode.getChild(i);
			if (item != null) {
				try {
					if (!TextUtils.isEmpty(item.getContentDescription())
							&& Pattern.matches("^.+头像$", item.getContentDescription())
							&& TextUtils.equals("android.widget.ImageView", item.getClassName())) {
						Rect rect = new Rect();
						item.getBoundsInScreen(rect);
						// 头像在右侧即为自己发送
						return itemRect.centerX() <= rect.centerX();
					} else if (item.getChildCount() > 1) {
						if (isMysend(item))
							return true;
					}
				} catch (Exception e) {
				} finally {
					iSupport.recycleNodes(item);
				}
			}
		}

		return false;
	}

}
