package in.priberex.rider.gcm;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Both methods send a plain GET to the given url, so the url alone decides whether the server
 * registers or unregisters.
 */
public class Notification {

	public Notification() {
	}

	/**
	 * register - calls the given registration url
	 * 
	 * @param url
	 * @return response body
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public static String register(String url) throws ClientProtocolException,
			IOException {
		return HttpHelper.doGet(url);
	}

	/**
	 * unRegister - calls the given unregistration url
	 * 
	 * @param url
	 * @return response body
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public static String unRegister(String url) throws ClientProtocolException,
			IOException {
		return HttpHelper.doGet(url);
	}
}
