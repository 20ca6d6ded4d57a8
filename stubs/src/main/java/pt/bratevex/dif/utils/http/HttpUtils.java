/* Stand-in for the DIF framework, written from the ComQuest callers: base URL of the application, from the settings (no request needed). */
package pt.bratevex.dif.utils.http;

import pt.bratevex.dif.startup.DIFStartupConfiguration;

public class HttpUtils {

	/** dif.http.baseURL, else http://<dif.http.host>:<dif.http.port>/ */
	public static String getBaseURL() {
		return DIFStartupConfiguration.getSetting("dif.http.baseURL", "http://" + DIFStartupConfiguration.getSetting("dif.http.host", "127.0.0.1")
				+ ":" + DIFStartupConfiguration.getSetting("dif.http.port", "8080") + "/");
	}
}
