/*
 * Runs the two day loaders against a live database and reads back what they stored through the
 * mysql command-line client. Each test writes the day's tab-separated input files into a temporary
 * folder and a settings file that names that folder and the target table. It then calls a loader's
 * main with the settings path and the day, and compares the selected rows with the expected list.
 */
package com.evrovan.wisdsugg.pingback;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;
import com.evrovan.wisdsugg.pingback.personal.WritePersonalInfoIntoDatabase;

/**
 * The loaders against the local MariaDB with the schema of src/main/resources/mysql loaded (.ci/run
 * does both); the day 1999-01-01 is the tests' own.
 */
public class MysqlLoadersTest {
	/**
	 * A fresh folder for each test holds the day's input files, the merged file the loader leaves
	 * there and the settings file. The loader finds them because local.data.path names this
	 * folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the settings file pointing the loader at this machine, the data folder and the table. */
	private String settings(String table) throws Exception {
		return JobFiles.write(tmp.getRoot(), "loader.conf", "local.data.path=" + tmp.getRoot() + "/",
				"mysql.ip.address=localhost", "mysql.database=wisdom_abtest_stat", "mysql.table=" + table).getPath();
	}

	/** The rows the query selects, one tab-separated line a row, through the mysql client. */
	private static List<String> select(String sql) throws Exception {
		// -N drops the column-name header and -B prints tab-separated rows, so each row arrives as
		// one line in the same form as the expected strings.
		Process p = new ProcessBuilder("mysql", "-h", "localhost", "-N", "-B", "-e", sql).start();
		List<String> rows = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		for (String line; (line = reader.readLine()) != null;)
			rows.add(line);
		// Reading all output before waiting keeps the client from blocking on a full pipe. A
		// non-zero exit, such as from an SQL error, fails the test.
		assertEquals(0, p.waitFor());
		return rows;
	}

	@Test
	public void writeIntoDatabaseLoadsTheMergedDayOnce() throws Exception {
		// Abtestid 0 is in both files, abtestid 1 only in the stat file and abtestid 2 only in the
		// act file.
		JobFiles.write(tmp.getRoot(), "19990101.stat", "0\t3\t120\t1\t0.025000\t40", "1\t0\t5\t0\t0.000000\t2");
		JobFiles.write(tmp.getRoot(), "19990101.act", "0\t55", "2\t7");
		String[] args = { settings("abtest_info"), "19990101" };
		WriteIntoDatabase.main(args);
		// Loading the same day twice must replace the day's rows, not add to them: three rows
		// after two runs show the day is stored once.
		WriteIntoDatabase.main(args);
		// Each row joins the six stat fields with the act count. Abtestid 1 has no act line and
		// gets 0; abtestid 2 has only an act line and gets zeros for the stat fields. 0.025000
		// reads back as 0.025 from the numeric column.
		assertEquals(Arrays.asList("0\t3\t120\t1\t0.025\t40\t55\t1999-01-01", "1\t0\t5\t0\t0\t2\t0\t1999-01-01",
				"2\t0\t0\t0\t0\t0\t7\t1999-01-01"),
				select("select * from wisdom_abtest_stat.abtest_info where date = '19990101' order by abtestid"));
	}

	@Test
	public void writeIntoDatabaseKeepsTheDayWhenTheMergedFileCannotBeWritten() throws Exception {
		JobFiles.write(tmp.getRoot(), "19990101.stat", "0\t3\t120\t1\t0.025000\t40");
		JobFiles.write(tmp.getRoot(), "19990101.act", "0\t55");
		String[] args = { settings("abtest_info"), "19990101" };
		WriteIntoDatabase.main(args);
		File merged = new File(tmp.getRoot(), "19990101.merg");
		// A directory of the same name in place of the merged file makes writing it fail on the
		// second run. The assertion shows the rows of the first run survive that failure.
		merged.delete();
		merged.mkdir();
		WriteIntoDatabase.main(args);
		assertEquals(Arrays.asList("0\t3\t120\t1\t0.025\t40\t55\t1999-01-01"),
				select("select * from wisdom_abtest_stat.abtest_info where date = '19990101'"));
	}

	@Test
	public void writePersonalInfoIntoDatabaseLoadsTheDayOnce() throws Exception {
		JobFiles.write(tmp.getRoot(), "19990101.stat",
				"4\t2\t10\t0\t0.200000\t3\t120\t1\t0.025000\t40\t1\t1\t2\t3\t1.500000\t4.000000\t2.000000\t5.000000");
		String[] args = { settings("personal_abtest_info"), "19990101" };
		WritePersonalInfoIntoDatabase.main(args);
		// As above, the second run must leave exactly one row for the day.
		WritePersonalInfoIntoDatabase.main(args);
		assertEquals(Arrays.asList("4\t2\t10\t0\t0.2\t3\t120\t1\t0.025\t40\t1\t1\t2\t3\t1.5\t4\t2\t5\t1999-01-01"),
				select("select * from wisdom_abtest_stat.personal_abtest_info where date = '19990101'"));
	}
}
