/*
 * Tests the ChangSou query filters. ChangSouFilterQuery runs as a Hadoop tool that takes its side
 * lists as -D paths, and the two hot-query mains take positional list paths. The tests check the
 * kept queries and their tags, and that a missing input or list fails with FileNotFoundException;
 * side writes every list in GBK.
 */
package com.evrovan.wisdsugg.changsou;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class ChangSouTest {
	private static final Charset GBK = Charset.forName("GBK");
	/**
	 * A 32-character id; the second input line starts with "short" instead and gives no output.
	 */
	private static final String YYID = "0123456789abcdef0123456789abcdef";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String side(String name, String... lines) throws Exception {
		return JobFiles.write(tmp.getRoot(), name, GBK, lines).getPath();
	}

	@Test
	public void filterQueryKeepsHotClickedAndNormalizedQueries() throws Exception {
		// A hot-list line may carry a tab and a tail, as "热词\t1" does. click.txt maps clickme to
		// target and norm.txt maps Norm to normed.
		String[] args = { "-DHOT_QUERY_PATH=" + side("hot.txt", "热词\t1", "target", "longhotquery"),
				"-DHOT_QUERY_JINGPING_PATH=" + side("jingpin.txt", "blocked"),
				"-DHOT_QUERY_KEHU_PATH=" + side("kehu.txt", "kehu"),
				"-DCLICK_QUERY_PATH=" + side("click.txt", "clickme\ttarget"),
				"-DQUERY_NORMALIZE_FILE=" + side("norm.txt", "Norm\tnormed"),
				new File(tmp.getRoot(), "out").getPath(), "1", tmp.getRoot().getPath() + "/in" };
		// After the id and one column come query\001weight pairs. 热词。 keeps its weight 3 over the
		// later 热词 with 9, blocked and kehu are dropped, clickme becomes target, and Norm goes to
		// the norm output. a, zzz and noweight appear in neither output.
		JobFiles.write(tmp.getRoot(), "in/q.txt", YYID + "\tx\t热词。\0013\tblocked\0011\tkehu\0011\tclickme\0012\tNorm\0014"
				+ "\ta\0011\t热词\0019\tzzz\0011\tlonghotquery\0015\tnoweight", "short\tx\thot\0011");
		assertEquals(0, ToolRunner.run(new ChangSouFilterQuery(), args));
		File out = new File(args[5]);
		// The 3 after the id is the number of pairs that follow; the two outputs are told apart by
		// their hot and norm file prefixes.
		assertEquals(Arrays.asList(YYID + "\t3\t热词\0013\ttarget\0012\tlonghotquery\0015"), JobFiles.read(out, "hot", GBK));
		assertEquals(Arrays.asList(YYID + "\t1\tnormed\0014"), JobFiles.read(out, "norm", GBK));
	}

	/**
	 * Fields are tab-separated with a count second and the query third; "x" as a count and the
	 * two-field line are malformed.
	 */
	private static final String[] HOT_LINES = { "0\t100\t视频\ta\tb\tc\td\te", "0\t100\t官方\ta\tb\tc\td\te",
			"0\t100\tplain!\ta\tb\tc\td\te", "0\t10\tlow\ta\tb\tc\td\te", "0\t100\tplain\ta\tb\tc\td\te",
			"0\t100\taveryveryverylongquery\ta\tb\tc\td\te", "0\tx\tbad\ta\tb\tc\td\te", "short\tline" };

	@Test
	public void filterHotQueryTagsVideoOfficialAndOtherQueries() throws Exception {
		String out = new File(tmp.getRoot(), "out.txt").getPath();
		ChangSouFilterHotQuery.main(new String[] { out, side("in.txt", HOT_LINES), side("official.txt", "官方\tx"),
				side("vr.txt", "视频\001a\001v1", "其他\001a\001v2"), side("video_id.txt", "v1"),
				side("click.txt", "averyveryverylongquery\t点击") });
		// 视频 is tagged 2 and 官方 is tagged 1 with an extra 1, plain! and plain give one plain line,
		// and low with count 10 drops out. The long query appears only as its click target 点击.
		assertEquals(Arrays.asList("视频\t2\t", "官方\t1\t1", "plain\t3\t", "点击\t3\t"),
				Files.readAllLines(new File(out).toPath(), GBK));
	}

	@Test
	public void filterHotQueryNewAddsShowCountsAndDropsListedQueries() throws Exception {
		String out = new File(tmp.getRoot(), "out.txt").getPath();
		// The last argument, 20, acts as a count floor: little at 19 drops while 官方 and 视频 at 30
		// stay. plain's count of 10 passes through the sc=100 in its last column.
		ChangSouFilterHotQueryNew.main(new String[] { out,
				side("in.txt", "0\t10\tplain\ta\tb\tc\tx(sc=100)", "0\t100\tspam\ta\tb\tc\t-", "0\t100\tlowq\ta\tb\tc\t-",
						"0\t100\t敏感。\ta\tb\tc\t-", "0\t19\tlittle\ta\tb\tc\t-", "0\t30\t官方\ta\tb\tc\t-",
						"0\t30\t视频\ta\tb\tc\t-"),
				side("official.txt", "官方"), side("vr.txt", "视频\001a\001v1"), side("video_id.txt", "v1"),
				side("click.txt"), side("low.txt", "lowq"), side("spam.txt", "spam"), side("sensitive.txt", "敏感"), "20" });
		assertEquals(Arrays.asList("plain\t3\t", "官方\t1\t1", "视频\t2\t"), Files.readAllLines(new File(out).toPath(), GBK));
	}

	/** Mends: a missing list or input file fails the run instead of being printed and passed over. */
	@Test(expected = FileNotFoundException.class)
	public void filterHotQueryFailsOnAMissingOfficialList() throws Exception {
		// Only the official list path is absent; the other lists exist and are empty.
		ChangSouFilterHotQuery.main(new String[] { new File(tmp.getRoot(), "out.txt").getPath(), side("in.txt", HOT_LINES),
				new File(tmp.getRoot(), "none.txt").getPath(), side("vr.txt"), side("video_id.txt"), side("click.txt") });
	}

	/**
	 * Builds the ten positional arguments with empty lists, so each caller varies only the input
	 * and the sensitive list.
	 */
	private String[] hotQueryNewArgs(String in, String sensitive) throws Exception {
		return new String[] { new File(tmp.getRoot(), "out.txt").getPath(), in, side("official.txt"), side("vr.txt"),
				side("video_id.txt"), side("click.txt"), side("low.txt"), side("spam.txt"), sensitive, "20" };
	}

	@Test(expected = FileNotFoundException.class)
	public void filterHotQueryNewFailsOnAMissingSensitiveList() throws Exception {
		ChangSouFilterHotQueryNew.main(hotQueryNewArgs(side("in.txt", "0\t100\t敏感\ta\tb\tc\t-"),
				new File(tmp.getRoot(), "none.txt").getPath()));
	}

	@Test(expected = FileNotFoundException.class)
	public void filterHotQueryNewFailsOnAMissingInput() throws Exception {
		ChangSouFilterHotQueryNew.main(hotQueryNewArgs(new File(tmp.getRoot(), "none.txt").getPath(), side("sensitive.txt")));
	}
}
