/*
 * Registers or removes the "talendstudio" URI scheme by building a RegisterSchemeHandlersJob,
 * putting a Scheme in its to-process or to-remove list, and calling run directly on the current
 * thread.
 */
package org.talend.singlesignon.client.util;

import java.awt.Desktop;

import org.eclipse.urischeme.patched.Scheme;

public class SchemeRegistUtil {

	public static void registStudioScheme() {
		RegisterSchemeHandlersJob registerJob = new RegisterSchemeHandlersJob();

		Scheme scheme = new Scheme("talendstudio",
				"Talend studio URI scheme handler");
		registerJob.getToProcessSchemes().add(scheme);

		registerJob.run();
	}

	public static void unregistStudioScheme() {
		RegisterSchemeHandlersJob registerJob = new RegisterSchemeHandlersJob();

		Scheme scheme = new Scheme("talendstudio",
				"Talend studio URI scheme handler");
		registerJob.getToRemoveSchemes().add(scheme);

		registerJob.run();
	}

	public static void registStudioSchemeForMac() {
		// On other systems this does nothing.
		if (EnvironmentUtils.isMacOsSytem()) {
			Desktop desktop = Desktop.getDesktop();
			registStudioScheme();
		}
	}
}
