/*
 * Stand-in for the HBase shell's scan, to read back what the HBase loaders wrote: prints every
 * cell of the table named by the first argument as "row column=family:qualifier, value=value",
 * with the client settings of the hbase-site.xml on the class path (or -D settings).
 */
package local;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.GenericOptionsParser;

public class ScanTable {

	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		String[] rest = new GenericOptionsParser(conf, args).getRemainingArgs();
		Connection connection = ConnectionFactory.createConnection(conf);
		Table table = connection.getTable(TableName.valueOf(rest[0]));
		ResultScanner scanner = table.getScanner(new Scan());
		for (Result r : scanner)
			for (Cell c : r.rawCells())
				System.out.println(Bytes.toString(CellUtil.cloneRow(c)) + " column=" + Bytes.toString(CellUtil.cloneFamily(c))
						+ ":" + Bytes.toString(CellUtil.cloneQualifier(c)) + ", value=" + Bytes.toString(CellUtil.cloneValue(c)));
		scanner.close();
		table.close();
		connection.close();
	}
}
