package dk.melvivan.android.mobilporto.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.network.FetchConfigTask;
import dk.melvivan.network.GetProductsTask;
import dk.melvivan.network.RpcClient.RpcResponseCode;
import dk.melvivan.network.TaskListener;
import dk.postdanmark.android.mobilporto.R;

/**
 * Splash screen that fetches config and products before starting the main
 * activity.
 */
public class SplashActivity extends BaseActivity implements TaskListener {

    /**
     * Set only when the products task reports 111111.
     */
    private boolean configReceived = false;
    /**
     * Taken in onCreate just before the tasks start. Used to keep the splash on screen for at
     * least 3000 ms.
     */
    private long startTime = 0l;
    private Handler delayHandler;
    private GetProductsTask productsTask = null;
    private FetchConfigTask configTask = null;
    private Handler uiHandler = new Handler();

    /**
     * Handle an error from the products task
     * 
     * @param task
     */
    private void handleRpcError(GetProductsTask task) {
        // errorTag represents the error happened on server.
        switch (task.errorCode) {
        // Each network, parse or server error gets its own dialog and number. MP_ERROR carries a
        // server error tag, which is handled separately. Any other code just closes the splash.
        case RpcResponseCode.HTTP_ERROR:
            DialogHelper.createHttpLayerErrorDialog(this, true, 171).show();
            break;
        case RpcResponseCode.NO_NETWORK:
            DialogHelper.createNoNetworkDialog(this, true).show();
            break;
        case RpcResponseCode.PARSING_ERROR:
            DialogHelper.createUnparsableJsonDialog(this, true, 173).show();
            break;
        case RpcResponseCode.JSON_GENERATION_ERROR:
            DialogHelper.createUnparsableJsonDialog(this, true, 172).show();
            break;
        case RpcResponseCode.MP_ERROR:
            handleErrorTag(task.errorTag, task.errorMessage);
            break;
        default:
            Logger.debug("MPORTO.SPLASHACTIVITY", "Unhandled rpc error " + task.errorCode);
            finish();
            break;
        }

    }

    /**
     * Method that do the work for an error tag. This is called when an errortag
     * is found in the error from server
     */
    private void handleErrorTag(String errorTag, String errorMessage) {

        // Without a tag there is nothing to map, so the splash closes.
        if (errorTag == null) {
            Logger.debug("MPORTO.SPLASHACTIVITY", "errorTag is null. it shouldn't be");
            finish();
            return;
        }

        // An unsupported version leaves for the promote screen with the server's message. Every
        // other tag shows a dialog and keeps this activity.
        if (errorTag.equals("VERSION_NOT_SUPPORTED")) {
            // Go to promotion activity to show the error
            Intent promoteIntent = new Intent(this, AppPromoteActivity.class);
            promoteIntent.putExtra("message", errorMessage);
            startActivity(promoteIntent);
            finish();
        } else if (errorTag.equals("PLATFORM_NOT_SUPPORTED")) {
            // Platform is not supported
            DialogHelper.createPlatformNotSupportedDialog(this,true,
                    105).show();
        } else if (errorTag.equals("NO_CATEGORIES_FOUND")) {
            // show information about technical error
            DialogHelper.createGenericTechnicalErrorDialog(this, true, 101).show();
        } else if (errorTag.equals("LIST_ERROR")) {
            // show information about technical error
            DialogHelper.createGenericTechnicalErrorDialog(this, true, 102).show();
        } else if (errorTag.equals("UNKNOWN_ERROR")) {
            // show information about technical error
            DialogHelper.createGenericTechnicalErrorDialog(this, true, 103).show();
        } else if (errorTag.equals("WEB_SHOP_IS_CLOSED")) {
            DialogHelper.createWebshopClosedDialog(this, true, errorMessage, 106).show();
            
        } else {
            Logger.debug("MPORTO.SPLASHACTIVITY", "unhandled error tag" + errorTag);
            DialogHelper.createGenericTechnicalErrorDialog(this, true, 150).show();
        }

    }

    /**
     * Start asynctasks for fetching the config and the products
     */
    private void startTasks() {
        // Both tasks report to this activity through onTaskFinished.
        configTask = new FetchConfigTask(this);
        productsTask = new GetProductsTask(this);

        // Launch the tasks.
        configTask.execute();
        productsTask.execute();

        // Set timeout task

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The timeout cancels only the products task, then shows technical error 151.
                productsTask.cancel(true);
                DialogHelper.createGenericTechnicalErrorDialog(SplashActivity.this, true, 151).show();
            }

        };

        // 30 seconds. Removed once the products task succeeds or fails.
        uiHandler.postDelayed(timeoutTask, 30000L);
    }

    Runnable timeoutTask;

    /**
     * Starts the main activity
     */
    private void goToMain() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onTaskFinished(AsyncTask task, int retval) {

        // Completion of the config task alone never moves on. Only the products result is acted
        // on.
        if (task == configTask) {
            Logger.debug("MPORTO.SPLASHACTIVITY", "fetch config task done");
        }
        if (task == productsTask) {
            Logger.debug("MPORTO.SPLASHACTIVITY", "fetch products task done");
            if (retval == 111111) {
                configReceived = true;
            } else {
                // Error handling. An error occured in the request.
                // Remove the timeout
                uiHandler.removeCallbacks(timeoutTask);
                // Handle this error
                handleRpcError(productsTask);
            }
        }

        if (configReceived) {
            uiHandler.removeCallbacks(timeoutTask);

            // Check the time diff
            long now = System.currentTimeMillis();
            long timeDiff = now - startTime;
            // A fast reply still keeps the splash for 3000 ms in total. For example, a reply after
            // 1200 ms delays goToMain by 1800 ms.
            if (timeDiff < 3000L) {
                Logger.debug("MPORTO.SPLASHACTIVITY", "The RPC returned too fast. timeDiff was "
                        + timeDiff);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToMain();
                    }
                }, 3000L - timeDiff);
            } else {
                goToMain();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delayHandler = new Handler();

        setContentView(R.layout.splashscreen);

        startTime = System.currentTimeMillis();

        startTasks();
    }

    /**
     * Leaving the splash drops the timeout, the products task and a pending start of the main
     * activity, so none of them reaches the finished activity.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacks(timeoutTask);
        delayHandler.removeCallbacksAndMessages(null);
        productsTask.cancel(true);
        super.onDestroy();
    }

}
