/*
 * Runs SogouRankParser over log lines whose Baidu query is percent-encoded in GBK for one session
 * and UTF-8 for another. It expects both to decode to the same query, counted 2 across the three
 * lines, one count per distinct session.
 */
package com.evrovan.wisdsugg.sogourank;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class SogouRankParserCharsetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A log line whose page is a Baidu search for the query, percent-encoded in the charset. */
	private static String line(String session, String query, String charset) throws Exception {
		// The query is escaped in the given charset, then the whole URL is escaped again in GBK,
		// so the job has two layers to undo.
		String ur = "http://www.baidu.com/s?wd=" + URLEncoder.encode(query, charset);
		return "yy=Y1&ur=" + URLEncoder.encode(ur, "GBK") + "&rf="
				+ URLEncoder.encode("http://www.baidu.com/", "GBK") + "&si=" + session;
	}

	@Test
	public void decodesGbkAndUtf8QueriesAlike() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", line("s1", "中国", "GBK"), line("s2", "中国", "UTF-8"),
				line("s2", "中国", "UTF-8"));
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new SogouRankParser(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("Y1\t中国\t2"), JobFiles.read(out));
	}
}
