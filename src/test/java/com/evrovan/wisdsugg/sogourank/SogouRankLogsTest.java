package com.evrovan.wisdsugg.sogourank;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

/** The jobs on tp=base visit logs and on their yyid/query counts. */
public class SogouRankLogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String BAIDU = "http://www.baidu.com/s%3Fwd%3D%C4%E3%BA%C3";
	static final String BAIDU_DECODED = "http://www.baidu.com/s?wd=你好";

	File out() {
		return new File(tmp.getRoot(), "out");
	}

	int run(Tool job, String... args) throws Exception {
		return ToolRunner.run(job, args);
	}

	@Test
	public void baiduSessionKeepsBaiduSearchesNotClicks() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt",
				"tp=base&yy=Y1&ur=" + BAIDU + "&rf=http://www.evrovan.com/&si=S1&vt=3e8",
				"tp=base&yy=Y1&ur=" + BAIDU + "&rf=" + BAIDU + "&si=S1&vt=7d0",
				"tp=base&yy=Y1&ur=http://a.com/&rf=" + BAIDU + "&si=S1&vt=bb8",
				"tp=click&yy=Y1&ur=" + BAIDU);
		assertEquals(0, run(new SogouRankBaiduSession(), out().getPath(), "1", in.getParent()));
		assertEquals(Arrays.asList("Y1\t1\t" + new Date(1000) + "\tS1\t你好\t" + BAIDU_DECODED
				+ "\thttp://www.evrovan.com/"), JobFiles.read(out()));
	}

	@Test
	public void sessionJobsDropAPageWithAMalformedEscapeOrNoVisitTime() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt",
				"tp=base&yy=Y1&ur=" + BAIDU + "%zz&rf=http://a.com/&si=S1&vt=3e8",
				"tp=base&yy=Y1&ur=" + BAIDU + "&rf=http://a.com/&si=S1",
				"tp=base&yy=Y1&ur=" + BAIDU + "&rf=http://a.com/%zz&si=S1&vt=7d0");
		assertEquals(0, run(new SogouRankBaiduSession(), out().getPath(), "1", in.getParent()));
		String rest = new Date(2000) + "\tS1\t你好\t" + BAIDU_DECODED + "\t";
		assertEquals(Arrays.asList("Y1\t2\t" + rest), JobFiles.read(out()));
		File out2 = new File(tmp.getRoot(), "out2");
		assertEquals(0, run(new SogouRankSessionTest(), out2.getPath(), "1", in.getParent()));
		assertEquals(Arrays.asList("Y1\t2\tbaidu\t" + rest), JobFiles.read(out2));
	}

	@Test
	public void parserNewWritesDecodedVisitsByYyid() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt",
				"tp=base&yy=Y1&ur=" + BAIDU + "%23top&rf=http://a.com/&rr=http://b.com/&si=S1&vt=3e8&st=12",
				"tp=click&yy=Y2&ur=http://a.com/");
		assertEquals(0, run(new SogouRankParserNew(), out().getPath(), "1", in.getParent()));
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1000));
		assertEquals(Arrays.asList("Y1\thttp://a.com/\t" + BAIDU_DECODED + "\t" + BAIDU_DECODED + "#top\thttp://b.com/\t"
				+ time + "\t12\tS1"), JobFiles.read(out()));
	}

	@Test
	public void sessionTestLabelsSogouSearchesAndDropsOtherHosts() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt",
				"tp=base&yy=Y1&ur=http://www.evrovan.com/web%3Fquery%3DAbc&rf=&si=S1&vt=3e8",
				"tp=base&yy=Y1&ur=http://www.so.com/s%3Fq%3Dabc&rf=&si=S1&vt=7d0");
		assertEquals(0, run(new SogouRankSessionTest(), out().getPath(), "1", in.getParent()));
		assertEquals(Arrays.asList("Y1\t1\tsogou\t" + new Date(1000) + "\tS1\tabc\thttp://www.evrovan.com/web?query=Abc\t"),
				JobFiles.read(out()));
	}

	@Test
	public void sessionTestLabelsBaiduOnlyWhenNotReferredFromBaidu() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt",
				"tp=base&yy=Y1&ur=" + BAIDU + "&rf=http://a.com/&si=S1&vt=3e8",
				"tp=base&yy=Y1&ur=" + BAIDU + "&rf=https://www.baidu.com/&si=S1&vt=7d0",
				"tp=base&yy=Y1&ur=https" + BAIDU.substring(4) + "&rf=http://www.baidu.com/&si=S1&vt=bb8");
		assertEquals(0, run(new SogouRankSessionTest(), out().getPath(), "1", in.getParent()));
		String rest = "\tS1\t你好\t" + BAIDU_DECODED + "\t";
		assertEquals(Arrays.asList("Y1\t1\tbaidu\t" + new Date(1000) + rest + "http://a.com/",
				"Y1\t2\tdefault\t" + new Date(2000) + rest + "https://www.baidu.com/",
				"Y1\t3\tdefault\t" + new Date(3000) + "\tS1\t你好\thttps" + BAIDU_DECODED.substring(4)
						+ "\thttp://www.baidu.com/"), JobFiles.read(out()));
	}

	@Test
	public void formatSumsCountsOfNormalizedQueriesIntoLzo() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "y1\tFoo\t2", "y1\tfoo \t3", "y2\tbar");
		assertEquals(0, run(new SogouRankFormat(), in.getParent(), out().getPath(), "1"));
		assertEquals(Arrays.asList("y1\tfoo\t5.0"), JobFiles.read(out()));
	}

	@Test
	public void changsouToHbaseMSumsQueriesByYyidTypeAndDay() throws Exception {
		String yyid = "0123456789ABCDEF0123456789ABCDEF";
		File in = JobFiles.write(tmp.getRoot(), "in/click/201401/20140105/a.txt",
				yyid + "\tFoo\t1", yyid + "\tfoo\t2", "short\tfoo\t1");
		assertEquals(0, run(new ChangsouToHbaseM(), out().getPath(), "1", in.getParent()));
		assertEquals(Arrays.asList(yyid + "\tclick\t20140105\tfoo\u00013.0\t"), JobFiles.read(out()));
	}

	@Test
	public void tempTestPrintsTheThirdPathTokenAndItsHours() throws Exception {
		assertEquals("*\t-1\n", JobFiles.stdout(() -> { TempTest.main(new String[0]); return null; }));
	}
}
