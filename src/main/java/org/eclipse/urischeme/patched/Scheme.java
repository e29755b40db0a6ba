/*
 * Immutable value holder pairing a URI scheme name with its description, satisfying IScheme
 * through its two getters.
 */
package org.eclipse.urischeme.patched;

import org.eclipse.urischeme.IScheme;

public class Scheme implements IScheme {
	private final String name;
	private final String description;

	public Scheme(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
