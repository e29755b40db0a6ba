/*
 * Collects schemes to register and schemes to unregister, then hands both lists to the platform
 * registration service in one call. Callers fill the live collections returned by the getters
 * before calling run.
 */
package org.talend.singlesignon.client.util;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.urischeme.IOperatingSystemRegistration;
import org.eclipse.urischeme.IScheme;

public class RegisterSchemeHandlersJob {
	private static final Logger LOGGER = Logger.getLogger(RegisterSchemeHandlersJob.class);
	private final Collection<IScheme> toProcessSchemes = new ArrayList<IScheme>();
	private final Collection<IScheme> toRemoveSchemes = new ArrayList<IScheme>();

	public Collection<IScheme> getToProcessSchemes() {
		return toProcessSchemes;
	}

	public Collection<IScheme> getToRemoveSchemes() {
		return toRemoveSchemes;
	}

	public void run() {
		// Exceptions from registration are logged here rather than propagated to the caller.
		try {
			IOperatingSystemRegistration.getInstance().handleSchemes(toProcessSchemes, toRemoveSchemes);
		} catch (Exception ex) {
			LOGGER.error("Regist scheme handlers failed", ex);
		}
	}
}
