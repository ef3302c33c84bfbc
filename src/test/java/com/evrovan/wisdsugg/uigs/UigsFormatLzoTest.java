/*
 * Checks that UigsFormat writes a single LZO file that Fgrep, a text-input job, can read back. Of
 * four records only the two pv lines with a real yyid should survive, merged into one normalized
 * query with count 2.0.
 */
package com.evrovan.wisdsugg.uigs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;
import com.evrovan.wisdsugg.utilapps.Fgrep;

public class UigsFormatLzoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String pv(String yyid, String type, String query) {
		String[] f = new String[39];
		Arrays.fill(f, "x");
		f[2] = yyid;
		f[7] = type;
		f[36] = query;
		return String.join("\t", f);
	}

	@Test
	public void lzoOutputIsReadBackByATextInputJob() throws Exception {
		// Foo,Bar and foo bar both become foo bar, and type PV counts like pv; the cl line and the
		// line with yyid - are dropped.
		File in = JobFiles.write(tmp.getRoot(), "in/uigs.txt", pv("y1", "pv", "Foo,Bar"), pv("y1", "PV", "foo bar"),
				pv("y1", "cl", "foo bar"), pv("-", "pv", "foo bar"));
		File lzo = new File(tmp.getRoot(), "lzo");
		assertEquals(0, ToolRunner.run(new UigsFormat(), new String[] { in.getParent(), lzo.getPath(), "1" }));
		assertEquals(1, lzo.list((dir, name) -> name.endsWith(".lzo")).length);

		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new Fgrep(),
				new String[] { "-Dencoding=utf-8", "foo", lzo.getPath(), out.getPath() }));
		List<String> values = new ArrayList<String>();
		for (String line : JobFiles.read(out))
			values.add(line.substring(line.indexOf('\t') + 1));
		assertEquals(Arrays.asList("y1\tfoo bar\t2.0"), values);
	}
}
