/*
 * Replaces one day's rows in the MySQL stat table with a local .stat file by running the mysql
 * command-line client twice: first deleting rows for that date, then bulk-loading the file and
 * stamping each row with the date. main loads a Configuration from the file named in args[0] and
 * uses today's date, or the date parsed from args[1]; other argument counts do nothing.
 */
package com.evrovan.wisdsugg.pingback.personal;

import com.evrovan.wisdsugg.pingback.DateFormatter;

import java.util.Calendar;
import java.util.Date;

public class WritePersonalInfoIntoDatabase {

	private Date date;
	private Configuration conf;
	
	public WritePersonalInfoIntoDatabase(Date date, Configuration conf) {
		this.date = date;
		this.conf = conf;
	}
	
	public void work() {
		try {
			String strDatedd = DateFormatter.dfdd.format(date);
			// The file name is localDataPath followed directly by the formatted date, so the
			// configured path needs its trailing separator, as the default has.
			String dataFile = conf.localDataPath + strDatedd + ".stat";
			
			String sql = "use " + conf.mysqlDataBase  + "; " +
			             "delete from " + conf.mysqlTable + " where date = '" + strDatedd + "'";
			
			System.out.println("SQL : " + sql);
			ProcessBuilder processBuilder = new ProcessBuilder("mysql", "-h", conf.mysqlIpAddress, "-u", "root", "-pMYSQL_PASSWORD", "-e", sql);
			Process mysqlp = processBuilder.start();
			// Exit codes are only printed; the load below runs whatever the delete returned.
			int ret = mysqlp.waitFor();
			System.out.println("ret : " + ret);
			
			// The column list matches the key plus 17 values written by PersonalAbtestStat's
			// reducer, in order; date is not in the file and is filled by the set clause.
			sql = "use " + conf.mysqlDataBase + "; " +
		          "load data local infile '" + dataFile + "' into table " + conf.mysqlTable + " (" +
			      "abtestid, personal_click_num, personal_show_num, personal_error_num, personal_ctr, " +
			      "click_num, show_num, error_num, all_ctr," +
			      "show_user_num, history_personal_click_sum, topic_personal_click_sum, " +
			      "history_personal_return_sum, topic_personal_return_sum," +
			      "personal_avg_click_pos, personal_avg_input_length, avg_click_pos, avg_input_length" +
			      ") set date = '" + strDatedd + "'";
			
			System.out.println("SQL : " + sql);
			processBuilder = new ProcessBuilder("mysql", "-h", conf.mysqlIpAddress, "-u", "root", "-pMYSQL_PASSWORD", "-e", sql);
			mysqlp = processBuilder.start();
			ret = mysqlp.waitFor();
			System.out.println("ret : " + ret);
		} catch (Exception e) {
			System.out.println((new Date()).toString() + "\texception");
			e.printStackTrace(System.out);
		}
	}

	public static void main(String[] args) {		
		Configuration conf = new Configuration();
		if (args.length == 1) {
			try {
				String confFileName =  args[0];
				conf.loadConf(confFileName);	
				
				System.out.println("conf : " + confFileName);
				
				Calendar cal = Calendar.getInstance();
				Date date = cal.getTime();
				WritePersonalInfoIntoDatabase calc = new WritePersonalInfoIntoDatabase(date, conf);
				calc.work();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		} else if (args.length == 2) {
			try {
				String confFileName =  args[0];
				conf.loadConf(confFileName);	
				
				String startTime = args[1];
				
				System.out.println("conf : " + confFileName);
				System.out.println("start_time : " + startTime);
				
				Date date = DateFormatter.dfdd.parse(startTime);
				WritePersonalInfoIntoDatabase calc = new WritePersonalInfoIntoDatabase(date, conf);
				calc.work();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		} 
	}

}
