package com.lanmero.api.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

	private final Class<?> mEntityType;
	private final StringBuilder mWhere = new StringBuilder();
	private final List<String> mArgs = new ArrayList<String>();
	private String mOrderBy = "";

	private Selector(Class<?> entityType) {
		mEntityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		return and(WhereBuilder.b(columnName, op, value));
	}

	public Selector and(WhereBuilder where) {
		mWhere.append(mWhere.length() == 0 ? " WHERE (" : " AND (").append(where).append(')');
		mArgs.add(where.getArg());
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		mOrderBy = " ORDER BY \"" + columnName + "\"" + (desc ? " DESC" : "");
		return this;
	}

	public Class<?> getEntityType() {
		return mEntityType;
	}

	public String[] getArgs() {
		return mArgs.toArray(new String[mArgs.size()]);
	}

	/** 表名之后的 WHERE 与 ORDER BY 部分 */
	@Override
	public String toString() {
		return mWhere + mOrderBy;
	}
}
