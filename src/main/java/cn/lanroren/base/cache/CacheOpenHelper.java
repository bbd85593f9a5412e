/*
 * Creates and migrates the SQLite file holding the cache table and a user table at schema version
 * 7. onCreate builds both tables, and onUpgrade brings older files forward, at the cost of cached
 * rows.
 */
package cn.lanroren.base.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 缓存模块--数据库创建工具
 *
 */
public class CacheOpenHelper extends SQLiteOpenHelper {

	public CacheOpenHelper(Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade with the stored old
		// number on the next open.
		super(context, "examplecorp.db", null, 7);
	}

	/**
	 * 删除缓存表SQL
	 */
	public String dropCacheTableSql(){
		StringBuffer sb=new StringBuffer();
		sb.append(" DROP TABLE IF EXISTS ");
		sb.append(DbTables.cacheTable);
		return sb.toString();
	}

	/**
	 * 创建缓存表SQL
	 */
	public String createCacheTableSql(){
		StringBuffer sb=new StringBuffer();
		sb.append(" CREATE TABLE if not exists ");
		sb.append(DbTables.cacheTable);
		sb.append(" ( \n QueryID varchar(32) PRIMARY KEY,\n");
		sb.append(" ItemName varchar(50),\n");
		sb.append(" Result varchar(500),\n");
		sb.append(" ExpTime varchar(19));\n");
		return sb.toString();
	}

	/**
	 * 创建用户信息表SQL
	 */
	public String createExtUserTableSql(){
		StringBuffer sb=new StringBuffer();
		sb.append(" CREATE TABLE if not exists ");
		sb.append(DbTables.extUserTable);
		sb.append(" ( \n UID varchar(15) PRIMARY KEY,\n");
		sb.append(" NiceName varchar(5),\n");
		sb.append(" PHOTO varchar(32));\n");
		return sb.toString();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createCacheTableSql());
		db.execSQL(createExtUserTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both blocks can run in one upgrade, for example from 5: both tables are created, and "if
		// not exists" skips any that already exist. Then the cache table is dropped and rebuilt
		// while the user table keeps its rows.
		if(oldVersion<6){
			db.execSQL(createCacheTableSql());
			db.execSQL(createExtUserTableSql());
		}
		if(oldVersion<7){
			db.execSQL(dropCacheTableSql());
			db.execSQL(createCacheTableSql());
		}
	}
}
