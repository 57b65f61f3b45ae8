package com.lanmero.api.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
