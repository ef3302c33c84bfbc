/*
 * Runs the user-session MapReduce jobs locally, each on lines written to d1/in.txt under a
 * temporary folder, and checks their output lines. The jobs split raw uigs log lines into
 * sessions, list the distinct queries per session, count queries and pairs, score co-occurring
 * pairs, join top entries, compute a listed-query ratio, filter with a naive Bayes model and keep
 * users by a query list. pornQuery.txt is written to the working folder and removed in a finally
 * block, while the other side files reach the jobs through -D settings.
 */
package com.evrovan.wisdsugg.usersession;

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
import com.sohu.logs_process.UigsLogTest;

public class UserSessionTest {
	private static final Charset GBK = Charset.forName("GBK");
	/**
	 * The log time text appears unchanged in every expected formatted line, whatever that line's
	 * uigs_t.
	 */
	private static final String TIME = "\t02/Jan/2015:10:00:00\t";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the job on the lines (in folder d1) with output dir and one reducer first, and reads its output. */
	private List<String> run(Tool job, String[] settings, String... lines) throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "d1/in.txt", lines);
		File out = new File(tmp.getRoot(), "out");
		JobFiles.run(job, settings, out, in);
		return JobFiles.read(out);
	}

	@Test
	public void uigsFormatSessionNumbersSessionsByTenMinuteGaps() throws Exception {
		String ua = "Mozilla";
		// A session's number rises when a user's gap exceeds ten minutes: bar comes 100 s after
		// foo and stays in session 0, and baz comes 900 s after bar and opens session 1. The last
		// field holds that gap in seconds, or the time itself on a user's first line. Foo comes
		// out lower-cased, the s2 line with - as its first id is keyed by s2, and the m3 line
		// yields nothing.
		assertEquals(Arrays.asList(
				"m1\t1420164000000\t0\tfoo" + TIME + "p1\tpv\tsrc1\tweb\t1420164000",
				"m1\t1420164100000\t0\tbar" + TIME + "-\tpv\t\t-\t100",
				"m1\t1420165000000\t1\tbaz" + TIME + "-\tpv\t\t-\t900",
				"s2\t1420164000000\t0\tqux" + TIME + "-\tpv\tsrc2\t-\t1420164000"),
				run(new UigsFormatSession(), new String[0],
						UigsLogTest.uigsLine("uigs_t=1420164000000&query=Foo&puid=p1&pid=web", "http://s/web?query=Foo&sourceid=src1", ua, "m1", "s1"),
						UigsLogTest.uigsLine("uigs_t=1420164100000&query=bar", "http://s/web?query=bar", ua, "m1", "s1"),
						UigsLogTest.uigsLine("uigs_t=1420165000000&query=baz", "http://s/web?query=baz", ua, "m1", "s1"),
						UigsLogTest.uigsLine("uigs_t=1420164000000&query=qux", "http%3A%2F%2Fs%2F%3Fsourceid%3Dsrc2", ua, "-", "s2"),
						UigsLogTest.uigsLine("uigs_t=1420164000000&query=no", "http://s/", ua, "m3", "s3")));
	}

	@Test
	public void sessionStrListsDistinctQueriesPerSession() throws Exception {
		// user1's lines group by their third field into user1_1 and user1_2, and the repeated foo
		// appears once, listed after bar rather than in arrival order. The u2 line, the
		// 16-character query and the line without a query produce nothing.
		assertEquals(Arrays.asList("user1_1\t2\tbar\tfoo", "user1_2\t1\tbaz"),
				run(new SessionStr(), new String[0], "user1\tt1\t1\tfoo", "user1\tt2\t1\tbar", "user1\tt3\t1\tfoo",
						"user1\tt4\t2\tbaz", "u2\tt1\t1\tshortid", "user1\tt5\t2\tsixteen chars!!!", "user1\tt6\t3"));
	}

	@Test
	public void sessionQueryFreqCountsSessionsOfQueriesAndPairs() throws Exception {
		// a counts 3 sessions, not 4, because u_3's two identical lines count as one session, and
		// the pair a b occurs in u_1 and u_2.
		assertEquals(Arrays.asList("a\t3", "a\tb\t2", "b\t2"),
				run(new SessionQueryFreq(), new String[] { "-DminFreq=2" }, "u_1\t2\ta\tb", "u_2\t2\tb\ta",
						"u_3\t1\ta", "u_3\t1\ta", "u_4\t5\tc", "u_5\t1\tc"));
	}

	@Test
	public void sessionQueryCoAddsTheFirstQueryCountToEachPair() throws Exception {
		// The single pair line a b yields both directions, each ending with its own first query's
		// count: 3 for a and 2 for b. The one-field line x is dropped.
		assertEquals(Arrays.asList("a\tb\t2\t3", "b\ta\t2\t2"),
				run(new SessionQueryCo(), new String[0], "a\t3", "b\t2", "a\tb\t2", "x"));
	}

	/** Mend: a pair whose first query has no count line takes no other query's count. */
	@Test
	public void sessionQueryCoTakesNoCountOfAnotherQuery() throws Exception {
		// b has no count line, so the reversed pair's count is written as the text null.
		assertEquals(Arrays.asList("a\tb\t2\t3", "b\ta\t2\tnull"), run(new SessionQueryCo(), new String[0], "a\t3", "a\tb\t2"));
	}

	@Test
	public void sessionQueryCoNormalScoresPairsSeenBothWays() throws Exception {
		// The a b pair co-occurs twice with counts 3 and 2, giving 2/√(3×2). The c d pairs fall
		// below minCo=2, and e f has no reversed line.
		double score = 2 / Math.sqrt(6);
		assertEquals(Arrays.asList("a\tb\t" + score, "b\ta\t" + score),
				run(new SessionQueryCoNormal(), new String[] { "-DminCo=2" }, "a\tb\t2\t3", "b\ta\t2\t2",
						"c\td\t1\t1", "d\tc\t1\t1", "e\tf\t4\t4"));
	}

	@Test
	public void sessionQueryTopKJoinsQueriesByDescendingScore() throws Exception {
		// The one-field line bad line is dropped, and each score is printed as given, so b's 1
		// stays 1.
		assertEquals(Arrays.asList("a\t0.9 y\t0.5 x\t", "b\t1 z\t"),
				run(new SessionQueryTopK(), new String[0], "a\tx\t0.5", "b\tz\t1", "a\ty\t0.9", "bad line"));
	}

	/** Mend: lines of one key with the same score are each kept, in the order of their second field. */
	@Test
	public void sessionQueryTopKKeepsTiedScores() throws Exception {
		assertEquals(Arrays.asList("k\t0.5 q1\t0.5 q2\t"),
				run(new SessionQueryTopK(), new String[0], "k\tq2\t0.5", "k\tq1\t0.5"));
	}

	@Test
	public void sessionQueryPornRatioScoresTheShareOfListedQueries() throws Exception {
		File list = JobFiles.write(new File("."), "pornQuery.txt", GBK, "porn1", "色情");
		try {
			// q1 has three query fields, two of them listed (porn1 and 色情), giving 2/3 as a float
			// over 4 fields. The one-field line single is dropped.
			assertEquals(Arrays.asList("0.0\t2\tq2\t0.5 ok", "0.6666667\t4\tq1\t0.9 porn1\t0.8 ok\t0.7 色情"),
					run(new SessionQueryPornRatio(), new String[0], "q1\t0.9 porn1\t0.8 ok\t0.7 色情", "q2\t0.5 ok", "single"));
		} finally {
			list.delete();
		}
	}

	@Test
	public void pornDetectKeepsLinesTheClassifierCallsPorn() throws Exception {
		File model = tmp.newFolder("model");
		JobFiles.write(model, "categories", "normal", "porn");
		JobFiles.write(model, "normal", "weather today", "news sports");
		JobFiles.write(model, "porn", "sexy girl", "sexy video");
		List<String> lines = run(new PornDetect(), new String[] { "-Dmodel_path=" + model, "-DminK=2" },
				"q1\t0.9 sexy\t0.8 girl\t0.7 video", "q2\t0.5 weather\t0.4 news\t0.3 x", "q3\t0.5 sexy");
		// Only q1 passes: q2's words are in the normal training file, and q3 is dropped too.
		assertEquals(1, lines.size());
		// Naive Bayes over the model: 1/7 not porn, 6/7 porn for the words q1, sexy, girl.
		String[] fields = lines.get(0).split("\t", 3);
		assertEquals(1 / 7.0, Double.parseDouble(fields[0]), 1e-12);
		assertEquals(6 / 7.0, Double.parseDouble(fields[1]), 1e-12);
		assertEquals("q1 sexy girl\t4\tq1\t0.9 sexy\t0.8 girl\t0.7 video\t", fields[2]);
	}

	@Test
	public void sessionStrByCaseKeepsAllLinesOfUsersWithAListedQuery() throws Exception {
		// user1 has the listed 游戏, so both of its lines are kept, foo included. The list entry
		// with spaces still matches 游戏, and user3's query # games is not treated as listed.
		File list = JobFiles.write(tmp.getRoot(), "gamequery.txt", GBK, "# games", " 游戏 ");
		assertEquals(Arrays.asList("user1\tt1\t1\tfoo\t", "user1\tt2\t2\t游戏\t"),
				run(new SessionStrByCase(), new String[] { "-Dquery_path=" + list },
						"user1\tt1\t1\tfoo", "user1\tt2\t2\t游戏", "user2\tt1\t1\tbar", "user3\tt1\t1\t# games"));
	}
}
