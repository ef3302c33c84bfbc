/*
 * Tests the UIGS log parsing on small files in a JUnit temporary folder. uigsLine builds an
 * access-log line; LINE is one such line and VALUE is the tab-separated record it must become. The
 * mapper job and the UigsPaser tool run on files written through JobFiles, and their output is
 * read back and compared. UigsItem is checked directly: that a record read back from its own value
 * string keeps that value, and what its main method prints.
 */
package com.sohu.logs_process;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class UigsLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An access log line as UigsItem reads it: ip, [time, [msec=seconds], the request, referrer, agent, mid, suv. */
	public static String uigsLine(String params, String referrer, String agent, String mid, String suv) {
		return "1.2.3.4 [02/Jan/2015:10:00:00 [msec=1420164000] \"GET /pv.gif?" + params + " HTTP/1.1\" \""
				+ referrer + "\" \"" + agent + "\" " + mid + " " + suv;
	}

	/**
	 * The query is percent-encoded UTF-8, so VALUE holds both the raw form and the decoded 你好. The
	 * referrer's page=3 appears as the second-to-last field.
	 */
	private static final String LINE = uigsLine("uuid=u1&query=%E4%BD%A0%E5%A5%BD&uigs_cookie=SUID%3Dabc&rn=10&vr=30000501,1",
			"http://www.sogou.com/web?query=x&page=3", "Mozilla SE 2.X MetaSr", "m1", "s1");
	private static final String VALUE = "1.2.3.4\tm1\t02/Jan/2015:10:00:00\t1420164000\thttp://www.sogou.com/web?query=x&page=3\ts1\tpv"
			+ "\t10\t-\t-\t-\t%E4%BD%A0%E5%A5%BD\t-\t-\t-\t-\t-\t-\tabc\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t30000501,1\t-\t-\t-\t-"
			+ "\t你好\t3\t1";

	@Test
	public void uigsParserMapperWritesUuidAndFieldsLzoCompressed() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", LINE, "broken line");
		File out = new File(tmp.getRoot(), "out");
		JobFiles.runIn(tmp.getRoot(), UigsParserMapper.class, in.getPath(), out.getPath());
		// Exactly one output part must carry the .lzo suffix, so the job's output is compressed.
		assertEquals(1, out.list((d, name) -> name.endsWith(".lzo")).length);
		// The key is the uuid parameter u1. "broken line" adds no record, so only one line comes
		// back.
		assertEquals(Arrays.asList("u1\t" + VALUE), JobFiles.read(out));
	}

	@Test
	public void uigsPaserKeepsVr30000501WithNormalizedQuery() throws Exception {
		String other = uigsLine("query=abc&vr=1", "http://x/?a=b", "ua", "m2", "s2");
		String noQuery = uigsLine("vr=30000501", "http://x/?a=b", "ua", "m3", "s3");
		String symbols = uigsLine("query=A-b%2C+C&vr=2,30000501", "http://x/?a=b", "ua", "m4", "s4");
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", LINE, other, noQuery, symbols);
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new UigsPaser(), new String[] { in.getParent(), out.getPath(), "1" }));
		// other is dropped because its vr lacks 30000501. noQuery keeps an empty query. "A-b, C"
		// is expected to come out as abc, with case, hyphen, comma and space all removed.
		assertEquals(Arrays.asList("\t30000501", "abc\t2,30000501", "你好\t30000501,1"), JobFiles.read(out));
	}

	/** Mend: a record read back from its value string keeps a decoded query of several words whole. */
	@Test
	public void uigsItemReadsBackItsValueWithASpacedQuery() {
		// The decoded query "a b" contains a space, so the round trip only holds if reading back
		// keeps both words in one field.
		UigsItem item = new UigsItem(LINE.replace("query=%E4%BD%A0%E5%A5%BD", "query=a%20b"));
		assertEquals(item.getValueStr(), new UigsItem(new Scanner(item.getValueStr())).getValueStr());
	}

	@Test
	public void uigsItemMainPrintsKeyAndValueOfEachLine() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "log.txt", LINE);
		String printed = JobFiles.stdout(() -> { UigsItem.main(new String[] { in.getPath() }); return null; });
		assertEquals("u1\t" + VALUE + System.lineSeparator(), printed);
	}

	/** Mends: a missing input fails the tool or job instead of being printed only. */
	@Test(expected = FileNotFoundException.class)
	public void uigsItemMainFailsOnAMissingFile() throws Exception {
		UigsItem.main(new String[] { new File(tmp.getRoot(), "none.txt").getPath() });
	}

	@Test(expected = IOException.class)
	public void uigsParserMapperFailsOnAMissingInput() throws Exception {
		// A missing input path must surface as an exception instead of ending the run quietly.
		UigsParserMapper.main(new String[] { new File(tmp.getRoot(), "none").getPath(), new File(tmp.getRoot(), "out").getPath() });
	}
}
