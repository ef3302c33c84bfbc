/*
 * Converts a text file to TFRecord files in parallel. It reads every line into memory, deals the
 * lines round-robin into thread_num lists, and runs one ProceccTF thread per list. After waiting
 * for every thread, it merges their feature index ranges. The only output written here is input
 * plus "_java_idx", which holds the largest index plus one; the threads write the record files.
 */
package com.evrovan.wisdsugg.app.forward;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Convert2TF {
    /**
     * Used both to read the input and to write the index file.
     */
    public static String encode="gbk";
    public void process(String input,int thread_num) throws IOException{
	
	List<List<String>> datas = new ArrayList<List<String>>(thread_num);
	for(int i=0;i<thread_num;i++){
	    datas.add(new ArrayList<String>());
	}
	
	InputStreamReader isr = null;
	BufferedReader br = null;
	try{
	    int i=0;
	    isr = new InputStreamReader(new FileInputStream(input), encode);
	    br = new BufferedReader(isr);
	    String line = null;
	    long time_1 = System.currentTimeMillis();
	    long time_2 = 0;
	    while ((line = br.readLine()) != null) {
		// Prints timing every million lines, measured since the previous report.
		if(i > 0 && i%1000000==0){
		    time_2 = System.currentTimeMillis();
		    System.out.println( i +" lines done,cost " +  (time_2 - time_1)/1000.0f+"s");
		    time_1 = time_2;
		}
		int idx = i%thread_num;
		datas.get(idx).add(line.trim());
		i++;
	    }
	    System.out.println("all data.size="+i);
	} catch (UnsupportedEncodingException e) {
	    throw e;
	} catch (FileNotFoundException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	}
	// This is reached only when reading succeeded, because every read exception above is rethrown.
	try {
	    br.close();
	    isr.close();
	} catch (IOException e1) {
	    e1.printStackTrace();
	}
	
	List<ProceccTF> procs = new ArrayList<ProceccTF>();
	for(int i=0;i<thread_num;i++){
	    ProceccTF pro = new ProceccTF(i,input,datas.get(i));
	    pro.start();
	    procs.add(pro);
	}
	
	// Every thread is joined before its counters are read, so the counts below are final.
	for(int i=0;i<thread_num;i++){
	    ProceccTF pro = procs.get(i);
	    try {
		pro.join();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
	
	int max_feature_idx  = 0;
	// It starts at 10, as each ProceccTF does, so the reported minimum never exceeds 10.
	int min_feature_idx  = 10;
	for(int i=0;i<thread_num;i++){
	    ProceccTF proc = procs.get(i);
	    if(max_feature_idx < proc.getMax_feature_idx()){
		max_feature_idx = proc.getMax_feature_idx();
	    }
	    if(min_feature_idx > proc.getMin_feature_idx()){
		min_feature_idx = proc.getMin_feature_idx();
	    }
	}
	System.out.println(" max feature:"+max_feature_idx+",min feature:"+min_feature_idx);
	
	BufferedWriter writer = null;
	String out_file = input+"_java_idx";
	try {
	    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file,false),encode));
	    // Indices are zero-based, so max plus one is the feature count: a largest index of 99
	    // writes "100".
	    writer.write(String.valueOf(max_feature_idx+1));
	    writer.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public static void main(String[] args) throws IOException{
	int i = 0;
	if(args.length < 1){
	    System.err.println("para error,please input file");
	    System.exit(1);
	}
	String input = args[i++];
	// Defaults to 20 threads; an optional second argument overrides it.
	int thread_num = 20;

	if(i < args.length){
	    thread_num = Integer.parseInt(args[i++]);
	}
	
	long time_1 = System.currentTimeMillis();
	long time_2 = 0;
	new Convert2TF().process(input,thread_num);
	time_2 = System.currentTimeMillis();
	System.out.println(" total cost " +  (time_2 - time_1)/1000.0f+"s");


    }
}
