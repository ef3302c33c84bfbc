/*
 * Loads one day's statistics into MySQL. It merges that day's .stat and .act files from the
 * configured local data path into a .merg file keyed by abtestid. It then runs the mysql
 * command-line client twice: first to delete that date's rows from the configured table, then to
 * load the merged file with the date column set. main takes a configuration file and an optional
 * date string; with only the file, it uses the current time.
 */
package com.evrovan.wisdsugg.pingback;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class WriteIntoDatabase {

	private Date date;
	private Configuration conf;

	public WriteIntoDatabase(Date date, Configuration conf) {
		this.date = date;
		this.conf = conf;
	}

	/**
	 * Joins stat rows (6 columns) and active-user rows (2 columns) on abtestid; lines with other
	 * column counts are skipped. An unreadable input prints a stack trace and the merge goes on
	 * with what was read. An output file that cannot be written throws, so nothing is loaded.
	 * Output order follows the HashMap, so it is unspecified.
	 */
	public void mergeFileByAbtestid(String inputFile1, String inputFile2,
			String outputFile) throws IOException {
		HashMap<String, StatEntry> map = new HashMap<String, StatEntry>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(inputFile1));
			String line = br.readLine();
			while (line != null) {
				String[] tokens = line.trim().split("\t");
				if (tokens.length != 6) {
					line = br.readLine();
					continue;
				}
				String abtestid = tokens[0];
				// The first six-column row for an abtestid wins, and later rows with the same id
				// are ignored.
				if (!map.containsKey(abtestid)) {
					StatEntry entry = new StatEntry(line.trim());
					map.put(abtestid, entry);
				}
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(inputFile2));
			String line = br.readLine();
			while (line != null) {
				String[] tokens = line.trim().split("\t");
				if (tokens.length != 2) {
					line = br.readLine();
					continue;
				}
				String abtestid = tokens[0];
				String active_user_num = tokens[1];
				// An id found only in the active-user file gets a two-column entry, so its row
				// carries five empty stat columns: "7\t120" is written as "7\t\t\t\t\t\t120".
				if (!map.containsKey(abtestid)) {
					StatEntry entry = new StatEntry(line.trim());
					map.put(abtestid, entry);
				} else {
					StatEntry entry = map.get(abtestid);
					// A later active-user line for the same id overwrites the earlier count.
					entry.active_user_num = active_user_num;
					map.remove(abtestid);
					map.put(abtestid, entry);
				}
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outputFile)), true);
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String k = it.next();
				// Each row has seven tab-separated columns, in the order that the load statement
				// lists them.
				pw.println(map.get(k).toString());
			}
			pw.flush();
			pw.close();
			// PrintWriter does not throw on write errors, so checkError is the only signal that
			// the file is incomplete.
			if (pw.checkError())
				throw new IOException("cannot write " + outputFile);
		} catch (Exception e) {
			throw e;
		}
	}

	public void work() {
		try {
			// One date string names all three files and fills the date column, so the files and
			// the table rows line up.
			String strDatedd = DateFormatter.dfdd.format(this.date);

			String dataFile = this.conf.localDataPath + strDatedd
					+ ".stat";
			String activeUserFile = this.conf.localDataPath + strDatedd
					+ ".act";
			String mergedFile = this.conf.localDataPath + strDatedd
					+ ".merg";

			mergeFileByAbtestid(dataFile, activeUserFile, mergedFile);

			// Deleting the date's rows before the load means a second run for the same date
			// replaces those rows instead of adding to them.
			String sql = "use " + this.conf.mysqlDataBase + "; delete from "
					+ this.conf.mysqlTable + " where date = '" + strDatedd
					+ "'";

			ProcessBuilder processBuilder = new ProcessBuilder("mysql", "-h",
					conf.mysqlIpAddress, "-u", "root", "-pPASSWORD_PLACEHOLDER", "-e", sql);
			// The echoed command shows the -p argument masked.
			System.out.println("mysql\t-h\t" + conf.mysqlIpAddress + "\t-u\troot\t-p******\t-e\t" + sql);
			Process mysqlp = processBuilder.start();
			// waitFor blocks until the client exits. The exit code is only printed, so the load
			// below runs even if the delete failed.
			int ret = mysqlp.waitFor();
			System.out.println("ret : " + ret);

			// "local infile" makes the client read the merged file from this machine. The column
			// list matches the seven columns of each merged row, and date is set from the same
			// date string.
			sql = "use " + this.conf.mysqlDataBase + "; load data local infile '"
					+ mergedFile + "' into table " + this.conf.mysqlTable
					+ " (abtestid, click_num, show_num, error_num, ctr, show_user_num, active_user_num) set date = '" + strDatedd
					+ "'";
			processBuilder = new ProcessBuilder("mysql", "-h",
					conf.mysqlIpAddress, "-u", "root", "-pPASSWORD_PLACEHOLDER", "-e", sql);
			System.out.println("mysql\t-h\t" + conf.mysqlIpAddress + "\t-u\troot\t-p******\t-e\t" + sql);
			mysqlp = processBuilder.start();
			ret = mysqlp.waitFor();
			System.out.println("ret : " + ret);

		} catch (Exception e) {
			System.out.println(new Date().toString() + "\texception");
			e.printStackTrace(System.out);
		}
	}

	public static void main(String[] args) {
		Configuration conf = new Configuration();
		// With one argument the current time picks the files; with two, the second argument does.
		// Any other count does nothing.
		if (args.length == 1) {
			try {
				String confFileName = args[0];
				conf.loadConf(confFileName);
				System.out.println("conf : " + confFileName);
				Calendar cal = Calendar.getInstance();
				Date date = cal.getTime();
				WriteIntoDatabase calc = new WriteIntoDatabase(date, conf);
				calc.work();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		} else if (args.length == 2) {
			try {
				String confFileName = args[0];
				conf.loadConf(confFileName);
				String startTime = args[1];
				System.out.println("conf : " + confFileName);
				System.out.println("start_time : " + startTime);
				// The date must match the format that work uses to build file names, because the
				// same formatter parses it here.
				Date date = DateFormatter.dfdd.parse(startTime);
				WriteIntoDatabase calc = new WriteIntoDatabase(date, conf);
				calc.work();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

}
