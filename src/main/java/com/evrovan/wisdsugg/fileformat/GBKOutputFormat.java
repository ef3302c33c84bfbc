/*
 * Builds the record writer for a MapReduce job whose text output must be GBK. getRecordWriter
 * opens the task's work file, wraps it in the job's codec when compression is on, and returns a
 * writer that turns each key and value into one line through one shared GBK Writer until close.
 */
package com.evrovan.wisdsugg.fileformat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Writes key<TAB>value lines as TextOutputFormat does, but encoded in GBK. Honours the job's
 * output compression and codec; a null or NullWritable key or value is left out with its tab.
 */
public class GBKOutputFormat<K, V> extends FileOutputFormat<K, V> {

	@Override
	public RecordWriter<K, V> getRecordWriter(TaskAttemptContext job) throws IOException, InterruptedException {
		Configuration conf = job.getConfiguration();
		// The separator is read from the same setting TextOutputFormat uses and defaults to a tab,
		// so a job that sets it for text output gets the same separator here.
		final String separator = conf.get(TextOutputFormat.SEPARATOR, "\t");
		CompressionCodec codec = null;
		String extension = "";
		if (getCompressOutput(job)) {
			// Gzip is used only when compression is on and no codec class is configured. The
			// codec's default extension is added to the part file name, so a reader can pick the
			// codec from the suffix.
			Class<? extends CompressionCodec> codecClass = getOutputCompressorClass(job, GzipCodec.class);
			codec = ReflectionUtils.newInstance(codecClass, conf);
			extension = codec.getDefaultExtension();
		}
		Path file = getDefaultWorkFile(job, extension);
		// Passing false means an existing work file makes create fail instead of being
		// overwritten.
		OutputStream out = file.getFileSystem(conf).create(file, false);
		if (codec != null)
			out = codec.createOutputStream(out);
		final Writer writer = new OutputStreamWriter(out, "GBK");
		return new RecordWriter<K, V>() {
			@Override
			public void write(K key, V value) throws IOException {
				boolean hasKey = key != null && !(key instanceof NullWritable);
				boolean hasValue = value != null && !(value instanceof NullWritable);
				// A pair with neither side present writes nothing, not even an empty line.
				if (!hasKey && !hasValue)
					return;
				if (hasKey)
					writer.write(key.toString());
				// The separator goes only between two present sides, so a record with only a key
				// gives "key\n".
				if (hasKey && hasValue)
					writer.write(separator);
				if (hasValue)
					writer.write(value.toString());
				writer.write("\n");
			}

			@Override
			public void close(TaskAttemptContext context) throws IOException {
				// Closing the writer also closes the codec and file streams beneath it, which
				// finishes the compressed data.
				writer.close();
			}
		};
	}
}
