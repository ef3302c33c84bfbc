package com.evrovan.wisdsugg.tools;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

import com.evrovan.wisdsugg.JobFiles;

public class DateUtilTest {

	@Test
	public void mainShowsTheDecayOfDaysLeftInTheWindow() throws Exception {
		// main asks for 20161025 in a 30-day window, long past, so it prints nothing.
		assertEquals("", JobFiles.stdout(() -> { DateUtil.main(new String[0]); return null; }));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -2);
		String day = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
		// Two days ago: days 1 and 2 of a 3-day window, 110*e^(-0.2*d).
		assertEquals(String.format("90.06038283857801%n73.73520506392033%n"),
				JobFiles.stdout(() -> { DateUtil.showLog(day, 1, 3); return null; }));
	}
}
