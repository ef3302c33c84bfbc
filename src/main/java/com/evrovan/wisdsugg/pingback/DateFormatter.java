/*
 * Shared static formatters for month, day, hour and minute date strings; SimpleDateFormat holds
 * mutable state, so concurrent use of one instance needs outside synchronization.
 */
package com.evrovan.wisdsugg.pingback;

import java.text.SimpleDateFormat;

public class DateFormatter {
    // 提供了一些SimpleDateFormat方法生成目标日期格式的日期字符串
    public static final SimpleDateFormat dfMM = new SimpleDateFormat("yyyyMM");
    public static final SimpleDateFormat dfdd = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat dfhh = new SimpleDateFormat("yyyyMMddHH");
    public static final SimpleDateFormat dfmm = new SimpleDateFormat("yyyyMMddHHmm");
}
