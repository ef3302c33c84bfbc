/*
 * Stand-in for the search team's DocId256, which no registry serves: only the members the jobs
 * call, written from their callers. A document id here is 256 bits: the MD5 of the URL's host,
 * then the MD5 of the whole URL.
 */
package com.sohu.tools.search;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DocId256 {

	/** The 32-byte document id of a URL (surrounding spaces ignored). */
	public static byte[] url2docId(String url) {
		url = url.trim();
		String host = "";
		try {
			host = URI.create(url).getHost();
		} catch (IllegalArgumentException e) {
		}
		byte[] id = new byte[32];
		System.arraycopy(md5(host == null ? "" : host), 0, id, 0, 16);
		System.arraycopy(md5(url), 0, id, 16, 16);
		return id;
	}

	/** The id as text: the host's half in hex, '-', the URL's half in hex. */
	public static String bytesToDocid(byte[] id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length; i++) {
			if (i == id.length / 2)
				sb.append('-');
			sb.append(String.format("%02x", id[i] & 0xff));
		}
		return sb.toString();
	}

	/** The URL's part of a textual id: what follows the '-'. */
	public static String getUrlId(String docid) {
		return docid.substring(docid.indexOf('-') + 1);
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
