/*
 * Serializable single comment: user name, a double grade, a time string, content text, image URLs
 * and reply content.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 一条评论
 */
public class CommentsList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String user_name;
	private double grade;
	private String create_time;
	private String content;
	/**
	 * Kept as plain strings, unlike the Images objects used by Stores.
	 */
	private List<String> images;
	private String reply_content;

	public String getUser_name() {
		return user_name;
	}

	public double getGrade() {
		return grade;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getContent() {
		return content;
	}

	public List<String> getImages() {
		return images;
	}

	public String getReply_content() {
		return reply_content;
	}
}
