/*
 * Passes the first two command-line arguments to PornWordMain.progressInfoFile.
 */
package com.evrovan.wisdsugg.porn;

public class PornWordTest {

	public static void main(String[] args) {

		String sex_file = args[0];
		String in_file = args[1];
		PornWordMain main = new PornWordMain();
		main.progressInfoFile(sex_file, in_file);
	}
}
