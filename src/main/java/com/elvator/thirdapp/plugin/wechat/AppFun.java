/*
 * Inserting or reordering constants changes every later menu id, since ids are taken from the
 * ordinal.
 */
package com.elvator.thirdapp.plugin.wechat;

/** The app menu's functions, in menu order; a menu item's id is the ordinal. */
public enum AppFun {
	CheckUnreadMsg("查看未读消息"), Scan("扫一扫");

	private final String desc;

	AppFun(String desc) {
		this.desc = desc;
	}

	/** The menu text. */
	public String getDesc() {
		return desc;
	}
}
