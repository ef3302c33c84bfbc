/*
 * Tests the temporary personal jobs: two filters that keep log records of yyids named in a list
 * file, and a per-abtestid count over the filter's output. The filters take a list folder, one or
 * two log folders, an output folder and a final 1. Every file goes into its own subfolder of the
 * temporary folder, so each argument is a separate folder.
 */
package com.evrovan.wisdsugg.pingback.personal_tmp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class PersonalTmpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The two yyids differ in their first and last characters; only YYID is ever listed, so
	 * OTHER's lines must be dropped.
	 */
	private static final String YYID = "B80507390EEE0C4A27AA86AB4784856A";
	private static final String OTHER = "C80507390EEE0C4A27AA86AB4784856B";
	private static final String LOG = "1.2.3.4 - - [02/Sep/2013:23:55:12 +0800] GET ";

	@Test
	public void yyidFilterKeepsRecordsOfListedYyids() throws Exception {
		String gif = LOG + "/smartinfo.gif?v=7.0.0.9553&mw=3&";
		// The list holds the lower-case form while the logs use upper case, so the match here
		// ignores case. The output keeps the log's upper-case yyid.
		File list = JobFiles.write(tmp.getRoot(), "list/y.txt", YYID.toLowerCase());
		// The type=3 line is absent from the expected output, so only types 1 and 2 pass this
		// filter.
		File logs = JobFiles.write(tmp.getRoot(), "logs/p.txt", gif + "type=1&h=" + YYID + " HTTP/1.0",
				gif + "type=2&h=" + YYID + " HTTP/1.0", gif + "type=3&h=" + YYID + " HTTP/1.0");
		// The second log folder holds only the unlisted yyid and adds nothing.
		File more = JobFiles.write(tmp.getRoot(), "more/p.txt", gif + "type=1&h=" + OTHER + " HTTP/1.0");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new YYIDFilter(),
				new String[] { list.getParent(), logs.getParent(), more.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("10\t1\t" + YYID + "\t", "10\t2\t" + YYID + "\t"), JobFiles.read(out));
	}

	@Test
	public void abtestStatPersonalCountsPerAbtestid() throws Exception {
		// The unparseable bad line is skipped, and lines with and without a trailing tab both
		// count. In the output, 0.333333 is the second field over the third, 1 / 3, and the last
		// field 2 equals the number of distinct yyids, Y1 and Y2.
		File in = JobFiles.write(tmp.getRoot(), "in/p.txt", "10\t1\tY1\t", "10\t2\tY1", "10\t1\tY2", "10\t1\tY1", "bad");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new AbtestStatPersonal(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("10\t1\t3\t0\t0.333333\t2"), JobFiles.read(out));
	}

	@Test
	public void activeUserYyidFilterKeepsListedActiveUsers() throws Exception {
		String ini = LOG + "/getPopupIni.php?v=7.0.0.9553&";
		// The list is upper case here while one log line uses lower case. Both matching lines are
		// kept and both come out upper case.
		File list = JobFiles.write(tmp.getRoot(), "list/y.txt", YYID);
		File logs = JobFiles.write(tmp.getRoot(), "logs/p.txt", ini + "h=" + YYID.toLowerCase() + "&x=1",
				ini + "h=" + YYID + "&x=1", ini + "h=" + OTHER + "&x=1");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new ActiveUserYYIDFilter(),
				new String[] { list.getParent(), logs.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("10\t" + YYID, "10\t" + YYID), JobFiles.read(out));
	}

	@Test
	public void filtersTrimTheListedYyid() throws Exception {
		// The spaces around the listed yyid must be trimmed for either filter to match.
		File list = JobFiles.write(tmp.getRoot(), "list/y.txt", " " + YYID + " ");
		File logs = JobFiles.write(tmp.getRoot(), "logs/p.txt", LOG + "/smartinfo.gif?v=7.0.0.9553&mw=3&type=1&h=" + YYID
				+ " HTTP/1.0", LOG + "/getPopupIni.php?v=7.0.0.9553&h=" + YYID + "&x=1");
		File out = new File(tmp.getRoot(), "out");
		File active = new File(tmp.getRoot(), "active");
		// The list folder doubles as the second log folder; its one line is no log record and adds
		// no output.
		assertEquals(0, ToolRunner.run(new YYIDFilter(),
				new String[] { list.getParent(), logs.getParent(), list.getParent(), out.getPath(), "1" }));
		assertEquals(0, ToolRunner.run(new ActiveUserYYIDFilter(),
				new String[] { list.getParent(), logs.getParent(), active.getPath(), "1" }));
		assertEquals(Arrays.asList("10\t1\t" + YYID + "\t"), JobFiles.read(out));
		assertEquals(Arrays.asList("10\t" + YYID), JobFiles.read(active));
	}
}
