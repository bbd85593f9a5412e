/*
 * Static helpers for the pedometer. They format dates and the minute of day, read manifest
 * meta-data strings, and produce the MD5 hex digests that DataManager uses for its check values. A
 * debug log appender writes only while debugEnabled is true.
 */
package cn.lanroren.pedometer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class Utils {
	/**
	 * Uppercase digits, so md5 returns uppercase hex.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Starts false, and nothing in this class sets it, so writeLog returns at once.
	 */
	private static boolean debugEnabled = false;

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getMetaData(Context pContext, String key) {

		String result = null;
		try {
			// A null context or key, an unknown package or missing meta-data all return null.
			if (pContext == null || key == null)
				return result;
			ApplicationInfo info = pContext.getPackageManager()
					.getApplicationInfo(pContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = info != null ? info.metaData : null;
			if (bundle != null) {
				CharSequence c = bundle.getString(key);
				if (c != null)
					result = c.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static String md5(String password) {
		MessageDigest messageDigest = null;
		String result = "";
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// Hashes the bytes in the platform default charset; if no MD5 provider exists, the
			// result is the empty string.
			messageDigest.update(password.getBytes());
			result = toHexString(messageDigest.digest());
			return result;
		} catch (NoSuchAlgorithmException e) {
			return result;
		}
	}

	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	private static String toHexString(byte[] data) {
		StringBuilder result = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; ++i) {
			// Masking before the shift stops sign extension: byte -1 gives 0xF0>>>4 = 15 and 0x0F
			// = 15, which prints as 'FF'.
			result.append(HEX_DIGITS[(data[i] & 0xf0) >>> 4]);
			result.append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return result.toString();
	}

	public static int getMinuteOfDay() {
		Date theDate = new Date();

		Calendar todayGC = GregorianCalendar.getInstance();
		todayGC.setTime(theDate);

		int nowHour = todayGC.get(Calendar.HOUR_OF_DAY);
		int nowMinute = todayGC.get(Calendar.MINUTE);

		// Ranges from 0 to 1439; at 13:05 it returns 13*60+5 = 785.
		return nowHour * 60 + nowMinute;
	}
	
    public synchronized static void writeLog(String msg){
        if(!debugEnabled) return;
        try {
            // Appends timestamped lines ending in CRLF to myNLog in the AHLog folder on external
            // storage, creating the folder and file when they are missing.
            File rootFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "AHLog");
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            File file = new File(rootFile, "myNLog");
            if (!file.exists()) {
                file.createNewFile();
            }
            try {
                FileOutputStream os = new FileOutputStream(file, true);
                Date theDate = Calendar.getInstance().getTime();
                os.write((Utils.formatDate(theDate, "yyyy-MM-dd HH:mm:ss") + "  " + msg + "\r\n").getBytes());
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
