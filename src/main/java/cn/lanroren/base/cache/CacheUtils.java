/*
 * Static helpers, each of which opens the shared CacheDatabase, performs one read or write on the
 * cache table and closes it before returning. Because every call reopens and closes, these helpers
 * should not overlap with another open session on the same instance.
 */
package cn.lanroren.base.cache;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

/**
 * 缓存模块--缓存工具
 *
 */
public class CacheUtils {

	/**
	 * 读取缓存
	 * @param context
	 * @param QueryID
	 * @return 包含ItemName,Result,ExpTime的映射，无缓存时为null
	 */
	public static HashMap<String, String> getCache(Context context,String QueryID){
		HashMap<String, String> map=new HashMap<String, String>();
		CacheDatabase db=CacheDatabase.getInstance(context);
		db.open(false);
		Cursor cursor=db.queryById(QueryID);
		// Columns are read by position in create order (QueryID, ItemName, Result, ExpTime), so
		// index 0 is skipped. A null map means either no row or a failed query.
		if((cursor!=null)&&(cursor.getCount()>0)){
			cursor.moveToPosition(0);
			map.put("ItemName", cursor.getString(1));
			map.put("Result", cursor.getString(2));
			map.put("ExpTime", cursor.getString(3));
			cursor.close();
			db.close();
		}else{
			if(cursor!=null){
				cursor.close();
			}
			db.close();
			map=null;
		}
		return map;
	}

	/**
	 * 清空缓存
	 * @param context
	 */
	public static void clearCache(Context context){
		CacheDatabase db=CacheDatabase.getInstance(context);
		db.open(true);
		// A null name makes deleteByItemName remove every row.
		db.deleteByItemName(null);
		db.close();
	}

	/**
	 * 写入缓存
	 * @param context
	 * @param ItemName
	 * @param QueryID
	 * @param res
	 * @param exptime
	 */
	public static void putCache(Context context,String ItemName,String QueryID,String res,String exptime){
		CacheDatabase db=CacheDatabase.getInstance(context);
		db.open(true);
		Cursor cursor=db.queryById(QueryID);
		// The old row is removed first because QueryID is the primary key, and otherwise the
		// insert would fail.
		if((cursor!=null)&&(cursor.getCount()>0)){
			db.deleteById(QueryID);
		}
		if(cursor!=null){
			cursor.close();
		}
		db.insertItem(QueryID, ItemName, res, exptime);
		db.close();
	}

	/**
	 * 删除缓存
	 * @param context
	 * @param itemName
	 */
	public static void removeCache(Context context,String itemName){
		CacheDatabase db=CacheDatabase.getInstance(context);
		db.open(true);
		db.deleteByItemName(itemName);
		db.close();
	}
}
