/*
 * Monitor helpers that split the printed stack trace of a throwable into JSON-escaped lines, and
 * read classpath resources through the context class loader as bytes or as UTF-8 text.
 */
package com.obrifen.jdbc.monitor;

import com.obrifen.jdbc.util.JdbcUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

final class Utils {

	private Utils() {
		super();
	}

	/**
	 * 异常堆栈的每一行，已按JSON字符串转义
	 */
	static String[] getStackTraces(Throwable ex) {
		if (ex == null) {
			return new String[0];
		}
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		// Splitting on an optional CR before LF gives the same lines whichever line ending the
		// trace was printed with.
		String[] lines = sw.toString().split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i] = JdbcUtils.escapeJSON(lines[i]);
		}
		return lines;
	}

	static String readFromResource(String resource) throws IOException {
		byte[] bytes = readByteArrayFromResource(resource);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	static byte[] readByteArrayFromResource(String resource) throws IOException {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		// A missing resource returns null instead of throwing, and readFromResource passes that
		// null on.
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closed in finally, so the stream is released even when a read throws.
			in.close();
		}
	}
}
