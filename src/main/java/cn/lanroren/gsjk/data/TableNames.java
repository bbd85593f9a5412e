/*
 * Table names shared by the schema builders in DatabaseHelper and the queries in HealthDatabase; a
 * database file created earlier keeps the names it was built with.
 */
package cn.lanroren.gsjk.data;

public class TableNames {
    public static String themeTable = "Theme";//主题表
    public static String advertTable = "Advert";//广告
    public static String contactsTable = "Contacts";
    public static String conversationTable = "Conversation";//会话列表
    public static String chatTable = "Chat";//聊天记录
    public static String circleLoginTable = "CircleLogin";//签到时间表
    public static String wayPointsTable = "WayPoints";
    public static String workoutsTable = "Workouts";
}
