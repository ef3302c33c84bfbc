package com.evrovan.wisdsugg.sogourank;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

/** The jobs that decay yyid/query counts by the age of their dated folders, and the merges by yyid. */
public class DecayAndMergeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String YYID = "0123456789ABCDEF0123456789ABCDEF";

	/** yyyyMM/yyyyMMdd of the given number of days before today. */
	static String day(int daysAgo) {
		Date d = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
		return new SimpleDateFormat("yyyyMM").format(d) + "/" + new SimpleDateFormat("yyyyMMdd").format(d);
	}

	/** yyyyMM/yyyyMMdd/yyyyMMddHH of the given number of hours before now. */
	static String hour(int hoursAgo) {
		Date d = new Date(System.currentTimeMillis() - hoursAgo * 3600000L);
		return new SimpleDateFormat("yyyyMM/yyyyMMdd/yyyyMMddHH").format(d);
	}

	String root() {
		return tmp.getRoot().getPath() + "/in/";
	}

	String out() {
		return tmp.getRoot().getPath() + "/out";
	}

	void write(String name, String... lines) throws Exception {
		JobFiles.write(new File(root()), name, lines);
	}

	int run(Tool job, String... args) throws Exception {
		return ToolRunner.run(job, args);
	}

	@Test
	public void exponentialDecaySumsCountsDecayedByDaysAgo() throws Exception {
		write(day(1) + "/a.txt", "y1\tFoo\t2");
		write(day(2) + "/a.txt", "y1\tfoo\t1");
		write(day(0) + "/a.txt", "y1\tfoo\t9");
		assertEquals(0, run(new ExponentialDecay(), root(), out(), "1"));
		assertEquals(Arrays.asList("y1\tfoo\t" + (200.0 + 100.0 * Math.pow(Math.E, -0.05))), JobFiles.read(new File(out())));
	}

	/**
	 * The job's driver from a class loader of its own, as on a cluster, whose map tasks run in
	 * other JVMs: the mappers that Hadoop loads do not share the driver's static fields.
	 */
	static Tool driverApart(Class<? extends Tool> job) throws Exception {
		URL[] classes = { job.getProtectionDomain().getCodeSource().getLocation() };
		return (Tool) new URLClassLoader(classes, job.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(job.getName()) && !name.startsWith(job.getName() + "$"))
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		}.loadClass(job.getName()).newInstance();
	}

	@Test
	public void exponentialDecaysFindTheirInputPrefixInTheMapTasks() throws Exception {
		write(day(1) + "/a.txt", "y1\tfoo\t10");
		assertEquals(0, run(driverApart(ExponentialDecay.class), root(), out() + "1", "1"));
		assertEquals(Arrays.asList("y1\tfoo\t1000.0"), JobFiles.read(new File(out() + "1")));
		assertEquals(0, run(driverApart(ExponentialDecayForChangsou.class), root(), out() + "2", "1"));
		assertEquals(Arrays.asList("y1\tfoo\t1000.0"), JobFiles.read(new File(out() + "2")));
		assertEquals(0, run(driverApart(ExponentialDecayForChangsouExp.class), root(), out() + "3", "1"));
		assertEquals(Arrays.asList("y1\tfoo\t200.0"), JobFiles.read(new File(out() + "3")));
	}

	@Test
	public void exponentialDecayByHourTakesTheHourUnderTheGivenRoot() throws Exception {
		write(hour(2) + "/a.txt", "y1\tFoo\t5");
		assertEquals(0, run(new ExponentialDecayByHour(), root(), out(), "1"));
		assertEquals(Arrays.asList("y1\tfoo\t995.0"), JobFiles.read(new File(out())));
	}

	@Test
	public void exponentialDecayByHourForChangsouRaisesNewerHours() throws Exception {
		write(hour(2) + "/a.txt", "y1\tFoo\t5");
		write(hour(3) + "/a.txt", "y1\tfoo\t5");
		assertEquals(0, run(new ExponentialDecayByHourForChangsou(), root(), out(), "1", root()));
		assertEquals(Arrays.asList("y1\tfoo\t996.0"), JobFiles.read(new File(out())));
	}

	@Test
	public void exponentialDecayByHourForChangsouNewListsQueriesOfEachYyidInGbk() throws Exception {
		write("click/" + hour(2) + "/a.txt", YYID + "\t中文\t5", YYID + "\tb\t1", "short\tb\t1");
		assertEquals(0, run(new ExponentialDecayByHourForChangsouNew(), out(), "1", root() + "click/"));
		assertEquals(Arrays.asList(YYID + "\t2\t中文\u0001995\tb\u0001991"),
				JobFiles.read(new File(out()), "part", Charset.forName("GBK")));
	}

	@Test
	public void exponentialDecayForChangsouReadsMonthAndDayAboveTheFile() throws Exception {
		write(day(1) + "/a.txt", "y1\tFoo\t2", "5a\tbar\t10");
		write(day(2) + "/a.txt", "y1\tfoo\t1");
		assertEquals(0, run(new ExponentialDecayForChangsou(), root(), out(), "1"));
		assertEquals(Arrays.asList("5a\tbar\t200.0", "y1\tfoo\t" + (200.0 + 100.0 * Math.pow(Math.E, -0.05))),
				JobFiles.read(new File(out())));
	}

	@Test
	public void exponentialDecayForChangsouExpReadsMonthAndDayAboveTheFile() throws Exception {
		write(day(1) + "/a.txt", "y1\tFoo\t10");
		assertEquals(0, run(new ExponentialDecayForChangsouExp(), root(), out(), "1"));
		assertEquals(Arrays.asList("y1\tfoo\t200.0"), JobFiles.read(new File(out())));
	}

	@Test
	public void mergeBySuvKeepsQueriesReachingTheMinimum() throws Exception {
		write("a.txt", "u1\ta\t3", "u1\ta\t2.5", "u1\tb\t1", "u2\tc\t1");
		assertEquals(0, run(new MergeBySUV(), root(), out(), "1", "3"));
		assertEquals(Arrays.asList("u1\t1\ta\0016"), JobFiles.read(new File(out())));
	}

	@Test
	public void mergeByYyidReadsTheInputsThatExist() throws Exception {
		write("1/a.txt", "u1\ta\t1");
		write("2/a.txt", "u1\ta\t1", "u1\tb\t3");
		assertEquals(0, run(new MergeByYYID(), root() + "1", root() + "2", root() + "3", root() + "4", out(), "1", "2"));
		assertEquals(Arrays.asList("u1\t2\tb\0014\ta\0013"), JobFiles.read(new File(out())));
	}

	@Test
	public void mergeByYyidForChangsouDropsQueriesUnderTheMinimum() throws Exception {
		write("1/a.txt", "u1\ta\t4", "u1\tb\t1");
		write("2/a.txt", "u1\tb\t2");
		assertEquals(0, run(new MergeByYYIDForChangsou(), root() + "1", root() + "2", out(), "1", "5"));
		assertEquals(Arrays.asList("u1\t1\ta\0015"), JobFiles.read(new File(out())));
	}

	@Test
	public void mergeByYyidForChangsouExpKeepsTheFirstElevenWhateverTheirCount() throws Exception {
		write("1/a.txt", "u1\ta\t4", "u1\tb\t1");
		assertEquals(0, run(new MergeByYYIDForChangsouExp(), root() + "1", root() + "2", out(), "1", "5"));
		assertEquals(Arrays.asList("u1\t2\ta\0015\tb\0012"), JobFiles.read(new File(out())));
	}

	@Test
	public void mergeWisdomByYyidMergesTheQueriesOfEachYyid() throws Exception {
		write("1/a.txt", "u1\ta\t1", "u1\tb\t0");
		write("2/a.txt", "u1\ta\t2");
		assertEquals(0, run(new MergeWisdomByYYID(), root() + "1", root() + "2", out(), "1"));
		assertEquals(Arrays.asList("u1\t2\ta\0014\tb\0011"), JobFiles.read(new File(out())));
	}
}
