package com.evrovan.wisdsugg.querylda.lda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class LdaMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a word map (apple 0, filler 1) and a model of Constants.K topics where apple is all in
	 * topic 5 and filler fills every topic; returns the word map and the model.
	 */
	public static File[] writeModel(File dir) throws IOException {
		StringBuilder filler = new StringBuilder("1");
		for (int k = 0; k < Constants.K; k++)
			filler.append(' ').append(k).append(":1000");
		return new File[] { JobFiles.write(dir, "wordmap", "0 apple", "1 filler"),
				JobFiles.write(dir, "model", "0 5:100", filler.toString()) };
	}

	@Test
	public void mainPrintsRankedTopicsOfEachLine() throws Exception {
		File[] model = writeModel(tmp.getRoot());
		File doc = JobFiles.write(tmp.getRoot(), "doc.txt", "apple apple apple", "pear");
		String[] lines = JobFiles.stdout(() -> {
			LDA.main(new String[] { model[0].getPath(), model[1].getPath(), doc.getPath() });
			return null;
		}).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("5 "));
		assertEquals("null", lines[1]);
	}
}
