/*
 * Fetches the app configuration in the background through the app's web client. If the returned
 * Message reports success, it builds an AppConfig from its JSON and stores it in the session
 * state. fetchConfig returns 111111 when the config was applied and 222222 when applyConfig
 * rejected it. onPostExecute then passes that code to the listener on the UI thread.
 */
package dk.melvivan.network;

import android.os.AsyncTask;
import android.os.Message;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.config.AppConfig;
import dk.melvivan.android.mobilporto.config.ConfigException;

import org.json.JSONObject;

public class FetchConfigTask extends AsyncTask<Void, Void, Integer> {

    // notified when the task has finished
    private TaskListener listener = null;

    private MobilPortoApp app = null;

    public FetchConfigTask(final TaskListener listener) {
        this.listener = listener;
        // some handles for our services
        this.app = MobilPortoApp.getInstance();
    }

    /**
     * An arg1 of 1 marks a successful fetch, and only then is obj cast to JSONObject. Any other
     * arg1 throws ConfigException, leaving the session config as it was.
     */
    private void applyConfig(Message msg) throws ConfigException {
        if (msg.arg1 == 1) {
        	AppConfig config = new AppConfig((JSONObject)msg.obj);
            Logger.debug(TAG, config.toString());
        	app.getSessionState().setConfig(config);
        }
        else
        	throw(new ConfigException("mpconfig message was not OK"));
    }

    protected Integer fetchConfig(Void... arg0) {
        Logger.debug(TAG, "Fetching initial data in background");
        final ConfigRequest configClient = app.newWebClient();
        Message message;

        // do the data fetch!
        Logger.debug(TAG, "Obtain MP configuration");
        message = configClient.execute();

        // set up the application with the fetched config
        try {
        	applyConfig(message);
        } catch (ConfigException e1) 
        {
        	// Only ConfigException is caught, so exceptions of any other type propagate out of
        	// doInBackground.
        	Logger.error(TAG, "Obtained config threw exception.", e1);
        	return 222222;
        }

        return 111111;
    }

    protected void notifyListener(Integer result) {
        Logger.debug(TAG, "Finished");
        if (listener != null) {
            listener.onTaskFinished(this, result);
        }
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        return fetchConfig();
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyListener(result);
    }

    private static final String TAG = "MPORTO.FETCHCONFIG";
}
