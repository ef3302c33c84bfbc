/*
 * Checks the two word-matching mains on GBK-encoded files. One prints each input line followed by
 * the listed words found in it. The other writes the query of each log line that contains a listed
 * word into a UTF-8 file.
 */
package com.evrovan.wisdsugg.porn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class PornWordJobsTest {
	private static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pornWordTestPrintsEachLineWithTheWordsFoundInIt() throws Exception {
		// The word list has a padded entry and an empty line. The expected output shows the padded
		// entry matching as porn and the empty line matching nothing, since weather prints with no
		// words.
		File words = JobFiles.write(tmp.getRoot(), "words.txt", GBK, " porn ", "", "色情");
		File in = JobFiles.write(tmp.getRoot(), "in.txt", GBK, "porn 色情片", "weather");
		String printed = JobFiles.stdout(() -> {
			PornWordTest.main(new String[] { words.getPath(), in.getPath() });
			return null;
		});
		// Line endings are normalised so the comparison holds on any platform.
		assertEquals("porn 色情片\tporn\t色情\nweather\n", printed.replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void pornWordQueryLogMainWritesTheLoggedQueriesHoldingAWord() throws Exception {
		File words = JobFiles.write(tmp.getRoot(), "words.txt", GBK, "色情", "porn");
		// y3 has only two fields and is not reported, so the query comes from the third field, and
		// shorter lines are skipped.
		File log = JobFiles.write(tmp.getRoot(), "log.txt", GBK, "y1\tt1\t色情片", "y2\tt2\tweather", "y3\tporn", "y4\tt4\tporn pics");
		File out = new File(tmp.getRoot(), "out.txt");
		PornWordQueryLogMain.main(new String[] { words.getPath(), log.getPath(), out.getPath() });
		assertEquals(Arrays.asList("色情片", "porn pics"), Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
	}
}
