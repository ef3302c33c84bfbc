/*
 * Date helpers for compact yyyyMMddHH and yyyyMMdd strings: hour and day differences between two
 * stamps or against the current clock, extraction of one path segment after a prefix, and printing
 * of an exponentially decayed score series. Parse failures return -1 instead of throwing.
 */
package com.evrovan.wisdsugg.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	public static String getHourStrFromPath(String path,String pathPrefix,int hourFieldNum){
		String hour_str=null;
		// If pathPrefix is absent, pos is -1 and the substring starts at pathPrefix.length()-1.
		// Example: path "/x/uigs/201610/20161025/12/f" with prefix "/x/uigs/" and field 2 gives
		// "12"; a field past the last segment gives null.
		int pos = path.indexOf(pathPrefix);
		String subpath = path.substring(pos + pathPrefix.length());
		String tokens[] = subpath.split("/");
		if(hourFieldNum<tokens.length){
			hour_str = tokens[hourFieldNum];
		}
       return hour_str;
	}
	/**
	 * dateStr:yyyyMMddHH
	 * 
	 */
	public static int getHoursBetween(String dateStr1,String dateStr2){
		try {
			// 设置小时日期格式
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMddHH");
			Date date1 = myFormatter.parse(dateStr1);
			Date date2 = myFormatter.parse(dateStr2);

			Calendar d1 = Calendar.getInstance();
			d1.setTime(date1);

			Calendar d2 = Calendar.getInstance();
			d2.setTime(date2);

			// Each instant is floored to whole hours before subtracting, so "2016102508" to
			// "2016102510" gives 2.
			int hours = (int) (d2.getTimeInMillis() / (3600 * 1000) - d1
					.getTimeInMillis() / (3600 * 1000));
			return hours;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
	}
	
	public static int hoursBeforeNow(String dateStr) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
		Date now = new Date();
		String today = df.format(now.getTime());
		return getHoursBetween(dateStr,today);
	}
	
	/**
	 * dateStr 必须是yyyyMMdd格式
	 * 
	 * */
	public static int getDaysBetween(String dateStr1,String dateStr2){
		try {
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
			Date date1 = myFormatter.parse(dateStr1);
			Date date2 = myFormatter.parse(dateStr2);

			Calendar d1 = Calendar.getInstance();
			d1.setTime(date1);
			Calendar d2 = Calendar.getInstance();
			d2.setTime(date2);
			if (d1.after(d2)) {
				return -1;
			}
			// The day-of-year difference is corrected by adding the length of each year from d1's
			// year up to y2: "20151231" to "20160101" starts at 1-365 = -364, then adds 365 for
			// 2015, giving 1.
			int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
			int y2 = d2.get(Calendar.YEAR);
			if (d1.get(Calendar.YEAR) != y2) {
				d1 = (Calendar) d1.clone();
				do {
					days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);// 得到当年的实际天数
					d1.add(Calendar.YEAR, 1);
				} while (d1.get(Calendar.YEAR) != y2);
			}
			return days;

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

	}
	
	public static int daysBeforeToday(String dateStr){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		String today = df.format(cal.getTime());
		return getDaysBetween(dateStr,today);
	}
	
	public static void showLog(String day_str,int val,int count){
		int days = daysBeforeToday(day_str);
		
		// Starts one day nearer than daysBeforeToday; each printed value is
		// 100*(1+0.1*val)*e^(-0.2*days), so val 1 at days 0 prints 110.0. Nothing prints when days
		// already reaches count.
		days-=1;
		for(;days<count;days++){
			double freq=1.0+0.1*val;
			double freqDecayed = 100.0*freq * Math.pow(Math.E, -0.2 * days);
			System.out.println(freqDecayed);
		}
	}
	public static void main(String[] args) {
		String[] paths={"20160822"};
		int[] val={1};
		double fen=0;
		for(int i=0;i<paths.length;i++){
			int days = daysBeforeToday(paths[i]);
			days-=2;
			double freq=val[i];
			double freqDecayed = 100.0*freq * Math.pow(Math.E, -0.05 * days);
			fen+=freqDecayed;
		}
		
		showLog("20161025",1,30);
		
	}
}
