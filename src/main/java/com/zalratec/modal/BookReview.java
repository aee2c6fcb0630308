package com.zalratec.modal;

import com.zalratec.Global;
import com.utils.TimeUtils;

import org.json.JSONObject;

/**
 * A review of a book or a reply to one (server record: id, uid, name, head, title, content, uptime,
 * favor_num, reply_num).
 */
public class BookReview extends ModelBase {
	private static final long serialVersionUID = 1L;

	private int reviewId;
	private String uid = "";
	private String userName = "";
	private String head = "";
	private String title = "";
	private String content = "";
	private int time;
	private int favorNum;
	private int replyNum;

	public BookReview() {
		time = TimeUtils.currentTimeSeconds();
	}

	public BookReview(JSONObject item) {
		if (item != null) {
			loadFromNewData(item);
		}
	}

	/**
	 * @return whether the record is a valid review
	 */
	public boolean loadFromNewData(JSONObject item) {
		reviewId = item.optInt("id", item.optInt("cmid"));
		uid = item.optString("uid");
		userName = item.optString("name");
		head = item.optString("head");
		title = item.optString("title");
		content = item.optString("content");
		time = item.optInt("uptime");
		favorNum = item.optInt("favor_num");
		replyNum = item.optInt("reply_num");
		return isValid();
	}

	public boolean isValid() {
		return reviewId > 0 && (title.length() > 0 || content.length() > 0);
	}

	public boolean isMySelf() {
		return uid.length() > 0 && uid.equals(Global.getUid());
	}

	/**
	 * How long before now (seconds) the review was written: "刚刚", "n分钟前", "n小时前", "n天前", or the
	 * date when older than a month.
	 */
	public String getTimeInterval(int now) {
		return TimeUtils.formatTimeBefore(now, time);
	}

	public int getReviewId() {
		return reviewId;
	}

	public void setReviewId(Integer reviewId) {
		this.reviewId = reviewId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHead() {
		return head;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFavorNum() {
		return favorNum;
	}

	public void modifyFavorNum(int favorNum) {
		this.favorNum = favorNum;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public void modifyReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}
}
