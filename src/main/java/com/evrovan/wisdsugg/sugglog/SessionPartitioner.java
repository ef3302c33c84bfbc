/*
 * Splits one user's records into sessions by time gaps and stamps each record with a session id.
 * parseSession sorts SessionItem objects by datetime, cuts wherever consecutive records are more
 * than one minute apart, reorders each session by iid, and assigns an id built by Md5.encrypt2str
 * from the first record's yyid and value. The two comparators supply those orders, and main runs
 * the method on sample records and prints the result.
 */
package com.evrovan.wisdsugg.sugglog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SessionPartitioner {
	
	public static class DateTimeComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			SessionItem item1 =(SessionItem)obj1;
			SessionItem item2 =(SessionItem)obj2;
			
			return item1.datetime.compareTo(item2.datetime);
		}
	}
	
	public static class IidComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			SessionItem item1 =(SessionItem)obj1;
			SessionItem item2 =(SessionItem)obj2;
			
			if (item1.iid > item2.iid) {
				return 1;
			} else if (item1.iid == item2.iid) {
				return 0;
			} else {
				return -1;
			}
		}
	}
	
	public static String getSessionID() {
		String date = "";
		
		return date;
	}
	
	/**
	 * 1. sort by datetime
	 * 2. start a new session where the gap to the next item is more than one minute
	 * 3. sort each session by iid
	 * 4. session id is the md5 of yyid and value of the session's first item
	 */
	public static ArrayList<SessionItem> parseSession(ArrayList<SessionItem> items) {
		// new_items collects finished sessions in order, while tmp_items holds the session being
		// built.
		ArrayList<SessionItem> new_items = new ArrayList<SessionItem>();
		ArrayList<SessionItem> tmp_items = new ArrayList<SessionItem>();
		
		// get comparator by datetime and iid
		DateTimeComparator datecomp = new DateTimeComparator();
		IidComparator iidcomp = new IidComparator();

		// first sort by datetime
		Collections.sort(items, datecomp);
		
		Date thisDate = null;
		Date nextDate = null;
		// Stops one short so i+1 stays valid, and the last record is added after the loop; items
		// must not be empty, since that step reads the last element unconditionally.
		for (int i=0; i<items.size()-1; i++) {
			thisDate = items.get(i).datetime;
			nextDate = items.get(i+1).datetime;
			// Each record joins the current session before the gap check, so a cut starts the next
			// session at record i+1; the gap must exceed 60000 ms, so exactly one minute keeps the
			// session, and a session can span far longer if every step is within a minute.
			tmp_items.add(items.get(i));

			// if more than one minute, change sessionid
			if (nextDate.getTime() - thisDate.getTime() > 1*60*1000) {
				// get sessionid
				if (tmp_items.size() > 0 ) {
					// sort by iid
					Collections.sort(tmp_items, iidcomp);
					
					// The id comes from the session's lowest-iid record, since the session was
					// just sorted by iid.
					String sid = Md5.encrypt2str(tmp_items.get(0).getYYID() + tmp_items.get(0).getValue());
					for (SessionItem item : tmp_items) {
						item.sessionid = sid;
						new_items.add(item);
					}
				}
				
				for (int j=0; j<new_items.size(); j++) {
					SessionItem item = new_items.get(j);
					System.out.println("new_step 1: " + item.sessionid + "\t" + item.getYYID() + "\t" + item.getValue());
				}
				
				// Clearing starts the next session empty; the records already moved stay
				// referenced by new_items.
				tmp_items.clear();
			}
		}
		
		// Closes the final session, which the loop never cuts because no record follows it.
		tmp_items.add(items.get(items.size()-1));
		if (tmp_items.size() > 0) {
			// sort by iid
			Collections.sort(tmp_items, iidcomp);
			
			String sid = Md5.encrypt2str(tmp_items.get(0).getYYID() + tmp_items.get(0).getValue());
			for (SessionItem item : tmp_items) {
				item.sessionid = sid;
				new_items.add(item);
			}
			
			for (int i=0; i<tmp_items.size(); i++) {
				SessionItem item = tmp_items.get(i);
				System.out.println("new_step 2: " + item.getSessionID() + "\t" + item.getYYID() + "\t" + item.getValue());
			}
		}
 
		for (int i=0; i<new_items.size(); i++) {
			SessionItem item = new_items.get(i);
			System.out.println("new : " + item.getSessionID() + "\t" + item.getYYID() + "\t" + item.getValue());
		}
		
		// Holds the same SessionItem objects as the input, each with sessionid set, ordered by
		// session start time and by iid within a session.
		return new_items;
	}
	
	public static void main(String[] args) {
		ArrayList<SessionItem> list = new ArrayList<SessionItem>();
		list.add(new SessionItem("000", "20131016 14:44:10\t25\t开关量输出型j   0   0   0   开关量输出型就"));
		list.add(new SessionItem("000", "20131016 14:44:10\t26\t开关量输出型ji  0   0   0   开关量输出型级"));
		list.add(new SessionItem("000", "20131016 14:44:11\t27\t开关量输出型jie 0   0   0   开关量输出型接"));
		list.add(new SessionItem("000", "20131016 14:44:11\t28\t开关量输出型jieq    0   0   0   开关量输出型借钱"));
		list.add(new SessionItem("000", "20131016 14:44:11\t29\t开关量输出型jieqi   0   0   0   开关量输出型解气"));
		list.add(new SessionItem("000", "20131016 14:44:05\t11\t开关lian    0   0   0   开关量"));
		list.add(new SessionItem("000", "20131016 12:41:54\t12\t全峰kua 0   0   0   全峰快递"));
		list.add(new SessionItem("000", "20131016 14:44:05\t10\t开关lia 0   0   0   开关量"));
		list.add(new SessionItem("000", "20131016 12:41:54\t11\t全峰ku  0   0   0   全峰快递"));
		list.add(new SessionItem("000", "20131016 14:44:06\t15\t开关量sh    0   0   0   开关量输入"));
		list.add(new SessionItem("000", "20131016 12:41:54\t16\t全峰快递    1   0   0   全峰快递"));
		list.add(new SessionItem("000", "20131016 14:44:10\t24\t开关量输出xing  0   0   0   开关量输出型"));
		list.add(new SessionItem("000", "20131016 14:44:06\t14\t开关量s 0   0   0   开关量输入"));
		list.add(new SessionItem("000", "20131016 12:41:54\t15\t全峰kuaidi  0   0   0   全峰快递"));
		list.add(new SessionItem("000", "20131016 14:44:05\t12\t开关liang   0   0   0   开关量"));
		list.add(new SessionItem("000", "20131016 12:41:54\t13\t全峰kuai    0   0   0   全峰快递"));
		list.add(new SessionItem("000", "20131016 14:44:06\t13\t开关量  1   0   0   开关量"));
		list.add(new SessionItem("000", "20131016 12:41:54\t14\t全峰kuaid   0   0   0   全峰快递"));
		list.add(new SessionItem("000", "20131016 12:41:51\t1\tq   0   0   0   qq空间"));
		list.add(new SessionItem("000", "20131016 14:44:03\t1\tka  0   0   0   康熙来了"));
		list.add(new SessionItem("000", "20131016 12:41:53\t10\t全峰k   0   0   0   全峰快递"));
		
		// Here the records from 12:41:51 to 12:41:54 and those from 14:44:03 to 14:44:11 are about
		// two hours apart and form two sessions; the first is ordered by iid 1, 10, 11 up to 16
		// and takes its id from the iid 1 record.
		list = SessionPartitioner.parseSession(list);
		for(int i=0; i<list.size(); i++) {
			SessionItem item = list.get(i);
			System.out.println("new : " + item.getSessionID() + "\t" + item.getYYID() + "\t" + item.getValue());
		}
	}
}
