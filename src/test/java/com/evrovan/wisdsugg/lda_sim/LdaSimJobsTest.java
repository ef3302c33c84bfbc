/*
 * Runs the lda_sim jobs one by one, from query titles and LDA examples through topic inference,
 * weight adjustment and a topic inverted index to pairwise similarity, cosine denominators and
 * neighbour lists. Many tests go through run, which writes one input folder and reads the output
 * back; the rest write their own inputs.
 */
package com.evrovan.wisdsugg.lda_sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class LdaSimJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	/** Runs the job on one input folder of the lines, with the arguments after input and output. */
	private List<String> run(org.apache.hadoop.util.Tool job, String[] lines, String... more) throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/part-00000", lines);
		// Input and output always come first, so each job's own arguments follow as more.
		String[] args = new String[2 + more.length];
		args[0] = in.getParent();
		args[1] = out().getPath();
		System.arraycopy(more, 0, args, 2, more.length);
		assertEquals(0, ToolRunner.run(job, args));
		return JobFiles.read(out());
	}

	@Test
	public void getQueryClickedTitlesKeepsTypedQueriesWithEnoughClicks() throws Exception {
		File types = JobFiles.write(tmp.getRoot(), "types/t.txt", "q\001MONTH", "r\001MONTH");
		File titles = JobFiles.write(tmp.getRoot(), "titles/t.txt", "q\tt1\0013\tt2\0014\tt3\0015");
		File titles2 = JobFiles.write(tmp.getRoot(), "titles2/t.txt", "r\tt1\0013\tt2\0014\tt3\0012");
		assertEquals(0, ToolRunner.run(new GetQueryClickedTitles(), new String[] { types.getParent(), titles.getParent(),
				titles2.getParent(), out().getPath(), "1" }));
		// q's titles sum to 3 + 4 + 5 = 12 and r's to 3 + 4 + 2 = 9; both are MONTH, yet only q
		// gives a line.
		assertEquals(Arrays.asList("q\tMONTH\t\tt1\0013\tt2\0014\tt3\0015"), JobFiles.read(out()));
	}

	/** Mend: the title lines of a query in two inputs are joined; before, only the last one was kept. */
	@Test
	public void getQueryClickedTitlesJoinsTheTitlesOfAQueryFromEachInput() throws Exception {
		File types = JobFiles.write(tmp.getRoot(), "types/t.txt", "q\001MONTH");
		File titles = JobFiles.write(tmp.getRoot(), "titles/t.txt", "q\tt1\0013\tt2\0014");
		File titles2 = JobFiles.write(tmp.getRoot(), "titles2/t.txt", "q\tt3\0015");
		assertEquals(0, ToolRunner.run(new GetQueryClickedTitles(), new String[] { types.getParent(), titles.getParent(),
				titles2.getParent(), out().getPath(), "1" }));
		List<String> lines = JobFiles.read(out());
		assertEquals(1, lines.size());
		List<String> f = Arrays.asList(lines.get(0).split("\t"));
		// Sorting the title entries keeps the check independent of the order in which the inputs
		// are joined.
		Collections.sort(f.subList(3, f.size()));
		assertEquals(Arrays.asList("q", "MONTH", "", "t1\0013", "t2\0014", "t3\0015"), f);
	}

	@Test
	public void genQueryLdaExampleRepeatsEachWordByItsSummedFrequency() throws Exception {
		// b gets 2 + 1 = 3 and a gets 2, so b is written three times ahead of a twice.
		assertEquals(Arrays.asList("q\002MONTH\tb b b a a"),
				run(new GenQueryLdaExample(), new String[] { "q\tMONTH\ta b\0012\tb\0011" }, "1"));
	}

	/** Mend: a title whose frequency is not a whole number is dropped; before, the reduce task failed the job. */
	@Test
	public void genQueryLdaExampleDropsATitleWhoseFrequencyIsNotAWholeNumber() throws Exception {
		// 1.5 is not whole, so c is dropped and a is written twice.
		assertEquals(Arrays.asList("q\002MONTH\ta a"), run(new GenQueryLdaExample(), new String[] { "q\tMONTH\ta\0012\tc\0011.5" }, "1"));
	}

	@Test
	public void queryTopicInferenceGivesTheTopicDistributionOfEachQuery() throws Exception {
		File model = JobFiles.write(tmp.getRoot(), "lda.model", "2 100 0.1 0.01", "apple\t100 0", "stone\t0 100");
		// The query has three stone and one apple, and stone weighs only on topic 1, so f1
		// outweighs f0.
		List<String> lines = run(new QueryTopicInference(), new String[] { "q\002MONTH\tstone stone apple stone" }, model.getPath());
		assertEquals(1, lines.size());
		String[] f = lines.get(0).split("\t");
		assertEquals(Arrays.asList("q\002MONTH", "f0", "f1"), Arrays.asList(f[0], f[1].substring(0, 2), f[2].substring(0, 2)));
		double f0 = Double.parseDouble(f[1].substring(3)), f1 = Double.parseDouble(f[2].substring(3));
		assertEquals(1.0, f0 + f1, 1e-9);
		assertTrue(f1 > f0);
	}

	/** Mend: a model that cannot be loaded fails the job; before, it succeeded with no output. */
	@Test
	public void queryTopicInferenceFailsWithoutItsModel() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/q.txt", "q\002MONTH\tstone");
		// 2 is the return expected when the model file does not exist.
		assertEquals(2, ToolRunner.run(new QueryTopicInference(), new String[] { in.getParent(), out().getPath(),
				new File(tmp.getRoot(), "missing.model").getPath() }));
	}

	@Test
	public void adjustTopicWeightDropsTheSmallestTopicsAndNormalises() throws Exception {
		// f2 and f3 are dropped, and f0 and f1 are divided by their sum 0.75. Building the text
		// with the same division matches the printed doubles exactly.
		assertEquals(Arrays.asList("q\tf0:" + 0.5 / 0.75 + "\tf1:" + 0.25 / 0.75),
				run(new AdjustTopicWeight(), new String[] { "q\tf0:0.5\tf1:0.25\tf2:0.0005\tf3:0.0001" }));
	}

	@Test
	public void invertedIndexByTopicListsTheQueriesOfEachTopic() throws Exception {
		// f0 lists q2 and q1 as query\003weight entries, q2 first. q1's f1 weight of 0.005 does
		// not appear, yet an empty f1 line is still written.
		assertEquals(Arrays.asList("f0\tq2\0030.3\tq1\0030.6", "f1\t"),
				run(new InvertedIndexByTopic(), new String[] { "q1\tf0:0.6\tf1:0.005", "q2\tf0:0.3" }, "1"));
	}

	@Test
	public void computeTopicSimilaritySumsTheWeightProductsOfMonthQueries() throws Exception {
		String[] index = { "f0\tq1\002MONTH\0030.6\tq2\002MONTH\0030.5\tq3\002PERSONAL\0030.9\tq4\002MONTH\0030.05",
				"f1\tq1\002MONTH\0030.4\tq2\002MONTH\0030.5" };
		// Only q1 and q2 are MONTH queries in both topics: 0.6 × 0.5 + 0.4 × 0.5 = 0.3 + 0.2 =
		// 0.5. q3, a PERSONAL query, and q4, with only 0.05, appear in no pair.
		assertEquals(Arrays.asList("q2\002MONTH\003q1\002MONTH\t0.5"), run(new ComputeTopicSimilarity(), index, "1", "0.1"));
	}

	@Test
	public void mergeFirstCosinDenominatorAddsEachQuerysSquareSumToItsPairs() throws Exception {
		File pairs = JobFiles.write(tmp.getRoot(), "pairs/p.txt", "a\002M\003b\002M\t6.0");
		File sums = JobFiles.write(tmp.getRoot(), "sums/s.txt", "a\t4.0", "b\t9.0");
		assertEquals(0, ToolRunner.run(new MergeFirstCosinDenominator(), new String[] { pairs.getParent(), sums.getParent(),
				out().getPath(), "1" }));
		// The pair line is repeated once per query, each copy carrying dp and that query's sum: a
		// with 4.0, b with 9.0.
		assertEquals(Arrays.asList("a\002M\003b\002M\tdp\0016.0\ta\0014.0", "a\002M\003b\002M\tdp\0016.0\tb\0019.0"),
				JobFiles.read(out()));
	}

	@Test
	public void mergeSecondCosinDenominatorDividesTheDotProductByTheNorms() throws Exception {
		// 6.0 divided by the root of 4 times the root of 9, 2 × 3 = 6, gives 1.0.
		assertEquals(Arrays.asList("a\002M\003b\002M\t1.0"), run(new MergeSecondCosinDenominator(),
				new String[] { "a\002M\003b\002M\tdp\0016.0\ta\0014.0", "a\002M\003b\002M\tdp\0016.0\tb\0019.0" }, "1"));
	}

	@Test
	public void topSimQuerysListsTheNeighboursOfEachQuery() throws Exception {
		// Each pair gives a line for both of its queries, so a lists b with 0.9 and c with 0.5,
		// while b and c each list a.
		assertEquals(Arrays.asList("a\002M\tb\002M\t0.9", "a\002M\tc\002M\t0.5", "b\002M\ta\002M\t0.9", "c\002M\ta\002M\t0.5"),
				run(new TopSimQuerys(), new String[] { "a\002M\003b\002M\t0.9", "a\002M\003c\002M\t0.5" }, "1"));
	}
}
