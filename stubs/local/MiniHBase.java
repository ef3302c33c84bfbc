/*
 * Stand-in for the HBase cluster that BuildTable, ChangsouToHbase, ChangsouHourToHbase and
 * HamsterLogParser write to: starts HBase's own mini cluster (ZooKeeper, a master and a region
 * server, from hbase-testing-util, on the local file system) in this process, writes the client settings to
 * <conf folder>/hbase-site.xml, prints them as -D settings, and runs until stopped.
 */
package local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;

public class MiniHBase {

	/** args: the folder to write hbase-site.xml to (default hbase-conf). */
	public static void main(String[] args) throws Exception {
		File confDir = new File(args.length > 0 ? args[0] : "hbase-conf");
		final HBaseTestingUtility util = new HBaseTestingUtility();
		util.startMiniZKCluster();
		util.startMiniHBaseCluster();

		Configuration site = new Configuration(false);
		for (String name : new String[] { HConstants.ZOOKEEPER_QUORUM, HConstants.ZOOKEEPER_CLIENT_PORT })
			site.set(name, util.getConfiguration().get(name));
		confDir.mkdirs();
		OutputStream out = new FileOutputStream(new File(confDir, "hbase-site.xml"));
		site.writeXml(out);
		out.close();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					util.shutdownMiniHBaseCluster();
					util.shutdownMiniZKCluster();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("HBase is up; settings in " + new File(confDir, "hbase-site.xml").getAbsolutePath() + ", or pass:");
		System.out.println("-D" + HConstants.ZOOKEEPER_QUORUM + "=" + site.get(HConstants.ZOOKEEPER_QUORUM)
				+ " -D" + HConstants.ZOOKEEPER_CLIENT_PORT + "=" + site.get(HConstants.ZOOKEEPER_CLIENT_PORT));
		Thread.currentThread().join();
	}
}
