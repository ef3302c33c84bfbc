package com.evrovan.wisdsugg.app.forward;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.tensorflow.example.Example;
import org.tensorflow.hadoop.util.TFRecordWriter;

/**
 * Writes Examples to a local TFRecord file. Each record is the data length, the masked CRC32C of
 * the length, the serialized Example and the masked CRC32C of the data; TFRecordWriter does the
 * framing.
 */
public class TFRecordFileWriter {
	private DataOutputStream out;
	private TFRecordWriter writer;

	public TFRecordFileWriter(String localPath) throws IOException {
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(localPath)));
		writer = new TFRecordWriter(out);
	}

	public void writeExample(Example example) throws IOException {
		writer.write(example.toByteArray());
	}

	public void close() throws IOException {
		out.close();
	}
}
