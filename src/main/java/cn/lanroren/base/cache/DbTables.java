/*
 * Table names shared by the helper's SQL and the accessor's queries.
 */
package cn.lanroren.base.cache;

/**
 * 缓存模块--表格信息
 *
 */
public class DbTables {

	public static String cacheTable = "Cache";
	public static String extUserTable="ExtUser";
}
