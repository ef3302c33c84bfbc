/*
 * Gathers unrelated helpers for strings, dates, a linked list and counting that share no instance
 * state. The only shared values are the static dimension constants used by the four-dimensional
 * table methods. initStat, readStat, readStatDebug and printStat all walk cells in the same nested
 * order, with the last index changing fastest, so a string from printStat reads back cell for
 * cell. main does nothing, so these members only run when other code calls them.
 */
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Revert {

  /**
   * Singly linked node holding a string; next stays null for the last node.
   */
  class Item{
    private String val;
    private Item next;
    public Item(String val){
      this.val = val;
    }
    public void setNext(Item next){
      this.next = next;
    }
  }

  /**
   * Reverses the list in place and returns its new head, the old last node.
   */
  public Item revert(Item head){
   Item prev = null;
   while(head != null){
     // next must be saved before head.next is overwritten, or the rest of the list would be
     // unreachable. For 1→2→3 the loop returns node 3 with 3→2→1, and a null head returns null.
     Item next = head.next;
     head.next = prev;
     prev = head;
     head = next;
   }
   return prev ;
  }

  /**
   * Builds the chain 1→2→3→4→5 by linking each new node from the previous one.
   */
  public void process(){
    Item head = null;
    Item  cur = null;
    cur = new Item("1");
    head = cur;
 
    cur = new Item("2");
    head.setNext(cur);
    // head moves to the newest node, so after the last step it points at node 5 and no local
    // variable refers to node 1.
    head = cur;
 
    cur = new Item("3");
    head.setNext(cur);
    head = cur;
    
    cur = new Item("4");
    head.setNext(cur);
    head = cur;
 
    cur = new Item("5");
    head.setNext(cur);
    head = cur;
  }

  /**
   * Orders the two queries so a pair yields one key whichever way round it comes: ("b","a") and
   * ("a","b") both give "a\tb".
   */
  private static String ComputeKey(String last_query, String query) {
    if (last_query.compareTo(query) < 0) {
      return last_query + "\t" + query;
    }
    return query + "\t" + last_query;
  }


/**
 * Sorts tab-separated rows by the first field ascending, then by the numeric third field
 * descending.
 */
static class UserComparator implements Comparator<Object> {

  public int compare(Object o1, Object o2) {
    String t1 = (String) o1;
    String t2 = (String) o2;
    String q1 = null;
    String q2 = null;
    double s1 = 0, s2 = 0;
    String[] splits = t1.toString().split("\t");
    // Both rows must have exactly three fields; otherwise q1 or q2 stays null and the compareTo
    // below cannot run.
    if (splits.length == 3) {
      q1 = splits[0];
      s1 = Double.parseDouble(splits[2]);
    }
    splits = t2.toString().split("\t");
    if (splits.length == 3) {
      q2 = splits[0];
      s2 = Double.parseDouble(splits[2]);
    }
    int compare = q1.compareTo(q2);
    // A tie on the first field puts the higher score first: "x\t_\t0.9" sorts before "x\t_\t0.2".
    if (compare == 0)
      return Double.compare(s2, s1);
    return compare;
  }

}

/**
 * Keeps the first token as is, then at most ten more tokens (indices 1..10), each cut after its
 * first space. A token with no space has idx -1 and is kept whole; "id\ta 1\tb 2" becomes
 * "id\t1\t2".
 */
private static String GeFeature(String line){
    String[] tokens = line.trim().split("\t");
    StringBuffer sb = new StringBuffer();
    int i = 0;
    sb.append(tokens[i++]);
    while(i < tokens.length && i < 11){
        String token = tokens[i];
        int idx = token.indexOf(" ") ;
        sb.append("\t").append(token.substring(idx+1));
        i++;
    }   
    return sb.toString();
}

public void in(String in,Double in2,Double in3, List<String> list){
    in = in.replace("", "")   ;
    // These assignments change only the local copies of in2 and in3; the caller sees only the
    // element added to list.
    in2 = 5.0;
    in3 = 10.0;
    list.add("1");
    
}

/**
 * Returns the days from dateStr1 to dateStr2 in yyyyMMdd form, 0 for the same day, and -1 when the
 * first date is later or either one fails to parse.
 */
public static int getDaysBetween(String dateStr1, String dateStr2) {
	  try{

	  SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
	  Date date1 = myFormatter.parse(dateStr1);
	  Date date2 = myFormatter.parse(dateStr2);
	  
	  Calendar d1 = Calendar.getInstance();
	  d1.setTime(date1);

	  Calendar d2 = Calendar.getInstance();
	  d2.setTime(date2);

	  // 确保d1不在d2之后
	  if (d1.after(d2)) {
	   return -1;
	  }

	  // The day-of-year difference is corrected below by adding the length of each year crossed.
	  // For 20151201 to 20160310 it is 70 - 335 = -265, and adding 365 for 2015 gives 100.
	  int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR); 
	  int y2 = d2.get(Calendar.YEAR);
	  if (d1.get(Calendar.YEAR) != y2) {
	   d1 = (Calendar) d1.clone();
	   do {
	    // getActualMaximum gives 366 for a leap year, so leap days are counted.
	    days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
	    d1.add(Calendar.YEAR, 1);
	   } while (d1.get(Calendar.YEAR) != y2);
	  }
	  return days;
	  }catch(Exception e){
		  e.printStackTrace();
		  return -1;
	  }
	 }
  
	 /**
	  * The table has 4*3*4*9 = 432 cells, and a stat line carries that many tab-separated values.
	  */
	 static int SOURCE_NUM = 4 ;
	 static int ST2_NUM = 3;
	 static int ST1_NUM = 4;
	 static int TAIL_NUM = 9;
  
	  /**
	   * Java already zeroes new int arrays, and the loops set every cell to 0 again.
	   */
	  private static int[][][][] initStat(){
		  int stat[][][][] = new int[SOURCE_NUM][ST2_NUM][ST1_NUM][TAIL_NUM];
		  for(int i=0;i<SOURCE_NUM;i++){
			  for(int j=0;j<ST2_NUM;j++){
				  for(int m=0;m<ST1_NUM;m++){
					  for(int n=0;n<TAIL_NUM;n++){
						  stat[i][j][m][n]=0;
					  }
				  }
			  }
		  }
		  return stat;
	  }
	  
	  /**
	   * Adds the line's integers into the cells in nested order. A shorter line leaves the
	   * remaining cells unchanged, extra fields are ignored, and a non-integer field throws
	   * NumberFormatException.
	   */
	  private static void readStat(int stat[][][][], String line){
		  String[] split = line.split("\t");
		  int s_i = 0; 
		  for(int i=0;i<SOURCE_NUM;i++){
			  for(int j=0;j<ST2_NUM;j++){
				  for(int m=0;m<ST1_NUM;m++){
					  for(int n=0;n<TAIL_NUM;n++){
						  if(s_i < split.length){
							  stat[i][j][m][n] += Integer.parseInt(split[s_i++]);
						  }
					  }
				  }
			  }
		  }
	  }
	  
	  /**
	   * Reads the same order as readStat but overwrites each cell instead of adding to it.
	   */
	  public static void readStatDebug(int stat[][][][], String line){
		  String[] split = line.split("\t");
		  int s_i = 0; 
		  for(int i=0;i<SOURCE_NUM;i++){
			  for(int j=0;j<ST2_NUM;j++){
				  for(int m=0;m<ST1_NUM;m++){
					  for(int n=0;n<TAIL_NUM;n++){
						  if(s_i < split.length){
							  int val = Integer.parseInt(split[s_i++]);
							  stat[i][j][m][n]=val;
						  }
					  }
				  }
			  }
		  }
	  }
	  
	  /**
	   * Every value is followed by a tab, and String.split drops the trailing empty field, so
	   * readStat reads this output back exactly.
	   */
	  private static String printStat(int stat[][][][]){
		StringBuffer sb = new  StringBuffer();
		for(int i=0;i<SOURCE_NUM;i++){
			  for(int j=0;j<ST2_NUM;j++){
				  for(int m=0;m<ST1_NUM;m++){
					  for(int n=0;n<TAIL_NUM;n++){
							sb.append(stat[i][j][m][n]).append("\t");
					  }
				  }
			  }
		  }
		return sb.toString();
	  }
	  
	  /**
	   * Scans from the end and drops characters in the Unicode punctuation, symbol and separator
	   * classes, stopping at the first other character. "hi!! " becomes "hi", and a string made
	   * only of such characters becomes "".
	   */
	  public static String trimDot(String str){
		// 匹配任意一个Unicode 标点、符号或分隔符 \pP\pS\pZ
		Pattern p = Pattern.compile("[\\pP\\pS\\pZ]");
		int i = str.length()-1;
		while(i >= 0){
			CharSequence s = str.subSequence(i,i+1);
			Matcher m = p.matcher(s);
			if(m.find()){
				i--;
			}else{
				break;
			}
		}
		if(i < 0){
			return "";
		}else{
			return str.substring(0,i+1);
		}
	  }
	  
	  public static void main(String[] args){

	  }
	  
	  
}
