/*
 * Checks the app menu on main.json: its two items appear only while the root belongs to WeChat,
 * 查看未读消息 moves focus to the next conversation with an unread count or says none is left, and 扫一扫
 * asks the host for a script.
 */
package com.elvator.thirdapp.plugin.wechat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppMenuImplV1Test extends PluginTestBase {

	@Test
	public void menuMatchesInWechatOnly() {
		assertEquals(asList("查看未读消息", "扫一扫"), open("main.json"));
		// Only the root's package changes, and the menu empties, so the match rests on it.
		host.wechat.root().setPackageName("com.android.launcher");
		assertEquals(asList(), host.openMenu());
	}

	@Test
	public void checkUnreadMsgFocusesAndSpeaksTheFirstUnreadConversation() {
		open("main.json");
		// The focus line comes from the plug-in, the speak line from the host reading out the row
		// that took focus.
		assertEquals(asList("focus: 3,王五,晚上吃饭吗", "speak: 3,王五,晚上吃饭吗"), select("查看未读消息"));
	}

	@Test
	public void checkUnreadMsgStartsAfterTheFocusedConversationAndSaysWhenNoneIsLeft() {
		open("main.json");
		focus("李四");
		assertEquals(asList("focus: 3,王五,晚上吃饭吗", "speak: 3,王五,晚上吃饭吗"), select("查看未读消息"));
		focus("王五");
		assertEquals(asList("speak: 没有未读消息"), select("查看未读消息"));
	}

	@Test
	public void otherItemsRunTheHostScriptNamedAfterThem() {
		open("main.json");
		assertEquals(asList("script: plugin/com.tencent.mm/扫一扫.json"), select("扫一扫"));
	}
}
