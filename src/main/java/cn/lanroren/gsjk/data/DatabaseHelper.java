/*
 * Defines the SQLite schema for the app's local database and lets Android's open-helper create or
 * migrate it. Each builder method returns one CREATE or DROP statement as a string. onCreate runs
 * all seven create statements on a new database, and onUpgrade runs a subset when an older schema
 * version is found. Every create statement uses IF NOT EXISTS, so running one against a database
 * that already has the table changes nothing.
 */
package cn.lanroren.gsjk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper; changing it opens a different, empty database instead
     * of the existing one.
     */
    private static final String DATABASENAME = "clanyhealth.db";
    /**
     * Compared with the version stored in the database file; raising it makes the helper call
     * onUpgrade on the next open, and onUpgrade's branch is keyed to the value 11.
     */
    private static final int VERSION = 11;

    public DatabaseHelper(Context context) {
        super(context, DATABASENAME, null, VERSION);
    }

    /**
     * Theme rows have no primary key, so the same values can be inserted more than once;
     * HealthDatabase.updateTheme finds rows by ZTLX together with KSRQ.
     */
    public String createThemeTableSql() {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append(" CREATE TABLE if not exists ").append(
                TableNames.themeTable).append(" ( \n");
        createTableSql.append(" ZTLX int,\n");
        createTableSql.append(" KSRQ varchar(19),\n");
        createTableSql.append(" JSRQ varchar(19),\n");
        createTableSql.append(" ZTCS varchar(19),\n");
        createTableSql.append(" MID varchar(32));\n");
        return createTableSql.toString();
    }

    public String createAdvertTableSql() {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append(" CREATE TABLE if not exists ").append(
                TableNames.advertTable).append(" ( \n");
        // ADID is the key, so inserting an advert whose ADID already exists fails instead of
        // adding a second row.
        createTableSql.append(" ADID int PRIMARY KEY,\n");
        createTableSql.append(" ADLX int,\n");
        // Width 19 fits a timestamp such as the yyyy-MM-dd HH:mm:ss text that queryAdverts
        // compares against: 10 date characters, one space and 8 time characters. SQLite does not
        // enforce varchar lengths.
        createTableSql.append(" KSSJ varchar(19),\n");
        createTableSql.append(" JSSJ varchar(19),\n");
        createTableSql.append(" XSQZ int,\n");
        createTableSql.append(" ACT varchar(200),\n");
        createTableSql.append(" MID varchar(32));\n");
        return createTableSql.toString();
    }

    public String createConversationTableSql() {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append(" CREATE TABLE if not exists ").append(
                TableNames.conversationTable).append(" ( \n");
        // One conversation row per UID; a second insert with the same UID fails, which
        // insertConversationAndChats reports as false.
        createTableSql.append(" UID varchar(14) PRIMARY KEY,\n");
        createTableSql.append(" KHNC varchar(16),\n");
        createTableSql.append(" KHXB varchar(1),\n");
        createTableSql.append(" PHOTO varchar(32),\n");
        createTableSql.append(" ZHSJ varchar(19),\n");
        createTableSql.append(" ZHNR varchar(200),\n");
        createTableSql.append(" WDSL int);\n");
        return createTableSql.toString();
    }

    public String createChatTableSql() {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append(" CREATE TABLE if not exists ").append(
                TableNames.chatTable).append(" ( \n");
        createTableSql.append(" UID varchar(14),\n");
        // MSGID is unique across every user's messages, not per UID, and queryChatMessages pages
        // through history ordered by it.
        createTableSql.append(" MSGID int PRIMARY KEY,\n");
        createTableSql.append(" SFBZ varchar(5),\n");
        createTableSql.append(" TZLX int,\n");
        createTableSql.append(" TZNR varchar(200),\n");
        createTableSql.append(" TZCS varchar(50),\n");
        createTableSql.append(" TZSJ varchar(19))\n");
        return createTableSql.toString();
    }

    /**
     * Holds one login time per JLBID; saveLoginTime updates an existing row rather than inserting
     * the same key again.
     */
    public String createCircleLoginTableSql() {
        StringBuilder createTableSql = new StringBuilder();
        createTableSql.append(" CREATE TABLE if not exists ").append(TableNames.circleLoginTable).append(" ( \n");
        createTableSql.append(" JLBID int PRIMARY KEY,\n");
        createTableSql.append(" LoginTime varchar(19));\n");
        return createTableSql.toString();
    }

    public String dropWayPointsTableSql() {
        StringBuffer dropTable = new StringBuffer();
        dropTable.append(" DROP TABLE IF EXISTS ");
        dropTable.append(TableNames.wayPointsTable);
        return dropTable.toString();
    }

    public String dropWorkoutsTableSql() {
        StringBuffer dropTable = new StringBuffer();
        dropTable.append(" DROP TABLE IF EXISTS ");
        dropTable.append(TableNames.workoutsTable);
        return dropTable.toString();
    }

    public String createWayPointsTableSql() {
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("CREATE TABLE if not exists ");
        sBuffer.append(TableNames.wayPointsTable);
        sBuffer.append("(");
        // AUTOINCREMENT ids start at 1, so 0 never names a row; the query methods in
        // HealthDatabase use 0 to mean all rows or the latest row.
        sBuffer.append("ID integer primary key autoincrement,");
        sBuffer.append("workoutid integer,");
        sBuffer.append("latitude real,");
        sBuffer.append("longitude real,");
        sBuffer.append("duration integer,");
        sBuffer.append("distance real,");
        sBuffer.append("altitude integer,");
        sBuffer.append("status integer");
        sBuffer.append(")");
        return sBuffer.toString();
    }

    public String createWorkoutsTableSql() {
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("CREATE TABLE if not exists ");
        sBuffer.append(TableNames.workoutsTable);
        sBuffer.append("(");
        sBuffer.append("ID integer primary key autoincrement,");
        sBuffer.append("startTime integer,");
        sBuffer.append("endTime integer,");
        sBuffer.append("cumulatitveHeight integer,");
        sBuffer.append("calorie real,");
        sBuffer.append("maxPace integer,");
        sBuffer.append("minPace integer,");
        sBuffer.append("duration integer,");
        sBuffer.append("position varchar(200),");
        sBuffer.append("distance integer");
        sBuffer.append(")");
        return sBuffer.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; the order does not matter because
        // no table references another.
        db.execSQL(createThemeTableSql());
        db.execSQL(createAdvertTableSql());
        db.execSQL(createConversationTableSql());
        db.execSQL(createChatTableSql());
        db.execSQL(createCircleLoginTableSql());
        db.execSQL(createWayPointsTableSql());
        db.execSQL(createWorkoutsTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema older than 11 gets the advert table added if missing and the two workout tables
        // dropped and rebuilt, losing their earlier rows; the other tables are left as they are.
        if (oldVersion < 11) {
            db.execSQL(createAdvertTableSql());
            db.execSQL(dropWayPointsTableSql());
            db.execSQL(dropWorkoutsTableSql());
            db.execSQL(createWayPointsTableSql());
            db.execSQL(createWorkoutsTableSql());
        }
    }
}
