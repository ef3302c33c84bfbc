package com.evrovan.wisdsugg.utilapps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class ChangsouStatTest {
	static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the job on a few request and click lines and returns the lines of its local file. */
	List<String> run(Tool job, String reduce) throws Exception {
		File req = JobFiles.write(tmp.getRoot(), "req/a.txt", GBK, "词\t1|2\tA\tab\t0", "词\t1|2\tA\tcd\t0",
				"k\t17|1\tA\tyy\t0", "k\t257|2\tA\tyy\t0", "bad");
		File click = JobFiles.write(tmp.getRoot(), "click/a.txt", GBK, "r\t1\tA\tab\t0\t2", "r\t2\tA\tyy\t1\t0",
				"r\t1\tA\tzz");
		File file = new File(tmp.getRoot(), "stat.txt");
		File out = new File(tmp.getRoot(), "out");
		JobFiles.stdout(() -> {
			assertEquals(0, ToolRunner.run(job, new String[] { file.getPath(), out.getPath(), reduce, req.getParent(),
					click.getParent() }));
			return null;
		});
		return Files.readAllLines(file.toPath(), GBK);
	}

	@Test
	public void changsouStrageStatGivesClicksOverRequestsPerCell() throws Exception {
		// Cells by source, st2 and st, those with requests only: name, clicks, requests, ratio.
		// The reducer count is set to 1 whatever is given; st 257 is out of range and dropped.
		assertEquals(Arrays.asList("sogou_yyid_low_uv|history|17\t0\t1\t0.0\t", "sogou_suv_history|1\t1\t2\t0.5\t"),
				run(new ChangsouStrageStat(), "3"));
	}

	@Test
	public void changsouStrageStatByTailSplitsCellsByYyidTail() throws Exception {
		// The tail is the yyid's last hex digit ("-" for others); cells with clicks only are kept.
		assertEquals(Arrays.asList("sogou_-_yyid_low_uv|history|17\t0\t1\t0.0\t", "sogou_B_suv_history|1\t1\t1\t1.0\t",
				"sogou_D_suv_history|1\t0\t1\t0.0\t", "sogou_-_suv_history_nor_inst|history|257\t0\t1\t0.0\t",
				"daohang.qq_-_default_hot|2\t1\t0\t0.0\t"), run(new ChangsouStrageStatByTail(), "1"));
	}

	@Test
	public void changsouStrageStatsFailWhenTheLocalFileCannotBeWritten() throws Exception {
		File req = JobFiles.write(tmp.getRoot(), "req/a.txt", GBK, "词\t1|2\tA\tab\t0");
		File click = JobFiles.write(tmp.getRoot(), "click/a.txt", GBK, "r\t1\tA\tab\t0\t2");
		File file = new File(tmp.getRoot(), "no/stat.txt");
		for (Tool job : new Tool[] { new ChangsouStrageStat(), new ChangsouStrageStatByTail() }) {
			File out = new File(tmp.getRoot(), job.getClass().getSimpleName());
			JobFiles.stdout(() -> {
				assertEquals(3, ToolRunner.run(job, new String[] { file.getPath(), out.getPath(), "1", req.getParent(),
						click.getParent() }));
				return null;
			});
		}
	}
}
