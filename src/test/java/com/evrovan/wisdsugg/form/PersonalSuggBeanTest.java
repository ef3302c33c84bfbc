/*
 * Runs PersonalSuggBean.main with no arguments and expects its captured output to begin with the
 * class name and @, the default Object.toString form.
 */
package com.evrovan.wisdsugg.form;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evrovan.wisdsugg.JobFiles;

public class PersonalSuggBeanTest {

	@Test
	public void mainPrintsTheBeanOfAnEmptyLine() throws Exception {
		String out = JobFiles.stdout(() -> { PersonalSuggBean.main(new String[0]); return null; });
		assertTrue(out, out.startsWith(PersonalSuggBean.class.getName() + "@"));
	}
}
