/*
 * Static helpers that read and write the app's local HealthDatabase and the phone contacts. The
 * data covers workout records and their track points, chat conversations and messages, time-ranged
 * theme rows and adverts. Each method gets the database through getInstance and opens it:
 * open(true) where it changes data, open(false) where it only reads. It then runs one
 * HealthDatabase call or a short query-then-write sequence, closes any cursor and closes the
 * database before returning, so no state is kept between calls. Query results are turned into
 * HashMaps of strings keyed by short codes such as UID, WDSL or startTime, with every number
 * converted by String.valueOf.
 */
package cn.lanroren.gsjk.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.lanroren.base.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class DataAccess {
	
	/**
	 * 记录圈子的访问时间
	 */
	public static Boolean deleteRecord(Context pContext, int nCircleID, String sLoginTime){
		 // Despite the method name, this only calls saveLoginTime for the circle and returns that
		 // call's result; nothing is deleted here.
		 HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
	        healthDatabase.open(true);
	        boolean retDelete = healthDatabase.saveLoginTime(nCircleID, sLoginTime);
	        healthDatabase.close();
	        return retDelete;
	}
	
	/**
	 * 查询指定类型中当前时间处于有效期内的记录内容
	 */
	public static String getCurrentContent(Context pContext,int nType){
		HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        // The cursor column order is relied on below: column 1 is the start, column 2 the end and
        // column 4 the returned value.
        Cursor mCursor = healthDatabase.queryThemes(nType,"");
        String sIP = "";
        if(mCursor != null && mCursor.getCount()>0){
            Date dateNow = Calendar.getInstance().getTime();
            mCursor.moveToPosition(0);
            // Rows are scanned in cursor order and the loop stops at the first match, so when
            // ranges overlap the earlier row wins. When no row matches, or the cursor is null or
            // empty, the method returns an empty string.
            for(int i=0;i<mCursor.getCount();i++){
                mCursor.moveToPosition(i);
                Date startDate = DateUtils.parseDate(mCursor.getString(1),"yyyy-MM-dd HH:m:ss");
                Date endDate = DateUtils.parseDate(mCursor.getString(2),"yyyy-MM-dd HH:m:ss");
                // Both ends are inclusive. For a row stored as day D 00:00:00 to day D 23:59:59,
                // any moment on day D matches, and midnight of day D+1 does not.
                if(dateNow.compareTo(startDate)>=0&&dateNow.compareTo(endDate)<=0){
                   sIP = mCursor.getString(4);
                    break;
                }
            }
            mCursor.close();
        }else if (mCursor != null){
            mCursor.close();
        }
        healthDatabase.close();
        return sIP;
    }
	
	/**
	 * 根据用户标识UID查询用户信息
	 */
	public static HashMap<String,String> getUserInfo(Context pContext,String nUserID){
		HashMap<String,String> map = null;
        HealthDatabase healthDatabase =HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        Cursor mCursor = healthDatabase.queryConversation(nUserID);
        // The result stays null when the cursor is null or has no rows, so callers such as
        // saveUserInfo treat null as "user not stored".
        if(mCursor!=null&&mCursor.getCount()>0){
            while (mCursor.moveToNext()){
                // A new map is built for every row and replaces the previous one, so if several
                // rows come back only the last row's values are returned.
                map = new HashMap<String,String>();
                map.put("UID",mCursor.getString(0));
                map.put("KHNC",mCursor.getString(1));
                map.put("KHXB",mCursor.getString(2));
                map.put("PHOTO",mCursor.getString(3));
                map.put("ZHSJ",mCursor.getString(4));
                map.put("ZHNR",mCursor.getString(5));
                // The unread count is read as an int and stored as text, for example 3 becomes
                // "3".
                map.put("WDSL",String.valueOf(mCursor.getInt(6)));
            }
            mCursor.close();
        }else if(mCursor!=null){
            mCursor.close();
        }
        healthDatabase.close();
        return map;
    }
	
	/**
	 * 保存行走记录
	 */
	public static long insertRecord(Context pContext,long nStartTime,long nEndTime,long nDistance,int nCumulatitveHeight,int nMaxPace,int nMinPace,int nDuration,double dCalorie,String sPosition){
        long recordId = 0;
        HealthDatabase healthDatabase =HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // The id returned by insertWorkout is passed straight back. The record-id methods in this
        // class take an int, so a caller passing it on must narrow it.
        recordId = healthDatabase.insertWorkout(nStartTime,nEndTime,nDistance,nCumulatitveHeight,nMaxPace,nMinPace,nDuration,dCalorie,sPosition);
        healthDatabase.close();
        return  recordId;
    }
	
	/**
	 * 保存行走详细信息(时间、步数、高度、经纬度)
	 */
	public static boolean saveTrack(Context pContext,int nRecordID,double fLatitude,double fLongitude,long nLocTime,double dAltitude,int nStep,int nStepFreq){
        boolean ret = false;
        HealthDatabase healthDatabase =HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // One call stores one track point for the given record. Deleting the record with
        // markAsRead does not remove these points; removeItem does that separately.
        ret = healthDatabase.insertWayPoint(nRecordID,fLatitude,fLongitude,nLocTime,dAltitude,nStep,nStepFreq);
        healthDatabase.close();
        return  ret;
    }

	/**
	 * 更新行走记录
	 */
	public static boolean saveSportRecord(Context pContext,int recordId,long startTime,long endTime,long distance,int cumulatitveHeight,int maxPace,int minPace,int duration,double calorie,String position){
        boolean retUpdate = false;
        HealthDatabase healthDatabase =HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // The whole row is rewritten from the given arguments, so every field must be supplied,
        // not only the changed ones.
        retUpdate = healthDatabase.updateWorkout(recordId,startTime,endTime,distance,cumulatitveHeight,maxPace,minPace,duration,calorie,position);
        healthDatabase.close();
        return  retUpdate;
    }

	/**
	 * 删除用户的消息，成功后以最新一条消息更新用户的最后消息
	 */
	public static boolean updateStatus(Context pContext, String nUserID, int nMessageID){
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // The conversation is touched only when this delete reports success. On failure nothing
        // else runs and false is returned.
        boolean retDelete = healthDatabase.deleteChatMessage(nUserID, nMessageID);
        if(retDelete){
            // Page 0 with page size 1 fetches a single row, the first one queryChatMessages
            // returns for this user. Its column 4 and column 6 (the TZNR and TZSJ columns in
            // getMessages) become the conversation's content and time.
            Cursor mCursor = healthDatabase.queryChatMessages(nUserID, 0, 1);
            // If no message is left for the user, the conversation is not updated and keeps its
            // previous content and time.
            if(mCursor != null && mCursor.getCount() > 0){
                if(mCursor.moveToFirst()){
                    healthDatabase.updateConversation(nUserID, mCursor.getString(4), mCursor.getString(6));
                }
                mCursor.close();
            }else if (mCursor != null){
                mCursor.close();
            }
        }
        healthDatabase.close();
        return retDelete;
    }
	
	/**
	 * 保存用户信息及消息列表，用户已存在时累加未读数并更新
	 */
	public static boolean saveUserInfo(Context pContext,HashMap<String,String> hmValues, List<HashMap<String, String>> arLatLng){
    	boolean retSave = false;
    	HealthDatabase healthDatabase =HealthDatabase.getInstance(pContext);
    	HashMap<String,String> hmUser = null;
    	// getUserInfo opens and closes the database itself, so it is called before this method
    	// opens the database for writing rather than while it is open.
    	hmUser = DataAccess.getUserInfo(pContext, hmValues.get("UID"));
    	 if(hmUser != null){
    		 healthDatabase.open(true);
    		 // Only a non-empty, non-zero incoming WDSL is added to the stored count. For example,
    		 // stored "3" plus incoming "2" puts "5" into hmValues. The caller's map is changed in
    		 // place. A non-numeric incoming value throws NumberFormatException. An empty or "0"
    		 // value is passed on unchanged.
    		 if(!TextUtils.isEmpty(hmValues.get("WDSL"))&&(Integer.parseInt(hmValues.get("WDSL"))!=0)){
    			 // The stored WDSL was built from getInt in getUserInfo, so it always
    			 // parses.
    			 int iWDSL = Integer.parseInt(hmUser.get("WDSL")) + 0;
                 hmValues.put("WDSL", String.valueOf(iWDSL+Integer.parseInt(hmValues.get("WDSL"))));
    		 }
    		 // An existing user is updated together with the message list. An unknown UID takes
    		 // the insert branch below.
    		 retSave = healthDatabase.updateConversationAndChats(hmValues, arLatLng);
    	 }else{
    		 healthDatabase.open(true);
    		 retSave = healthDatabase.insertConversationAndChats(hmValues, arLatLng);
    	 }
    	 healthDatabase.close();
    	 return retSave;
    }
	
	/**
	 * 根据记录ID查询轨迹经纬度
	 */
	public static List<HashMap<String,String>> getLocationList(int nRecordID,Context pContext){
		 List<HashMap<String,String>> arLatLng = new ArrayList<HashMap<String,String>>();
	        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
	        healthDatabase.open(false);
	        Cursor mCursor = healthDatabase.queryWayPoints(nRecordID);
	        // The result is null, not an empty list, when the record has no track points or the
	        // cursor is null.
	        if(mCursor != null && mCursor.getCount()>0){
	            for (int i=0;i<mCursor.getCount();i++){
	                HashMap<String,String> hmLatLng = new HashMap<String, String>();
	                mCursor.moveToPosition(i);
	                // Latitude and longitude come from columns 2 and 3 as doubles and are stored
	                // as their decimal text, for example 31.25 becomes "31.25".
	                hmLatLng.put("latitude",String.valueOf(mCursor.getDouble(2)));
	                hmLatLng.put("longitude",String.valueOf(mCursor.getDouble(3)));
	                arLatLng.add(hmLatLng);
	            }
	            mCursor.close();
	            healthDatabase.close();
	        }else {
	            if(mCursor!=null){
	                mCursor.close();
	            }
	            healthDatabase.close();
	            arLatLng = null;
	        }
	        return arLatLng;
	}

	/**
	 * 查询通讯录联系人姓名与号码
	 */
	public static List<HashMap<String,String>> getContacts(Context pContext){
        List<HashMap<String,String>> arContacts = new ArrayList<HashMap<String,String>>();
        // This method does not touch HealthDatabase. It only reads the cursor that ContactHelper
        // returns.
        Cursor mCursor = ContactHelper.queryContacts(pContext);
        // Unlike the database readers, this returns an empty list, never null, when there are no
        // contacts or the cursor is null.
        if(mCursor != null && mCursor.getCount()>0){
            while (mCursor.moveToNext()){
                HashMap<String,String> hm = new HashMap<String, String>();
                // Columns are looked up by name (display_name and data1) instead of by position,
                // so each row gives one name and number pair.
                hm.put("LXXM",mCursor.getString(mCursor.getColumnIndex("display_name")));
                hm.put("LXSJ",mCursor.getString(mCursor.getColumnIndex("data1")));
                arContacts.add(hm);
            }
            mCursor.close();
        }else if(mCursor!=null){
            mCursor.close();
        }
        return arContacts;
    }

    /**
     * 根据记录ID查询记录
     */
    public static HashMap<String,String> getSportRecord(int nRecordID, Context pContext){
        HashMap<String,String> mapRet = new HashMap<String,String>();
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        Cursor mCursor = healthDatabase.queryWorkouts(nRecordID);
        if(mCursor != null && mCursor.getCount() > 0){
            // Every row writes into the same map, so if the query returns more than one row, the
            // last row's values overwrite the earlier ones.
            for (int i=0;i<mCursor.getCount();i++){
                mCursor.moveToPosition(i);
                mapRet.put("id",String.valueOf(mCursor.getInt(0)));
                mapRet.put("startTime",String.valueOf(mCursor.getLong(1)));
                mapRet.put("endTime",String.valueOf(mCursor.getLong(2)));
                // Column 4 is the calorie value read as a double. Height and calorie are set on
                // the same line.
                mapRet.put("cumulatitveHeight",String.valueOf(mCursor.getInt(3)));mapRet.put("calorie",String.valueOf(mCursor.getDouble(4)));
                mapRet.put("maxPace",String.valueOf(mCursor.getInt(5)));
                mapRet.put("minPace",String.valueOf(mCursor.getInt(6)));
                mapRet.put("duration",String.valueOf(mCursor.getInt(7)));
                // String.valueOf on a null column gives the four-character text "null", not a Java
                // null.
                mapRet.put("position",String.valueOf(mCursor.getString(8)));
                // Distance is read with getInt here, while insertRecord accepts it as a long.
                mapRet.put("distance",String.valueOf(mCursor.getInt(9)));
            }
            mCursor.close();
            healthDatabase.close();
        }else {
            if(mCursor!=null){
                mCursor.close();
            }
            healthDatabase.close();
            mapRet = null;
        }
        return mapRet;
    }
	
	/**
	 * 查询用户列表信息
	 */
	public static List<HashMap<String,String>> getAllUsers(Context pContext){
        // This stays null when there are no conversations. Otherwise each row gives its own map
        // with the same seven keys as getUserInfo.
        List<HashMap<String,String>> arUser = null;
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        Cursor mCursor = healthDatabase.queryAllConversations();
        if(mCursor != null && mCursor.getCount()>0){
            arUser = new ArrayList<HashMap<String,String>>();
            while (mCursor.moveToNext()){
                HashMap<String,String> hm = new HashMap<String, String>();
                hm.put("UID",mCursor.getString(0));
                hm.put("KHNC",mCursor.getString(1));
                hm.put("KHXB",mCursor.getString(2));
                hm.put("PHOTO",mCursor.getString(3));
                hm.put("ZHSJ",mCursor.getString(4));
                hm.put("ZHNR",mCursor.getString(5));
                hm.put("WDSL",String.valueOf(mCursor.getInt(6)));
                arUser.add(hm);
            }
            mCursor.close();
        }else if(mCursor!=null){
            mCursor.close();
        }
        healthDatabase.close();
        return  arUser;
    }
	
	/**
	 * 按类型查询广告列表
	 */
	public static List<HashMap<String,String>> getActivityList(Context pContext,int nType){
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        // Only columns 5 and 6 are kept, as ACT and MID. The result is null when there are no rows
        // for this type.
        Cursor mCursor = healthDatabase.queryAdverts(nType);
        List<HashMap<String,String>> listUpdate = null;
        if(mCursor != null && mCursor.getCount()>0){
            listUpdate = new ArrayList<HashMap<String,String>>();
            for(int i=0;i<mCursor.getCount();i++){
                mCursor.moveToPosition(i);
                HashMap<String,String> hUpdateMap = new HashMap<String, String>();
                hUpdateMap.put("ACT",mCursor.getString(5));
                hUpdateMap.put("MID",mCursor.getString(6));
                listUpdate.add(hUpdateMap);
            }
            mCursor.close();
        }else if (mCursor != null){
            mCursor.close();
        }
        healthDatabase.close();
        return listUpdate;
    }

	/**
	 * 删除用户【UID】
	 */
	public static boolean removeUser(Context pContext, String nUserID){
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // Only the conversation row is deleted through deleteConversation. Nothing in this method
        // deletes the user's chat messages separately.
        boolean retDelete = healthDatabase.deleteConversation(nUserID);
        healthDatabase.close();
        return retDelete;
    }
	
	/**
     * 查询所有行走记录
     */
    public static List<HashMap<String,String>> getAllSportRecords(Context pContext){
        // Returns null, not an empty list, when there are no records. Each row becomes its own map
        // with the same keys as getSportRecord.
        List<HashMap<String,String>> arRecords = new ArrayList<HashMap<String,String>>();
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        Cursor mCursor = healthDatabase.queryAllWorkouts();
        if(mCursor != null && mCursor.getCount() > 0){
            // Rows are read by position, and each one gets a fresh map added in cursor order.
            for (int i=0;i<mCursor.getCount();i++){
                HashMap<String,String> map = new HashMap<String,String>();
                mCursor.moveToPosition(i);
                map.put("id",String.valueOf(mCursor.getInt(0)));
                map.put("startTime",String.valueOf(mCursor.getLong(1)));
                map.put("endTime",String.valueOf(mCursor.getLong(2)));
                map.put("cumulatitveHeight",String.valueOf(mCursor.getInt(3)));
                map.put("calorie",String.valueOf(mCursor.getDouble(4)));
                map.put("maxPace",String.valueOf(mCursor.getInt(5)));
                map.put("minPace",String.valueOf(mCursor.getInt(6)));
                map.put("duration",String.valueOf(mCursor.getInt(7)));
                map.put("position",String.valueOf(mCursor.getString(8)));
                map.put("distance",String.valueOf(mCursor.getInt(9)));
                arRecords.add(map);
            }
            mCursor.close();
            healthDatabase.close();
        }else {
            if(mCursor!=null){
                mCursor.close();
            }
            healthDatabase.close();
            arRecords = null;
        }
        return arRecords;
    }
	
	/**
	 * 查询消息内容
	 */
	public static List<HashMap<String,String>> getMessages(Context pContext,String nUserID,int nPage,int nPageSize){
	  List<HashMap<String,String>> arInfo = null;
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        // nPage and nPageSize are passed through unchanged. updateStatus uses this same query with
        // 0 and 1 to get a single row.
        Cursor mCursor = healthDatabase.queryChatMessages(nUserID,nPage,nPageSize);
        if(mCursor != null && mCursor.getCount()>0){
            arInfo = new ArrayList<HashMap<String,String>>();
            // Each message becomes its own map. MSGID and TZLX are read as ints and turned into
            // text, and the other columns are copied as strings.
            while (mCursor.moveToNext()){
                HashMap<String,String> hm = new HashMap<String, String>();
                hm.put("UID",mCursor.getString(0));
                hm.put("MSGID",String.valueOf(mCursor.getInt(1)));
                hm.put("SFBZ",mCursor.getString(2));
                hm.put("TZLX",String.valueOf(mCursor.getInt(3)));
                hm.put("TZNR",mCursor.getString(4));
                hm.put("TZCS",mCursor.getString(5));
                hm.put("TZSJ",mCursor.getString(6));
                arInfo.add(hm);
            }
            mCursor.close();
        }else if (mCursor != null) {
            mCursor.close();
        	}
        healthDatabase.close();
        return  arInfo;
    }
	
	/**
	 * 根据用户标识查询消息条数
	 */
	public static int countRecords(Context pContext, String nUserID){
        // Zero is returned when the cursor is null, empty or cannot move to its first row.
        // Otherwise the result is the first column of the first row.
        int nWDSL = 0;
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(false);
        Cursor mCursor = healthDatabase.countChatMessages(nUserID);
        if(mCursor != null && mCursor.getCount() > 0){
            if(mCursor.moveToFirst()){
                nWDSL = mCursor.getInt(0);
            }
            mCursor.close();
        }else if (mCursor != null){
            mCursor.close();
        }
        healthDatabase.close();
        return nWDSL;
    }
	
	/**
	 * 删除行走记录
	 */
	public static boolean markAsRead(Context pContext,int nRecordID){
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // Despite the method name, this deletes the workout record itself. The record's track
        // points stay until removeItem is called with the same id.
        boolean retDelete = healthDatabase.deleteWorkout(nRecordID);
        healthDatabase.close();
        return retDelete;
    }
	
	/**
	 * 删除行走轨迹
	 */
	public static boolean removeItem(Context pContext,int nRecordID){
        boolean ret = false;
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // Every track point stored through saveTrack for this record id is removed in one call.
        ret = healthDatabase.deleteWayPoints(nRecordID);
        healthDatabase.close();
        return  ret;
    }
	
	/**
	 * 清零用户【UID】的未读数
	 */
	public static boolean clearUsers(Context pContext, String nUserID){
        // ret is never assigned again, so this returns true whatever resetUnreadCount does.
        boolean ret = true;
        HealthDatabase healthDatabase = HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        healthDatabase.resetUnreadCount(nUserID);
        healthDatabase.close();
        return  ret;
    }

    /**
     * 保存记录，同类型同开始日期的记录已存在时更新
     */
    public static boolean saveStatistics(Context pContext, Hashtable<String,String> hmRankAndGsl){
        boolean retAddRank = false;
        HealthDatabase healthDatabase =	HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // The lookup key is the type plus the start day at midnight. A row with the same ZTLX and
        // the same KSRQ day is updated; otherwise a new row is inserted. The end date and other
        // fields do not affect which branch is taken.
        Cursor mCursor = healthDatabase.queryThemes(Integer.parseInt(hmRankAndGsl.get("ZTLX")), hmRankAndGsl.get("KSRQ").substring(0,10)+" 00:00:00");
        if(mCursor != null && mCursor.getCount() > 0 ){
            // The lookup cursor is closed in both branches before the write, since only its row
            // count is needed.
            if(mCursor!=null){
                mCursor.close();
            }
            // KSRQ and JSRQ are cut to their first 10 characters, the yyyy-MM-dd part, then
            // widened to 00:00:00 and 23:59:59. Each stored range so covers whole days, which the
            // inclusive check in getCurrentContent relies on. A missing key, a value shorter than 10
            // characters or a non-numeric ZTLX throws instead of returning false.
            retAddRank = healthDatabase.updateTheme(Integer.parseInt(hmRankAndGsl.get("ZTLX")),
                    hmRankAndGsl.get("KSRQ").substring(0,10) + " 00:00:00",
                    hmRankAndGsl.get("JSRQ").substring(0,10) + " 23:59:59",
                    hmRankAndGsl.get("ZTCS"),hmRankAndGsl.get("MID")
            ) & true;
        }else {
            if(mCursor!=null){
                mCursor.close();
            }
            // Nothing in this method stops two rows of one type with different start days from
            // overlapping. When they do, getCurrentContent returns the first one the cursor gives.
            retAddRank = healthDatabase.insertTheme(Integer.parseInt(hmRankAndGsl.get("ZTLX")),
                    hmRankAndGsl.get("KSRQ").substring(0,10) + " 00:00:00",
                    hmRankAndGsl.get("JSRQ").substring(0,10) + " 23:59:59",
                    hmRankAndGsl.get("ZTCS"),hmRankAndGsl.get("MID")
            ) & true;
        }
        healthDatabase.close();
        return retAddRank;
    }

    /**
     * 保存广告信息，已存在时更新
     */
    public static void saveAdvert(Context pContext,Hashtable<String, String> appUpdateHash){
        HealthDatabase healthDatabase =	HealthDatabase.getInstance(pContext);
        healthDatabase.open(true);
        // Adverts are keyed by ADID alone: an existing ADID is updated with every field, otherwise
        // a new advert is inserted.
        Cursor mCursor = healthDatabase.queryAdvert(Integer.parseInt(appUpdateHash.get("ADID")));
        if(mCursor != null && mCursor.getCount() > 0 ){
            if(mCursor!=null){
                mCursor.close();
            }
            // ADID, ADLX and XSQZ go through Integer.parseInt, and KSSJ and JSSJ are cut to their
            // first 10 characters. A missing key or bad value therefore throws instead of being
            // skipped. The update result is dropped because the method returns void.
            healthDatabase.updateAdvert(
                    Integer.parseInt(appUpdateHash.get("ADID")),
                    Integer.parseInt(appUpdateHash.get("ADLX")),
                    appUpdateHash.get("KSSJ").substring(0,10)+" 00:00:00",
                    appUpdateHash.get("JSSJ").substring(0,10)+" 23:59:59",
                    Integer.parseInt(appUpdateHash.get("XSQZ")),
                    appUpdateHash.get("MID"),
                    appUpdateHash.get("ACT")
            );
        }else {
            //如果不包含的话，就新加
            if(mCursor!=null){
                // The cursor is closed here too, before the insert, because the query is only used
                // to choose between update and insert.
                mCursor.close();
            }
            healthDatabase.insertAdvert(
                    Integer.parseInt(appUpdateHash.get("ADID")),
                    Integer.parseInt(appUpdateHash.get("ADLX")),
                    appUpdateHash.get("KSSJ").substring(0,10)+" 00:00:00",
                    appUpdateHash.get("JSSJ").substring(0,10)+" 23:59:59",
                    Integer.parseInt(appUpdateHash.get("XSQZ")),
                    appUpdateHash.get("MID"),
                    appUpdateHash.get("ACT")
            );
        }
        // The database is closed only after the update or insert returns. An exception thrown
        // while building the arguments skips this line.
        healthDatabase.close();
    }

}
