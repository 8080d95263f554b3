/*
 * SnsTimeLineMenuImplV1 builds its items from values() and maps a selected id back through
 * values(), so ids follow this order.
 */
package com.elvator.thirdapp.plugin.wechat;

/** The Moments menu's functions, in menu order; a menu item's id is the ordinal. */
public enum SnsTimeLineFun {
	checkFabulous("查看点赞"), checkComment("查看评论"), releaseTime("发布时间"),
	fabulous("点赞"), unFabulous("取消点赞"), comment("评论");

	private final String desc;

	SnsTimeLineFun(String desc) {
		this.desc = desc;
	}

	/** The menu text. */
	public String getDesc() {
		return desc;
	}
}
