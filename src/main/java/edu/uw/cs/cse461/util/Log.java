package edu.uw.cs.cse461.util;

/**
 * Console logging: debug and error lines go to standard error, tagged by their source.
 */
public class Log {
	public static void d(String tag, String msg) {
		System.err.println("D/" + tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		System.err.println("E/" + tag + ": " + msg);
	}
}
