/*
 * Runs the pingback jobs on Hadoop's local runner, plus the item parser's sample main. run writes
 * the given log lines into one input folder and passes the input folder, an output folder and 1 to
 * the Tool. It requires exit code 0 and returns the output lines in a list's string form.
 */
package com.evrovan.wisdsugg.pingback;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class PingbackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Common access-log prefix; each test appends the request path and its query string.
	 */
	private static final String LOG = "1.2.3.4 - - [02/Sep/2013:23:55:12 +0800] GET ";

	private String run(Tool job, String... lines) throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/p.txt", lines);
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(job, new String[] { in.getParent(), out.getPath(), "1" }));
		return JobFiles.read(out).toString();
	}

	@Test
	public void pingbackItemMainPrintsTheSampleLineParsed() throws Exception {
		// Only the last printed line is checked: the sample line parsed into tab-separated fields.
		String[] lines = JobFiles.stdout(() -> { PingbackItem.main(new String[0]); return null; }).split("\n");
		assertEquals("B3168978DA039362CC19CF072EA24C14\t4\t1\t1\t5\t5\t0-5-0-6-5-\t105\t"
				+ "9999-47-%E6%A2%AF%E5%BD%A2%E7%9A%84%E9%9D%A2%E7%-[ \"1;0,5,0,6,5\t10025-pp-[ \"1;0,5,0,5,6,5,5,5,5,5\" ]\t"
				+ "梯形的面积\tpp\t-\t7.0.0.9553\t3\t203.0.113.4\t06/Dec/2013:08:00:18", lines[lines.length - 1]);
	}

	@Test
	public void abtestStatCountsClicksShowsErrorsAndShowUsers() throws Exception {
		String gif = LOG + "/smartinfo.gif?";
		// Six log lines yield a single output line, so the lines with another version or another
		// mw value form no group of their own. The 0.500000 field shows that ratios are written
		// with six decimals.
		assertEquals("[1\t1\t2\t1\t0.500000\t1]", run(new AbtestStat(),
				gif + "type=1&h=AA01&v=7.0.0.9553&mw=3 HTTP/1.0", gif + "type=2&h=BB01&v=7.0.0.9553&mw=3 HTTP/1.0",
				gif + "type=1&h=AA01&v=7.0.0.9553&mw=3 HTTP/1.0", gif + "type=6&h=CC01&v=7.0.0.9553&mw=-1 HTTP/1.0",
				gif + "type=1&h=AA01&v=7.0.0.1&mw=3 HTTP/1.0", gif + "type=1&h=AA01&v=7.0.0.9553&mw=2 HTTP/1.0"));
	}

	@Test
	public void activeUserStatCountsDistinctYyidsPerAbtestid() throws Exception {
		String ini = LOG + "/getPopupIni.php?";
		// AA01 appears twice but counts once, giving 2 for abtestid 1 together with BB01. CC0F
		// forms the group 15. The line without v and the line for another path add nothing.
		assertEquals(Arrays.asList("1\t2", "15\t1").toString(), run(new ActiveUserStat(),
				ini + "h=AA01&v=7.0.0.9553&x=1 HTTP/1.0", ini + "h=BB01&v=7.0.0.9553&x=1 HTTP/1.0",
				ini + "h=AA01&v=7.0.0.9558&x=1 HTTP/1.0", ini + "h=CC0F&v=7.0.0.9553&x=1 HTTP/1.0",
				ini + "h=DD01&x=1 HTTP/1.0", LOG + "/other.php?h=EE01&v=7.0.0.9553&x=1 HTTP/1.0"));
	}
}
