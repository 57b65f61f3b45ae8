/*
 * Serializable page of comments, with a total count and the entries on this page.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 评论分页结果
 */
public class Comments implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Total across all pages, not the size of list.
	 */
	private int total_num;
	private List<CommentsList> list;

	public int getTotal_num() {
		return total_num;
	}

	public List<CommentsList> getList() {
		return list;
	}
}
