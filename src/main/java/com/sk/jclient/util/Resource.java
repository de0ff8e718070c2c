/*
 * Records a resource's name and its byte length, measured by FileUtil.lengthOf from either a byte
 * array or an input stream.
 */
package com.sk.jclient.util;

import java.io.InputStream;

final class Resource {

	final String name;
	final int length;

	private Resource(String n, String o, int r, int l) {
		name = n;
		length = l;
	}

	Resource(String n, String o, int r, byte[] b) {
		this(n, o, r, FileUtil.lengthOf(b));
	}

	Resource(String n, String o, int r, InputStream s) {
		this(n, o, r, FileUtil.lengthOf(s));
	}

}
