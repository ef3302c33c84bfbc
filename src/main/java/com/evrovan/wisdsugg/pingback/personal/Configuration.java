/*
 * Holds the HDFS paths, local data path and MySQL settings as public fields with built-in
 * defaults; loadConf overwrites any of them from a key=value file. WritePersonalInfoIntoDatabase
 * creates one, calls loadConf and only then reads the fields, so file values apply only if
 * loadConf runs first.
 */
package com.evrovan.wisdsugg.pingback.personal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Configuration {
	
	public String hdfsNameNode = "hdfs://namenode.example:8020";
	public String hdfsBasePath = "/user/web_nlp/analyst/pingback_personal/personal_abtest_stat/";
	public String localDataPath   = "/search/analyst/wisdom_greenbook/personal_abtest/data/";
	
	public String mysqlIpAddress = "10.12.18.20";
	public int    mysqlPort = 3306;
	public String mysqlUser = "root";
	public String mysqlPassWord = "";
	public String mysqlDataBase = "wisdom_abtest_stat";
	public String mysqlTable = "personal_abtest_info";
	
	
	/**
	 * Reads the file as GBK text. Failures are printed and swallowed, so fields keep the values
	 * set so far; a non-numeric mysql.port stops reading and leaves every later line unread.
	 */
	@SuppressWarnings("resource")
	public void loadConf(String fileName) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "gbk"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				
				// A value containing '=' yields more than two parts and the line is skipped;
				// 'key=' yields one part because split drops trailing empty strings.
				String[] keyValue = line.split("=");
				if (keyValue.length != 2) {
					continue;
				}
				
				// All spaces are removed, even inside values, so 'mysql.table = a b' stores 'ab'.
				String key       = keyValue[0].replaceAll(" ", "");
				String value     = keyValue[1].replaceAll(" ", "");
				
				if (key.length() == 0 || value.length() == 0) {
					continue;
				}
				
				if (key.equals("hdfs.name.node")) {
					this.hdfsNameNode = value;
				} else if (key.equals("hdfs.base.path")) {
					this.hdfsBasePath = value;
				} else if (key.equals("local.data.path")) {
					this.localDataPath = value;
				} else if (key.equals("mysql.ip.address")) {
					this.mysqlIpAddress = value;
				} else if (key.equals("mysql.port")) {
					this.mysqlPort = Integer.parseInt(value);
				} else if (key.equals("mysql.user")) {
					this.mysqlUser = value;
				} else if (key.equals("mysql.password")) {
					this.mysqlPassWord = value;
				} else if (key.equals("mysql.database")) {
					this.mysqlDataBase = value;
				} else if (key.equals("mysql.table")) {
					this.mysqlTable = value;
				}
			}
			
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
