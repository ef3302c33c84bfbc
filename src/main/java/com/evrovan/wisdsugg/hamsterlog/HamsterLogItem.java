/*
 * Collects what the log lines of one request say into one object and turns it into keyed records.
 * A caller creates an item when a request line appears, then passes it later lines with the same
 * pid. buildUrl parses the query string, buildDaohangSuv or buildEmptyYYid parse the conversion
 * parameters, buildResult pulls the access time and the JSON reply, and buildLog reads
 * comma-delimited fields. output then writes records through a mapper context: the row key, plus
 * the qualifier and value joined by a tab. buildUrl must run before buildResult, because the reply
 * tag that buildResult searches for is built from the m parameter.
 */
package com.evrovan.wisdsugg.hamsterlog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.map.WrappedMapper;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HamsterLogItem {
	/**
	 * reply_name comes from the m query parameter. All four strings start empty, so a parsing step
	 * that never runs or fails leaves empty text in the records, e.g. a qualifier of "result "
	 * with no time.
	 */
	private String reply_name = "";
	private String access_time = "";
	private String req_url = "";
	private String convert_data = "";

	public String getR() {
		return r;
	}

	public String getYyid() {
		return yyid;
	}

	public String getSuid() {
		return suid;
	}

	public String getIs_sogou_browser() {
		return is_sogou_browser;
	}

	public String getSr() {
		return sr;
	}

	/**
	 * buildLog sets these five fields in declaration order; a missing field stops it, so the
	 * fields after it keep "".
	 */
	private String r = "";
	private String yyid = "";
	private String suid = "";
	private String is_sogou_browser = "";
	private String sr = "";

	public JSONArray getResult_items() {
		return result_items;
	}

	/**
	 * Stays null until buildResult reads an eles array, and output writes nothing while it is
	 * null.
	 */
	private JSONArray result_items = null;
	/**
	 * Holds the request's query parameters; a repeated name keeps its last value.
	 */
	private Map<String, String> url_para_map = new HashMap<String, String>();
	private Map<String, String> daohang_para_map = new HashMap<String, String>();
	public Map<String, String> getDaohang_para_map() {
		return daohang_para_map;
	}

	public Map<String, String> getEmpty_para_map() {
		return empty_para_map;
	}

	private Map<String, String> empty_para_map = new HashMap<String, String>();

	/**
	 * Runs the same line grouping over a local file. The pid is the fifth space-separated token,
	 * and a request here ends on its "[Sogou-Observer" line. The records output builds go to
	 * c.txt as "row_key<TAB>qualifier<TAB>value" lines.
	 */
	public static void main(String[] args) {
		try {
			String inputfile = "t.txt";
			String outputfile = "c.txt";
			FileReader fr = new FileReader(inputfile);
			BufferedReader br = new BufferedReader(fr);

			FileWriter fw = new FileWriter(outputfile);
			BufferedWriter writer = new BufferedWriter(fw);

			String line = null;
			final String INFO_TAG = "[INFO]";

			Map<String, HamsterLogItem> url_map = new HashMap<String, HamsterLogItem>();
			int i = 0;
			HamsterLogItem item = null;
			// The context's record writer appends "key TAB value" lines to the output file, so
			// output() can run here the same way it runs inside a map task.
			Mapper.Context context = new WrappedMapper().getMapContext(new MapContextImpl(new Configuration(),
					new TaskAttemptID(), null, new RecordWriter() {
						public void write(Object key, Object value) throws IOException {
							writer.write(key + "\t" + value + "\n");
						}

						public void close(TaskAttemptContext c) {
						}
					}, null, null, null));
			while ((line = br.readLine()) != null) {
				i++;
				if(i%10000==0) System.out.println(i);
				if (!line.startsWith(INFO_TAG))
					continue;
				String splits[] = line.split(" ");
				if (splits.length < 5)
					continue;
				String pid = splits[4];

				// A request line starts a new item and discards any item still pending for the
				// same pid.
				if (line.contains("url:/nav?id=")) {
					item = new HamsterLogItem();
					if (url_map.containsKey(pid))
						url_map.remove(pid);
					url_map.put(pid, item);
					item.buildUrl(line);
				} else if (line.contains("qq daohang, qqid=")) {
					item = url_map.get(pid);
					if (item == null)
						continue;
					item.buildDaohangSuv(line);
				} else if (line.contains("empty yyid, use suid=")) {
					item = url_map.get(pid);
					if (item == null)
						continue;
					item.buildEmptyYYid(line);
				} else if (line.contains("reply=")) {
					item = url_map.get(pid);
					if (item == null)
						continue;
					item.buildResult(line);
				} else if (line.contains("[Sogou-Observer")) {
					item = url_map.get(pid);
					if (item == null)
						continue;
					url_map.remove(pid);
					item.buildLog(line);
					item.output(context);
				}

				// Flushing after every input line pushes each record to the file as soon as it is
				// written.
				writer.flush();
			}

			writer.flush();
			
			fr.close();
			br.close();
			fw.close();
			writer.close();
		} catch (Exception e) {

			e.printStackTrace(System.out);
		}

	}

	/**
	 * Takes everything after the first " url:/nav?" as the raw query and keeps it in req_url. It
	 * splits the query on & and each piece at its first =, skipping pieces with no =. Example:
	 * "... url:/nav?id=7&m=cb&x" stores id=7 and m=cb, sets reply_name to "cb" and ignores x. A
	 * line without the tag leaves the item unchanged.
	 */
	public void buildUrl(String line) {
		String tag = null;
		int start = -1;
		int end = -1;

		tag = " url:/nav?";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		String url_para = line.substring(start + tag.length());
		req_url = url_para;
		String[] res_para = url_para.split("&");
		for (int i = 0; i < res_para.length; i++) {
			String item = res_para[i];
			int pos2 = item.indexOf("=");
			if (pos2 >= 0) {
				String paraName = item.substring(0, pos2);
				String paraValue = item.substring(pos2 + 1);
				url_para_map.put(paraName, paraValue);
				if (paraName.equals("m"))
					reply_name = url_para_map.get("m");
			}
		}
	}

	/**
	 * Keeps the whole text after the tag in convert_data and splits it on comma-plus-space into
	 * name=value pairs, e.g. "a=1, suv=s, yyid=y" gives three entries.
	 */
	public void buildDaohangSuv(String line) {
		String tag = null;
		int start = -1;
		int end = -1;

		tag = "qq daohang, ";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		String url_para = line.substring(start + tag.length());
		convert_data = url_para;
		String[] res_para = url_para.split(", ");
		for (int i = 0; i < res_para.length; i++) {
			String item = res_para[i];
			int pos2 = item.indexOf("=");
			if (pos2 >= 0) {
				String paraName = item.substring(0, pos2);
				String paraValue = item.substring(pos2 + 1);
				daohang_para_map.put(paraName, paraValue);
			}
		}
	}

	/**
	 * Parses the same way as buildDaohangSuv, but after "empty yyid, use " and into
	 * empty_para_map. It also overwrites convert_data, so whichever of the two methods runs last
	 * sets it.
	 */
	public void buildEmptyYYid(String line) {
		String tag = null;
		int start = -1;
		int end = -1;

		tag = "empty yyid, use ";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		String url_para = line.substring(start + tag.length());
		convert_data = url_para;
		String[] res_para = url_para.split(", ");
		for (int i = 0; i < res_para.length; i++) {
			String item = res_para[i];
			int pos2 = item.indexOf("=");
			if (pos2 >= 0) {
				String paraName = item.substring(0, pos2);
				String paraValue = item.substring(pos2 + 1);
				empty_para_map.put(paraName, paraValue);
			}
		}
	}

	/**
	 * First reads the access time between "[INFO]  [" and the next "]", then the JSON between the
	 * reply tag and the next ");". An early return at the second step keeps the access_time
	 * already set.
	 */
	public void buildResult(String line) {
		String tag = null;
		int start = -1;
		int end = -1;

		tag = "[INFO]  [";
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf("]", start + tag.length());

		if (end < 0 || end >= line.length())
			return;

		access_time = line.substring(start + tag.length(), end);

		// With reply_name "cb" the tag is "reply=cb(", so a reply for any other name is not
		// matched. When buildUrl found no m, the tag is "reply=(".
		tag = "reply=" + reply_name + "(";

		start = line.indexOf(tag);
		if (start < 0)
			return;

		end = line.indexOf(");", start + tag.length());
		if (end < 0 || end >= line.length())
			return;

		String result = line.substring(start + tag.length(), end);
		try {
			JSONObject jsonObj = new JSONObject(result);
			// A reply whose ret is "match" leaves result_items as it was (null for a fresh item),
			// and output then writes nothing.
			if (jsonObj.has("ret")) {
				String ret = jsonObj.getString("ret");
				if (ret != null && ret.equals("match"))
					return;
			}
			// getJSONArray throws JSONException when eles is missing or is not an array; the catch
			// leaves result_items unchanged.
			result_items = jsonObj.getJSONArray("eles");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each value runs from its ",name=" tag to the next comma. indexOf finds the first occurrence
	 * anywhere in the line, not only after the previous field. The method stops at the first tag
	 * that is missing or has no comma after it. Example: ",r=5,yyid=ab,suid=9" at the end of a
	 * line sets r and yyid but leaves suid "", because no comma follows 9.
	 */
	public void buildLog(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";

		tag = ",r=";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		end = line.indexOf(",", start + tag.length());

		if (end < 0 || end >= line.length())
			return;

		result = line.substring(start + tag.length(), end);
		r = result;

		// yyid
		tag = ",yyid=";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		end = line.indexOf(",", start + tag.length());

		if (end < 0 || end >= line.length())
			return;

		result = line.substring(start + tag.length(), end);
		yyid = result;

		// suid
		tag = ",suid=";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		end = line.indexOf(",", start + tag.length());

		if (end < 0 || end >= line.length())
			return;

		result = line.substring(start + tag.length(), end);
		suid = result;

		// is_sogou_browser
		tag = ",is_sogou_browser=";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		end = line.indexOf(",", start + tag.length());

		if (end < 0 || end >= line.length())
			return;

		result = line.substring(start + tag.length(), end);
		is_sogou_browser = result;

		// sr
		tag = ",sr=";
		start = line.indexOf(tag);
		if (start < 0)
			return;

		end = line.indexOf(",", start + tag.length());

		if (end < 0 || end >= line.length())
			return;

		result = line.substring(start + tag.length(), end);
		sr = result;
		return;
	}
	
	/**
	 * Emits one map output pair: row_key as the key and "qualifier TAB value" as the value, which
	 * the reducer splits again at the first tab. A failed write is printed and swallowed, so the
	 * remaining records are still attempted.
	 */
	private void toHbase(String row_key,
			String family,
			String qualifier,
			String value,
			Mapper.Context context)
	{
		try {
			context.write(new Text(row_key), new Text(qualifier+"\t"+value));
		} catch (IOException e1) {
			e1.printStackTrace();
		}catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * A non-empty id parameter gives two records under the id. Otherwise the yyid and the suv from
	 * a conversion map each get three records, which add the converted text. Qualifiers are a
	 * column name, a space and access_time. Example: with no id, yyid "y" and suv "s", six records
	 * are written, three keyed y and three keyed s.
	 */
	public void output(Mapper.Context context) {
		if(result_items==null) return;
		String id = url_para_map.get("id");
		String sr = url_para_map.get("sr");
		String epd = url_para_map.get("epd");
		String cookie_suv = null;
		String cookie_yyid = null;

		String row_key = null;
		String qualifier = null;
		String value = null;
		int type = 0;

		if (id != null && id.length() != 0) {
			row_key = id;
			qualifier = "req_url "+ access_time;
			value = req_url;
			toHbase(row_key, "at", qualifier, value, context);
			qualifier = "result "+access_time;
			value = result_items.toString();
			toHbase(row_key, "at", qualifier, value, context);
		} else {
			// daohang_para_map wins over empty_para_map when both have entries.
			if (daohang_para_map.size() > 0) {
				cookie_suv = daohang_para_map.get("suv");
				cookie_yyid = daohang_para_map.get("yyid");
			} else if (empty_para_map.size() > 0) {
				cookie_suv = empty_para_map.get("suv");
				cookie_yyid = empty_para_map.get("yyid");
			}
			
			if (cookie_yyid!=null && cookie_yyid.length()>0) {
				row_key = cookie_yyid;
				qualifier = "req_url "+access_time;
				value =  req_url;
				toHbase(row_key, "at", qualifier, value, context);
				qualifier = "conver_yyid "+access_time;
				value = convert_data;
				toHbase(row_key, "at", qualifier, value, context);
				qualifier = "result "+access_time;
				value = result_items.toString();
				toHbase(row_key, "at", qualifier, value, context);
			}
			
			if (cookie_suv!=null && cookie_suv.length()>0) {
				row_key = cookie_suv;
				qualifier = "req_url "+access_time;
				value = req_url;
				toHbase(row_key, "at", qualifier, value, context);
				
				qualifier = "conver_yyid "+access_time;
				value = convert_data;
				toHbase(row_key, "at", qualifier, value, context);
				qualifier = "result "+ access_time;
				value = result_items.toString();
				toHbase(row_key, "at", qualifier, value, context);
			}
		}
	}
}
