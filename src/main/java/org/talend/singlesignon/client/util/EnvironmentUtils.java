/*
 * Detects macOS by testing the lowercased os.name property prefix.
 */
package org.talend.singlesignon.client.util;

public class EnvironmentUtils {

	public static boolean isMacOsSytem() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}
}
