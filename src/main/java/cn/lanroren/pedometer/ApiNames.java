/*
 * Collects the names of data operations as public static String fields, so callers can refer to
 * them by field name. The fields are not final, so any class can reassign them at runtime and
 * every later reader sees the new value.
 */
package cn.lanroren.pedometer;

public class ApiNames {
	
	/**
	 * 获取历史数据
	 */
	public static String historyDayMethod="getHistoryDay";
	
	
	/**
	 * 获取用户运动数据
	 */
	public static String dataMethod="getData";
	
	/**
	 * 获取用户运动详细数据
	 */
	public static String dataSpecMethod="getDataSpec";
	
	/**
	 * 储存用户的身体数据
	 */
	public static String setParamMethod="setParam";
	
	/**
	 * 保存某个类型步数数据
	 */
	public static String addSpecificDataMethod="addSpecificData";
	
	/**
	 * 保存总数据
	 */
	public static String addDataMethod="addData";
	
	/**
	 * 删除某一天的详情数据
	 */
	public static String deleteOneDayMethod="deleteOneday";
	
	
	/**
	 * 设置目标
	 */
	public static String setGoalMethod="setGoal";
	
	/**
	 * 获取所有历史数据
	 */
	public static String allHistoryDataMethod="getAllHistoryData";
	
	
}
