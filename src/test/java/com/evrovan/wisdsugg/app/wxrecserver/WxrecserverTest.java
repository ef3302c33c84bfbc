/*
 * Tests the rec-server log tools. Each Hadoop tool gets one GBK log file and one reducer through
 * run, and the log-item mains run in a child JVM over fixed relative file names. Every log line
 * starts with T, then a tag such as p1 that is shared by a request and its response.
 */
package com.evrovan.wisdsugg.app.wxrecserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class WxrecserverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Charset GBK = Charset.forName("GBK");
	private static final String T = "2017-01-20 10:00:00 getChannelRecData ";
	/**
	 * Only p1 has a recommend-channel request and a response that lists articles. p2 asks for
	 * another channel and gets an empty list, and p3 answers without any request.
	 */
	private static final String[] REQ_RESP = {
			T + "p1 Get Request={\"channel_name\":\"推荐\",\"userinfo\":{\"abtest_id\":\"1\"}}",
			T + "p2 Get Request={\"channel_name\":\"科技\",\"userinfo\":{\"abtest_id\":\"2\"}}",
			T + "p1 Resp MID=abcd1234, Resp={\"err_code\":0,\"article_list\":[{\"rec_reason\":1006},{\"rec_reason\":903}]}, COST=5",
			T + "p2 Resp MID=efgh5678, Resp={\"err_code\":0,\"article_list\":[]}, COST=5",
			T + "p3 Resp MID=ijkl9012, Resp={\"err_code\":0,\"article_list\":[{\"rec_reason\":1006}]}, COST=5" };
	/**
	 * p1 is abtest 1 with both a profile line and a recall line; p2 is abtest 2 with a recall line
	 * only.
	 */
	private static final String[] PROFILE_RECALL = {
			T + "p1 Get Request={\"channel_name\":\"推荐\",\"userinfo\":{\"abtest_id\":\"1\"}}",
			T + "p2 Get Request={\"channel_name\":\"推荐\",\"userinfo\":{\"abtest_id\":\"2\"}}",
			T + "p1 Get qq profile from kv for mid abcd1234 contains (1 0 2)",
			T + "p1 cf articles for mid abcd1234, recall=3|5,", T + "p2 cf articles for mid efgh5678, recall=7|," };

	/**
	 * The arguments are the output folder, one reducer and the input file itself rather than its
	 * folder.
	 */
	private File run(Tool job, String... lines) throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", GBK, lines);
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(job, new String[] { out.getPath(), "1", in.getPath() }));
		return out;
	}

	@Test
	public void statRecServerMidWritesMidsOfAnsweredRequests() throws Exception {
		// Only abcd1234 is expected, paired with its last four characters.
		assertEquals(Arrays.asList("abcd1234\t1234"), JobFiles.read(run(new StatRecServerMid(), REQ_RESP), "part", GBK));
	}

	@Test
	public void statRecServerAppQQprofileWritesMidsOfAnsweredRequests() throws Exception {
		assertEquals(Arrays.asList("abcd1234\t1234"),
				JobFiles.read(run(new StatRecServerAppQQprofile(), REQ_RESP), "part", GBK));
	}

	@Test
	public void statRecServerMidAbtestIdJoinsProfileAndRecallOfAbtest1() throws Exception {
		// Only the abtest 1 mid appears, joined with its profile numbers and its recall list.
		assertEquals(Arrays.asList("abcd1234\t1 0 2\t3|5"), JobFiles.read(run(new StatRecServerMidAbtestId(), PROFILE_RECALL)));
	}

	@Test
	public void statRecServerRelativeCountsAndSumsPerDayFolder() throws Exception {
		// In the first day folder only the two lines with this MID count, and their article_num
		// values 3 and 5 sum to 8; the 397e line is left out. The second day's line lacks
		// article_num and so adds 0 to a count of 1.
		String r = "2017-01-20 10:00:00 getRelativeArticle p1 MID=297e185a35a464267bf89f670bf1dafa87ff12ddba6e, Resp=";
		File day1 = JobFiles.write(tmp.getRoot(), "in/20170120/log.txt", r + "{\"article_num\":3,\"article_list\":[]}, COST=5",
				r + "{\"article_num\":5,\"article_list\":[]}, COST=5",
				r.replace("MID=297e", "MID=397e") + "{\"article_num\":9,\"article_list\":[]}, COST=5");
		File day2 = JobFiles.write(tmp.getRoot(), "in/20170121/log.txt", r + "{\"article_list\":[]}, COST=5");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new StatRecServerRelative(),
				new String[] { out.getPath(), "1", day1.getParent(), day2.getParent() }));
		assertEquals(Arrays.asList("20170120\t2\t8", "20170121\t1\t0"), JobFiles.read(out));
	}

	@Test
	public void logItemMainWritesRecommendChannelResponses() throws Exception {
		// This name makes a relative folder under the temp root, which the child JVM reads.
		JobFiles.write(tmp.getRoot(), "D:/crt_down/a.txt", REQ_RESP);
		JobFiles.runIn(tmp.getRoot(), WxrecserverLogItem.class);
		// Only the recommend-channel response is written, with its article count and each
		// rec_reason followed by '|'.
		assertEquals(Arrays.asList("abcd1234 false 推荐 2 1006|903|"),
				Files.readAllLines(new File(tmp.getRoot(), "c.txt").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void midAbtestIdTestMainWritesEveryRecallLine() throws Exception {
		JobFiles.write(tmp.getRoot(), "a.txt", PROFILE_RECALL);
		// Every recall line is written, whatever the abtest of its tag.
		JobFiles.runIn(tmp.getRoot(), StatRecServerMidAbtestIdTest.class);
		assertEquals(Arrays.asList("abcd1234 3|5", "efgh5678 7|"),
				Files.readAllLines(new File(tmp.getRoot(), "c.txt").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void midAbtestIdTestMainReadsARecallThatEndsTheLine() throws Exception {
		// The first recall ends the line with no trailing comma and must still be read whole.
		JobFiles.write(tmp.getRoot(), "a.txt", T + "p1 cf articles for mid abcd1234, recall=3|5",
				T + "p2 cf articles for mid efgh5678, recall=7|,");
		JobFiles.runIn(tmp.getRoot(), StatRecServerMidAbtestIdTest.class);
		assertEquals(Arrays.asList("abcd1234 3|5", "efgh5678 7|"),
				Files.readAllLines(new File(tmp.getRoot(), "c.txt").toPath(), StandardCharsets.UTF_8));
	}
}
