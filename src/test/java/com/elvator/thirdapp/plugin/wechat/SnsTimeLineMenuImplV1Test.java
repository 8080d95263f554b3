/*
 * Runs the Moments menu on sns.json: three functions speak the likes, comments and time of the
 * focused moment's description, and the like functions go through the comment button's popup and
 * return focus to the moment.
 */
package com.elvator.thirdapp.plugin.wechat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SnsTimeLineMenuImplV1Test extends PluginTestBase {
	/**
	 * What is spoken when the description has no like list or no comment list.
	 */
	private static final String NO_LIKES = "当前选中朋友圈暂无点赞！", NO_COMMENTS = "当前选中朋友圈暂无评论！";

	@Test
	public void speaksLikesCommentsAndTimeOfTheFocusedMoment() {
		assertEquals(asList("查看未读消息", "扫一扫", "查看点赞", "查看评论", "发布时间", "点赞", "取消点赞", "评论"), open("sns.json"));
		// select never clears the log, so it gathers all three functions' speech in order.
		select("查看点赞");
		select("查看评论");
		assertEquals(asList("speak: 李四,王五", "speak: 李四:羡慕", "speak: 3分钟前"), select("发布时间"));
	}

	@Test
	public void readsEachDescriptionForm() {
		// Each row holds a description, then the likes, comments and time expected from it; a
		// missing list gives the matching NO_ text.
		String[][] cases = {
				{"张三,晚安,5小时前,点赞列表:李四,", "李四", NO_COMMENTS, "5小时前"},
				{"张三,晚安,5小时前,评论列表:李四:好,", NO_LIKES, "李四:好", "5小时前"},
				{"张三,晚安,昨天,,,", NO_LIKES, NO_COMMENTS, "昨天"},
				// The time is not the field before the lists: it is found among the others.
				{"张三,晚安,5小时前,来自手机,点赞列表:李四,评论列表:王五:好,", "李四", "王五:好", "5小时前"}};
		for (String[] form : cases) {
			open("sns.json");
			// Rewrites the description of the screen's third node, the one the three functions
			// read.
			host.wechat.nodes().get(2).setContentDescription(form[0]);
			select("查看点赞");
			select("查看评论");
			assertEquals(form[0], asList("speak: " + form[1], "speak: " + form[2], "speak: " + form[3]), select("发布时间"));
		}
	}

	@Test
	public void likeClicksTheLikeEntryAndReturnsToTheMoment() {
		open("sns.json");
		assertEquals(asList("click: 评论按钮", "focus: 赞", "click: 赞", "speak: 恭喜您，点赞成功！", "focus: 今天天气真好",
				"speak: 今天天气真好"), select("点赞"));
	}

	@Test
	public void likeAndUnlikeTellWhenAlreadyLikedOrNotLikedYet() {
		open("sns.json");
		// The first moment is not liked yet, so 取消点赞 only tells the user, closes the popup with a
		// second click on the comment button and refocuses the moment.
		assertEquals(asList("click: 评论按钮", "focus: 赞", "speak: 您还未点赞", "click: 评论按钮", "focus: 今天天气真好",
				"speak: 今天天气真好"), select("取消点赞"));
		open("sns.json");
		focus("周末去爬山");
		assertEquals(asList("click: 评论按钮", "focus: 取消", "speak: 您已经点赞啦", "click: 评论按钮", "focus: 周末去爬山",
				"speak: 周末去爬山"), select("点赞"));
		open("sns.json");
		focus("周末去爬山");
		assertEquals(asList("click: 评论按钮", "focus: 取消", "click: 取消", "speak: 取消点赞成功！", "focus: 周末去爬山",
				"speak: 周末去爬山"), select("取消点赞"));
	}

	@Test
	public void commentOpensTheCommentBox() {
		open("sns.json");
		// Commenting ends after clicking 评论 in the popup, with no return of focus.
		assertEquals(asList("click: 评论按钮", "click: 评论"), select("评论"));
	}
}
