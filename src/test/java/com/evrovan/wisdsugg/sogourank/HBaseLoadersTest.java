/*
 * Starts one in-process ZooKeeper and HBase for the whole class, builds the table once with
 * BuildTable, then runs each loader job against it. Rows are read back as sorted
 * family:qualifier=value strings. Each test writes distinct row keys (Y1 to Y4, or the hamster
 * log's id, yyid and suv), so cells left by one test never appear in another's row.
 */
package com.evrovan.wisdsugg.sogourank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;
import com.evrovan.wisdsugg.hamsterlog.HamsterLogParser;
import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.utilapps.BuildTable;

/** The HBase loaders against one in-process HBase: BuildTable makes the table, each writer job fills it. */
public class HBaseLoadersTest {
	/**
	 * Namespaced table name; BuildTable creates it and each loader gets it as its first argument.
	 */
	private static final String TABLE = "lingxi:changsou";
	/**
	 * Four 32-character row keys that differ only in the last digit, one set per test.
	 */
	private static final String Y1 = "0123456789abcdef0123456789abcde1";
	private static final String Y2 = "0123456789abcdef0123456789abcde2";
	private static final String Y3 = "0123456789abcdef0123456789abcde3";
	private static final String Y4 = "0123456789abcdef0123456789abcde4";

	/**
	 * Shared by every test: started in the class setup and stopped after the last test.
	 */
	private static HBaseTestingUtility hbase;
	/** A job's settings: only the client settings of the mini cluster, the rest local. */
	private static Configuration conf;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startHBaseAndBuildTable() throws Exception {
		hbase = new HBaseTestingUtility();
		// ZooKeeper comes up before HBase, which registers with it on start.
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster();
		conf = new Configuration();
		// Copying just the quorum and client port points the jobs at this HBase, while file
		// systems and job running keep the local defaults.
		for (String name : new String[] { HConstants.ZOOKEEPER_QUORUM, HConstants.ZOOKEEPER_CLIENT_PORT })
			conf.set(name, hbase.getConfiguration().get(name));
		// Built once for the class, so a failure here fails every test.
		assertEquals(0, ToolRunner.run(conf, new BuildTable(), new String[0]));
	}

	@AfterClass
	public static void stopHBase() throws Exception {
		// Shutdown runs in the reverse order of startup: HBase first, then ZooKeeper.
		hbase.shutdownMiniHBaseCluster();
		hbase.shutdownMiniZKCluster();
	}

	/** The cells of a row of the table, as "qualifier=value", sorted. */
	private static List<String> cells(String row) throws Exception {
		List<String> cells = new ArrayList<String>();
		// A table handle for each read, closed afterwards; the connection belongs to the testing
		// utility and stays open.
		Table table = hbase.getConnection().getTable(TableName.valueOf(TABLE));
		for (Cell c : table.get(new Get(Bytes.toBytes(row))).rawCells())
			cells.add(Bytes.toString(CellUtil.cloneFamily(c)) + ":" + Bytes.toString(CellUtil.cloneQualifier(c)) + "="
					+ Bytes.toString(CellUtil.cloneValue(c)));
		table.close();
		// Sorting the strings fixes the order the expected lists rely on.
		Collections.sort(cells);
		return cells;
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	@Test
	public void buildTableMakesChangsouWithFamilyAt() throws Exception {
		ColumnFamilyDescriptor at = hbase.getAdmin().getDescriptor(TableName.valueOf(TABLE)).getColumnFamily(Bytes.toBytes("at"));
		// BuildTable must give family at three versions per cell and LZ4 compression.
		assertEquals(3, at.getMaxVersions());
		assertEquals(Compression.Algorithm.LZ4, at.getCompressionType());
	}

	@Test
	public void changsouHourToHbaseAggregatesAGroup() throws Exception {
		Date now = new Date();
		// The input folder is named for the current hour, so the job's age-based score sees an
		// hour count near zero.
		String hour = format("yyyyMMddHH", now);
		// Y1's two lines reach the reducer under two keys ("Y1 " is trimmed there) of one group.
		JobFiles.write(tmp.getRoot(), "hour/T/" + format("yyyyMM", now) + "/" + format("yyyyMMdd", now) + "/" + hour + "/part",
				Y1 + "\tFoo\t1", Y1 + " \tfoo\t2", Y2 + "\tbar\t3");
		// The hour count is taken before and after the job. If the clock crosses an hour boundary
		// during the run, assumeTrue skips the test instead of failing it, since the expected
		// score depends on that count.
		int before = DateUtil.hoursBeforeNow(hour);
		assertEquals(0, ToolRunner.run(conf, new ChangsouHourToHbase(), new String[] { TABLE, "1", tmp.getRoot() + "/hour/T" }));
		assumeTrue(before == DateUtil.hoursBeforeNow(hour));
		// The score adds (100 - (hours before now - 1)) * 10 to the frequency.
		double add = (100 - (before - 1)) * 10;
		// The qualifier is the folder name T, a tab and the hour, and the value is the lower-cased
		// query, a tab and the score. If before is 0, add is (100 - (0 - 1)) * 10 = 1010, so Y1's
		// cell holds foo with 1 + 1010 + 2 + 1010 = 2023.0 and Y2's holds bar with 3 + 1010 =
		// 1013.0.
		assertEquals(Arrays.asList("at:T\t" + hour + "=foo\t" + (1 + add + 2 + add)), cells(Y1));
		assertEquals(Arrays.asList("at:T\t" + hour + "=bar\t" + (3 + add)), cells(Y2));
	}

	@Test
	public void changsouHourToHbaseJoinsTheQueriesOfAnHour() throws Exception {
		Date now = new Date();
		String hour = format("yyyyMMddHH", now);
		JobFiles.write(tmp.getRoot(), "hour/T/" + format("yyyyMM", now) + "/" + format("yyyyMMdd", now) + "/" + hour + "/part",
				Y4 + "\tfoo\t1", Y4 + "\tbar\t2");
		int before = DateUtil.hoursBeforeNow(hour);
		assertEquals(0, ToolRunner.run(conf, new ChangsouHourToHbase(), new String[] { TABLE, "1", tmp.getRoot() + "/hour/T" }));
		assumeTrue(before == DateUtil.hoursBeforeNow(hour));
		double add = (100 - (before - 1)) * 10;
		// Both queries of one yyid share one cell, bar first and foo second, each followed by a
		// tab and its score.
		assertEquals(Arrays.asList("at:T\t" + hour + "=bar\t" + (2 + add) + "\tfoo\t" + (1 + add)), cells(Y4));
	}

	@Test
	public void changsouToHbaseJoinsTheQueriesOfADay() throws Exception {
		Date now = new Date();
		String day = format("yyyyMMdd", now);
		// The day folder itself is passed, while the hour tests pass the root T above the month
		// folders.
		File dir = JobFiles.write(tmp.getRoot(), "day/D/" + format("yyyyMM", now) + "/" + day + "/part",
				Y3 + "\tfoo\t2", Y3 + "\tFoo\t3", Y3 + "\tbar\t1").getParentFile();
		assertEquals(0, ToolRunner.run(conf, new ChangsouToHbase(), new String[] { TABLE, "1", dir.getPath() }));
		// foo and Foo merge into foo with 2 + 3 = 5.0. A \001 character separates each query from
		// its score, and a tab separates the entries.
		assertEquals(Arrays.asList("at:D\t" + day + "=bar\0011.0\tfoo\0015.0"), cells(Y3));
	}

	@Test
	public void hamsterLogParserWritesEachRequestUnderItsIdOrYyidAndSuv() throws Exception {
		// Lines belong together by the number after the timestamp. Request 11 carries an id, so
		// its cells go under the row ID1. Request 12 has an empty id, so its cells go under both
		// the yyid and the suv from its conversion line.
		File in = JobFiles.write(tmp.getRoot(), "hamster/log",
				"[INFO]  [2016-11-01 10:00:00] 11 url:/nav?id=ID1&m=cb",
				"[INFO]  [2016-11-01 10:00:00] 11 reply=cb({\"eles\":[1]});",
				"[INFO]  [2016-11-01 10:00:05] 12 url:/nav?id=&m=cb&sr=2",
				"[INFO]  [2016-11-01 10:00:05] 12 qq daohang, qqid=q, suv=S1, yyid=YY1",
				"[INFO]  [2016-11-01 10:00:05] 12 reply=cb({\"eles\":[2]});");
		assertEquals(0, ToolRunner.run(conf, new HamsterLogParser(), new String[] { TABLE, "1", in.getPath() }));
		// Each qualifier joins the kind of line with the bracketed timestamp. req_url keeps the
		// text after the question mark, and result keeps the eles array.
		assertEquals(Arrays.asList("at:req_url 2016-11-01 10:00:00=id=ID1&m=cb", "at:result 2016-11-01 10:00:00=[1]"), cells("ID1"));
		List<String> request = Arrays.asList("at:conver_yyid 2016-11-01 10:00:05=qqid=q, suv=S1, yyid=YY1",
				"at:req_url 2016-11-01 10:00:05=id=&m=cb&sr=2", "at:result 2016-11-01 10:00:05=[2]");
		// Both rows of request 12 get the same three cells, the conver_yyid cell holding the
		// conversion line after its leading words.
		assertEquals(request, cells("YY1"));
		assertEquals(request, cells("S1"));
	}
}
