/*
 * Holds the details of one post as plain mutable fields with getters and setters and no logic of
 * its own. The top level keeps counters and status text beside one ContentBean with the post body
 * and a list of ReplyBean entries, one per reply. Setters store the objects and lists they receive
 * by reference, so a caller that later changes a list passed in, or one returned by a getter,
 * changes what this object holds.
 */
package com.jalnonia.app.entity;

import java.util.List;

public class PostDetailEntity {

	private String att;
	private String click;
	/**
	 * Primitive int, so it reads 0 when never set, unlike the String fields beside it, which stay
	 * null.
	 */
	private int clicknumber;
	private String code;
	private ContentBean content;
	/**
	 * Null until setReply is called; an empty list and a null list are both possible and nothing
	 * here tells them apart.
	 */
	private List<ReplyBean> reply;

	public String getAtt() {
		return att;
	}

	public void setAtt(String att) {
		this.att = att;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public int getClicknumber() {
		return clicknumber;
	}

	public void setClicknumber(int clicknumber) {
		this.clicknumber = clicknumber;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ContentBean getContent() {
		return content;
	}

	public void setContent(ContentBean content) {
		this.content = content;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to or removing from it changes this
	 * entity.
	 */
	public List<ReplyBean> getReply() {
		return reply;
	}

	public void setReply(List<ReplyBean> reply) {
		this.reply = reply;
	}

	/**
	 * Body of the post; every value, including the one named as a time and the voice length, is
	 * stored as a raw string with no parsing or format check.
	 */
	public static class ContentBean {
		private String review;

		private String username;
		private String avatarstatusurl;
		private String forum_title;
		private String forum_addtime;
		private String forum_detial;
		private String voiceUrl;
		private String voiceUrlTime;
		private List<String> pictureUrl;

		public String getReview() {
			return review;
		}

		public void setReview(String review) {
			this.review = review;
		}

		public String getForum_title() {
			return forum_title;
		}

		public void setForum_title(String forum_title) {
			this.forum_title = forum_title;
		}

		public String getForum_detial() {
			return forum_detial;
		}

		public void setForum_detial(String forum_detial) {
			this.forum_detial = forum_detial;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getAvatarstatusurl() {
			return avatarstatusurl;
		}

		public void setAvatarstatusurl(String avatarstatusurl) {
			this.avatarstatusurl = avatarstatusurl;
		}

		public String getForum_addtime() {
			return forum_addtime;
		}

		public void setForum_addtime(String forum_addtime) {
			this.forum_addtime = forum_addtime;
		}

		public String getVoiceUrl() {
			return voiceUrl;
		}

		public void setVoiceUrl(String voiceUrl) {
			this.voiceUrl = voiceUrl;
		}

		public String getVoiceUrlTime() {
			return voiceUrlTime;
		}

		public void setVoiceUrlTime(String voiceUrlTime) {
			this.voiceUrlTime = voiceUrlTime;
		}

		public List<String> getPictureUrl() {
			return pictureUrl;
		}

		public void setPictureUrl(List<String> pictureUrl) {
			this.pictureUrl = pictureUrl;
		}
	}

	/**
	 * One reply; it repeats the username and avatarstatusurl fields of ContentBean but keeps its
	 * own text, time, a separate reviewrep string and a list named thumbUrl rather than
	 * pictureUrl.
	 */
	public static class ReplyBean {

		private String username;
		private String avatarstatusurl;
		private String forum_reply;
		private String forum_replytime;
		private String reviewrep;
		private List<String> thumbUrl;

		public String getForum_reply() {
			return forum_reply;
		}

		public void setForum_reply(String forum_reply) {
			this.forum_reply = forum_reply;
		}

		public String getForum_replytime() {
			return forum_replytime;
		}

		public void setForum_replytime(String forum_replytime) {
			this.forum_replytime = forum_replytime;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getAvatarstatusurl() {
			return avatarstatusurl;
		}

		public void setAvatarstatusurl(String avatarstatusurl) {
			this.avatarstatusurl = avatarstatusurl;
		}

		public String getReviewrep() {
			return reviewrep;
		}

		public void setReviewrep(String reviewrep) {
			this.reviewrep = reviewrep;
		}

		public List<String> getThumbUrl() {
			return thumbUrl;
		}

		public void setThumbUrl(List<String> thumbUrl) {
			this.thumbUrl = thumbUrl;
		}
	}
}
