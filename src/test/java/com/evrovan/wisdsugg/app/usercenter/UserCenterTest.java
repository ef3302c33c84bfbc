/*
 * Tests the user-center log programs. StatUserCenter runs as a Hadoop tool over one hour file in
 * today's folder. The two log-item mains run in a child JVM working in the temp folder, because
 * they read and write fixed relative paths.
 */
package com.evrovan.wisdsugg.app.usercenter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class UserCenterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Charset GBK = Charset.forName("GBK");
	private static final String INFO = "[remind_daemon:LM_INFO] ";
	private static final String REQ = INFO + "uri:/useract?a=1 post_json:{\"mid\":\"abcd1234\"}";
	private static final String RESP = INFO + "method=/data mid=efgh5678, resp={\"x\":1}, cost=3";

	@Test
	public void statUserCenterWritesMidsOfTodaysHourFiles() throws Exception {
		Date now = new Date();
		// The tool is expected to read only today's files, so the folder and file names are built
		// from the current clock in the yyyyMM/yyyyMMdd and yyyy-MM-dd_HH layouts.
		String day = new SimpleDateFormat("yyyyMM/yyyyMMdd").format(now);
		String hour = new SimpleDateFormat("yyyy-MM-dd").format(now) + "_01";
		JobFiles.write(tmp.getRoot(), "in/" + day + "/uc.log." + hour, GBK, REQ, RESP, REQ,
				"[other] uri:/useract? post_json:{\"mid\":\"zzzz0000\"}", INFO + "uri:/useract? post_json:{\"mid\":\"abc\"}");
		File local = new File(tmp.getRoot(), "local/out");
		new File(tmp.getRoot(), "local/mid_data").mkdirs();
		File hdfs = new File(tmp.getRoot(), "hdfs");
		// ToolRunner moves -Dfile_count_per=1 into the job configuration. The remaining arguments
		// are the local output, the HDFS output, the reducer count and the input root.
		assertEquals(0, ToolRunner.run(new StatUserCenter(), new String[] { "-Dfile_count_per=1", local.getPath(),
				hdfs.getPath(), "1", new File(tmp.getRoot(), "in").getPath() }));
		// The local output holds the last four characters of each distinct mid; the repeated
		// request counts once.
		assertEquals(Arrays.asList("1234", "5678"), JobFiles.read(local, "", GBK));
		assertEquals(Arrays.asList("abcd1234", "efgh5678"), JobFiles.read(new File(tmp.getRoot(), "local/mid_data"), "", GBK));
		// The HDFS output sits under the day path and the hour with its dashes and underscore
		// removed, and pairs each mid with its suffix.
		assertEquals(Arrays.asList("abcd1234\t1234", "efgh5678\t5678"),
				JobFiles.read(new File(hdfs, day + "/" + hour.replaceAll("[-_]", ""))));
	}

	@Test
	public void reqLogItemMainWritesTheMidOfEachRequest() throws Exception {
		// This name makes a relative folder under the temp root, which is where the child JVM
		// looks for its input.
		JobFiles.write(tmp.getRoot(), "E:/crt_down/a.txt", REQ, INFO + "uri:/useract? post_json:{\"x\":1}", RESP);
		JobFiles.runIn(tmp.getRoot(), UserCenterReqLogItem.class);
		// A request without a mid yields an empty line instead of being skipped.
		assertEquals(Arrays.asList("abcd1234", ""), Files.readAllLines(new File(tmp.getRoot(), "c.txt").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void respLogItemMainWritesTheMidOfEachResponse() throws Exception {
		JobFiles.write(tmp.getRoot(), "E:/crt_down/a.txt", GBK, RESP, INFO + "method=/data no mid", REQ);
		JobFiles.runIn(tmp.getRoot(), UserCenterRespLogItem.class);
		// A response without a mid gives an empty line too, and the request line gives nothing.
		assertEquals(Arrays.asList("efgh5678", ""), Files.readAllLines(new File(tmp.getRoot(), "c.txt").toPath(), StandardCharsets.UTF_8));
	}
}
