package com.evrovan.wisdsugg;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Writes a job's input lines and reads back the lines of its output files, captures what a call
 * prints and runs a main in a new JVM, for the job tests.
 */
public class JobFiles {

	/** Writes the lines to dir/name (parents made) in the charset, and returns the file. */
	public static File write(File dir, String name, Charset charset, String... lines) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append('\n');
		Files.write(f.toPath(), sb.toString().getBytes(charset));
		return f;
	}

	public static File write(File dir, String name, String... lines) throws IOException {
		return write(dir, name, StandardCharsets.UTF_8, lines);
	}

	/**
	 * The lines of every output file below dir whose name starts with the prefix ("part" for the
	 * usual part files), decompressed by the codec its suffix names, sorted.
	 */
	public static List<String> read(File dir, String prefix, Charset charset) throws IOException {
		List<String> lines = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files == null)
			return lines;
		Arrays.sort(files);
		CompressionCodecFactory codecs = new CompressionCodecFactory(new Configuration());
		for (File f : files) {
			if (f.isDirectory()) {
				lines.addAll(read(f, prefix, charset));
				continue;
			}
			if (!f.getName().startsWith(prefix))
				continue;
			InputStream in = Files.newInputStream(f.toPath());
			CompressionCodec codec = codecs.getCodec(new Path(f.getPath()));
			if (codec != null)
				in = codec.createInputStream(in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			for (String line; (line = reader.readLine()) != null;)
				lines.add(line);
			reader.close();
		}
		Collections.sort(lines);
		return lines;
	}

	public static List<String> read(File dir) throws IOException {
		return read(dir, "part", StandardCharsets.UTF_8);
	}

	/**
	 * Runs the job with the settings first, then the output folder, one reducer and the folders of
	 * the input files; it must return 0.
	 */
	public static void run(Tool job, String[] settings, File out, File... inputs) throws Exception {
		String[] args = Arrays.copyOf(settings, settings.length + 2 + inputs.length);
		args[settings.length] = out.getPath();
		args[settings.length + 1] = "1";
		for (int i = 0; i < inputs.length; i++)
			args[settings.length + 2 + i] = inputs[i].getParent();
		assertEquals(0, ToolRunner.run(job, args));
	}

	/** What the call prints on System.out, read as UTF-8; an Integer it returns is an exit code that must be 0. */
	public static String stdout(Callable<?> call) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Object ret = call.call();
			if (ret instanceof Integer)
				assertEquals(0, ret);
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	/**
	 * Runs the class's main with the arguments in a new JVM (UTF-8, the test classpath) working in
	 * dir, where it reads and writes its fixed file names; its output goes to dir/run.log and it
	 * must exit with 0.
	 */
	public static void runIn(File dir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "run.log")).start();
		assertEquals(0, p.waitFor());
	}
}
