package org.talend.singlesignon.client;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.talend.singlesignon.client.util.EnvironmentUtils;
import org.talend.singlesignon.client.util.IOpenURIHandler;
import org.talend.singlesignon.client.util.SchemeRegistUtil;
import org.talend.singlesignon.client.util.ext.OpenURIHandlerRegiste;

public class Application implements IApplication, IOpenURIHandler {
	private static final Logger LOGGER = Logger.getLogger(Application.class);
	/**
	 * Seconds, with a default of 15 minutes; waitToDispose may replace it from a minute-valued
	 * system property.
	 */
	private long maxWaitingTime = 15 * 60;
	/**
	 * Static and volatile, so a stop() from any instance or thread is seen by the polling loop.
	 */
	private static volatile boolean isStop = false;

	public Object start(IApplicationContext context) throws Exception {
		LOGGER.info("SSO Client Start.");

		Object args = context.getArguments().get("application.args");
		// A talend.signon.data system property replaces all launch arguments with its single
		// value.
		if (getDebugData() != null) {
			args = getDebugData();
		}

		if (args instanceof String[]) {
			String[] strValues = (String[]) args;
			if (strValues.length > 0) {
				for (int i = 0; i < strValues.length; i++) {
					String strValue = strValues[i];

					if (strValue.startsWith("\"") && strValue.endsWith("\"")) {
						strValue = strValue.substring(1, strValue.length() - 1);
					}

					if (strValue.startsWith("talendstudio://code")) {

						String value = strValue
								.substring("talendstudio://code".length());
						// Keeps only the query part, so "/x?code=a&state=9000" becomes
						// "?code=a&state=9000", while a value already starting with "?" (index 0)
						// is kept whole.
						int index = value.indexOf("?");
						if (index > 0) {
							value = value.substring(index);
						}

						try {
							processAuthMsg(value);
						} catch (Exception ex) {
							LOGGER.error(ex);
						}
					} else if (strValue.startsWith("studioCall:")) {
						processCallMsg(strValue.substring("studioCall:"
								.length()));

						// On Mac, request a relaunch after opening the call URI
						if (EnvironmentUtils.isMacOsSytem()) {
							return IApplication.EXIT_RELAUNCH;
						}
					} else {
						LOGGER.error("Unkown command :" + strValue);
					}
				}
			}
		}

		// Only macOS keeps running after the arguments, so URIs opened later can reach openURI;
		// elsewhere the method returns at once.
		if (EnvironmentUtils.isMacOsSytem()) {
			OpenURIHandlerRegiste reg = new OpenURIHandlerRegiste();
			reg.registOpenURIHandler4Mac(this);

			return waitToDispose();
		}

		return IApplication.EXIT_OK;
	}

	private String[] getDebugData() {
		if (System.getProperty("talend.signon.data") != null) {
			return new String[] { System.getProperty("talend.signon.data") };
		}

		return null;
	}

	private void processAuthMsg(String value) throws Exception {

		LOGGER.debug("Process authration message.");

		SchemeRegistUtil.unregistStudioScheme();

		Map<String, String> stateParam = parseStateParameter(value);

		String strPort = stateParam.get("port");

		// A missing port makes parseInt throw NumberFormatException, which the callers catch and
		// log.
		int port = Integer.parseInt(strPort);
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream os = socket.getOutputStream();
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
			bw.write("studioCallback:" + value);
			bw.flush();
			// Shutting down output marks the end of the message for the listener before the socket
			// closes.
			socket.shutdownOutput();
		} finally {
			socket.close();
		}

		LOGGER.debug("Process authration message done.");

		this.stop();
	}

	private void processCallMsg(String tmcURL) throws Exception {
		SchemeRegistUtil.registStudioScheme();

		Program.launch(tmcURL);
		LOGGER.info("Opened URI: " + tmcURL);
	}

	private Map<String, String> parseStateParameter(String url) throws Exception {

		// For "?code=a&state=9000,eu&x=1", the text after "state=" is cut at the first "&" to
		// "9000,eu", giving port "9000" and stack "eu".
		int stateIndex = url.indexOf("state=");
		if (stateIndex < 0) {
			throw new Exception("Invalid parameter, missing parameter state.");
		}

		String value = url.substring(stateIndex + "state=".length());
		if (value.indexOf("&") >= 0) {
			value = value.substring(0, value.indexOf("&"));
		}
		LOGGER.debug("State:" + value);

		String[] stateValues = value.split(",");
		Map<String, String> stateParam = new HashMap<String, String>();
		stateParam.put("port", stateValues[0]);
		if (stateValues.length > 1) {
			stateParam.put("stack", stateValues[1]);
		}

		return stateParam;

	}

	private int waitToDispose() throws InterruptedException {

		long start = System.currentTimeMillis();

		if (System.getProperty("talend.sso.client.max.waiting") != null) {
			String strValue = System.getProperty("talend.sso.client.max.waiting");
			try {
				int value = Integer.parseInt(strValue);
				if (value > 0) {
					// A property of "30" gives 1800 seconds, so the loop stops after 1,800,000 ms;
					// zero, negative or unparsable values keep the default.
					maxWaitingTime = value * 60;
				}
			}
			catch(Exception ex) {
				LOGGER.error("Update max waiting time failed", ex);
			}
		}
		
		while (true) {
			if (isStop) {
				break;
			}

			// readAndDispatch returns false when no event is pending, so the loop sleeps 500 ms
			// instead of spinning.
			if (!Display.getDefault().readAndDispatch()) {
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
					LOGGER.error(e);
				}
			}

			long now = System.currentTimeMillis();
			
			if ((now - start) > (maxWaitingTime * 1000)) {
				LOGGER.info("Stop by timeout.");
				break;
			}

		}

		return IApplication.EXIT_OK;

	}

	public void stop() {
		Application.isStop = true;
	}

	@Override
	public void openURI(URI uri) {
		// Null URIs and any other URIs are ignored.
		if (uri != null && uri.toString().startsWith("talendstudio://code")) {
			String value = uri.toString().substring(
					"talendstudio://code".length());
			int index = value.indexOf("?");
			if (index > 0) {
				value = value.substring(index);
			}

			try {
				processAuthMsg(value);
			} catch (Exception ex) {
				LOGGER.error(ex);
			}

		}
	}
}
