package com.evrovan.wisdsugg.uigs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.Tool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

/** The session jobs: each takes the output folder, the reducer count, then its input folders. */
public class UigsSessionJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the lines as the job's one input file, runs the job with the settings first, and reads its output. */
	private List<String> run(Tool job, String[] settings, String... lines) throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/part-r-00000", lines);
		File out = new File(tmp.getRoot(), "out");
		JobFiles.run(job, settings, out, in);
		return JobFiles.read(out);
	}

	@Test
	public void uigsSessionListsTheDistinctShortQueriesOfEachSession() throws Exception {
		assertEquals(Arrays.asList("yyid1_1\t2\ta\tb", "yyid1_2\t1\tc"),
				run(new UigsSession(), new String[0], "yyid1\tt1\t1\ta\tx", "yyid1\tt2\t1\tb", "yyid1\tt3\t1\ta",
						"yyid1\tt4\t2\tc", "y1\tt5\t1\ta", "yyid1\tt6\t2\tabcdefghijklmnop"));
	}

	@Test
	public void uigsSessionQueryCoStatCountsSessionsPerQueryAndQueryPair() throws Exception {
		assertEquals(Arrays.asList("a\t2", "a\ta\t1", "a\tb\t2", "b\t2"), run(new UigsSessionQueryCoStat(),
				new String[0], "s1\t2\ta\tb", "s2\t3\tb\ta\ta", "s3\t3\ta\tb"));
	}

	@Test
	public void uigsSessionQueryCoAddsTheFirstQuerysCountToEachPair() throws Exception {
		assertEquals(Arrays.asList("a\tb\t2\t3", "b\ta\t2\t2"),
				run(new UigsSessionQueryCo(), new String[0], "a\t3", "b\t2", "a\tb\t2", "x\ty\tz\tw"));
	}

	@Test
	public void uigsSessionQueryCoNormalScoresPairsWhoseCountsAgree() throws Exception {
		String score = String.valueOf(2 / Math.sqrt(6));
		assertEquals(Arrays.asList("a\tb\t" + score, "b\ta\t" + score), run(new UigsSessionQueryCoNormal(),
				new String[0], "a\tb\t2\t3", "b\ta\t2\t2", "c\td\t1\t4", "d\tc\t2\t4"));
	}

	@Test
	public void uigsSessionQueryTopKJoinsEachQuerysEntriesHighestScoreFirst() throws Exception {
		assertEquals(Arrays.asList("a\t0.9 y\t0.5 x\t", "b\t0.3 z\t"),
				run(new UigsSessionQueryTopK(), new String[0], "a\tx\t0.5", "a\ty\t0.9", "b\tz\t0.3", "c\td"));
	}

	/** Mend: lines of one query with the same score are each kept, in the order of their second field. */
	@Test
	public void uigsSessionQueryTopKKeepsTiedScores() throws Exception {
		assertEquals(Arrays.asList("k\t0.5 q1\t0.5 q2\t"),
				run(new UigsSessionQueryTopK(), new String[0], "k\tq2\t0.5", "k\tq1\t0.5"));
	}

	/** Mend: a line with a leading tab is keyed by its trimmed text, as its field count was taken. */
	@Test
	public void uigsSessionQueryTopKTrimsTheLine() throws Exception {
		assertEquals(Arrays.asList("a\t0.9 y\t0.5 x\t"),
				run(new UigsSessionQueryTopK(), new String[0], "\ta\tx\t0.5", "a\ty\t0.9"));
	}

	@Test
	public void uigsSessionFeatureDropsTheScores() throws Exception {
		assertEquals(Arrays.asList("a\ta\tb c", "b\tz"),
				run(new UigsSessionFeature(), new String[0], "a\t0.9 a\t0.5 b c", "b\t0.3 z"));
	}

	@Test
	public void getSessionFeatureKeepsTheQueriesOfTheGbkList() throws Exception {
		File list = JobFiles.write(tmp.getRoot(), "query.txt", Charset.forName("GBK"), "a", "新");
		assertEquals(Arrays.asList("a\tx\ty\t", "新\t新闻\t"), run(new GetSessionFeature(),
				new String[] { "-Dquery=" + list.getPath() }, "a\t0.9 x\t0.5 y", "b\t0.3 z", "新\t0.2 新闻"));
	}
}
