/*
 * Converts one text file into a single TFRecord file, input plus ".tf", reading it in the given
 * charset. Each line is parsed into an Example with label, index and value features. The line
 * layout matches ProceccTF.processLine, but no index range is tracked. A malformed line is not
 * skipped: its NumberFormatException escapes process, which catches only IOException.
 */
package com.evrovan.wisdsugg.app.forward;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.tensorflow.example.Example;
import org.tensorflow.example.Feature;
import org.tensorflow.example.Features;
import org.tensorflow.example.FloatList;
import org.tensorflow.example.Int64List;

public class Test {

    /**
     * Expects the label, two ignored columns, then idx:val tokens; each index is shifted down by
     * one, and a token without exactly one colon is dropped.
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
	while(i < splits.length){
	    String tmp = splits[i];
	    String[] tmparr = tmp.split(":");
	    i++;
	    if(tmparr.length == 2){
		int idx = Integer.parseInt(tmparr[0]);
		// svm's index start from 1, shift it to start from 0
		idx--;
		float val = Float.parseFloat(tmparr[1]);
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

    public void process(String input,String encode){
	TFRecordFileWriter writer;
	try {
	    // The output name is the input path plus ".tf", written in the same directory.
	    writer = new TFRecordFileWriter(input+".tf");
	    
	    InputStreamReader isr = null;
	    isr = new InputStreamReader(new FileInputStream(input), encode);
	    BufferedReader br = new BufferedReader(isr);
	    String line = null;
	    // Lines are not trimmed here, so surrounding whitespace stays in the first and last
	    // fields.
	    while ((line = br.readLine()) != null) {
		Example example = processLine(line);
		writer.writeExample(example);
	    }
	    br.close();
	    isr.close();
	    writer.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

 
    public static void main(String[] args){
	// Converts a.txt from the working directory using the gbk charset.
	String input="a.txt";
	new Test().process(input,"gbk");
    }
}
