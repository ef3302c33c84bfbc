/*
 * Feeds a small request log to the hamsterlog jobs; its lines are tied together by a request id
 * such as p1 or p2. The Hadoop jobs run through ToolRunner and are checked by their part files.
 * HamsterLogItem runs through its main in the temporary folder and is checked by the c.txt it
 * leaves there.
 */
package com.evrovan.wisdsugg.hamsterlog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class HamsterLogJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two requests: p1 without an id (its yyid and suv come from the daohang line), p2 with id D1. */
	private static final String[] LOG = { "[INFO]  [20140101 10:00:00] p1 url:/nav?id=&m=cb&sr=1",
			"[INFO]  [20140101 10:00:00] p1 qq daohang, qqid=5, suv=5a, yyid=0b",
			"[INFO]  [20140101 10:00:01] p1 reply=cb({\"eles\":[{\"st\":\"1\"},{\"st\":\"2\"}]});",
			"[INFO]  [20140101 10:00:01] p1 [Sogou-Observer,r=1,yyid=0b,suid=5a,is_sogou_browser=1,sr=1,]",
			"[INFO]  [20140101 10:00:02] p2 url:/nav?id=D1&m=cb",
			"[INFO]  [20140101 10:00:03] p2 reply=cb({\"eles\":[{\"st\":\"1\"}]});",
			"[INFO]  [20140101 10:00:03] p2 [Sogou-Observer,r=1,yyid=,suid=c3,is_sogou_browser=1,sr=0,]" };

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	@Test
	public void hamsterLogParserViewCountsPersonalResultsPerId() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/h.txt", LOG);
		// p1's observer line, sr=1, gives its yyid 0b and suid 5a under 1. p2's line, sr=0 with an
		// empty yyid, gives only suid c3 under 0. Each counts 1.
		assertEquals(0, ToolRunner.run(new HamsterLogParserView(), new String[] { out().getPath(), "2", in.getParent() }));
		assertEquals(Arrays.asList("0\tc3\t1", "1\t0b\t1", "1\t5a\t1"), JobFiles.read(out()));
	}

	@Test
	public void hamsterLogParserSuv2YyidWritesEachSuvOfAYyidOnce() throws Exception {
		String yyid = "0123456789abcdef0123456789abcdef";
		// p1 and p3 share S1, so it is written once, and S2 comes from p2's line; the lines of p4
		// and p5 give nothing.
		File in = JobFiles.write(tmp.getRoot(), "in/h.txt", "[INFO]  [t] p1 qq daohang, qqid=5, suv=S1, yyid=" + yyid,
				"[INFO]  [t] p2 empty yyid, use suid=x, suv=S2, yyid=" + yyid,
				"[INFO]  [t] p3 qq daohang, qqid=6, suv=S1, yyid=" + yyid,
				"[INFO]  [t] p4 qq daohang, qqid=7, suv=S3, yyid=00000000000000000000000000000000",
				"[INFO]  [t] p5 qq daohang, qqid=8, suv=S4, yyid=short");
		assertEquals(0, ToolRunner.run(new HamsterLogParserSUV2YYID(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList(yyid + "\tS1", yyid + "\tS2"), JobFiles.read(out()));
	}

	/** Mend: main ran into a null context at the first request with results and wrote nothing. */
	@Test
	public void hamsterLogItemMainWritesTheRecordsOfEveryRequestToCTxt() throws Exception {
		File dir = tmp.getRoot();
		JobFiles.write(dir, "t.txt", LOG);
		// The test writes t.txt into dir and afterwards expects HamsterLogItem to have left c.txt
		// there.
		JobFiles.runIn(dir, HamsterLogItem.class);
		String result1 = "[{\"st\":\"1\"},{\"st\":\"2\"}]";
		// p1 has no id, so its records go under both yyid 0b and suv 5a, along with the
		// conver_yyid line. D1 has no daohang line and so gets no conver_yyid. Every record
		// carries the reply time, not the url time.
		assertEquals(Arrays.asList("0b\treq_url 20140101 10:00:01\tid=&m=cb&sr=1",
				"0b\tconver_yyid 20140101 10:00:01\tqqid=5, suv=5a, yyid=0b", "0b\tresult 20140101 10:00:01\t" + result1,
				"5a\treq_url 20140101 10:00:01\tid=&m=cb&sr=1",
				"5a\tconver_yyid 20140101 10:00:01\tqqid=5, suv=5a, yyid=0b", "5a\tresult 20140101 10:00:01\t" + result1,
				"D1\treq_url 20140101 10:00:03\tid=D1&m=cb", "D1\tresult 20140101 10:00:03\t[{\"st\":\"1\"}]"),
				Files.readAllLines(new File(dir, "c.txt").toPath()));
	}
}
