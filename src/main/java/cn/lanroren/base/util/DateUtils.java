package cn.lanroren.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期相关工具类
 */
public class DateUtils {
	
	/**
	 * 将时间的时分转换为分
	 * @param time 时间 (格式: hh:mm)
	 */
	public static int parseTimeToMinutes(String time)
	{
		// "8:30" gives 510. Input without a colon gives 0, and non-numeric parts throw
		// NumberFormatException.
		String[] hm=time.split(":");
		if (hm!=null && hm.length>1)
			return Integer.parseInt(hm[0].trim())*60+Integer.parseInt(hm[1].trim());
		else
			return 0;
	}
	
	/**
	 * 获取给定时间在当天的分钟数
	 * @param cal 给定时间
	 * @return 小时*60+分钟
	 */
	public static int getMinutesOfDay(Calendar cal)
	{
		return cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
	}
	
	
	/**
	 * 将UNIX时间戳按给定格式转换为字符串
	 * @param timestamp UNIX时间戳
	 * @param format 日期显示格式 
	 */
	public static String formatTimestamp(int timestamp, String format)
	{
		// 1000L makes the product a long; seconds times an int 1000 would overflow past about 24
		// days.
		Date dt= new Date(timestamp*1000L);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(dt);
	}
	
	/**
	 * 获得本周指定星期的日期
	 * @param dateFormat
	 * @param dayOfWeek
	 */
	private static String getWeekdayDate(String dateFormat, int dayOfWeek) {
		String weekdayDate = null;
		try {
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			int today = calendar.get(Calendar.DAY_OF_WEEK);
			if (today == dayOfWeek) {
				weekdayDate = sdf.format(calendar.getTime());
			} else {
				int diff = dayOfWeek - today;
				// Weeks run Monday to Sunday. Sunday moves forward, e.g. from Wednesday (4) diff
				// is -3 and adds 4 days. Other days can move back, e.g. Monday from Wednesday adds
				// -2. On a Sunday, other days move back into the week that ends today.
				calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek == Calendar.SUNDAY ? (7 - Math.abs(diff))
						: today == Calendar.SUNDAY ? diff - 7 : diff);
				weekdayDate = sdf.format(calendar.getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return weekdayDate;
	}
	
	/**
	 * 转换日期格式
	 * @param date 日期 
     * @param format 日期显示格式
	 */
	public static String formatDate(Date date, String format)
	{
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}
	
	/**
	 * 转换日期格式
	 * @param strTime 时间字符串 
     * @param format 日期显示格式 
	 */
	public static Date parseDate(String strTime, String format)
	{
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date d=null;
		try {
			d = df.parse(strTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * 判断是否闰年
	 * @param year 年份
	 */
	public static boolean isLeapYear(int year)
	{
		return ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));
	}

	
	/**
	 * 把秒格式化成时间格式，比如：00:11:22
	 * @param duration 秒
	 */
	public static String formatDuration(int duration)
	{
		String ret="";
		if (duration<=0)
			ret="00:00";
		else if (duration/60 < 60)
		{
			int m=duration/60;
			int s= duration % 60;
			ret=twoDigits(m)+":"+twoDigits(s);
		}
		else
		{
			// 3725 gives 01:02:05. 360000 seconds (100 hours) or more shows 99:59:59.
			int h = duration/ 3600;
			if (h> 99)
			{
				ret = "99:59:59";
			}
			else
			{
				int m = duration / 60 % 60;
				int s = duration - h * 3600 - m * 60;
				ret = twoDigits(h)+":"+twoDigits(m)+":"+twoDigits(s);
			}
		}
		return ret;
	}
	
	
	/**
	 * 给变长的日期型字符串数字补零，由YYYY-M-D形式变成YYYY-MM-DD，h:m:s变成hh:mm:ss
     * 示例:2018-2-3 2:3:4变为2018-02-03 02:03:04
	 * @param datetime 日期时间
	 * @return String
	 */
	public static String padDateTimeDigits(String datetime)
	{
		String ret=null;
		StringBuilder sb=new StringBuilder();
		
		try {
			// Null or empty input returns null, as does any exception below.
			if (StringUtils.isEmpty(datetime)) return ret;
			
			String[] dt = datetime.split(" ");
			if (dt.length> 0) 
			{
				for(String s : dt){
					//日期部分
					if (s.indexOf("-")!=-1){
						String[] d=s.split("-");
						for (int i=0;i<d.length;i++)
						{
							sb.append(StringUtils.padDigits(d[i]));
							if (i<d.length-1)sb.append("-");
						}
					}
					//时间部分
					else if (s.indexOf(":")!=-1)
					{
						// The time part always starts with a space, so time-only input yields a
						// leading space.
						sb.append(" ");
						String[] t=s.split(":");
						for (int i=0;i<t.length;i++)
						{
							sb.append(StringUtils.padDigits(t[i]));
							if (i<t.length-1)sb.append(":");
						}
					}		
				}
			}
			ret=sb.toString();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * 比较日期大小(格式yyyy-MM-dd)
     * @param dt1
     * @param dt2
	 * @return boolean 是否dt1晚于dt2
	 */
	public static boolean isAfterDate(String dt1, String dt2)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date1=null;
        Date date2=null;
		try
		{
			date1 = sdf.parse(dt1);
            date2 = sdf.parse(dt2);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date1.after(date2);
	}


	/**
	 * 显示一位数的整数时补零
     * @param i
	 */
	private static String twoDigits(int i)
	{
		String ret = "";
		// Negative values are not padded.
		if (i >= 0 && i < 10)
		{
			ret = "0" + Integer.toString(i);
		}
		else
			ret = "" + i;
		return ret;
	}
	
	/**
	 * 判断给定的日期(或时间)是否已过期
     * @param datetime  日期（yyyy-mm-dd）或时间（yyyy-mm-dd hh:mm:ss）字符串
	 * @return boolean
	 */
	public static boolean isPastDate(String datetime)
	{
		SimpleDateFormat sdf=null;
		Date d=null;
		// The format is chosen by length alone: 10 for a date, 19 for a date with time.
		if (datetime.length()==10) sdf = new SimpleDateFormat("yyyy-MM-dd");
		else if (datetime.length()==19) sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			d=sdf.parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return Calendar.getInstance().getTime().after(d);
	}

	
	
	/**
	 * 从今天到给定日期的天数
     * @param date 日期（yyyy-mm-dd）字符串
	 * @return int
	 */
	public static int daysFromToday(String date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal= Calendar.getInstance();
		long today=0,futime=0,ret=0;
		try {
			// The format-then-parse round trip drops the time of day, so both values are midnights
			// and the division counts whole days.
			cal.setTime(sdf.parse(sdf.format(cal.getTime())));
			today = cal.getTimeInMillis();
			cal.setTime(sdf.parse(date));
			futime = cal.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Integer division truncates toward zero, e.g. 36 hours ahead gives 1 and 36 hours back
		// gives -1.
		ret = (futime- today)/(1000 * 60 * 60 * 24);
		return Integer.parseInt(String.valueOf(ret));
	}
	
	
	/**
	 * 格式化已过时间为几天前，几月前，几年前
     * @param createTime 创建时间（yyyy-mm-dd或yyyy-mm-dd hh:mm:ss）字符串
	 * @return String
	 */
	public static String formatTimeAgo(String createTime)
	{
		String ret= "";
		try 
		{
			Date d=null;
			if (createTime.length() > 10)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				d = sdf.parse(createTime);
			}
			else
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				d = sdf.parse(createTime);
			}
			Date now= Calendar.getInstance().getTime();
			GregorianCalendar gc = new GregorianCalendar();   
			gc.setTime(d);
			GregorianCalendar gcNow
		      = new GregorianCalendar(); 
			gcNow.setTime(now);
			
			long between =  gcNow.getTimeInMillis() - gc.getTimeInMillis();  
			
			long minute = between / (1000 * 60);
			long hour = minute / 60;
			long day = hour / 24;
			// A month is taken as 30 days and a year as 12 such months.
			long month = day / 30;
			long year = month / 12;
			
			// Times in the future give a negative span and also land here.
			if (between < 60000) // 一分钟
			{
				ret = "1分钟前";
			}
			else if (minute < 60)
			{
				ret = minute+"分钟前";
			}
			else if (hour < 24)
			{
				ret = hour+"小时前";
			}
			else if (day < 30)
			{
				ret = day+"天前";
			}
			else if (month< 12)
			{
				ret = month+"月前";
			}
			else
			{
				ret = year+"年前";
			}
		} catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * 获取本周星期一的日期
     * @param dateFormat 日期格式
	 * @return String
	 */
	public static String  getMondayOfWeek(String dateFormat) {
		return getWeekdayDate(dateFormat, Calendar.MONDAY);
	}
	
	/**
	 * 获取本月1日的日期
     * @param dateFormat 日期格式
	 * @return String
	 */
	public static String getFirstDayOfMonth(String dateFormat) {
		String result = null;
		try {
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			result = sdf.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 由生日日期(YYYY-MM-DD)计算年龄
     * @param birthday 生日日期(YYYY-MM-DD)
	 * @return int
	 */
	public static int getAge(String birthday)
	{
		Calendar bir= Calendar.getInstance();
		bir.setTime(parseDate(birthday, "yyyy-MM-dd"));
		int birMonthDay = bir.get(Calendar.MONTH) * 100 + bir.get(Calendar.DAY_OF_MONTH);
		
		Calendar cur= Calendar.getInstance();
		int curMonthDay = cur.get(Calendar.MONTH) * 100 + cur.get(Calendar.DAY_OF_MONTH);
		
		// Whether a year is subtracted depends on month and day.
		if (curMonthDay >= birMonthDay) {
			return cur.get(Calendar.YEAR) - bir.get(Calendar.YEAR);
		} else {
			return cur.get(Calendar.YEAR) - bir.get(Calendar.YEAR) - 1;
		}
	}
	
}
