package dk.net.web.client.http;

import org.json.JSONObject;

/**
 * Stand-in for the outside web client library: the answer to one HttpClient.post.
 */
public class HttpResponse {
	/** The host could not be reached, or the connection broke before an answer came. */
	public boolean noNetwork = false;
	public int status = 0;
	/** The answer's body when it is a JSON object, else null. */
	public JSONObject json = null;

	public boolean isError() {
		return status >= 400;
	}

	public boolean hasJson() {
		return json != null;
	}
}
