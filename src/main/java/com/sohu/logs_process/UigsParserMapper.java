/*
 * Parses raw access-log lines into UigsItem records keyed by uuid, in a job set up through
 * MapReduceConfigure and started by DriverTools with no reducer class and compressed output.
 */
package com.sohu.logs_process;

import com.sohu.hadoop.tool.DriverTools;
import com.sohu.hadoop.tool.MapReduceConfigure;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class UigsParserMapper extends Mapper<Object, Text, Text, Text> {

	/**
	 * Any exception from parsing or writing is printed and the line is dropped, so a malformed
	 * line does not fail the task. The value written is the record's 38 tab-separated fields.
	 */
	public void map(Object key, Text value, Context context) {
		try {
			String line = value.toString();

			UigsItem item = new UigsItem(line);
			context.write(new Text(item.getKeyStr()), new Text(item.getValueStr()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		try
    	{
        	// Expects exactly two arguments: the input path and the output path.
        	if (args.length!=2)
        	{
            	System.out.println("Usage:   hadoop jar xxx.jar <xx> <xx>");
                System.exit(1);
        	}
        	MapReduceConfigure[] mapreduceConfs = new MapReduceConfigure[1];
        	int i=0;
            mapreduceConfs[i] = new MapReduceConfigure();
            mapreduceConfs[i].setMapperClass(UigsParserMapper.class);
            mapreduceConfs[i].setMapOutputKeyClass(Text.class);
            mapreduceConfs[i].setMapOutputValueClass(Text.class);
            mapreduceConfs[i].setReducerClass(null);
            mapreduceConfs[i].setOutputKeyClass(Text.class);
            mapreduceConfs[i].setOutputValueClass(Text.class);
            
			// Output is compressed in BLOCK mode with the LZOP codec, whose class must be on the
			// task classpath.
			DriverTools.set("mapred.output.compress", "true");  
	        DriverTools.set("mapred.output.compression.type", "BLOCK");  
	        DriverTools.set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec"); 
            String[] inputs = new String[1]; 
            i=0; inputs[i]=args[i];
            boolean flag = DriverTools.customDriver(inputs,"log merge", "20100101",
                    mapreduceConfs,
                    "uigs parser", args[1]
                    );
            // Exits with 0 when the driver reports success and 2 otherwise.
            if (flag) System.exit(0);
            else System.exit(2);
    	}
	    catch(Exception e){throw e;}

	}

}
