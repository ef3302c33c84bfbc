/*
 * Tests the TFRecord converters of this package. Each test writes a GBK text file, runs a
 * converter on it and reads every record back through TFRecordReader with CRC checks. The label,
 * index and value lists are then compared as strings.
 */
package com.evrovan.wisdsugg.app.forward;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.tensorflow.example.Example;
import org.tensorflow.example.Feature;
import org.tensorflow.hadoop.util.TFRecordReader;

import com.evrovan.wisdsugg.JobFiles;

public class ForwardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Charset GBK = Charset.forName("GBK");

	/** Each Example of the TFRecord file as "label|indexes|values"; the reader checks both CRCs. */
	private static List<String> examples(File f) throws Exception {
		List<String> out = new ArrayList<String>();
		InputStream in = new FileInputStream(f);
		// Passing true makes the reader verify both the length CRC and the data CRC, so bad
		// framing fails here.
		TFRecordReader reader = new TFRecordReader(in, true);
		for (byte[] rec; (rec = reader.read()) != null;) {
			Map<String, Feature> m = Example.parseFrom(rec).getFeatures().getFeatureMap();
			// The lists' toString forms, such as "[1]|[2, 6]|[0.5, 1.5]", are what the asserts
			// compare.
			out.add(m.get("label").getInt64List().getValueList() + "|" + m.get("index").getInt64List().getValueList()
					+ "|" + m.get("value").getFloatList().getValueList());
		}
		in.close();
		return out;
	}

	/**
	 * Test here names this package's converter class, so each JUnit annotation is spelled out in
	 * full.
	 */
	@org.junit.Test
	public void convert2TFSplitsLinesRoundRobinAndWritesFeatureCount() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "d.txt", GBK, "1\ta\tb\t3:0.5\t7:1.5", "0\ta\tb\t2:2\tbad", "1\ta\tb\t1:1");
		new Convert2TF().process(in.getPath(), 2);
		// With two outputs, lines one and three go to record_0 and line two goes to record_1. Each
		// index is one less than its field name (3 gives 2, 7 gives 6), the a and b columns give
		// no features, and "bad" is dropped.
		assertEquals(Arrays.asList("[1]|[2, 6]|[0.5, 1.5]", "[1]|[0]|[1.0]"), examples(new File(in + ".java.tf.record_0")));
		assertEquals(Arrays.asList("[0]|[1]|[2.0]"), examples(new File(in + ".java.tf.record_1")));
		// The _java_idx file must contain only "7", the largest field name among the three lines.
		assertEquals("7", new String(Files.readAllBytes(new File(in + "_java_idx").toPath()), GBK));
	}

	@org.junit.Test
	public void convert2TFSkipsOnlyABadLine() throws Exception {
		// The empty line, the non-numeric label "x" and the non-numeric value in "2:y" each lose
		// only their own line; the last line still gives index 1.
		File in = JobFiles.write(tmp.getRoot(), "d.txt", GBK, "", "x\ta\tb\t1:1", "1\ta\tb\t2:y", "1\ta\tb\t2:2");
		new Convert2TF().process(in.getPath(), 1);
		assertEquals(Arrays.asList("[1]|[1]|[2.0]"), examples(new File(in + ".java.tf.record_0")));
	}

	@org.junit.Test(expected = FileNotFoundException.class)
	public void convert2TFFailsOnAMissingInput() throws Exception {
		// A missing input must surface as FileNotFoundException rather than as empty output.
		new Convert2TF().process(new File(tmp.getRoot(), "missing.txt").getPath(), 1);
	}

	@org.junit.Test
	public void testWritesOneExampleALineToInputTf() throws Exception {
		// x:y:z adds no feature, and a line with no feature columns still yields an Example with
		// empty index and value lists.
		File in = JobFiles.write(tmp.getRoot(), "a.txt", GBK, "1\ta\tb\t3:0.2\tx:y:z", "0\ta\tb");
		new Test().process(in.getPath(), "gbk");
		assertEquals(Arrays.asList("[1]|[2]|[0.2]", "[0]|[]|[]"), examples(new File(in + ".tf")));
	}
}
