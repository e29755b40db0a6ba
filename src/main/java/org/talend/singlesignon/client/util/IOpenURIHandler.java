/*
 * Callback contract through which code receives URIs handed over for opening.
 */
package org.talend.singlesignon.client.util;

import java.net.URI;

public interface IOpenURIHandler {

	void openURI(URI uri);
}
