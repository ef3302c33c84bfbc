/*
 * Runs the In job locally on two input folders and checks that it writes, as GBK text, the yyids
 * found in both inputs whose count in the first input is zero.
 */
package com.evrovan.wisdsugg.utilapps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class InGbkOutputTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesYyidsInBothInputsAsGbkText() throws Exception {
		File first = JobFiles.write(tmp.getRoot(), "first/a.txt", "张三\t0", "李四\t3", "王五\t0");
		File second = JobFiles.write(tmp.getRoot(), "second/b.txt", "张三\tx", "李四\tx");
		File out = new File(tmp.getRoot(), "out");
		// The arguments are the output folder, the reducer count and then the two input folders,
		// with only the first carrying counts.
		assertEquals(0, ToolRunner.run(new In(),
				new String[] { out.getPath(), "1", first.getParent(), second.getParent() }));
		// 李四 has a count of 3, and 王五 is missing from the second input.
		assertEquals(Arrays.asList("张三\t"), JobFiles.read(out, "part", Charset.forName("GBK")));
	}

	@Test
	public void aFirstInputLineWithoutCountCountsAsZero() throws Exception {
		// 赵六 has no count field, while 钱七's count of 2 keeps it out.
		File first = JobFiles.write(tmp.getRoot(), "first/a.txt", "赵六", "钱七\t2");
		File second = JobFiles.write(tmp.getRoot(), "second/b.txt", "赵六\tx", "钱七\tx");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new In(),
				new String[] { out.getPath(), "1", first.getParent(), second.getParent() }));
		assertEquals(Arrays.asList("赵六\t"), JobFiles.read(out, "part", Charset.forName("GBK")));
	}
}
