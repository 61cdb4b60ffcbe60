/*
 * Converts between Date and text with fixed SimpleDateFormat patterns and does small calendar
 * arithmetic, all in the device's default time zone. The private strToDate and dateToStr do the
 * parsing and formatting and return null on failure; the public methods wrap them with fixed
 * patterns or format the current time directly. The add-day and add-hour methods round-trip the
 * current time through a string to truncate it before adding with Calendar. Most methods catch
 * exceptions and fall back to "", null or 0 rather than throwing.
 */
package com.quabemex.traffic.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 与日期时间相关的概念 */
public class DateTool
{
	private static final String TAG = DateTool.class.getSimpleName();

	/**
	 * 半角字符串转换成半角日期
	 * @param Patten 日期格式
	 * @param str 日期字符串
	 * @return java.util.Date
	 */
	private static Date strToDate( String Patten , String str ) 
	{
		// Returns null when the text does not match. parse reads from the start and ignores
		// trailing text, so "yyyy" applied to a full day string gives midnight on January 1 of
		// that year.
		Date date = null;
		try
		{
			// A new formatter per call avoids sharing a SimpleDateFormat, which is not
			// thread-safe.
			SimpleDateFormat format = new SimpleDateFormat( Patten );
			date = format.parse( str );
		}
		catch( ParseException e )
		{
			MyLog.e( TAG , "strToDateParseException::>>" + e.toString() );
		}
		catch( Exception e )
		{ 
			MyLog.e( TAG , "strToDatePException::>>" + e.toString() );
		}
		return date;
	}
	/**
	 * 日期转换成半角格式成半角字符串
	 * @param Patten 半角格式
	 * @param date 传入日期
	 * @return String
	 */
	private static String dateToStr( String Patten , Date date )
	{
		// A null date makes format throw, which is caught here, so null is returned.
		String str = null;
		try
		{
			SimpleDateFormat format = new SimpleDateFormat( Patten );
			str = format.format( date );
		}
		catch( Exception e )
		{
			MyLog.e( TAG , "dateToStrPException::>>" + e.toString() );
		}
		return str;
	}
	//===============日期时间转化为字符串====================//
	/**
	 * 传入DateTime类型内容,返回半角字符串
	 * @param datetime 传入DateTime 类型内容
	 * @return String
	 */
	public static String datetimeToStr( Date datetime )
	{
		return dateToStr( "yyyy-MM-dd HH:mm:ss" , datetime );
	}
	/**
	 * 传入日期类型内容,返回半角字符串
	 * @param day 传入日期类型内容
	 * @return String
	 */
	public static String dayToStr( Date day )
	{
		// Unlike datetimeToStr, a null day gives "" instead of null.
		if( day == null ) 
			return "" ;
		else
			return dateToStr( "yyyy-MM-dd" , day );
	}
	//===============字符串转化为日期时间====================//
	/**
	 * 传入半角日期内容[yyyy-MM-dd]格式，返回日期
	 * @param str 半角日期内容[yyyy-MM-dd]格式
	 * @return Date
	 */
	public static Date strToDay( String str )
	{
		// Parsing is lenient by default, so an out-of-range month or day rolls over instead of
		// failing.
		return strToDate( "yyyy-MM-dd" , str );
	}
	/**
	 * 传入半角日期内容[yyyy-MM-dd HH:mm:ss]格式，返回日期
	 * @param str 半角日期内容[yyyy-MM-dd HH:mm:ss]格式
	 * @return Date
	 */
	public static Date strToTime( String str )
	{
		return strToDate( "yyyy-MM-dd HH:mm:ss" , str );
	}
	//===============获取年月日====================//
	/** 获取当前系统的时间 */
	public static String getCurrentYear()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "yyyy" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurrentMonth()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurrentDay()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	//===============获取年月日====================//
	/** 获取当前系统的时间 */
	public static String getCurrentDay2()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "yyyyMMdd" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurrentDay3()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "MM-dd" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurrentHours()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			// HH is the 24-hour clock, 00 to 23.
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurrentHours2()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "HH" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurAllTime()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurAllTime2()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			// Fourteen digits with no separators, so these strings sort in time order as plain
			// text.
			SimpleDateFormat df = new SimpleDateFormat( "yyyyMMddHHmmss" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/** 获取当前系统的时间 */
	public static String getCurrentTime()
	{
		String strDate = "";
		try
		{
			Date now = new Date();
			SimpleDateFormat df = new SimpleDateFormat( "HH:mm:ss" );
			strDate = df.format( now );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/**
	* 获取加制定日后的系统时间
	* @param days [1 .. n]次日,[-1..-n]昨天
	* @return String
	*/
	public static String convertAddDay( int days )
	{
		String strDate = "";
		try
		{
			// Formatting then reparsing drops the time of day, so the Calendar starts at local
			// midnight; days = -1 gives the previous day, and Calendar carries across month and
			// year ends.
			String str = getCurrentDay();
			Date dt = strToDate( "yyyy-MM-dd" , str );
			Calendar current = Calendar.getInstance();
			current.setTime( dt );
			current.add( Calendar.DAY_OF_MONTH , days );
			Date dt1 = current.getTime();
			strDate = dateToStr( "yyyy-MM-dd" , dt1 );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/**
	* 传入任意一天,加制定日后的系统时间
	* @param days [1 .. n]次日,[-1..-n]昨天
	* @return String
	*/
	public static String convertAddDay( String date , int days )
	{
		String strDate = "";
		try
		{
			// An unparseable date leaves dt null, setTime then throws, and the catch returns "".
			Date dt = strToDate( "yyyy-MM-dd" , date );
			Calendar current = Calendar.getInstance();
			current.setTime( dt );
			current.add( Calendar.DAY_OF_MONTH , days );
			Date dt1 = current.getTime();
			strDate = dateToStr( "yyyy-MM-dd" , dt1 );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	/**
	* 获取加制定小时后的系统时间
	* @param hours 增加的小时数
	* @return String
	*/
	public static String convertAddHours( int hours ) throws Exception
	{
		String strDate = "";
		try
		{
			// Same truncation as convertAddDay but to the hour; minutes and seconds are lost
			// before hours are added.
			String str = getCurrentHours();
			Date dt = strToDate( "yyyy-MM-dd HH" , str );
			Calendar current = Calendar.getInstance();
			current.setTime( dt );
			current.add( Calendar.HOUR , hours );
			Date dt1 = current.getTime();
			strDate = dateToStr( "yyyy-MM-dd HH" , dt1 );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	//===============获取当前毫秒====================//
	/**
	* 返回当前毫秒
	* @return long
	*/
	public static long currentTimeMillis() throws Exception
	{
		return System.currentTimeMillis(); 
	}
	//==============计算日期相减============================//
	/**
	* 计算两个日期相减的毫秒数
	* @param strdate1 减数据
	* @param strdate2 被减数据
	* @param Patten 日期格式
	* @return long
	*/
	public static long dateSubtraction( String strdate1 , String strdate2 , String Patten ) 
	{
		long diff = 0 ;
		try
		{
			Date date1 = strToDate( Patten , strdate1 );
			Date date2 = strToDate( Patten , strdate2 );
			// The result is strdate2 minus strdate1 in milliseconds, e.g. "09:30" and "10:00" with
			// "HH:mm" give 1,800,000. If either fails to parse, the catch returns 0, the same as
			// for equal inputs.
			diff = date2.getTime() - date1.getTime();
		}
		catch( Exception e ){ e.printStackTrace(); }
		return diff;
	}
	//===========================================================================//
	/**
	* 按与当前日期的远近格式化毫秒时间
	* @param mill 毫秒
	* @return String
	*/
	public static String convertDitalDateToString( long mill )
	{
		// Three thresholds come from today's string: midnight today, and via the trailing-text
		// parse in strToDate, the first of this month and January 1 of this year.
		String curr = getCurrentDay();
		Date currDay = strToDate( "yyyy-MM-dd" , curr );
		long curDMill = currDay.getTime();
		Date currMonth = strToDate( "yyyy-MM" , curr );
		long curMMill = currMonth.getTime();
		Date currYear = strToDate( "yyyy" , curr );
		long curYMill = currYear.getTime();
		Date date = new Date( mill );
		SimpleDateFormat sfd ;
		// Checked from coarsest to finest, so a time earlier this year but before this month shows
		// "MM-dd", one earlier this month shows "MM-dd HH:mm", and anything from today onward,
		// including future times, shows only "HH:mm".
		if( mill < curYMill )//早于当前年
			sfd = new SimpleDateFormat( "yyyy-MM-dd" ); 
		else if( mill < curMMill )//早于当前月
			sfd = new SimpleDateFormat( "MM-dd" ); 	
		else if( mill < curDMill  )//早于当前天
			sfd = new SimpleDateFormat( "MM-dd HH:mm" ); 	
		else //晚于当前日期
			sfd = new SimpleDateFormat( "HH:mm" ); 	
		return sfd.format( date );
	}
	/**
	 * Always the full timestamp, whatever the age of mill.
	 */
	public static String convertDitalViewDateToString( long mill )
	{
		String strDate = "";
		try
		{
			Date date = new Date( mill );
			SimpleDateFormat sfd = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			strDate = sfd.format( date );
		}
		catch( Exception e ){ e.printStackTrace(); }
		return strDate;
	}
	//===========================================================================//
	/**
	* 将秒数转化为时长字符串
	* @param second 秒  
	* @return 时长字符串
	*/
	public static String convertDurationToString( long second )
	{
		String s;
		// e.g. 3725 gives 3725/3600 = 1 hour, remainder 125 = 2 minutes 5 seconds, so "1小时2分5秒";
		// 125 alone gives "2分5秒". Negative values fall into this first branch.
		if(second < 60 )
		{
			s = second +"秒";
		}
		else
		if(60 <= second && second < 3600 )//between 60s ,1h
		{
			long munite = second / 60;
			long sec = second % 60;
			s = munite +"分"+sec+"秒";
		}
		else//>= 1h
		{
			long hours = second / 3600;
			long over_munite = second % 3600;
			long munite = over_munite / 60;
			long sec = over_munite % 60;
			s = hours +"小时"+ munite +"分"+ sec + "秒";
		}
		return s;
	}
}
