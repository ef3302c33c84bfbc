/*
 * Creates one HBase namespace and a table inside it with one column family, using the HBase
 * settings that main loads. run opens a connection, builds the table descriptor, creates the
 * namespace and then the table, and closes the admin and connection.
 */
package com.evrovan.wisdsugg.utilapps;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

//build hbase table
public class BuildTable extends Configured implements Tool {
	
	private static String namespace_name = "lingxi";
	private static String table_name = "changsou";
	private static String attr_name = "at";

	public int run(String[] args) throws Exception {
		//hbase connect
		Connection connection = ConnectionFactory.createConnection(getConf());
		Admin admin = connection.getAdmin();
		
		// table
		HTableDescriptor tableDesc = new HTableDescriptor(TableName.valueOf(namespace_name+":"+table_name));
		// 1024 * 1024 * 4096 = 4,294,967,296 bytes (4 GiB); the L suffixes keep this product from
		// overflowing int.
		tableDesc.setMaxFileSize(1024L * 1024L * 4096L);
		// With this policy a region splits once a store grows past the max file size set above.
		tableDesc.setValue("SPLIT_POLICY", "org.apache.hadoop.hbase.regionserver.ConstantSizeRegionSplitPolicy");

		//namespace
		NamespaceDescriptor nd = NamespaceDescriptor.create(namespace_name).build();
		// The namespace is created before the table because the table name is qualified by it.
		admin.createNamespace(nd);

		//column family
		HColumnDescriptor family = new HColumnDescriptor(attr_name).setBlocksize(256 * 1024)
			.setBloomFilterType(BloomType.NONE)
			.setCompressionType(Compression.Algorithm.LZ4)
			.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF)
			.setMaxVersions(3)
			.setTimeToLive(Integer.MAX_VALUE);
		tableDesc.addFamily(family);

		//creat table
		admin.createTable(tableDesc);
		admin.close();
		connection.close();

		return 0;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new BuildTable();
		// HBaseConfiguration.create() adds the HBase settings to the Hadoop ones; the tool's
		// return code is not passed to System.exit.
		ToolRunner.run(HBaseConfiguration.create(), tool, args);
	}

}
