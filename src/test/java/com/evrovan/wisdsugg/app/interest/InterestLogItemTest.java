/*
 * Checks InterestLogItem.main on small trace logs. Lines with the trace prefix and
 * func=getRecommend give a "0 count rea mid" line, and a "1" line follows when a reason in rea is
 * one that counts.
 */
package com.evrovan.wisdsugg.app.interest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class InterestLogItemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesEveryRecommendAndOnceMoreWhenAReasonIsKnown() throws Exception {
		String t = "[interest_server:LM_TRACE] [Sogou-Observer] ";
		File in = JobFiles.write(tmp.getRoot(), "in.log", t + "mid=m1,rea=0|2|3,func=getRecommend,cost=1",
				t + "mid=m2,rea=0|0,func=getRecommend,cost=1", t + "mid=m3,rea=2,func=other,cost=1",
				"[x] [Sogou-Observer] mid=m4,rea=2,func=getRecommend,cost=1");
		File out = new File(tmp.getRoot(), "out.txt");
		InterestLogItem.main(new String[] { in.getPath(), out.getPath() });
		// m1's reasons 0|2|3 earn the second line and m2's 0|0 do not. m3 has another func and m4
		// lacks the trace prefix, so neither gives any line.
		assertEquals(Arrays.asList("0 3 0|2|3 m1", "1 3 0|2|3 m1", "0 2 0|0 m2"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void mainSkipsAReasonThatIsNoRecallReason() throws Exception {
		String t = "[interest_server:LM_TRACE] [Sogou-Observer] ";
		File in = JobFiles.write(tmp.getRoot(), "in.log", t + "mid=m1,rea=8|x|2,func=getRecommend,cost=1",
				t + "mid=m2,rea=9,func=getRecommend,cost=1", t + "mid=m3,rea=1,func=getRecommend,cost=1");
		File out = new File(tmp.getRoot(), "out.txt");
		InterestLogItem.main(new String[] { in.getPath(), out.getPath() });
		// 8|x|2 and 1 earn the second line but 9 does not. The count is the number of '|' parts,
		// including the part that is not a number.
		assertEquals(Arrays.asList("0 3 8|x|2 m1", "1 3 8|x|2 m1", "0 1 9 m2", "0 1 1 m3", "1 1 1 m3"),
				Files.readAllLines(out.toPath()));
	}
}
