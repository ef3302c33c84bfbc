/*
 * Runs as one worker thread that turns its share of lines into TensorFlow Example records and
 * writes them to its own file through TFRecordFileWriter. As processLine builds each record, it
 * widens this thread's max_feature_idx and min_feature_idx. Convert2TF reads those fields only
 * after join, and each instance is updated by its own thread alone.
 */
package com.evrovan.wisdsugg.app.forward;

import java.io.IOException;
import java.util.List;

import org.tensorflow.example.Example;
import org.tensorflow.example.Feature;
import org.tensorflow.example.Features;
import org.tensorflow.example.FloatList;
import org.tensorflow.example.Int64List;

class ProceccTF extends Thread{
    private List<String> data;
    private int id;
    private String name;

    /**
     * The range of zero-based feature indices seen by this thread; the minimum starts at 10, so it
     * only reports values below 10.
     */
    private int max_feature_idx = 0;
    private int min_feature_idx = 10;

    public ProceccTF(int id,String name,List<String> data){
        this.id = id;
        this.data = data;
        this.name = name;
        max_feature_idx = 0;
	min_feature_idx = 10;
    }

    public int getMax_feature_idx(){
        return max_feature_idx;
    }

    public int getMin_feature_idx(){
		return min_feature_idx;
	}

    /**
     * Line format is label, two ignored columns, then idx:val pairs. A bad field throws
     * NumberFormatException, and run() skips that line.
     */
    public Example processLine(String line){
	String[] splits = line.split("\t");
	int i = 0;
	//label
	int label = Integer.parseInt(splits[i++]);
	//skip the next two columns
	i++;
	i++;

	Features.Builder feature_builder = Features.newBuilder();
	
	Int64List.Builder label_list_builder = null;
	Int64List.Builder idx_list_builder = null;
	FloatList.Builder val_list_builder = null;
	label_list_builder = Int64List.newBuilder();
	idx_list_builder = Int64List.newBuilder();
	val_list_builder = FloatList.newBuilder();
		    
	label_list_builder.addValue(label);
	// A token without exactly one colon is skipped; "1\ta\tb\t3:0.5\t7:1" gives label 1, index
	// [2,6] and value [0.5,1.0].
	while(i < splits.length){
	    String tmp = splits[i];
	    String[] tmparr = tmp.split(":");
	    i++;
	    if(tmparr.length == 2){
		int idx = Integer.parseInt(tmparr[0]);
		// svm's index start from 1, shift it to start from 0
		idx--;
		float val = Float.parseFloat(tmparr[1]);
		// The range is widened only for pairs that parsed, so a skipped token leaves it unchanged.
		if(max_feature_idx < idx){
			max_feature_idx = idx;
		}
                if(min_feature_idx > idx){
			min_feature_idx = idx;
		}
		idx_list_builder.addValue(idx);
		val_list_builder.addValue(val);
	    }
	}
		    
	//add label 
	feature_builder.putFeature("label",Feature.newBuilder().setInt64List(label_list_builder.build()).build());
	//add idx
	feature_builder.putFeature("index",Feature.newBuilder().setInt64List(idx_list_builder.build()).build());
	//add val
	feature_builder.putFeature("value",Feature.newBuilder().setFloatList(val_list_builder.build()).build());
		    
	return Example.newBuilder().setFeatures(feature_builder.build()).build();
    }

    public void run(){
    	System.out.println("start " + id+"... size="+data.size());
        	TFRecordFileWriter writer=null;
        	try {
		    // Each thread writes its own file, named from the input and the thread id: input
		    // "data.txt" with id 3 gives "data.txt.java.tf.record_3".
		    writer = new TFRecordFileWriter(name+".java.tf.record_"+id);
        	    long time_1 = System.currentTimeMillis();
        	    long time_2 = 0;
        	    for(int i= 0;i<data.size();i++){
        		Example example=null;
        		// Reports progress every 300,000 lines of this thread's list.
        		if(i > 0 && i%300000 == 0){
        		    time_2 = System.currentTimeMillis();
        		    System.out.println("thread " + id +" " +  i +" lines done,cost " +  (time_2 - time_1)/1000.0f+"s");
        		    time_1 = time_2;
        		}
        		
    			try {
    			    example = processLine(data.get(i));
    			} catch (NumberFormatException e) {
    			    // A blank line or a non-numeric label, index or value skips only that line.
    			    e.printStackTrace();
    			    continue;
    			}
    			// Reached only when processLine returned, so a skipped line writes nothing.
    			writer.writeExample(example);
        	    }
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        	try {
    			writer.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

    	    // Prints this thread's own range; Convert2TF merges the ranges of all threads.
    	    System.out.println("thread "+id+" max feature:"+max_feature_idx+",min feature:"+min_feature_idx);
    	
    }
}
