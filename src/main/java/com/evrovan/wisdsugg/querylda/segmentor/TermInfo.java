package com.evrovan.wisdsugg.querylda.segmentor;

public class TermInfo {
	public long termID = 0;
	public long occurrence = 0;
	public int len = 0;
	public int isAuxiliaryTerm = 0; // = 0 (term in sentence) and = 1 (auxiliary
									// term)
	public int synLevel = 0; // synonymy level [0 new word, 1 first sem, 2
								// second sem, 3 stopword]
	public int termType = 0; // = 0 (non-compound term) and = 1 (compound term,
								// can further divided into smaller tokens)
	
	public long pos = 0;
	public String str_pos = "";
	

}
