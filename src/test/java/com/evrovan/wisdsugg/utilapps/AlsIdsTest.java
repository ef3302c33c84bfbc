/*
 * Runs the two-step id jobs. Yyid2Id and Query2Id number distinct keys separately within each of
 * two reducers and write each reducer's count as one line of a local file. FormatYyidALS and
 * FormatQueryALS then read that file through a -D setting and shift each reducer's numbers past
 * those of the reducers before it, so ids run on across reducers. The last test expects an
 * unwritable count path to surface as FileNotFoundException from ToolRunner.
 */
package com.evrovan.wisdsugg.utilapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class AlsIdsTest {
	static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 32-character yyid; those of a and c go to reducer 0 of 2, b and d to reducer 1. */
	static String yyid(char c) {
		char[] id = new char[32];
		Arrays.fill(id, c);
		id[31] = '0';
		return new String(id);
	}

	@Test
	public void yyid2IdThenFormatYyidALS() throws Exception {
		String a = yyid('a'), b = yyid('b'), c = yyid('c'), d = yyid('d');
		// b and d have no second field yet are still numbered, while short, which is not 32
		// characters, is not.
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", a + "\tx", b, c + "\ty", a + "\tz", d, "short\tx");
		File counts = new File(tmp.getRoot(), "yyid_count");
		File ids = new File(tmp.getRoot(), "ids");
		// The arguments are the count file, the id output, the reducer count and the input folder.
		assertEquals(0, ToolRunner.run(new Yyid2Id(), new String[] { counts.getPath(), ids.getPath(), "2", in.getParent() }));
		// Numbered within each reducer; the count file holds how many each numbered.
		assertEquals(Arrays.asList(a + "\t1", b + "\t1", c + "\t2", d + "\t2"), JobFiles.read(ids));
		// One line per reducer: reducer 0 numbered a and c, and reducer 1 numbered b and d.
		assertEquals(Arrays.asList("2", "2"), Files.readAllLines(counts.toPath(), GBK));
		// e has no id and d's line has only two fields, so neither yields output.
		File q = JobFiles.write(tmp.getRoot(), "q/a.txt", a + "\tfoo\t3", b + "\tbar\t1", a + "\tbaz\t2", c + "\tqux\t5",
				"e\tfoo\t1", d + "\tx");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new FormatYyidALS(), new String[] { "-Dyyid_count=" + counts, out.getPath(), "2",
				ids.getPath(), q.getParent() }));
		// Reducer 1's numbers follow reducer 0's: b is 3, d 4.
		assertEquals(Arrays.asList("1\tbaz\t2", "1\tfoo\t3", "2\tqux\t5", "3\tbar\t1"), JobFiles.read(out));
	}

	@Test
	public void query2IdThenFormatQueryALS() throws Exception {
		// y4's line lacks a third field, so qux gets no id.
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "y1\tfoo\t3", "y2\tbar\t1", "y1\tbaz\t2", "y3\tfoo\t1", "y4\tqux",
				"y5\tzed\t1");
		File counts = new File(tmp.getRoot(), "query_count");
		File ids = new File(tmp.getRoot(), "ids");
		assertEquals(0, ToolRunner.run(new Query2Id(), new String[] { counts.getPath(), ids.getPath(), "2", in.getParent() }));
		// Reducer 0 numbers bar, baz and zed from 1 to 3, and reducer 1 gives foo the number 1.
		assertEquals(Arrays.asList("bar\t1", "baz\t2", "foo\t1", "zed\t3"), JobFiles.read(ids));
		assertEquals(Arrays.asList("3", "1"), Files.readAllLines(counts.toPath(), GBK));
		File out = new File(tmp.getRoot(), "out");
		// The same input folder is reused as the query lines to format.
		assertEquals(0, ToolRunner.run(new FormatQueryALS(), new String[] { "-Dquery_count=" + counts, out.getPath(), "2",
				ids.getPath(), in.getParent() }));
		// foo, alone in reducer 1, follows reducer 0's three queries: 4.
		assertEquals(Arrays.asList("y1\t2\t2", "y1\t4\t3", "y2\t1\t1", "y3\t4\t1", "y5\t3\t1"), JobFiles.read(out));
	}

	@Test
	public void idJobsFailWhenTheCountFileCannotBeWritten() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", yyid('a') + "\tfoo\t1");
		// The no folder does not exist, so the count file cannot be created.
		File counts = new File(tmp.getRoot(), "no/count");
		for (Tool job : new Tool[] { new Yyid2Id(), new Query2Id() }) {
			// Each job gets its own output folder, so the second run does not meet the first one's
			// output.
			File out = new File(tmp.getRoot(), job.getClass().getSimpleName());
			try {
				ToolRunner.run(job, new String[] { counts.getPath(), out.getPath(), "1", in.getParent() });
				// Reached only if the run returns without throwing.
				fail(job.getClass().getSimpleName() + " reported success");
			} catch (FileNotFoundException e) {
			}
		}
	}
}
