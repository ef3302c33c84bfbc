/*
 * Runs the click-title, title-merging and LDA training-example jobs on small inputs, giving input,
 * output, then positional arguments. It also checks LdaSimTest.main by the lines it prints for a
 * tiny model.
 */
package com.evrovan.wisdsugg.lda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class LdaJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A click from a search page for "Foo" on a page titled "Foo Page". */
	private static final String CLICK = "rf=http%3A%2F%2Fwww.evrovan.com%2Fweb%3Fquery%3DFoo&ti=Foo+Page&ur=http%3A%2F%2Fsite.com%2Fa";

	@Test
	public void getClickedTitleSumsTheClicksOfEachQueryAndTitle() throws Exception {
		// Both CLICK lines count for query foo, lowercased from Foo, while the third line, from
		// another referrer, gives nothing.
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", CLICK, CLICK,
				"rf=http%3A%2F%2Fother.com%2F%3Fq%3Dbar&ti=Bar&ur=http%3A%2F%2Fsite.com%2Fb");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new GetClickedTitle(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("foo\001Foo Page\t2"), JobFiles.read(out));
	}

	/** Mend: each 百科 suffix is tested by its own word, and a title that is only the word stays. */
	@Test
	public void getClickedTitleStripsEachEncyclopediaSuffix() throws Exception {
		// The first title, which is only the suffix word, stays whole. The other two lose their
		// suffixes and so both count under 北京.
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", CLICK.replace("Foo+Page", "百度百科"),
				CLICK.replace("Foo+Page", "北京搜搜百科"), CLICK.replace("Foo+Page", "北京互动百科"));
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new GetClickedTitle(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("foo\001北京\t2", "foo\001百度百科\t1"), JobFiles.read(out));
	}

	/** The dated folder prefix/yyyyMM/yyyyMMdd of the day the given number of days ago. */
	private File dayDir(File prefix, int daysAgo) {
		// 24L makes the product a long, so large day counts cannot overflow int.
		Date d = new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000);
		return new File(prefix, new SimpleDateFormat("yyyyMM").format(d) + "/" + new SimpleDateFormat("yyyyMMdd").format(d));
	}

	@Test
	public void mergeTitlesByQuerySumsClicksOverTheDaysBeforeToday() throws Exception {
		File prefix = new File(tmp.getRoot(), "titles");
		JobFiles.write(dayDir(prefix, 0), "t.txt", "q\tx\t9\ta b");
		// bad\tline has too few columns and gives nothing.
		JobFiles.write(dayDir(prefix, 1), "t.txt", "q\tx\t3\ta b", "bad\tline");
		JobFiles.write(dayDir(prefix, 2), "t.txt", "q\tx\t2\ta b");
		JobFiles.write(dayDir(prefix, 3), "t.txt", "q\tx\t5\ta b");
		File out = new File(tmp.getRoot(), "out");
		// With 2 days, only yesterday and the day before count, 3 + 2 = 5; today's 9 and day
		// three's 5 are left out.
		assertEquals(0, ToolRunner.run(new MergeTitlesByQuery(), new String[] { prefix.getPath() + "/", out.getPath(), "1", "2" }));
		assertEquals(Arrays.asList("q\ta b\0015"), JobFiles.read(out));
	}

	@Test
	public void generateLdaTrainExampleRepeatsEachTitleByItsFrequency() throws Exception {
		// a b with frequency 3 is written three times. The query column and the column without
		// \001 give nothing, and the line ends in a tab.
		File in = JobFiles.write(tmp.getRoot(), "in/t.txt", "q\ta b\0013\tno freq");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new GenerateLDATrainExample(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("a b a b a b\t"), JobFiles.read(out));
	}

	@Test
	public void ldaSimTestPrintsTheModelFigures() throws Exception {
		// The header's 2 and 100 come back as numTopics and numTrainingIterations, and the three
		// word lines come back as numWords 3.
		File model = JobFiles.write(tmp.getRoot(), "lda.model", "2 100 0.1 0.01", "下载\t9 1", "搜狐\t5 5", "贴吧\t0 10");
		String[] lines = JobFiles.stdout(() -> { LdaSimTest.main(new String[] { model.getPath() }); return null; })
				.split("\n");
		assertEquals(17, lines.length);
		assertEquals(Arrays.asList("numWords:\t3", "numTopics:\t2", "numTrainingIterations:\t100"),
				Arrays.asList(lines).subList(0, 3));
		assertEquals(2, lines[8].split("\t").length);
		assertTrue(lines[16], lines[16].startsWith("sim_fast:\t"));
	}
}
