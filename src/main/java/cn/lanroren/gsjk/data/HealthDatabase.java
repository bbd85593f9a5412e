/*
 * Wraps the database opened through DatabaseHelper with typed read and write calls for adverts,
 * themes, chat conversations and messages, workouts with their way points, and login times per
 * JLBID. One shared instance holds the open SQLiteDatabase, so callers must call open before any
 * other method and close when done. Query methods return a Cursor that the caller must close. Most
 * methods catch exceptions, print them and return null, false or -1 where they have a result. The
 * two conversation writes and deleteConversation each run inside one transaction.
 */
package cn.lanroren.gsjk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.lanroren.base.util.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class HealthDatabase {

    private Context context;
    /**
     * Created on the first getInstance call and kept from then on; its context is whichever one
     * was passed first.
     */
    private static HealthDatabase instance;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    private HealthDatabase(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the single instance; later calls ignore their context argument and return the
     * same object.
     */
    public static HealthDatabase getInstance(Context context) {
        if (instance == null)
            instance = new HealthDatabase(context);
        return instance;
    }

    /**
     * Must run before any read or write, because database stays null until here. Each call builds
     * a new DatabaseHelper, which creates or upgrades the schema when the handle is first fetched.
     * Returns this so calls chain, as in getInstance(ctx).open(true).
     */
    public HealthDatabase open(boolean isCanWrite) {
        dbHelper = new DatabaseHelper(context);
        if (isCanWrite)
            database = dbHelper.getWritableDatabase();
        else
            database = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * Closes the handle and its helper; open has to be called again before the next query.
     */
    public void close() {
        database.close();
        dbHelper.close();
    }

    /**
     * A failed insert, such as a duplicate ADID, is not reported to the caller; updateAdvert is
     * the way to change an advert already stored.
     */
    public void insertAdvert(int adID, int adlx, String kssj, String jssj,
                             int xsqz, String mid, String act) {
        ContentValues values = new ContentValues();
        values.put("ADID", adID);
        values.put("ADLX", adlx);
        values.put("KSSJ", kssj);
        values.put("JSSJ", jssj);
        values.put("XSQZ", xsqz);
        values.put("ACT", act);
        values.put("MID", mid);
        try {
            database.insert(TableNames.advertTable, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most one row because ADID is the primary key; the cursor is null only if the
     * query throws.
     */
    public Cursor queryAdvert(int adID) {
        Cursor cursor = null;
        try {
            cursor = database.query(TableNames.advertTable, null, "ADID="
                    + adID, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Selects adverts of the given type whose KSSJ to JSSJ window contains the current time,
     * highest XSQZ first. The times are compared as text. This gives time order as long as stored
     * values use the same zero-padded yyyy-MM-dd HH:mm:ss layout, since each field is fixed width
     * and runs from largest unit to smallest.
     */
    public Cursor queryAdverts(int adlx) {
        Cursor cursor = null;
        Calendar now = Calendar.getInstance();
        String currentTime = DateUtils.formatDate(now.getTime(), "yyyy-MM-dd HH:mm:ss");
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("ADLX=" + adlx);
        // The start bound is inclusive and the end bound exclusive, so an advert stops matching at
        // the exact moment JSSJ is reached.
        sBuffer.append(" AND " + "KSSJ" + " <= " + "'" + currentTime + "'");
        sBuffer.append(" AND " + "JSSJ" + " > " + "'" + currentTime + "'");
        try {
            cursor = database.query(TableNames.advertTable, null, sBuffer.toString(), null, null, null, "XSQZ" + " DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Rewrites every column except ADID for the matching advert; if no row has that ADID nothing
     * changes and no row is added.
     */
    public void updateAdvert(int adID, int adlx, String kssj, String jssj,
                             int xsqz, String mid, String act) {
        try {
            ContentValues values = new ContentValues();
            values.put("ADLX", adlx);
            values.put("KSSJ", kssj);
            values.put("JSSJ", jssj);
            values.put("XSQZ", xsqz);
            values.put("MID", mid);
            values.put("ACT", act);
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(adID);
            database.update(TableNames.advertTable, values, "ADID=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every value is concatenated to text before storing, so a null string argument is saved as
     * the four letters null. Returns false only when insert yields -1.
     */
    public boolean insertTheme(int ztlx, String ksrq, String jsrq, String ztcs, String mid) {
        ContentValues values = new ContentValues();
        values.put("ZTLX", "" + ztlx);
        values.put("KSRQ", "" + ksrq);
        values.put("JSRQ", "" + jsrq);
        values.put("ZTCS", "" + ztcs);
        values.put("MID", "" + mid);
        long rowID = -1;
        try {
            rowID = database.insert(TableNames.themeTable, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowID == -1 ? false : true;
    }

    /**
     * Finds rows by ZTLX together with KSRQ and replaces only JSRQ, ZTCS and MID, leaving the key
     * fields as they were. Returns false when no row matched or the update threw.
     */
    public boolean updateTheme(int ztlx, String ksrq, String jsrq, String ztcs, String mid) {
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put("JSRQ", "" + jsrq);
        values.put("ZTCS", "" + ztcs);
        values.put("MID", "" + mid);
        String[] whereArgs = new String[2];
        whereArgs[0] = String.valueOf(ztlx);
        whereArgs[1] = ksrq;
        try {
            long rowID = database.update(TableNames.themeTable, values, "ZTLX=? AND KSRQ=?", whereArgs);
            if (rowID <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always filters on ZTLX; KSRQ narrows the match only when it is non-empty. With an empty ksrq
     * every theme of that type is returned, largest KSRQ first.
     */
    public Cursor queryThemes(int ztlx, String ksrq) {
        Cursor cursor = null;
        String selection;
        String[] selectionArgs = null;
        Calendar now = Calendar.getInstance();
        selection = "ZTLX" + "=" + ztlx;
        if (!TextUtils.isEmpty(ksrq)) {
            selection += " AND " + "KSRQ" + "=?";
            selectionArgs = new String[]{ksrq};
        }
        try {
            cursor = database.query(TableNames.themeTable, null, selection, selectionArgs, null, null, "KSRQ" + " DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Adds a new conversation and its messages in one transaction. A missing map key is stored as
     * the text null because each value is concatenated with an empty string. Once the conversation
     * insert or any chat insert fails, the remaining chats are skipped and false is returned. An
     * exception leaves the transaction unmarked, so endTransaction rolls back every row written in
     * this call.
     */
    public boolean insertConversationAndChats(HashMap<String, String> khByUID, List<HashMap<String, String>> chats) {
        boolean result = true;
        database.beginTransaction();
        try {
            long rowID = 0L;
            //Insert to conversations
            ContentValues values = new ContentValues();
            values.put("UID", "" + khByUID.get("UID"));
            values.put("KHNC", "" + khByUID.get("KHNC"));
            values.put("KHXB", "" + khByUID.get("KHXB"));
            values.put("PHOTO", "" + khByUID.get("PHOTO"));
            values.put("ZHSJ", "" + khByUID.get("ZHSJ"));
            values.put("ZHNR", "" + khByUID.get("ZHNR"));
            values.put("WDSL", "" + khByUID.get("WDSL"));
            rowID = database.insert(TableNames.conversationTable, null, values);
            // insert returns the new row id, or -1 on failure such as a UID already present, so
            // only a positive id counts as success.
            result = rowID > 0 ? true : false;
            //Insert to chats
            for (int i = 0; i < chats.size(); i++) {
                values = new ContentValues();
                values.put("UID", "" + chats.get(i).get("UID"));
                values.put("MSGID", "" + chats.get(i).get("MSGID"));
                values.put("SFBZ", "" + chats.get(i).get("SFBZ"));
                values.put("TZLX", "" + chats.get(i).get("TZLX"));
                values.put("TZNR", "" + chats.get(i).get("TZNR"));
                values.put("TZCS", "" + chats.get(i).get("TZCS"));
                values.put("TZSJ", "" + chats.get(i).get("TZSJ"));
                // Guarding on result stops further inserts after the first failure while the loop
                // still runs to its end.
                if (result) {
                    rowID = database.insert(TableNames.chatTable, null, values);
                    result = rowID > 0 ? true : false;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the transaction always ends; it commits only if
            // setTransactionSuccessful was reached, otherwise it rolls back.
            database.endTransaction();
        }
        return result;
    }

    /**
     * Refreshes an existing conversation's profile fields and appends new messages in one
     * transaction. If no conversation has that UID, the update changes zero rows, result becomes
     * false and no chats are inserted.
     */
    public boolean updateConversationAndChats(HashMap<String, String> khByUID, List<HashMap<String, String>> chats) {
        boolean result = true;
        database.beginTransaction();
        try {
            long rowID = 0L;
            //Update conversations
            ContentValues values = new ContentValues();
            values.put("KHNC", "" + khByUID.get("KHNC"));
            values.put("KHXB", "" + khByUID.get("KHXB"));
            values.put("PHOTO", "" + khByUID.get("PHOTO"));
            // An empty or missing ZHSJ or ZHNR leaves the stored last-message time or text
            // unchanged.
            if (!TextUtils.isEmpty(khByUID.get("ZHSJ"))) {
                values.put("ZHSJ", "" + khByUID.get("ZHSJ"));
            }
            if (!TextUtils.isEmpty(khByUID.get("ZHNR"))) {
                values.put("ZHNR", "" + khByUID.get("ZHNR"));
            }
            // A WDSL of 0 or empty keeps the stored unread count, while 3 overwrites it with 3. A
            // non-numeric WDSL makes parseInt throw, which is caught and rolls back the whole
            // transaction.
            if (!TextUtils.isEmpty(khByUID.get("WDSL")) && Integer.parseInt(khByUID.get("WDSL")) != 0) {
                values.put("WDSL", "" + khByUID.get("WDSL"));
            }
            String[] whereArgs = new String[1];
            whereArgs[0] = khByUID.get("UID");
            rowID = database.update(TableNames.conversationTable, values, "UID=?", whereArgs);
            result = rowID > 0 ? true : false;
            //Insert chats
            for (int i = 0; i < chats.size(); i++) {
                values = new ContentValues();
                values.put("UID", "" + chats.get(i).get("UID"));
                values.put("MSGID", "" + chats.get(i).get("MSGID"));
                values.put("SFBZ", "" + chats.get(i).get("SFBZ"));
                values.put("TZLX", "" + chats.get(i).get("TZLX"));
                values.put("TZNR", "" + chats.get(i).get("TZNR"));
                values.put("TZCS", "" + chats.get(i).get("TZCS"));
                values.put("TZSJ", "" + chats.get(i).get("TZSJ"));
                if (result) {
                    rowID = database.insert(TableNames.chatTable, null, values);
                    result = rowID > 0 ? true : false;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Returns every conversation sorted by ZHSJ text, largest first; with fixed-width timestamps
     * this puts the most recent conversation at the top.
     */
    public Cursor queryAllConversations() {
        Cursor cursor = null;
        try {
            cursor = database.query(TableNames.conversationTable, null, null,
                    null, null,
                    null, "ZHSJ" + " DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * String.valueOf turns a null uid into the text null, so the filter is kept and compared
     * against that text instead of being dropped.
     */
    public Cursor queryConversation(String uid) {
        Cursor cursor = null;
        String selection = null;
        selection = "UID" + " = ?";
        try {
            cursor = database.query(TableNames.conversationTable, null, selection,
                    new String[]{String.valueOf(uid)}, null,
                    null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Pages through one user's messages from the highest MSGID down. The limit string uses
     * SQLite's offset,count form: offset 20 and limit 10 give 20,10, which skips the 20 newest and
     * returns the next 10. A limit of 0 turns paging off and returns every message.
     */
    public Cursor queryChatMessages(String uid, int offset, int limit) {
        Cursor cursor = null;
        String selection = "UID=?";
        String[] selectionArgs = new String[]{String.valueOf(uid)};
        String limits = offset + "," + limit;
        try {
            if (limit != 0) {
                cursor = database.query(TableNames.chatTable, null, selection,
                        selectionArgs, null, null, " MSGID DESC", limits);
            } else {
                cursor = database.query(TableNames.chatTable, null, selection,
                        selectionArgs, null, null, " MSGID DESC");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns a one-row, one-column cursor holding the number of messages for uid, read with
     * getInt(0) after moveToFirst. Exceptions are not caught here.
     */
    public Cursor countChatMessages(String uid) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT COUNT(*) FROM ");
        buffer.append(TableNames.chatTable);
        buffer.append(" WHERE UID=?");
        return database.rawQuery(buffer.toString(), new String[]{uid});
    }

    /**
     * Clears the unread count of one conversation; no row is added if the UID is unknown.
     */
    public void resetUnreadCount(String uid) {
        try {
            ContentValues values = new ContentValues();
            values.put("WDSL", " 0");
            String[] whereArgs = new String[1];
            whereArgs[0] = uid;
            database.update(TableNames.conversationTable, values, "UID=?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not wrapped in try, so a database error reaches the caller; an unknown uid changes nothing.
     */
    public void updateConversation(String uid, String chatInfo, String chatTime) {
        //Sets the last chat content and time
        ContentValues values = new ContentValues();
        values.put("ZHSJ", "" + chatTime);
        values.put("ZHNR", "" + chatInfo);
        String[] whereArgs = new String[1];
        whereArgs[0] = uid;
        database.update(TableNames.conversationTable, values, "UID=?",
                whereArgs);
    }

    /**
     * Removes a conversation together with its messages, chats first, in one transaction so both
     * deletes commit or neither does. With a null or empty uid the where clause stays null, and
     * delete then removes every row from both tables.
     */
    public boolean deleteConversation(String uid) {
        boolean result = true;
        String whereClause = null;
        String[] whereArgs = null;
        database.beginTransaction();
        if (!TextUtils.isEmpty(uid)) {
            whereClause = " UID=? ";
            whereArgs = new String[1];
            whereArgs[0] = uid;
        }
        try {
            database.delete(TableNames.chatTable, whereClause, whereArgs);
            database.delete(TableNames.conversationTable, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Returns true even when no message matched; false only if the delete threw.
     */
    public boolean deleteChatMessage(String uid, int messageId) {
        boolean result = true;
        String[] whereArgs = new String[2];
        whereArgs[0] = uid;
        whereArgs[1] = String.valueOf(messageId);
        try {
            database.delete(TableNames.chatTable, "UID=? AND MSGID=?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns false only when insert yields -1; the new row's id is not passed back.
     */
    public boolean insertWayPoint(int workoutID, double latitude,
                                  double longitude, long duration, double distance, int altitude, int status) {
        long rowId = -1;
        ContentValues values = new ContentValues();
        values.put("workoutid", workoutID);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("altitude", altitude);
        values.put("status", status);
        try {
            rowId = database.insert(TableNames.wayPointsTable, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId == -1 ? false : true;
    }

    /**
     * Removes every way point that belongs to the workout; returns true even when there were none.
     */
    public boolean deleteWayPoints(int workoutID) {
        boolean result = true;
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(workoutID);
        try {
            database.delete(TableNames.wayPointsTable, "workoutid=?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * A workoutID of 0 returns the way points of every workout, since autoincrement ids start at 1
     * and 0 never names a workout.
     */
    public Cursor queryWayPoints(int workoutID) {
        if (workoutID == 0) {
            return database.rawQuery("SELECT * FROM " + TableNames.wayPointsTable, null);
        } else {
            return database.rawQuery("SELECT * FROM " + TableNames.wayPointsTable + " WHERE workoutid=?",
                    new String[]{String.valueOf(workoutID)});
        }
    }

    /**
     * A workoutID of 0 selects only the newest workout, the one with the highest id. Any other
     * value selects that workout, or gives an empty cursor if it does not exist.
     */
    public Cursor queryWorkouts(int workoutID) {
        if (workoutID == 0) {
            return database.rawQuery("SELECT * FROM " + TableNames.workoutsTable + " order by id desc limit 1", null);
        } else {
            return database.rawQuery("SELECT * FROM " + TableNames.workoutsTable + " WHERE id=?",
                    new String[]{String.valueOf(workoutID)});
        }
    }

    /**
     * Returns the new row's id, which is the value the way-point methods take as workoutID, or -1
     * when the insert fails.
     */
    public long insertWorkout(long startTime, long endTimeDate,
                              long duration, int distance, int maxPace, int minPace,
                              int cumulatitveHeight, double calorie, String position) {
        long rowId = 0;
        ContentValues values = new ContentValues();
        values.put("startTime", startTime);
        values.put("endTime", endTimeDate);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("maxPace", maxPace);
        values.put("minPace", minPace);
        values.put("position", position);
        values.put("cumulatitveHeight", cumulatitveHeight);
        values.put("calorie", calorie);
        try {
            rowId = database.insert(TableNames.workoutsTable, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            rowId = -1;
        }
        return rowId;
    }

    /**
     * Replaces every stored column of the workout with that ID and returns false when no row
     * matched. Errors are not caught.
     */
    public boolean updateWorkout(int workoutID, long startTime,
                                 long endTimeDate, long duration, int distance, int maxPace, int minPace,
                                 int cumulatitveHeight, double calorie, String position) {
        ContentValues values = new ContentValues();
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(workoutID);
        values.put("startTime", startTime);
        values.put("endTime", endTimeDate);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("maxPace", maxPace);
        values.put("minPace", minPace);
        values.put("position", position);
        values.put("cumulatitveHeight", cumulatitveHeight);
        values.put("calorie", calorie);
        int rowNumbers = database.update(TableNames.workoutsTable, values, "ID=?",
                whereArgs);
        return rowNumbers > 0 ? true : false;
    }

    /**
     * Deletes only the workout row; its way points stay until deleteWayPoints is called with the
     * same id.
     */
    public boolean deleteWorkout(int workoutID) {
        boolean result = true;
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(workoutID);
        try {
            database.delete(TableNames.workoutsTable, "id=?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Every workout, highest id first; not wrapped in try, so errors reach the caller.
     */
    public Cursor queryAllWorkouts() {
        return database.rawQuery("SELECT * FROM " + TableNames.workoutsTable + " order by id desc",
                null);
    }

    //sign
    public boolean saveLoginTime(int JLBID, String loginTime) {
        // Works as insert-or-update: the existence check decides whether this JLBID's row is
        // updated or created. The cursor is closed in finally, so it is released even if getCount
        // throws.
        Cursor cursor = queryCircleLogin(JLBID);
        boolean result = true;
        boolean exists = false;
        if (cursor != null) {
            try {
                exists = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        if (exists) {
            ContentValues values = new ContentValues();
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(JLBID);
            values.put("LoginTime", "" + loginTime);
            long rowNumbs = database.update(TableNames.circleLoginTable, values, "JLBID=?", whereArgs);
            if (rowNumbs <= 0)
                result = false;
        } else {
            ContentValues values = new ContentValues();
            values.put("JLBID", "" + JLBID);
            values.put("LoginTime", "" + loginTime);
            long rowNumbs = database.insert(TableNames.circleLoginTable, null, values);
            if (rowNumbs <= 0)
                result = false;
        }
        return result;
    }

    /**
     * A JLBID of 0 returns every stored login row. Otherwise the id is quoted, as JLBID='5', and
     * the column's integer affinity converts that text so it matches the stored 5.
     */
    public Cursor queryCircleLogin(int JLBID) {
        Cursor cursor = null;
        if (JLBID != 0) {
            String selection = "JLBID" + "=" + "'" + JLBID + "'";
            try {
                cursor = database.query(TableNames.circleLoginTable, null, selection, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                cursor = database.query(TableNames.circleLoginTable, null, null, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }
}
