/*
 * Runs the query topic job on a local runner with the small model from LdaMainTest, where the word
 * apple lies wholly in topic 5. It then checks the GBK part output: the input fields echoed,
 * followed by a theta for each topic.
 */
package com.evrovan.wisdsugg.querylda;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;
import com.evrovan.wisdsugg.querylda.lda.LdaMainTest;

public class QueryLdaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queryLdaWritesTheTopicsOfTheSegmentedQuery() throws Exception {
		File[] model = LdaMainTest.writeModel(tmp.getRoot());
		// A library file passed through my.job.libs; its content plays no part in the result.
		File lib = JobFiles.write(tmp.getRoot(), "lib/extra.txt", "x");
		// The second field holds apple three times between punctuation; the one-field line short
		// has no query to segment.
		File in = JobFiles.write(tmp.getRoot(), "in/q.txt", "oq\tapple,apple!apple\tx", "short");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new QueryLda(), new String[] { "-Dmy.job.libs=" + lib.getPath(),
				"-DwordmapFilePath=" + model[0].getPath(), "-DmodelFilePath=" + model[1].getPath(), out.getPath(), "1",
				in.getPath() }));
		List<String> lines = JobFiles.read(out, "part", Charset.forName("GBK"));
		assertEquals(2, lines.size());
		String[] line = lines.get(0).split("\t");
		assertEquals("oq apple,apple!apple x", line[0] + " " + line[1] + " " + line[2]);
		String[] thetas = line[3].trim().split(" ");
		// One theta per topic, 1000 in all. They must sum to 1 within 1e-9, and the largest must
		// be topic 5, apple's topic.
		assertEquals(1000, thetas.length);
		double sum = 0;
		int top = 0;
		for (int k = 0; k < thetas.length; k++) {
			sum += Double.parseDouble(thetas[k]);
			if (Double.parseDouble(thetas[k]) > Double.parseDouble(thetas[top]))
				top = k;
		}
		assertEquals(1.0, sum, 1e-9);
		assertEquals(5, top);
		// The short line is echoed followed by a tab and no thetas.
		assertEquals("short\t", lines.get(1));
	}
}
