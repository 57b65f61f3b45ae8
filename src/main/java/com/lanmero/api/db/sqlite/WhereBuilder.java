package com.lanmero.api.db.sqlite;

/**
 * 一个条件 "列 op ?"，值作为绑定参数。
 */
public class WhereBuilder {

	private final String mSql;
	private final Object mValue;

	private WhereBuilder(String sql, Object value) {
		mSql = sql;
		mValue = value;
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder("\"" + columnName + "\" " + op + " ?", value);
	}

	public String getArg() {
		return String.valueOf(mValue);
	}

	@Override
	public String toString() {
		return mSql;
	}
}
