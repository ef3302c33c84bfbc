package com.evrovan.wisdsugg.lda_expand;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class LdaExpandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getYyidListListsTheYyidsOfEachQuery() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/u.txt", "y1\t2\tq1\0013\tq2\0011", "y2\t1\tq1\0012", "y3\t0");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new GetYYIDList(), new String[] { in.getParent(), out.getPath(), "1" }));
		List<String> lines = JobFiles.read(out);
		assertEquals(2, lines.size());
		List<String> q1 = Arrays.asList(lines.get(0).split("\t"));
		Collections.sort(q1.subList(1, q1.size()));
		assertEquals(Arrays.asList("q1", "y1\0013", "y2\0012"), q1);
		assertEquals("q2\ty1\0011\t", lines.get(1));
	}

	/** The query list of GetYYIDList and the similar-query pairs (the second below 0.4). */
	private String[] inputs() throws Exception {
		File yyids = JobFiles.write(tmp.getRoot(), "yyids/part-r-00000", "q1\ty1\0012\ty2\0011\t");
		File sims = JobFiles.write(tmp.getRoot(), "sims/s.txt", "q1\u0002a\tq3\u0002b\t0.5", "q1\u0002a\tq4\u0002b\t0.25");
		return new String[] { yyids.getParent(), sims.getParent(), new File(tmp.getRoot(), "out").getPath(), "1" };
	}

	/** Before the mend a query with two yyids gave nothing. */
	@Test
	public void getExpandQuerysScoresTheSimilarQueriesOfEachYyidOfAQuery() throws Exception {
		String[] args = inputs();
		assertEquals(0, ToolRunner.run(new GetExpandQuerys(), args));
		assertEquals(Arrays.asList("y1\tq3\0011.0", "y2\tq3\0010.5"), JobFiles.read(new File(args[2])));
	}

	/** Before the mends a query with two yyids gave nothing, and the list entries ran together. */
	@Test
	public void mergeQuerysByYyidListsTheScoredQueriesOfEachYyidBestFirst() throws Exception {
		String[] args = inputs();
		assertEquals(0, ToolRunner.run(new MergeQuerysByYYID(), args));
		assertEquals(Arrays.asList("y1\tq3\0011.0\tq4\0010.5", "y2\tq3\0010.5\tq4\0010.25"), JobFiles.read(new File(args[2])));
	}
}
