package dk.net.web.client.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside web client library: posts JSON over java.net.HttpURLConnection with
 * the client's headers, charset and timeouts.
 */
public class HttpClient {

	protected final String charset;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private int connectTimeout = 20 * 1000;
	private int readTimeout = 45 * 1000;

	public HttpClient(Context context, String charset) {
		this.charset = charset;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public void setReadTimeout(int millis) {
		readTimeout = millis;
	}

	public HttpResponse post(String url, JSONObject body) {
		HttpResponse response = new HttpResponse();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(charset));
			out.close();

			response.status = connection.getResponseCode();
			InputStream in = response.isError() ? connection.getErrorStream() : connection.getInputStream();
			response.json = parse(readAll(in, charset));
		} catch (IOException e) {
			response.noNetwork = true;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	protected static String readAll(InputStream in, String charset) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString(charset);
	}

	protected static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
