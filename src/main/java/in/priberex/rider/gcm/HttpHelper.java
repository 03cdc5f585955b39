/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the response body as a
 * string. Parameters come from a Bundle: POST form-encodes them into the body, while GET appends
 * them to the query string and then calls the single-URL doGet. Each call builds a new
 * DefaultHttpClient. The Context overload first checks connectivity through NetworkUtils and, when
 * offline, shows a toast and returns an empty string. Every request path reads the body through
 * read().
 */
package in.priberex.rider.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import in.priberex.rider.utils.FireToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper {

	public static final String TAG = "HttpHelper";

	public static String doPost(String url, Bundle params) throws ClientProtocolException, IOException {
		Log.d(TAG, "POST: " + url);
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		if (params != null) {
			List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
			// Each value is converted with String.valueOf, so a null value is sent as the text
			// "null".
			for (String key : params.keySet()) {
				String value = String.valueOf(params.get(key));

				urlParameters.add(new BasicNameValuePair(key, value));
			}
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
		}
		HttpResponse response = client.execute(post);
		InputStream is = response.getEntity().getContent();
		return read(is);
	}

	public static String doGet(String url, Bundle params) throws ClientProtocolException, IOException {
		if (params != null) {
			boolean firstParams = true;
			for (String key : params.keySet()) {
				String value = String.valueOf(params.get(key));
				if (firstParams) {
					if (!url.endsWith("?")) {
						url += "?";
					}
					firstParams = false;
				} else {
					url += "&";
				}
				// Only the value is URL-encoded, in ISO-8859-1; the key is appended as it is.
				url += key + "=" + URLEncoder.encode(value, "ISO-8859-1");
			}
		}
		return doGet(url);
	}

	public static String doGet(String url) throws ClientProtocolException, IOException {
		Log.d(TAG, "GET: " + url);
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		InputStream is = response.getEntity().getContent();
		return read(is);
	}

	public static String doGet(String url, Context context) throws ClientProtocolException, IOException {
		Log.d(TAG, "GET: " + url);
		String str="";
		// Connectivity is checked before any request, so when offline the caller gets "" instead
		// of an exception.
		if(NetworkUtils.isNetworkConnectionOn(context)){
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		InputStream is = response.getEntity().getContent();

			str= read(is);
		} else {
			FireToast.makeToast(context, "Please check internet connection!");
		}
		return str;
	}


	/**
	 * Reads until read() returns -1, decoding the stream as a whole with the platform default
	 * charset, so a character split between two chunks stays intact.
	 */
	public static String read(InputStream is) throws IOException {
		StringBuffer buff = new StringBuffer();
		Reader reader = new InputStreamReader(is);
		while (true) {
			// A fresh 1024-char buffer is made on each pass, and only the count of chars actually
			// read is appended.
			char[] buf = new char[1024];
			int got = reader.read(buf);
			if (got == -1)
				break;
			String read = new String(buf, 0, got);
			buff.append(read);
		}
		return buff.toString();
	}
}
