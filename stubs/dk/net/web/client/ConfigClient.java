package dk.net.web.client;

import android.content.Context;
import android.os.Message;

import dk.net.web.client.http.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the outside web client library: fetches a JSON file with a GET through
 * java.net.HttpURLConnection.
 */
public class ConfigClient extends HttpClient {

	public ConfigClient(Context context, String charset) {
		super(context, charset);
	}

	/**
	 * arg1 is 1 and obj the fetched JSONObject on success; arg1 is 0 when the file can't be had
	 * or is no JSON object. headers may be null.
	 */
	public Message fetch(String url, Map<String, String> headers) {
		Message message = Message.obtain();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			JSONObject json = connection.getResponseCode() == 200
					? parse(readAll(connection.getInputStream(), charset)) : null;
			connection.disconnect();
			if (json != null) {
				message.arg1 = 1;
				message.obj = json;
			}
		} catch (IOException e) {
			message.arg1 = 0;
		}
		return message;
	}
}
