package com.evrovan.wisdsugg.request;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class ExponentialDecayRequestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The yyyyMM/yyyyMMdd folder of the day that many days before today. */
	private static String dayFolder(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
		return new SimpleDateFormat("yyyyMM").format(cal.getTime()) + "/"
				+ new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	/**
	 * Each request weighs 100 * e^(-0.05 * (days ago - 1)), summed per yyid and query. Before the
	 * mends the job failed on submission (empty date patterns), every key came out with a tab
	 * between its characters, and the fixed root never matched args[0].
	 */
	@Test
	public void sumsDecayedWeightsPerYyidAndQueryByDayFolder() throws Exception {
		File root = tmp.newFolder("request_yyid");
		JobFiles.write(root, dayFolder(1) + "/r.txt", "y1\tFoo", "bad line", "y2\tbar");
		JobFiles.write(root, dayFolder(3) + "/r.txt", "y1\tfoo");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new ExponentialDecayRequest(),
				new String[] { root.getPath() + "/", out.getPath(), "1" }));
		double old = 100 * Math.exp(-0.05 * 2);
		assertEquals(Arrays.asList("y1\tfoo\t" + (100 + old), "y2\tbar\t100.0"), JobFiles.read(out));
	}
}
