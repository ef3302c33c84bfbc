/*
 * Runs the lda_inference jobs one by one on hand-written inputs: titles joined with query types,
 * examples built from title frequencies, topic inference with a small model, then weight
 * adjustment, formatting and merging into per-user topic weights. Each test checks only its own
 * job's output, and a job that cannot load its model must return 2.
 */
package com.evrovan.wisdsugg.lda_inference;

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

public class LdaInferenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	@Test
	public void getQueryClickedTitlesKeepsTypedQueriesWithEnoughClicks() throws Exception {
		File types = JobFiles.write(tmp.getRoot(), "types/t.txt", "q\001MONTH");
		File titles = JobFiles.write(tmp.getRoot(), "titles/t.txt", "q\tt1\0013\tt2\0014\tt3\0011");
		File types2 = JobFiles.write(tmp.getRoot(), "types2/t.txt", "r\001MONTH");
		File titles2 = JobFiles.write(tmp.getRoot(), "titles2/t.txt", "r\tt1\0013\tt2\0012");
		assertEquals(0, ToolRunner.run(new GetQueryClickedTitles(), new String[] { types.getParent(), titles.getParent(),
				types2.getParent(), titles2.getParent(), out().getPath(), "1" }));
		// q's titles sum to 3 + 4 + 1 = 8 and come back with its type MONTH and an empty third
		// field, while r, whose titles sum to 5, gives no line.
		assertEquals(Arrays.asList("q\tMONTH\t\tt1\0013\tt2\0014\tt3\0011"), JobFiles.read(out()));
	}

	/** Mend: the title lines of a query in two inputs are joined; before, only the last one was kept. */
	@Test
	public void getQueryClickedTitlesJoinsTheTitlesOfAQueryFromEachInput() throws Exception {
		File types = JobFiles.write(tmp.getRoot(), "types/t.txt", "q\001MONTH");
		File titles = JobFiles.write(tmp.getRoot(), "titles/t.txt", "q\tt1\0013");
		File titles2 = JobFiles.write(tmp.getRoot(), "titles2/t.txt", "q\tt2\0014");
		// A folder whose only file is empty adds nothing.
		File empty = JobFiles.write(tmp.getRoot(), "empty/t.txt");
		assertEquals(0, ToolRunner.run(new GetQueryClickedTitles(), new String[] { types.getParent(), titles.getParent(),
				titles2.getParent(), empty.getParent(), out().getPath(), "1" }));
		List<String> lines = JobFiles.read(out());
		assertEquals(1, lines.size());
		List<String> f = Arrays.asList(lines.get(0).split("\t"));
		// Sorting the title entries keeps the check independent of the order in which the two
		// inputs' entries are joined.
		Collections.sort(f.subList(3, f.size()));
		assertEquals(Arrays.asList("q", "MONTH", "", "t1\0013", "t2\0014"), f);
	}

	@Test
	public void genQueryLdaExampleRepeatsEachWordByItsSummedFrequency() throws Exception {
		// a gets 2 from a b, and b gets 2 + 1 = 3 from a b and b, so b is written three times
		// ahead of a twice.
		File in = JobFiles.write(tmp.getRoot(), "in/t.txt", "q\tMONTH\ta b\0012\tb\0011");
		assertEquals(0, ToolRunner.run(new GenQueryLdaExample(), new String[] { in.getParent(), out().getPath(), "1" }));
		assertEquals(Arrays.asList("q\002MONTH\tb b b a a"), JobFiles.read(out()));
	}

	/** Mend: a title whose count is not a number is dropped; before, the reduce task failed the job. */
	@Test
	public void genQueryLdaExampleDropsATitleWhoseCountIsNotANumber() throws Exception {
		// c\001x has no number and is dropped, so only a with 2 remains.
		File in = JobFiles.write(tmp.getRoot(), "in/t.txt", "q\tMONTH\ta\0012\tc\001x");
		assertEquals(0, ToolRunner.run(new GenQueryLdaExample(), new String[] { in.getParent(), out().getPath(), "1" }));
		assertEquals(Arrays.asList("q\002MONTH\ta a"), JobFiles.read(out()));
	}

	@Test
	public void queryTopicInferenceGivesTheTopicDistributionOfEachQuery() throws Exception {
		// apple and pear weigh only on topic 0 and stone only on topic 1; unknown is not in the
		// model.
		File model = JobFiles.write(tmp.getRoot(), "lda.model", "2 100 0.1 0.01", "apple\t100 0", "pear\t100 0", "stone\t0 100");
		File in = JobFiles.write(tmp.getRoot(), "in/q.txt", "q\002MONTH\tapple pear apple unknown");
		assertEquals(0, ToolRunner.run(new QueryTopicInference(), new String[] { in.getParent(), out().getPath(), model.getPath() }));
		List<String> lines = JobFiles.read(out());
		assertEquals(1, lines.size());
		String[] f = lines.get(0).split("\t");
		assertEquals(3, f.length);
		assertEquals("q\002MONTH", f[0]);
		double f0 = Double.parseDouble(f[1].substring(3)), f1 = Double.parseDouble(f[2].substring(3));
		assertEquals(Arrays.asList("f0", "f1"), Arrays.asList(f[1].substring(0, 2), f[2].substring(0, 2)));
		assertEquals(1.0, f0 + f1, 1e-9);
		// The query words the model knows all lean to topic 0, so f0 should exceed 0.9 while the
		// two weights sum to 1.
		assertTrue(f0 > 0.9);
	}

	/** Mend: a model that cannot be loaded fails the job; before, it succeeded with no output. */
	@Test
	public void queryTopicInferenceFailsWithoutItsModel() throws Exception {
		// 2 is the return expected when the model file does not exist.
		File in = JobFiles.write(tmp.getRoot(), "in/q.txt", "q\002MONTH\tapple");
		assertEquals(2, ToolRunner.run(new QueryTopicInference(), new String[] { in.getParent(), out().getPath(),
				new File(tmp.getRoot(), "missing.model").getPath() }));
	}

	@Test
	public void adjustTopicWeightMultiOutputWritesEachTypeToItsFolder() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/w.txt", "q\002MONTH\001PERSONAL\001OTHER\tf0:0.5\tf1:0.25\tf2:0.125");
		assertEquals(0, ToolRunner.run(new AdjustTopicWeightMultiOutput(), new String[] { in.getParent(), out().getPath() }));
		// f2 is dropped, and f0 and f1 are divided by their sum 0.75, giving about 0.667 and
		// 0.333. Building the text with the same double division matches the printed digits
		// exactly.
		String weights = "\tf0:" + 0.5 / 0.75 + "\tf1:" + 0.25 / 0.75;
		assertEquals(Arrays.asList("q\001MONTH" + weights), JobFiles.read(new File(out(), "MosMonth")));
		assertEquals(Arrays.asList("q\001PERSONAL" + weights), JobFiles.read(new File(out(), "MosPersonal")));
		// The whole output folder holds just those two lines, so OTHER writes none.
		assertEquals(2, JobFiles.read(out()).size());
	}

	@Test
	public void queryTopicFormaterRoundsTheWeightsOfEachQuery() throws Exception {
		File in1 = JobFiles.write(tmp.getRoot(), "in1/w.txt", "q\001MONTH\tf0:0.123456\tf1:0.5");
		// bad\tf1:1.0 has no \001 type in its key and gives nothing.
		File in2 = JobFiles.write(tmp.getRoot(), "in2/w.txt", "r\001PERSONAL\tf1:1.0", "bad\tf1:1.0");
		assertEquals(0, ToolRunner.run(new QueryTopicFormater(), new String[] { in1.getParent(), in2.getParent(), out().getPath(), "1" }));
		// The type leaves the key, and 0.123456 rounds to four places as 0.1235.
		assertEquals(Arrays.asList("q\tf0:0.1235\tf1:0.5", "r\tf1:1.0"), JobFiles.read(out()));
	}

	@Test
	public void mergeUserByQueryWeightsTheQueryTopicsByTheUsersShare() throws Exception {
		File users = JobFiles.write(tmp.getRoot(), "users/u.txt", "y1\t4\tq\0013\tr\0011");
		File topics = JobFiles.write(tmp.getRoot(), "topics/t.txt", "q\001MONTH\tf0:0.5\tf1:0.25");
		assertEquals(0, ToolRunner.run(new MergeUserByQuery(), new String[] { users.getParent(), topics.getParent(), out().getPath(), "1" }));
		// y1 asked q 3 of 4 times, so q's weights scale by 0.75: 0.5 becomes 0.375 and 0.25
		// becomes 0.1875. r has no topics and gives no line.
		assertEquals(Arrays.asList("y1\tq\tf0:0.375\tf1:0.1875"), JobFiles.read(out()));
	}

	@Test
	public void mergeUserTopicSumsTheRootsOfEachUsersTopicWeights() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/u.txt", "y1\tq\tf0:0.25\tf1:0.04", "Y1\tr\tf0:0.09", "y2\tq");
		assertEquals(0, ToolRunner.run(new MergeUserTopic(), new String[] { in.getParent(), out().getPath(), "1" }));
		// y1 and Y1 merge, so f0 is the root of 0.25 plus the root of 0.09, 0.5 + 0.3 = 0.8, and
		// f1 is the root of 0.04, 0.2. y2 has no weights and gives no line.
		assertEquals(Arrays.asList("Y1\tf0:0.8\tf1:0.2"), JobFiles.read(out()));
	}
}
