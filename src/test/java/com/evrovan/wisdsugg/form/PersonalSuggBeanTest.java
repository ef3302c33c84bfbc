package com.evrovan.wisdsugg.form;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PersonalSuggBeanTest {

	@Test
	public void mainPrintsTheBeanOfAnEmptyLine() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			PersonalSuggBean.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").startsWith(PersonalSuggBean.class.getName() + "@"));
	}
}
