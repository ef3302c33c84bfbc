/*
 * Runs each porn-filtering MapReduce job locally on small tab-separated session lines under a
 * temporary folder and compares its output lines with the expected list. Several jobs find a GBK
 * query list named pornQuery.txt in the process working folder, so writePornQuery must run before
 * such a job, and the @After method deletes that file so it cannot reach other tests. The other
 * jobs get their side file path through a -D setting instead. Both run helpers use the same out
 * folder, so a second job run in one test would meet the first one's output.
 */
package com.evrovan.wisdsugg.uigs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.Tool;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

/** The porn jobs: each takes the output folder, the reducer count, then its input folders. */
public class UigsPornJobsTest {
	/**
	 * Side lists are written in GBK, and outputs holding Chinese text are read back in GBK, so
	 * that words such as 色情 compare equal.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * JUnit gives each test a fresh folder and removes it afterwards, so the fixed in/ and out/
	 * names never meet an earlier test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** pornQuery.txt, read from the working folder. */
	private File pornQuery;

	/**
	 * Runs after every test, a failing one included.
	 */
	@After
	public void dropPornQuery() {
		// A new instance is made per test, so the field stays null in tests that never called
		// writePornQuery, such as the PornResultGame and PornStrategy ones.
		if (pornQuery != null)
			pornQuery.delete();
	}

	private void writePornQuery() throws Exception {
		// The list holds one ASCII and one Chinese query, and the jobs open it by this fixed name
		// in the working folder.
		pornQuery = JobFiles.write(new File("."), "pornQuery.txt", GBK, "porn1", "色情");
	}

	/** Runs the job with the settings first, then the output folder, 1 reducer and the input folders. */
	private File run(Tool job, String[] settings, File... inputs) throws Exception {
		// Returns the output folder rather than its lines, so a caller can read the part files in
		// GBK.
		File out = new File(tmp.getRoot(), "out");
		JobFiles.run(job, settings, out, inputs);
		return out;
	}

	private List<String> run(Tool job, String[] settings, String... lines) throws Exception {
		// Writes the lines as the single part file under in/ and returns every output line.
		return JobFiles.read(run(job, settings, JobFiles.write(tmp.getRoot(), "in/part-r-00000", lines)));
	}

	@Test
	public void uigsSessionFeatureListWritesAFieldOfSessionsHoldingAListedQuery() throws Exception {
		writePornQuery();
		// The first field is the session id and the rest are queries: q1 holds the listed 色情 and
		// is kept, while q2 holds only unlisted queries.
		File out = run(new UigsSessionFeatureList(), new String[0],
				JobFiles.write(tmp.getRoot(), "in/part-r-00000", "q1\t色情", "q2\tok\tfine"));
		// Only files whose names start with part are read.
		assertEquals(Arrays.asList("q1\t色情"), JobFiles.read(out, "part", GBK));
	}

	@Test
	public void uigsSessionFeaturePornKeepsSessionsHoldingAListedQuery() throws Exception {
		// q1's third field porn1 is listed, so the whole line is kept, and q2 is dropped.
		writePornQuery();
		assertEquals(Arrays.asList("q1\tok\tporn1"),
				run(new UigsSessionFeature_Porn(), new String[0], "q1\tok\tporn1", "q2\tok\tfine"));
	}

	/** Mend: the porn jobs look up the query after a field's score, not the whole field. */
	@Test
	public void uigsSessionFeatureListLooksUpTheQueryAfterTheScore() throws Exception {
		writePornQuery();
		// Each query field is a score, a space and the query: 0.9 色情 matches on 色情, while neither
		// ok nor fine is listed.
		File out = run(new UigsSessionFeatureList(), new String[0],
				JobFiles.write(tmp.getRoot(), "in/part-r-00000", "q1\t0.9 色情", "q2\t0.9 ok\t0.5 fine"));
		assertEquals(Arrays.asList("q1\t0.9 色情"), JobFiles.read(out, "part", GBK));
	}

	@Test
	public void uigsSessionFeaturePornLooksUpTheQueryAfterTheScore() throws Exception {
		writePornQuery();
		assertEquals(Arrays.asList("q1\t0.9 ok\t0.5 porn1"),
				run(new UigsSessionFeature_Porn(), new String[0], "q1\t0.9 ok\t0.5 porn1", "q2\t0.9 ok"));
	}

	@Test
	public void uigsSessionFeaturePornRatioLooksUpTheQueryAfterTheScore() throws Exception {
		writePornQuery();
		// One of the two query fields is listed, so the ratio is 1/2 = 0.5, and 3 is the line's
		// field count with the session id included.
		assertEquals(Arrays.asList("0.5\t3\tq1\t0.9 ok\t0.5 porn1"),
				run(new UigsSessionFeature_PornRatio(), new String[0], "q1\t0.9 ok\t0.5 porn1"));
	}

	@Test
	public void uigsSessionFeaturePornRatioKeysSessionsByTheShareOfListedQueries() throws Exception {
		writePornQuery();
		// q2 has no listed query and a ratio of 0.0 over 2 fields, and it comes out ahead of q1's
		// 0.5.
		assertEquals(Arrays.asList("0.0\t2\tq2\tok", "0.5\t3\tq1\tok\tporn1"),
				run(new UigsSessionFeature_PornRatio(), new String[0], "q1\tok\tporn1", "q2\tok"));
	}

	@Test
	public void uigsSessionFeaturePornWordRatioKeysSessionsByTheShareOfFieldsHoldingAWord() throws Exception {
		File words = JobFiles.write(tmp.getRoot(), "sex_word.txt", GBK, "porn", "色");
		// The word list reaches the job through -Dsex_file. Of q1's four query fields, big porn
		// show holds porn and 色情片 holds 色, so the ratio is 2/4 = 0.5 over 5 fields.
		assertEquals(Arrays.asList("0.0\t2\tq2\tok", "0.5\t5\tq1\tok\tbig porn show\t色情片\tfine"),
				run(new UigsSessionFeature_PornWordRatio(), new String[] { "-Dsex_file=" + words.getPath() },
						"q1\tok\tbig porn show\t色情片\tfine", "q2\tok"));
	}

	@Test
	public void pornResultGameWritesQueriesMostlyFlaggedOrWithAHighMeanProbability() throws Exception {
		String game = "0.9\t1\t色情图片大全\tx";
		// Lines group by their third field, the query, and each kept query is written with two
		// counts followed by its input lines, so the query seen twice repeats the game line. The
		// short and mostly harmless queries produce nothing.
		assertEquals(Arrays.asList("abcdefghijkl\t1\t0\t0.5\t1\tabcdefghijkl\tx\t",
				"色情图片大全\t2\t0\t" + game + "\t" + game + "\t"), run(new PornResultGame(), new String[0],
						"0.5\t1\tabcdefghijkl\tx", game, game, "0.05\t0\tmostly harmless\tx", "0.9\t1\tshort\tx"));
	}

	@Test
	public void pornResultGameQueryTagsListedQueriesWithTheirInputFolder() throws Exception {
		File list = JobFiles.write(tmp.getRoot(), "gamequery.txt", GBK, "game one", "游戏");
		File src1 = JobFiles.write(tmp.getRoot(), "src1/part-00000", "0.5\t1\tgame one\tx", "0.01\t0\tother\tx");
		File src2 = JobFiles.write(tmp.getRoot(), "src2/part-00000", "0.05\t0\t游戏\tx");
		// Only queries in the list given by -Dquery_path are kept, so other is dropped. A line
		// from src1 carries the counts 1 0 and one from src2 carries 0 1, each followed by its
		// folder name.
		assertEquals(Arrays.asList("game one\t1\t0\tsrc1\t0.5\t1\tgame one\tx\t", "游戏\t0\t1\tsrc2\t0.05\t0\t游戏\tx\t"),
				JobFiles.read(run(new PornResultGameQuery(), new String[] { "-Dquery_path=" + list.getPath() }, src1, src2)));
	}

	@Test
	public void pornStrategyLoadsTheModelAndWritesQueriesWhoseSecondProbabilityWins() throws Exception {
		// The model folder, the parent of categories, holds a categories file naming the classes
		// and then one training file per class.
		File model = JobFiles.write(tmp.getRoot(), "model/categories", "normal", "porn").getParentFile();
		JobFiles.write(model, "normal", "weather news");
		JobFiles.write(model, "porn", "porn pics");
		// query one wins on its second value in both lines yet is written once. q2, whose first
		// value is higher, is dropped, and so is q3 although its second value is higher.
		assertEquals(Arrays.asList("query one\t"), run(new PornStrategy(), new String[] { "-Dmodel_path=" + model.getPath() },
				"0.2\t0.7\tx\tx\tquery one", "0.1\t0.9\tx\tx\tquery one", "0.7\t0.65\tx\tx\tq2", "0.1\t0.5\tx\tx\tq3"));
	}
}
