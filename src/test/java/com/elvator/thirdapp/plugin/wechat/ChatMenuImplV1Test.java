/*
 * Runs each chat menu function on the chat, group, voice-input and open-panel screen files and
 * compares the host's log of focus, clicks, speech, global actions and scripts with the expected
 * order. The items shown depend on the screen: a group drops 转账 and 视频通话 and adds 搜索@我的消息, and the
 * voice screen offers the switch back to text.
 */
package com.elvator.thirdapp.plugin.wechat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;

import java.util.List;

public class ChatMenuImplV1Test extends PluginTestBase {
	/**
	 * Functions that need the more-functions panel begin with these three lines: focusing its
	 * button, clicking it, and the host speaking the focused button.
	 */
	private static final List<String> OPENS_PANEL = asList("focus: 更多功能按钮", "click: 更多功能按钮", "speak: 更多功能按钮");

	@Test
	public void showsWhatAppliesToTheChatAndItsInput() {
		// The app menu's two items come first, then the chat items in ChatFunV1 order, without
		// 切换到文字输入 and 搜索@我的消息 on this one-to-one text chat.
		assertEquals(asList("查看未读消息", "扫一扫", "浏览新消息", "跳到最新消息", "搜索红包", "搜索转账", "转账", "发红包", "语音通话",
				"视频通话", "更多功能", "发送位置", "切换到语音输入", "清空聊天记录"), open("chat.json"));
		List<String> group = open("group.json");
		assertTrue(group.contains("搜索@我的消息"));
		assertFalse(group.contains("转账") || group.contains("视频通话"));
		List<String> voice = open("chat_voice.json");
		assertTrue(voice.contains("切换到文字输入"));
		assertFalse(voice.contains("切换到语音输入") || voice.contains("搜索@我的消息"));
	}

	@Test
	public void readsTheFriendNameFromTheFocusedTitleWhenTheScreenHasNone() {
		open("chat.json");
		// With no description on the root, the friend's name has to come from the focused title
		// 张三.
		host.wechat.root().setContentDescription(null);
		assertTrue(host.openMenu().contains("浏览新消息"));
		// A title read as 返回 is a chat only where the input bar's 切换到 button shows.
		node("张三").setContentDescription("返回,");
		assertTrue(host.openMenu().contains("浏览新消息"));
		node("切换到按住说话").setContentDescription("表情");
		assertFalse(host.openMenu().contains("浏览新消息"));
	}

	@Test
	public void browseNewMsgSpeaksFromTheFocusedMessageToTheLast() {
		open("chat.json");
		// One line per message from the focused one down to the last, after which focus lands on
		// the last message.
		assertEquals(asList("speak: 张三,你好,", "speak: 在吗,我发送,", "speak: 张三,恭喜发财,微信红包,,",
				"speak: 张三,大吉大利,已领取,微信红包,,", "speak: 张三,¥100.00,微信转账,,", "speak: ¥50.00,微信转账,,我发送,",
				"focus: ¥50.00,微信转账"), select("浏览新消息"));
	}

	@Test
	public void browsingStopsOnKeyGestureOrTouch() {
		open("chat.json");
		// Only 150 ms run before the key, so two messages are spoken; both BACK events are
		// consumed, browsing stops and focus goes to the message reached.
		select("浏览新消息", 150);
		assertTrue(host.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(host.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		idle(1000);
		assertEquals(asList("speak: 张三,你好,", "speak: 在吗,我发送,", "focus: 在吗", "speak: 在吗"), host.log);
		host.log.clear();
		select("浏览新消息", 50);
		// A gesture also stops browsing but is reported as not consumed.
		assertFalse(host.onGesture(1));
		idle(1000);
		assertEquals(asList("speak: 在吗,我发送,", "focus: 在吗", "speak: 在吗"), host.log);
		host.log.clear();
		select("浏览新消息", 50);
		// A hover event stops browsing without any focus move, so only the one message already
		// spoken is logged.
		host.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));
		idle(1000);
		assertEquals(asList("speak: 在吗,我发送,"), host.log);
	}

	@Test
	public void toLastMsgSpeaksAndFocusesTheLastMessage() {
		open("chat.json");
		assertEquals(asList("speak: ¥50.00,微信转账,,我发送,", "focus: ¥50.00,微信转账"), select("跳到最新消息"));
	}

	@Test
	public void searchRedPackageFindsTheLowestUnclaimedOne() {
		open("chat.json");
		// The claimed 大吉大利 packet is passed over for the unclaimed 恭喜发财.
		assertEquals(asList("focus: 恭喜发财,微信红包", "speak: 恭喜发财,微信红包,"), select("搜索红包"));
	}

	@Test
	public void searchReceivablesSkipsOwnTransfers() {
		open("chat.json");
		// The ¥50.00 transfer is the user's own, so the ¥100.00 one is found.
		assertEquals(asList("focus: ¥100.00,微信转账", "speak: ¥100.00,微信转账,"), select("搜索转账"));
	}

	@Test
	public void searchSaysWhenThereIsNone() {
		open("group.json");
		assertEquals(asList("speak: 搜索不到红包"), select("搜索红包"));
	}

	@Test
	public void searchAMyMsgReadsTheNicknameThenFindsTheMessage() {
		open("group.json");
		// The nickname is read on the chat-info screen, which a global back then leaves before the
		// search.
		assertEquals(asList("click: 聊天信息", "global action: back", "focus: 李雷头像,李雷,@小明 下午开会", "speak: 李雷,@小明 下午开会,"),
				select("搜索@我的消息"));
	}

	@Test
	public void transferOpensThePanelThenClicksTransfer() {
		open("chat.json");
		List<String> log = select("转账");
		// The first three lines open the panel; the rest is the click on its 转账 entry.
		assertEquals(OPENS_PANEL, log.subList(0, 3));
		assertEquals(asList("click: 转账"), log.subList(3, log.size()));
	}

	@Test
	public void redPacketUsesThePanelAlreadyOpen() {
		open("chat_more.json");
		// On chat_more.json the panel already shows, so nothing opens it first.
		assertEquals(asList("click: 红包"), select("发红包"));
	}

	@Test
	public void voiceCallGoesThroughTheCallSheet() {
		open("chat.json");
		List<String> log = select("语音通话");
		// After the panel, 视频通话 opens a sheet on which 语音通话 is clicked.
		assertEquals(asList("click: 视频通话", "click: 语音通话"), log.subList(3, log.size()));
	}

	@Test
	public void openMoreFunsOnlyOpensThePanel() {
		open("chat.json");
		assertEquals(OPENS_PANEL, select("更多功能"));
		// Opening the panel ends the function, so the chat plug-in is not running afterwards.
		assertFalse(host.plugins.get(1).isRunning());
	}

	@Test
	public void shareLocationRunsTheHostScriptInThePanel() {
		open("chat.json");
		List<String> log = select("发送位置");
		// After opening the panel, the location function asks the host for its script.
		assertEquals(asList("script: plugin/com.tencent.mm/发送位置.json"), log.subList(3, log.size()));
	}

	@Test
	public void toVoiceMsgSwitchesAndFocusesHoldToTalk() {
		open("chat.json");
		// After the switch, focus moves to the hold-to-talk button, which the host speaks.
		assertEquals(asList("click: 切换到按住说话", "focus: 按住说话", "speak: 按住说话"), select("切换到语音输入"));
	}

	@Test
	public void clearChatRecordOpensChatInfoThenRunsTheHostScript() {
		open("chat.json");
		// The chat-info button is clicked before the script is asked for.
		assertEquals(asList("click: 聊天信息", "script: plugin/com.tencent.mm/清空聊天记录.json"), select("清空聊天记录"));
	}
}
