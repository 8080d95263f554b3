/*
 * Each desc is the text the user sees and the tests select by; inserting or reordering constants
 * shifts the menu ids and the order the items are shown in.
 */
package com.elvator.thirdapp.plugin.wechat;

/** The chat menu's functions, in menu order; a menu item's id is the ordinal. */
public enum ChatFunV1 {
	browseNewMsg("浏览新消息"), toLastMsg("跳到最新消息"), searchRedPackage("搜索红包"),
	searchReceivables("搜索转账"), toTransferAccount("转账"), toRedPacket("发红包"),
	initiateVoiceCall("语音通话"), initiateVideoCall("视频通话"), openMoreFuns("更多功能"),
	shareLocation("发送位置"), toVoiceMsg("切换到语音输入"), toWordsMsg("切换到文字输入"),
	searchAMyMsg("搜索@我的消息"), clearChatRecord("清空聊天记录");

	private final String desc;

	ChatFunV1(String desc) {
		this.desc = desc;
	}

	/** The menu text. */
	public String getDesc() {
		return desc;
	}
}
