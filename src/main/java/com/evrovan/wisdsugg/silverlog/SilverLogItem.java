/*
 * Parses one text log line into public fields: log type, timestamp, operation id, user id, decoded
 * URL and the search query taken from that URL. The constructor reads the first three bracketed
 * fields in turn, requires the rest of the line to start with the observer tag, and pulls the id
 * after ",h=" and the URL after ",fullurl=". getDecodedStr and getQuery then turn the URL into
 * text and a normalized query. Parsing stops at the first missing piece, so fields not reached
 * keep their empty-string default. A main method runs the parser over a local file.
 */
package com.evrovan.wisdsugg.silverlog;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.tools.search.CharSetUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.HashMap;

public class SilverLogItem {
    /**
     * The unbracketed remainder of a line must start with this marker, or no id or query is
     * parsed.
     */
    private static final String STATT_TAG = "Sogou-Observer";

    public String log_type = "";
    public String datetime = "";
    public String opid = "";
    public String yyid = "";
    public String curl = "";
    public String query = "";

    /**
     * Strips at most one leading "[" and one trailing "]": "[abc]" and "[abc" both become "abc".
     */
    public static String escapeBracket(String str) {
        String res = str;
        if (res.startsWith("["))
            res = res.substring(1);

        if (res.endsWith("]"))
            res = res.substring(0, res.length() - 1);

        return res;
    }

    /**
     * Null or empty input is returned unchanged; a decoding failure is printed and yields "".
     */
    public String getDecodedStr(String str, String encode) {
        if (str == null || str.length() < 1) {
            return str;
        } else {
            try {
                return URLDecoder.decode(str, encode);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        return "";
    }

    public String getQuery(String url) {
        // Only the text after the first "?" is read; a URL without one has no query.
        int pos1 = url.indexOf("?");
        if (pos1 < 0) return "";

        String url_para = url.substring(pos1 + 1);

        String[] res_para = url_para.split("&");
        HashMap<String, String> paramap = new HashMap<String, String>();

        // Parameters without "=" are skipped, and a name that appears twice keeps its last value.
        for (String item : res_para) {
            int pos2 = item.indexOf("=");
            if (pos2 >= 0) {
                String paraName = item.substring(0, pos2);
                String paraValue = item.substring(pos2 + 1);
                paramap.put(paraName, paraValue);
            }
        }

        // Names are tried in the order query, wd, word, q, so "?wd=abc&q=def" picks "abc".
        String query = paramap.get("query");
        if (query == null)
            query = paramap.get("wd");
        if (query == null)
            query = paramap.get("word");
        if (query == null)
            query = paramap.get("q");


        if (query == null) return "";
        if (query.equals("")) return "";
        try {
            String oriQuery = null;

            // probe charset
            String charset = "GBK";
            try {
                charset = CharSetUtils.probeCharset(query);
            } catch (Exception e) {
            }

            if (charset == null) {
                oriQuery = URLDecoder.decode(query, "gb18030");
            } else if (charset.contains("GBK")) {
                oriQuery = URLDecoder.decode(query, "gbk");
            } else if (charset.contains("UTF-8")) {
                oriQuery = URLDecoder.decode(query, "utf8");
            }

            oriQuery = QueryNormalizer.normalizeQuery(oriQuery);
            return oriQuery;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fields are assigned as they are found, so a line that stops after the timestamp keeps its
     * type and timestamp while opid, yyid, curl and query stay empty.
     */
    public SilverLogItem(String line) {
        try {
            int start = line.indexOf("[");
            if (start < 0) return;
            int end = line.indexOf("]");
            if (end < 0) return;
            if (end <= start) return;
            log_type = line.substring(start + 1, end);

            // Each search starts at the previous "]", so the three bracketed fields are read
            // strictly in order.
            start = line.indexOf("[", end);
            if (start < 0) return;
            end = line.indexOf("]", start);
            if (end < 0) return;
            if (end <= start) return;
            datetime = line.substring(start + 1, end);


            start = line.indexOf("[", end);
            if (start < 0) return;
            end = line.indexOf("]", start);
            if (end < 0) return;
            if (end <= start) return;
            opid = line.substring(start + 1, end);

            String rest = line.substring(end + 1);
            rest = rest.trim();
            // The remainder may itself be wrapped in brackets; the outer pair is removed before
            // the tag check.
            rest = escapeBracket(rest);
            if (!rest.startsWith(STATT_TAG)) return;

            // The yyid is the text between ",h=" and the next comma, or the end.
            String tag = ",h=";
            start = rest.indexOf(tag);
            if (start < 0) return;
            end = rest.indexOf(",", start + tag.length());
            // With no later comma the id runs to the end of the remainder.
            if (end < 0) end = rest.length();
            yyid = rest.substring(start + tag.length(), end);

            //url
            tag = ",fullurl=";
            start = rest.indexOf(tag);
            if (start < 0) return;
            end = rest.indexOf(",", start + tag.length());
            if (end >= rest.length()) return;
            String tem_url = "";
            // If no comma follows the URL, end is -1 and the URL stays empty, so curl and query
            // both end up "".
            if (start > 0 && end > start) {
                tem_url = rest.substring(start + tag.length(), end);
            }
            // The URL is percent-decoded as GBK here, and getQuery then decodes the chosen
            // parameter again with the probed charset.
            curl = getDecodedStr(tem_url, "gbk");
            query = getQuery(curl);

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public static void main(String[] args) {
        try {
            String inputfile = "b.txt";
            String outputfile = "c.txt";

            FileReader fr = new FileReader(inputfile);
            BufferedReader br = new BufferedReader(fr);

            FileWriter fw = new FileWriter(outputfile);
            BufferedWriter writer = new BufferedWriter(fw);

            String line = null;
            int i = 0;
            // Reads b.txt and writes c.txt in the working directory, printing a running count
            // every 10000 lines.
            while ((line = br.readLine()) != null) {
                i++;
                if (i % 10000 == 0) {
                    System.out.println(i);
                }

                SilverLogItem item = new SilverLogItem(line);
                // Only lines with both an id and a query are echoed, but every line, even an
                // unparsed one, is written to the file as type, time, URL and id.
                if (item.yyid.length() > 0 && item.query.length() > 0) {
                    System.out.print(item.log_type + "\t" + item.datetime + "\t" + item.yyid + "\t" + item.query + "\t" + item.curl + "\n");
                }

                writer.write(item.log_type + "\t" + item.datetime + "\t" + item.curl + "\t" + item.yyid + "\n");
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
}
