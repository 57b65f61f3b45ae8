package com.lanmero.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 反射映射：类名为表名，字段名为列名（int、long、boolean、double、String 及其包装类型，static 与
 * transient 字段除外），名为 id 的字段为主键；id 已设置则原样保存，未设置则由数据库生成并写回。
 * 表在第一次保存时建立。同名数据库共用一个连接，每个实例 close 一次。
 */
public class DbUtils {

	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(int.class, Integer.class, long.class,
			Long.class, boolean.class, Boolean.class, double.class, Double.class, String.class);
	private static final Map<String, SQLiteDatabase> sDatabases = new HashMap<String, SQLiteDatabase>();
	private static final Map<Class<?>, List<Field>> sColumns = new HashMap<Class<?>, List<Field>>();

	private final SQLiteDatabase mDb;
	private boolean mAllowTransaction;

	private DbUtils(SQLiteDatabase db) {
		mDb = db;
	}

	/** 打开数据库，不改动其版本 */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		SQLiteDatabase db = sDatabases.get(path);
		if (db != null && db.isOpen()) {
			db.acquireReference();
		} else {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			sDatabases.put(path, db);
		}
		return new DbUtils(db);
	}

	/** 已有数据库的版本与配置不同时先调用升级监听，再记下新版本 */
	public static synchronized DbUtils create(DaoConfig config) {
		DbUtils db = create(config.mContext, config.mDbName);
		int oldVersion = db.mDb.getVersion();
		if (oldVersion != config.mDbVersion) {
			if (oldVersion != 0 && config.mDbUpgradeListener != null) {
				config.mDbUpgradeListener.onUpgrade(db, oldVersion, config.mDbVersion);
			}
			db.mDb.setVersion(config.mDbVersion);
		}
		return db;
	}

	public void configAllowTransaction(boolean allowTransaction) {
		mAllowTransaction = allowTransaction;
	}

	public void close() {
		synchronized (DbUtils.class) {
			mDb.close();
		}
	}

	public void save(Object entity) throws DbException {
		try {
			createTableIfNotExist(entity.getClass());
			insert(entity);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** configAllowTransaction(true) 后在一个事务里保存 */
	public void saveAll(List<?> entities) throws DbException {
		if (mAllowTransaction) {
			mDb.beginTransaction();
		}
		try {
			if (!entities.isEmpty()) {
				createTableIfNotExist(entities.get(0).getClass());
			}
			for (Object entity : entities) {
				insert(entity);
			}
			if (mAllowTransaction) {
				mDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (mAllowTransaction) {
				mDb.endTransaction();
			}
		}
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(entityType, "", null);
	}

	/** 没有行或没有表时返回空列表 */
	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector.getEntityType(), selector.toString(), selector.getArgs());
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector.getEntityType(), selector + " LIMIT 1", selector.getArgs());
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T findById(Class<T> entityType, Object id) throws DbException {
		List<T> list = query(entityType, " WHERE \"id\" = ? LIMIT 1", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	public long count(Selector selector) throws DbException {
		try {
			if (!exists(selector.getEntityType())) {
				return 0;
			}
			return DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM " + table(selector.getEntityType())
					+ selector, selector.getArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** 只更新指定的列，按 id 找行 */
	public void update(Object entity, String... columnNames) throws DbException {
		try {
			ContentValues values = new ContentValues();
			for (String name : columnNames) {
				values.putObject("\"" + name + "\"", column(entity.getClass(), name).get(entity));
			}
			mDb.update(table(entity.getClass()), values, "\"id\" = ?", idArgs(entity));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** 按 id 删除每一行 */
	public void deleteAll(List<?> entities) throws DbException {
		try {
			for (Object entity : entities) {
				mDb.delete(table(entity.getClass()), "\"id\" = ?", idArgs(entity));
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public boolean tableIsExist(Class<?> entityType) throws DbException {
		try {
			return exists(entityType);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		try {
			mDb.execSQL("DROP TABLE IF EXISTS " + table(entityType));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** 删除全部表 */
	public void dropDb() throws DbException {
		try {
			List<String> names = new ArrayList<String>();
			Cursor cursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
					+ " AND name <> 'android_metadata' AND name NOT LIKE 'sqlite_%'", null);
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
			cursor.close();
			for (String name : names) {
				mDb.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private boolean exists(Class<?> type) {
		return DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { type.getSimpleName() }) > 0;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<?> type, String tail, String[] args) throws DbException {
		List<T> result = new ArrayList<T>();
		try {
			if (!exists(type)) {
				return result;
			}
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Cursor cursor = mDb.rawQuery("SELECT * FROM " + table(type) + tail, args);
			try {
				while (cursor.moveToNext()) {
					Object entity = constructor.newInstance();
					for (Field field : columns(type)) {
						int index = cursor.getColumnIndex(field.getName());
						if (index >= 0 && !cursor.isNull(index)) {
							field.set(entity, read(cursor, index, field.getType()));
						}
					}
					result.add((T) entity);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return result;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		}
		return cursor.getString(index);
	}

	private void createTableIfNotExist(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
		for (Field field : columns(type)) {
			Class<?> t = field.getType();
			sql.append('"').append(field.getName()).append("\" ")
					.append(t == String.class ? "TEXT" : t == double.class || t == Double.class ? "REAL" : "INTEGER")
					.append(field.getName().equals("id") ? " PRIMARY KEY," : ",");
		}
		sql.setCharAt(sql.length() - 1, ')');
		mDb.execSQL(sql.toString());
	}

	private void insert(Object entity) throws Exception {
		Field id = column(entity.getClass(), "id");
		Object idValue = id == null ? null : id.get(entity);
		boolean generated = id != null && (idValue == null || idValue instanceof Number && ((Number) idValue).longValue() == 0);
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			if (!generated || field != id) {
				values.putObject("\"" + field.getName() + "\"", field.get(entity));
			}
		}
		long rowId = mDb.insertOrThrow(table(entity.getClass()), null, values);
		if (generated) {
			id.set(entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
		}
	}

	private static String[] idArgs(Object entity) throws IllegalAccessException {
		return new String[] { String.valueOf(column(entity.getClass(), "id").get(entity)) };
	}

	private static String table(Class<?> type) {
		return "\"" + type.getSimpleName() + "\"";
	}

	private static Field column(Class<?> type, String name) {
		for (Field field : columns(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	private static synchronized List<Field> columns(Class<?> type) {
		List<Field> fields = sColumns.get(type);
		if (fields == null) {
			fields = new ArrayList<Field>();
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && TYPES.contains(field.getType())) {
						field.setAccessible(true);
						fields.add(field);
					}
				}
			}
			sColumns.put(type, fields);
		}
		return fields;
	}

	public static class DaoConfig {

		private final Context mContext;
		private String mDbName;
		private int mDbVersion = 1;
		private DbUpgradeListener mDbUpgradeListener;

		public DaoConfig(Context context) {
			mContext = context;
		}

		public void setDbName(String dbName) {
			mDbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			mDbVersion = dbVersion;
		}

		public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
			mDbUpgradeListener = dbUpgradeListener;
		}
	}

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}
}
