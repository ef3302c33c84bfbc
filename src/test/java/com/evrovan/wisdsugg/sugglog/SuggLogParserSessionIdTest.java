/*
 * Runs SuggLogParser on three records of one yyid and real key, two 30 seconds apart and a third
 * five minutes on, and checks that the session ids join the first two and split off the third.
 */
package com.evrovan.wisdsugg.sugglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class SuggLogParserSessionIdTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String line(String time, int iid) {
		return "[INFO] [20151201 " + time + "] [x] [ret=0,result=window.sogou.sug([\"ab\",[\"abc\",\"abd\"]]),"
				+ "req=/sugg?h=Y1&ifc=3&iid=" + iid + ",t=1]";
	}

	@Test
	public void recordsOfOneSessionShareTheirId() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/sugg.txt", Charset.forName("GBK"), line("10:00:00", 5),
				line("10:00:30", 6), line("10:05:00", 7));
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new SuggLogParser(), new String[] { in.getParent(), out.getPath(), "1" }));
		List<String> lines = JobFiles.read(out);
		assertEquals(3, lines.size());
		String[] sids = new String[3];
		for (String l : lines) {
			String[] f = l.split("\t");
			// Each line starts with a 32-digit lowercase hex id, then the yyid, the iid in field 2
			// and the real key in field 4.
			assertTrue(l, f[0].matches("[0-9a-f]{32}") && f[1].equals("Y1") && f[4].equals("ab"));
			// iid 5, 6 and 7 map to slots 0, 1 and 2, so each id is placed by its record whatever
			// the output order.
			sids[Integer.parseInt(f[2]) - 5] = f[0];
		}
		assertEquals(sids[0], sids[1]);
		assertNotEquals(sids[0], sids[2]);
	}
}
