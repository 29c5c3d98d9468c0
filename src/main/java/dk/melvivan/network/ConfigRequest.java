/*
 * Wraps a ConfigClient built from the given context and charset, and fetches the one URL given at
 * construction, returning the client's Message.
 */
package dk.melvivan.network;

import android.content.Context;
import android.os.Message;

import dk.net.web.client.ConfigClient;

public class ConfigRequest {

    private ConfigClient client;

    private String url = null;

    public ConfigRequest(String url, Context context, String charset) {
    	this.url = url;
        this.client = new ConfigClient(context, charset);
    }

    public Message execute() {
        return client.fetch(url, null);
    }
}
