/*
 * Groups tab-separated records by their first field, marks the days of a fixed date window on
 * which each key appears, and prints a summary row per key. setup opens the output writer and maps
 * every day in the window to a slot in intervalCount. process(String) fills slots for the current
 * key; when the key changes, it calls process() to print and clear the previous key's row. cleanup
 * flushes the final key and closes the writer. The key and the slot array are shared across calls,
 * so input must arrive grouped by key and setup must run before the first line.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapRedTest {

   
    /**
     * Opened over out.txt in setup and closed in cleanup; write appends lines through it.
     */
    private BufferedWriter writer;

    
    private static class HotResult{
        private boolean isHot;
        private String info;
        public boolean isHot() {
            return isHot;
        }
        public void setHot(boolean isHot) {
            this.isHot = isHot;
        }
        public String getInfo() {
            return info;
        }
        public void setInfo(String info) {
            this.info = info;
        }
        
        
    }

    /**
     * 86,400,000 milliseconds, which fits in int arithmetic; because the field is long, i*DAY_MILL
     * is a long product.
     */
    private static long DAY_MILL=1000*60*60*24;
    
    private String start_date;
    private String end_date;
    /**
     * Key of the previous accepted line, null until the first line is recorded; a change in it
     * triggers the flush of the old key's row.
     */
    private String last_key;
    /**
     * One slot per day of the window, reached through intervalMap and cleared after each key is
     * printed.
     */
    private int[] intervalCount;
    /**
     * Maps a yyyyMMdd date string to its slot index in intervalCount.
     */
    private Map<String,Integer> intervalMap=new HashMap<String,Integer>();


    public void setup(){
        try {
			// The file is opened with append false, so each run truncates out.txt.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("out.txt",false), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        last_key=null;
        start_date="20151201";
        end_date="20160310";

        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date1 = myFormatter.parse(start_date);
            Date date2 = myFormatter.parse(end_date);
            long t1 = date1.getTime();
            long t2 = date2.getTime();
            // Integer division of the millisecond gap gives whole days. For 20151201 to 20160310
            // that is 31+31+29+9 = 100, so slots run 0..99 and the end date itself gets no slot;
            // lines with that date fall outside the map.
            long inter = (t2 - t1) / (DAY_MILL);
            int len=(int)inter;
            intervalCount = new int[len];
            Calendar d = Calendar.getInstance() ;
            for(int i=0;i<len;i++){
            	intervalCount[i]=0;
            	// Slot i's date is the start plus i days, formatted back into the same pattern the
            	// input dates use.
            	d.setTimeInMillis(t1+i*DAY_MILL);
            	intervalMap.put(myFormatter.format(d.getTime()), i);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
    }

    public void cleanup(){
        // Emits the last key's row, which no later key change would flush; if no line was
        // accepted, last_key is still null and that is what is printed.
        HotResult result=process();
        if(result.isHot()){
            System.out.println(last_key + "\t"+result.getInfo());
        }
        try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    }

    /**
     * Zeroes every slot so the next key starts from an empty row; process() calls this after
     * formatting its output.
     */
    private void reset(){
        for(int i=0;i<intervalCount.length;i++){
            intervalCount[i]=0;
        }
    }

    /**
     * Sums the squared deviations from the mean without dividing by the count.
     */
    private HotResult process(){
        HotResult result = new HotResult();
        double variance=0;
        float mean=0;
        int max = 0;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i< intervalCount.length;i++){
            mean+=intervalCount[i];
            sb.append("\t").append(intervalCount[i]);
            if(max < intervalCount[i]){
                max=intervalCount[i];
            }
        }
        // The mean is taken over all slots, empty days included; counts 1,0,1,0 give 2/4 = 0.5.
        mean=mean/intervalCount.length;
        for (int i=0;i<intervalCount.length;i++){
            // With mean 0.5 and counts 1,0,1,0, each term is 0.25, so the sum is 1.0.
            variance += Math.pow((intervalCount[i]-mean), 2.0);
        }
        
        // Every key is flagged hot, so the isHot checks at both callers always pass.
        result.setHot(true);
        // The info holds the deviation sum, then the largest slot, then each slot with a leading
        // tab; counts 1,0,1,0 give "1.0\t1\t1\t0\t1\t0".
        result.setInfo(variance+"\t"+max+""+sb.toString());
        // Clearing here, after the row is built, lets the caller mark the new key's first day in
        // an empty array.
        reset();
        return result;
    }

    public void process(String line){
        String[] splits = line.split("\t");
        // Only lines with exactly three tab fields are used: the key, a yyyyMMdd date, and a third
        // field that this method does not read.
        if(splits.length==3){
            String cur_key = splits[0];
            String cur_date = splits[1];
            int idx = -1;
            // A date outside the window has no slot, so the line is dropped without touching
            // last_key.
            if(!intervalMap.containsKey(cur_date)){
            	return;
            }
        	idx = intervalMap.get(cur_date);
            
                // count is 1 for every line, so a slot records presence on that day, and a
                // repeated date for one key leaves the slot at 1.
                int count=0;
                count++;
                
                if(last_key!=null){
                    // A new key first flushes and clears the old key's row, and only then is the
                    // current day marked, so the mark lands in the new key's row.
                    if(!last_key.equals(cur_key)){
                        HotResult result=process();
                        if(result.isHot()){
                            System.out.println(last_key + "\t"+result.getInfo());
                        }
                        intervalCount[idx] = count;
                    }else{
                        
                        intervalCount[idx] = count;
                    }
                }else{
                    intervalCount[idx] = count;
                }
                last_key = cur_key;
            
        }
    }
    
    /**
     * Writes the line, then a line separator; an I/O error is printed and not thrown.
     */
    void write(String line){
    	try {
			writer.write(line);
			writer.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public static void main(String[] args) throws Exception{
        MapRedTest test = new MapRedTest();
        test.setup();
        
        // Reads the input as UTF-8, and each line is trimmed before process splits it.
        InputStreamReader isr = new InputStreamReader(new FileInputStream("part-r-009830"), "utf-8");
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        int lineNum=0;
        while ((line = br.readLine()) != null) {
        	line = line.trim();
        	test.process(line);
        	
        }
        // Must follow the read loop so the last key's row is printed and the writer closed.
        test.cleanup();
        
        System.out.println("Loading topic.lst...OK!!!");
        
        
    }

}
