/*
 * Forwards SWT OpenUrl events on the default display to a handler, converting each event's text
 * into a URI.
 */
package org.talend.singlesignon.client.util.ext;

import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.talend.singlesignon.client.util.IOpenURIHandler;

public class OpenURIHandlerRegiste {

	public void registOpenURIHandler4Mac(IOpenURIHandler handler) {
		Display.getDefault().addListener(SWT.OpenUrl, event -> handler.openURI(URI.create(event.text)));
	}
}
