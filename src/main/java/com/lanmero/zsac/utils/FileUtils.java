/*
 * Deletes a file or a whole directory tree, children first.
 */
package com.lanmero.zsac.utils;

import java.io.File;

public class FileUtils {

	/** 删除目录及其下所有文件 */
	public static void deleteDir(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Runs after the children are gone because a non-empty directory cannot be deleted;
		// failures are ignored.
		file.delete();
	}
}
