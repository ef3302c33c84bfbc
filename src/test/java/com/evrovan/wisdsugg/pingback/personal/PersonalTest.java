/*
 * Tests the personal pingback parser and the personal per-abtestid statistics job on a local
 * runner. The parser test feeds raw log lines. The statistics tests feed parsed records built by
 * rec, which have the same 18 tab-separated fields as the parser's output lines. run writes the
 * input, runs the Tool with input folder, output folder and 1, asserts exit 0 and returns the
 * output lines as a list string.
 */
package com.evrovan.wisdsugg.pingback.personal;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class PersonalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared log prefix up to the query string of the gif request.
	 */
	private static final String GET = "1.2.3.4 - - [02/Sep/2013:23:55:12 +0800] GET /smartinfo.gif?";

	/** A parsed record of abtestid 3 (version 7.0.0.9553, mw 3, esp "ab", py "c", asp "-"). */
	private static String rec(String yyid, int type, String trigger, int clickPos, int clickType, String types) {
		// The trailing tab gives each record an empty last field, as in the parser's own output
		// lines.
		return yyid + "\t3\t" + type + "\t" + trigger + "\t" + clickPos + "\t" + clickType + "\t" + types
				+ "\t-\t-\t-\tab\tc\t-\t7.0.0.9553\t3\t1.2.3.4\tt\t";
	}

	private String run(org.apache.hadoop.util.Tool job, String... lines) throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/p.txt", lines);
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(job, new String[] { in.getParent(), out.getPath(), "1" }));
		return JobFiles.read(out).toString();
	}

	@Test
	public void parserWritesPersonalRecordsOfShowsClicksAndErrors() throws Exception {
		// The type=3 line yields no record. The type=1 line, which lacks cl, py, esp and kw, gets
		// - placeholders, click position -1 and click type 0.
		assertEquals(Arrays.asList(
				"AB12\t2\t2\t1\t2\t5\t0-5-6-\t102\t9999-[\"1;0,5,6\"]\t-\t你\tab\t-\t7.0.0.9553\t3\t1.2.3.4\t02/Sep/2013:23:55:12\t",
				"AB1F\t15\t1\t-\t-1\t0\t\t-\t-\t-\t-\t-\t-\t7.0.0.9553\t3\t1.2.3.4\t02/Sep/2013:23:55:12\t").toString(),
				run(new PersonalPingbackParser(),
						GET + "type=2&cl=102&h=AB12&v=7.0.0.9553&mw=3&py=ab&esp=%C4%E3&kw=9999-[\"1;0,5,6\"] HTTP/1.0 \"200\"",
						GET + "type=1&h=AB1F&v=7.0.0.9553&mw=3 HTTP/1.0 \"200\"",
						GET + "type=3&h=AB13&v=7.0.0.9553&mw=3 HTTP/1.0 \"200\""));
	}

	@Test
	public void abtestStatSumsPersonalAndAllRecordsPerAbtestid() throws Exception {
		// The replace changes only the third record's mw field from 3 to 2; its abtestid stays 3.
		// The 1.000000 fields are ratios of 1 to 1 written with six decimals.
		assertEquals("[3\t1\t1\t0\t1.000000\t1\t1\t0\t1.000000\t1\t0\t1\t0\t1\t3.000000\t4.000000\t3.000000\t4.000000]",
				run(new PersonalAbtestStat(), rec("Y1", 1, "1", -1, 0, "6-"), rec("Y1", 2, "1", 3, 6, "6-"),
						rec("Y2", 1, "1", -1, 0, "6-").replace("\t3\t1.2.3.4", "\t2\t1.2.3.4")));
	}

	/**
	 * Ratios here are rounded to six decimals, for example 0.666667 for the 2 and 3 in the fields
	 * before it.
	 */
	@Test
	public void abtestStatRecordWithoutTriggerIsNotPersonal() throws Exception {
		// Before the mend a record without a trigger took the trigger of the record before it.
		assertEquals("[3\t1\t1\t0\t1.000000\t2\t3\t0\t0.666667\t3\t1\t0\t1\t1\t2.000000\t4.000000\t1.500000\t4.000000]",
				run(new PersonalAbtestStat(), rec("Y1", 1, "1", -1, 0, "0-5-6-"), rec("Y2", 1, "-", -1, 0, ""),
						rec("Y3", 1, "-", -1, 0, ""), rec("Y1", 2, "1", 2, 5, "0-5-6-"), rec("Y2", 2, "-", 1, 0, "5-5-")));
	}
}
