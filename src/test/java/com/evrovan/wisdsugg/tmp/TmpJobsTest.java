package com.evrovan.wisdsugg.tmp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class TmpJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getSogourankTitlesKeepsEachTitleOnce() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "q1\u0001t1\t3", "q2\u0001t1\t1", "q3\u0001t2\t1",
				"q4\u0001t3", "q5\t1");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new GetSogourankTitles(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("t1\t", "t2\t"), JobFiles.read(out));
	}

	@Test
	public void mergePersonalAndSuggTagsEachLineByItsSources() throws Exception {
		File sugg = JobFiles.write(tmp.getRoot(), "sugg_data/a.txt", Charset.forName("GBK"), "苹果", "香蕉");
		File personal = JobFiles.write(tmp.getRoot(), "personal_querys/a.txt", "苹果", "西瓜 ");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new MergePersonalAndSugg(),
				new String[] { sugg.getParent(), personal.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("苹果\tboth", "西瓜\tpersonal", "香蕉\tsugg"), JobFiles.read(out));
	}
}
