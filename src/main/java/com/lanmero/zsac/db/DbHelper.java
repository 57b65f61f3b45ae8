/*
 * Builds the database configuration used by callers such as PlaceHelper, with file name and
 * version from Constants. Its upgrade listener wipes the data whenever the installed version is
 * lower, so raising DB_VERSION drops all tables.
 */
package com.lanmero.zsac.db;

import android.content.Context;

import com.lanmero.api.DbUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.PreferenceKeys;
import com.lanmero.zsac.utils.PreferenceUtils;

public class DbHelper {

	public static DbUtils.DaoConfig getDaoConfig(Context context) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
		config.setDbName(Constants.DB_NAME);
		config.setDbVersion(Constants.DB_VERSION);
		config.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {

			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				// 登出，清除登录信息及表
				if (oldVersion < newVersion) {
					// The id is removed before the drop, so it is gone even when dropDb throws and
					// only the stack trace is printed.
					PreferenceUtils.remove(PreferenceKeys.USER_ID);

					try {
						db.dropDb();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		});

		return config;
	}
}
