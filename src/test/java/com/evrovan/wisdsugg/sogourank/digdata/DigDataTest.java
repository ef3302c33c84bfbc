package com.evrovan.wisdsugg.sogourank.digdata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

/** The dig-data jobs: landing pages of searches, and the yyids that lack a page's common query. */
public class DigDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File out() {
		return new File(tmp.getRoot(), "out");
	}

	@Test
	public void parserCountsSessionsByYyidLandingPageAndSearch() throws Exception {
		String line = "yy=y1&ur=http%3A%2F%2Fa.com%2F&rf=http%3A%2F%2Fwww.baidu.com%2Fs%3Fwd%3DAbc&si=";
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", line + "s1", line + "s2", line + "s1",
				"yy=y1&ur=http%3A%2F%2Fwww.baidu.com%2F&rf=http%3A%2F%2Fwww.baidu.com%2Fs%3Fwd%3Dabc&si=s1");
		assertEquals(0, ToolRunner.run(new SogouRankParser(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("y1\thttp://a.com/\tabc\t2"), JobFiles.read(out()));
	}

	@Test
	public void parserDocidGivesACommonQueryOfAPageToTheYyidsLackingIt() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "y1\tu\tq1\t2", "y2\tu\tq1\t2", "y3\tu\tq2\t1",
				"y1\tv\tq1\t5", "y2\tv\tq1\t5");
		assertEquals(0, ToolRunner.run(new SogouRankParserDocid(), new String[] { in.getParent(), out().getPath(), "1" }));
		assertEquals(Arrays.asList("y3\tq1\t2"), JobFiles.read(out()));
	}

	@Test
	public void exponentialDecayDigDecaysByTheDayFolderOfTheFile() throws Exception {
		String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
		File in = JobFiles.write(tmp.getRoot(), "in/" + yesterday + "/a.txt", "y1\tFoo\t2", "y1\tfoo\t1");
		assertEquals(0, ToolRunner.run(new ExponentialDecayDig(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("y1\tfoo\t300.0"), JobFiles.read(out()));
	}

	@Test
	public void mergeDigByYyidListsQueriesReachingMinValueInGbk() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "y1\t中文\t3", "y1\tb\t0", "y2\tc\t0");
		assertEquals(0, ToolRunner.run(new MergeDigByYYID(),
				new String[] { "-Dmin_value=2", out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("y1\t1\t中文\u00014"), JobFiles.read(out(), "part", Charset.forName("GBK")));
	}
}
