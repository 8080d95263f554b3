/*
 * Acts on the Moments entry that holds accessibility focus. execute climbs from the focused node
 * to the entry directly under the ListView and parses its content description into post time,
 * likes and comments. The three check functions just speak one parsed part. Liking, unliking and
 * commenting instead click the entry's last ImageView to open its action menu. The rest is driven
 * by accessibility events. A click schedules effectRunnable, a view-focus event supplies menuNode,
 * and an accessibility-focus event on the like/cancel item performs the like or unlike and
 * restores the original focus. A window change ends the task.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMCommentTask extends ShortcutTask {

	/**
	 * These defaults are spoken when the description does not contain a like or comment list.
	 */
	private String commentStr = "当前选中朋友圈暂无评论！", fabulousStr = "当前选中朋友圈暂无点赞！";
	private List<CharSequence> menus = new ArrayList<>();

	/**
	 * commentNode comes from execute. menuNode is captured by the view-focus event that reports
	 * the opened action menu.
	 */
	private AccessibilityNodeInfoCompat menuNode, commentNode;
	/**
	 * A copy of the originally focused node, kept so focus can return to the entry after a like or
	 * unlike.
	 */
	private AccessibilityNodeInfoCompat focusNode;
	private final SnsTimeLineFun snsTimeLineFun;
	private String timeStr;

	public MMCommentTask(SnsTimeLineFun snsTimeLineFun) {
		this.snsTimeLineFun = snsTimeLineFun;
	}

	private final Runnable effectRunnable = new Runnable() {
		// Allows one extra click on the comment button if the menu has not appeared. A second miss
		// ends the task.
		private boolean retry = true;

		@Override
		public void run() {
			if (menuNode == null) {
				if (retry) {
					commentNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
				} else {
					onFinish();
				}
				retry = false;
				return;
			}

			AccessibilityNodeInfoCompat node = null;
			try {
				// For like and unlike, focusing the menu's first item makes it announce itself.
				// That accessibility-focus event then decides whether to click.
				if (snsTimeLineFun == SnsTimeLineFun.fabulous || snsTimeLineFun == SnsTimeLineFun.unFabulous) {
					node = menuNode.getChild(0);
					node.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
					iSupport.ignoreAccessibilityFocusSpeak();
				} else {
					// For commenting, the second menu item is clicked directly and the task ends
					// here.
					onFinish();
					node = menuNode.getChild(1);
					node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
					iSupport.recycleNodes(commentNode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				iSupport.recycleNodes(node, menuNode);
			}
		}
	};

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (isProccessing()) {
			if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
				// The 300 ms delay lets the action menu open and its focus event set menuNode
				// before the runnable checks it.
				mHandler.postDelayed(effectRunnable, 300);

			} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
				List<CharSequence> texts = event.getText();
				if (texts != null && texts.size() == 1
						&& Pattern.matches("^(赞|取消)$", texts.get(0))) {
					AccessibilityRecordCompat compat = AccessibilityEventCompat.asRecord(event);
					AccessibilityNodeInfoCompat source = compat.getSource();

					// A text of "取消" means the post is already liked, and "赞" means it is not.
					boolean isFabulous = TextUtils.equals("取消", texts.get(0));
					if (snsTimeLineFun == SnsTimeLineFun.fabulous) {
						if (isFabulous) {
							iSupport.speakNow("您已经点赞啦");
							// 无法直接触发赞按钮，触发评论按钮再次更新点赞状态
							if (iSupport.refresh(commentNode)) {
								commentNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							}
						} else {
							source.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							iSupport.speakNowToEnd("恭喜您，点赞成功！");
						}
					} else if (snsTimeLineFun == SnsTimeLineFun.unFabulous) {
						if (isFabulous) {
							source.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							iSupport.speakNowToEnd("取消点赞成功！");
						} else {
							iSupport.speakNow("您还未点赞");
							// 无法直接触发取消按钮，触发评论按钮再次更新点赞状态
							if (iSupport.refresh(commentNode)) {
								commentNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							}
						}
					}
					// After one second, accessibility focus returns to the originally focused
					// entry, and that copy is then recycled.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								focusNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
							} catch (Exception ignored) {
							}
							iSupport.recycleNodes(focusNode);
						}
					}, 1000);

					iSupport.recycleNodes(source, commentNode);
					onFinish();
				}
			} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
				List<CharSequence> texts = event.getText();
				// The opened menu reports two texts, "评论" first. Its source becomes menuNode.
				if (texts != null && texts.size() == 2
						&& TextUtils.equals("评论", texts.get(0))) {
					AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
					menuNode = record.getSource();
					menus.addAll(texts);
				}
			} else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				// Any window change ends the task, for example when the comment screen opens.
				onFinish();
			}
		}
	}

	@Override
	public void execute(ISupport iSupport) {
		this.iSupport = iSupport;
		// Does nothing off the Moments timeline. iSupport is stored first so the event handlers
		// can use it.
		if (!WechatUtilV1.isInSnsTimeLineUI(iSupport)) {
			return;
		}
		AccessibilityNodeInfoCompat root = iSupport.getRoot();
		AccessibilityNodeInfoCompat focus = null;
		AccessibilityNodeInfoCompat node = null;
		if (root != null) {
			focus = root.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
			if (focus != null) {
				// 向上查找直接位于ListView下的朋友圈条目节点
				AccessibilityNodeInfoCompat tempNode = AccessibilityNodeInfoCompat.obtain(focus);
				while (tempNode != null) {
					AccessibilityNodeInfoCompat p = tempNode.getParent();
					if (p != null && TextUtils.equals(p.getClassName(), "android.widget.ListView")) {
						node = tempNode;
						iSupport.recycleNodes(p);
						break;
					}
					iSupport.recycleNodes(tempNode);
					tempNode = p;
				}

				if (node != null) {
					CharSequence description = node.getContentDescription();
					if (!TextUtils.isEmpty(description)) {
						// The patterns are tried from most to least complete: likes and comments,
						// likes only, comments only, then neither ("..., ,,,"). For
						// "A,3分钟前,点赞列表:B,评论列表:C," the results are time "3分钟前", likes "B" and
						// comments "C".
						Pattern pattern = Pattern.compile(".+,(.+),点赞列表:(.+),评论列表:(.+),$");
						Matcher matcher = pattern.matcher(description);
						if (matcher.find()) {
							// 时间
                            timeStr = matcher.group(1);
							// 点赞列表
							fabulousStr = matcher.group(2);
							// 评论列表
							commentStr = matcher.group(3);
						} else {
							pattern = Pattern.compile(".+,(.+),点赞列表:(.+),$");
							matcher = pattern.matcher(description);
							if (matcher.find()) {
								timeStr = matcher.group(1);
								fabulousStr = matcher.group(2);
							} else {
								pattern = Pattern.compile(".+,(.+),评论列表:(.+),$");
								matcher = pattern.matcher(description);
								if (matcher.find()) {
									timeStr = matcher.group(1);
									commentStr = matcher.group(2);
								} else {
									pattern = Pattern.compile(".+,(.+),,,$");
									matcher = pattern.matcher(description);
									if (matcher.find()) {
										timeStr = matcher.group(1);
									}
								}
							}
						}

						// 有时候没有评论的情况，获取不到朋友圈发布的时间。再次更加匹配寻找时间
						if (TextUtils.isEmpty(timeStr) || !Pattern.matches("^\\d+.+前|昨天$", timeStr)) {
                            pattern = Pattern.compile(",(\\d+.+前|昨天),");
                            matcher = pattern.matcher(description);
                            // With several matches, the last one wins.
                            while (matcher.find()) {
                                timeStr = matcher.group(1);
                            }
						}
					}

					switch (snsTimeLineFun) {
						case checkFabulous:
							iSupport.speakNow(fabulousStr);
							break;
						case checkComment:
							iSupport.speakNow(commentStr);
							break;
						case releaseTime:
							iSupport.speakNow(timeStr);
							break;
						default:
							// The remaining functions (like, unlike, comment) mark the task as
							// processing before the click, so the resulting events are handled.
							taskStart(iSupport);
							// 获取焦点的节点
							focusNode = AccessibilityNodeInfoCompat.obtain(focus);
							// 进行评论
							List<AccessibilityNodeInfoCompat> nodeList = new LinkedList<>();
							String cmd = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"index\":-1}";
							iSupport.findAllMatchesNodes(cmd, tempNode, nodeList);
							// The last childless ImageView inside the entry is taken as the
							// comment button. Without one the task ends at once.
							if (nodeList.size() > 0) commentNode = AccessibilityNodeInfoCompat.obtain(nodeList.get(nodeList.size() - 1));
                            iSupport.recycleNodes(nodeList);
                            if (commentNode != null) {
								commentNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							} else {
								onFinish();
							}
							break;
					}
				}
			}
		}
		// Root, focus and the entry node are recycled here; the copies in focusNode and
		// commentNode live on for the event handlers.
		iSupport.recycleNodes(root, focus, node);
	}
}
