/*
 * Holds path and connection settings for HDFS, a local data directory and a MySQL table. They
 * start from built-in defaults that loadConf can override from a GBK-encoded key=value file.
 * Unrecognised keys are ignored, and any field the file does not mention keeps its default.
 */
package com.evrovan.wisdsugg.pingback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Configuration {
    public String hdfsNameNode = "hdfs://namenode.example:8020";
    public String hdfsBasePath = "/user/web_nlp/jdoe/pingback/pingback_abtest_stat/";
    public String localDataPath = "/search/jdoe/wisdom_greenbook/data/";

    public String mysqlIpAddress = "10.12.18.20";
    public int mysqlPort = 3306;
    public String mysqlUser = "root";
    public String mysqlPassWord = "";
    public String mysqlDataBase = "wisdom_abtest_stat";
    public String mysqlTable = "abtest_info";

    public void loadConf(String fileName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "gbk"))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }

                // A line must split into exactly two parts, so a value containing '=' or a line
                // with nothing after '=' is skipped.
                String[] keyValue = line.split("=");
                if (keyValue.length != 2) {
                    continue;
                }

                // All spaces are removed, including inside a value, so "local.data.path = /a b/"
                // becomes "/ab/".
                String key = keyValue[0].replaceAll(" ", "");
                String value = keyValue[1].replaceAll(" ", "");
                if (key.length() == 0 || value.length() == 0) {
                    continue;
                }

                if (key.equals("hdfs.name.node")) {
                    hdfsNameNode = value;
                } else if (key.equals("hdfs.base.path")) {
                    hdfsBasePath = value;
                } else if (key.equals("local.data.path")) {
                    localDataPath = value;
                } else if (key.equals("mysql.ip.address")) {
                    mysqlIpAddress = value;
                } else if (key.equals("mysql.port")) {
                    // A non-numeric port throws NumberFormatException; the outer catch then stops
                    // reading, so later lines are not applied while fields set earlier keep their
                    // new values.
                    mysqlPort = Integer.parseInt(value);
                } else if (key.equals("mysql.user")) {
                    mysqlUser = value;
                } else if (key.equals("mysql.password")) {
                    mysqlPassWord = value;
                } else if (key.equals("mysql.database")) {
                    mysqlDataBase = value;
                } else if (key.equals("mysql.table")) {
                    mysqlTable = value;
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file only prints the stack trace; the fields keep their
            // defaults and the caller gets no signal.
            e.printStackTrace();
        }
    }
}
