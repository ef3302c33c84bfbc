/*
 * Stand-in for the Sohu Hadoop tool kit's MapReduceConfigure, which no registry serves: only the
 * members the jobs call, written from its callers. One job stage for DriverTools.customDriver.
 */
package com.sohu.hadoop.tool;

import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

@SuppressWarnings("rawtypes")
public class MapReduceConfigure {
	Class<? extends Mapper> mapperClass;
	Class<? extends Reducer> reducerClass;
	Class<?> mapOutputKeyClass;
	Class<?> mapOutputValueClass;
	Class<?> outputKeyClass;
	Class<?> outputValueClass;

	public void setMapperClass(Class<? extends Mapper> mapperClass) {
		this.mapperClass = mapperClass;
	}

	/** null makes the stage map-only. */
	public void setReducerClass(Class<? extends Reducer> reducerClass) {
		this.reducerClass = reducerClass;
	}

	public void setMapOutputKeyClass(Class<?> mapOutputKeyClass) {
		this.mapOutputKeyClass = mapOutputKeyClass;
	}

	public void setMapOutputValueClass(Class<?> mapOutputValueClass) {
		this.mapOutputValueClass = mapOutputValueClass;
	}

	public void setOutputKeyClass(Class<?> outputKeyClass) {
		this.outputKeyClass = outputKeyClass;
	}

	public void setOutputValueClass(Class<?> outputValueClass) {
		this.outputValueClass = outputValueClass;
	}
}
