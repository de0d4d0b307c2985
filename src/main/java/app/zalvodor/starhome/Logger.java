/*
 * Prints each message as one line on standard output.
 */
package app.zalvodor.starhome;

public class Logger {
	public static void log(String message) {
		System.out.println(message);
	}
}
