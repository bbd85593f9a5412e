/*
 * Wraps one SQLite connection to the cache table. Callers fetch the shared instance, call open,
 * run one of the query, insert or delete methods, then call close. Each operation uses the
 * database field set by the latest open, and failures are printed and returned as a null cursor or
 * false instead of being thrown.
 */
package cn.lanroren.base.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * 缓存模块--数据库访问器
 *
 */
public class CacheDatabase {

	private CacheDatabase(Context context) {
		this.context = context;
	}


	private static CacheDatabase instance;

	/**
	 * Lazily creates the single instance; the context from the first call is kept, and contexts
	 * passed later are ignored.
	 */
	public static CacheDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDatabase(context); // 实例化自定义类对象并传递活动的上下文
		}
		return instance;
	}

	private Context context;
	private SQLiteDatabase database;
	private CacheOpenHelper dbHelper;

	/**
	 * 根据QueryID查询缓存
	 * @param QueryID 缓存ID
	 * @return 返回结果中包含四个字段（依次为）:QueryID,ItemName,Result,ExpTime
	 */
	public Cursor queryById(String QueryID){
		// Null is returned when the query throws, so callers must check for null as well as for an
		// empty cursor.
		Cursor cursor=null;
		String selection = "QueryID=?";
		// Concatenation turns a null ID into the text "null", which insertItem also stores for a
		// null ID, so both sides stay consistent.
		String[] selectionArgs = { "" + QueryID };
		try {
			cursor = database.query(DbTables.cacheTable, null, selection, selectionArgs, null,
					null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 *  打开数据库
	 * @param isWritable 是否可写
	 * @return 当前数据库对象
	 */
	public CacheDatabase open(boolean isWritable) {
		// A new helper is built on every open; close releases both the helper and the database, so
		// open and close come in pairs.
		dbHelper = new CacheOpenHelper(context);
		if (isWritable) {
			database = dbHelper.getWritableDatabase();
		} else {
			database = dbHelper.getReadableDatabase();
		}
		return this;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		database.close();
		dbHelper.close();
	}

	/**
	 * 插入缓存
	 * @param QueryID ID
	 * @param ItemName item名称
	 * @param Result result文本
	 * @param ExpTime 过期时间
	 * @return 是否添加成功
	 */
	public boolean insertItem(String QueryID,String ItemName, String Result, String ExpTime) {
		long id = 0;
		ContentValues values = new ContentValues();
		values.put("QueryID", ""+QueryID);
		values.put("ItemName", ""+ItemName);
		values.put("Result", ""+Result);
		values.put("ExpTime", ""+ExpTime);
		try {
			// insert returns -1 on failure, including a second row with the same QueryID, since
			// that column is the primary key.
			id = database.insert(DbTables.cacheTable, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id == -1 ? false : true;
	}

	/**
	 *
	 * @param queryId 根据queryid删除缓存项
	 * @return 是否删除成功
	 */
	public boolean deleteById(String queryId) {
		boolean flag=true;
		String whereClause = "QueryID=?";
		String[] whereArgs = { queryId };
		try{
			// Deleting an ID that matches no row still returns true; only an exception gives
			// false.
			database.delete(DbTables.cacheTable, whereClause, whereArgs);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}

		return flag;
	}


	/**
	 * 清空元素对应的所有缓存（为空时清空全部缓存）
	 * @param itemId 元素名称
	 * @return 是否删除成功
	 */
	public boolean deleteByItemName(String itemId) {
		boolean flag=true;
		String whereClause = null;
		String[] whereArgs = null;
		// A null or empty name leaves the where clause null, which deletes every row in the table.
		if(!TextUtils.isEmpty(itemId)){
			whereClause = "ItemName=?";
			whereArgs = new String[] { itemId };
		}
		try{
			database.delete(DbTables.cacheTable, whereClause, whereArgs);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}
		return flag;
	}


}
