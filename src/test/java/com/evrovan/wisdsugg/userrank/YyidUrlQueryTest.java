/*
 * Runs YyidUrlQuery locally on visit lines of yyid, date and URL, with a blocked URL list and a
 * URL-to-query map written as GBK side files in the working folder. It checks each yyid's queries
 * weighted by visit count. The @After method deletes both side files, so no test sees another's.
 */
package com.evrovan.wisdsugg.userrank;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class YyidUrlQueryTest {
	private static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void removeSideFiles() {
		// delete simply returns false when a test never wrote the file.
		new File("blockurls").delete();
		new File("url_query").delete();
	}

	@Test
	public void yyidUrlQueryWeighsTheQueriesOfVisitedUrls() throws Exception {
		// The side files are read from the working folder.
		JobFiles.write(new File("."), "blockurls", GBK, "u3");
		JobFiles.write(new File("."), "url_query", GBK, "u1\t查询", "u2\tbar", "u3\tbaz");
		// u3 is blocked, u9 has no query and short line has too few fields, so y1 keeps two visits
		// to u1 and one to u2, and y2 yields nothing.
		File in = JobFiles.write(tmp.getRoot(), "in/v.txt", "y1\t20150101\tu1", "y1\t20150102\tu2", "y1\t20150102\tu1",
				"y1\t20150103\tu3", "y2\t20150101\tu9", "short\tline");
		File out = new File(tmp.getRoot(), "out");
		// The arguments are the output folder, the reducer count and the input folder, and 0 means
		// success.
		assertEquals(0, ToolRunner.run(new YyidUrlQuery(), new String[] { out.getPath(), "1", in.getParent() }));
		// Two queries follow the count, each joined to its weight by \001: 查询 gets 100 + 10×2 =
		// 120 and bar gets 100 + 10×1 = 110.
		assertEquals(Arrays.asList("y1\t2\t查询\001120\tbar\001110"), JobFiles.read(out, "part", GBK));
	}

	/** Mend: the weight is exactly 100 + 10 × count, with no binary fraction cut off. */
	@Test
	public void yyidUrlQueryWeighsThirteenVisitsAt230() throws Exception {
		JobFiles.write(new File("."), "blockurls", GBK, "u3");
		JobFiles.write(new File("."), "url_query", GBK, "u1\tfoo");
		String[] lines = new String[13];
		Arrays.fill(lines, "y1\t20150101\tu1");
		File in = JobFiles.write(tmp.getRoot(), "in/v.txt", lines);
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new YyidUrlQuery(), new String[] { out.getPath(), "1", in.getParent() }));
		// Thirteen visits to u1 give 100 + 10×13 = 230.
		assertEquals(Arrays.asList("y1\t1\tfoo\001230"), JobFiles.read(out, "part", GBK));
	}

	/** Mend: a missing side file fails the job instead of leaving its map empty. */
	@Test
	public void yyidUrlQueryFailsWithoutUrlQuery() throws Exception {
		JobFiles.write(new File("."), "blockurls", GBK, "u3");
		File in = JobFiles.write(tmp.getRoot(), "in/v.txt", "y1\t20150101\tu1");
		// blockurls exists but url_query does not, and the run returns 2 instead of 0.
		assertEquals(2, ToolRunner.run(new YyidUrlQuery(), new String[] { new File(tmp.getRoot(), "out").getPath(), "1", in.getParent() }));
	}
}
