/*
 * Runs the hour and day query-merging jobs with input, output and a positional 1, then compares
 * their output lines.
 */
package com.evrovan.wisdsugg.guess_query;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class GuessQueryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mergeHourQueryKeepsDistinctQueriesPerYyid() throws Exception {
		// y1/Foo and Y1/foo both end up as a single y1 foo line, and bad line, which has no tab,
		// is dropped.
		File in = JobFiles.write(tmp.getRoot(), "in/q.txt", "y1\tFoo", "Y1\tfoo", "y2\tbaz", "bad line");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new MergeHourQuery(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("y1\tfoo", "y2\tbaz"), JobFiles.read(out));
	}

	@Test
	public void mergeDayQueryCountsQueriesMostFrequentFirst() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/q.txt", "y1\ta", "y1\tb", "y1\ta", "y2\tc");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new MergeDayQuery(), new String[] { in.getParent(), out.getPath(), "1" }));
		// y1 asked a twice and b once, so its line gives 2 distinct queries, then query\001count
		// entries with a and its 2 ahead of b and its 1.
		assertEquals(Arrays.asList("y1\t2\ta\0012\tb\0011", "y2\t1\tc\0011"), JobFiles.read(out));
	}
}
