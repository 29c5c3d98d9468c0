/*
 * Shows the launching intent's "message" extra, cut to 60 characters, above a download button. The
 * button opens a fixed package's store page through a market: URI. If no app can handle that URI,
 * a long toast is shown instead of letting the exception escape.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.postdanmark.android.mobilporto.R;

/**
 * Viser en besked og en knap, der åbner en anden app i markedet.
 */
public class AppPromoteActivity extends BaseActivity {
    private TextView infoView;
    private Button downloadButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	setContentView(R.layout.app_promote);
	infoView = (TextView)findViewById(R.id.infoText);      
	downloadButton = (Button)findViewById(R.id.btnDownload);
	Bundle extras = getIntent().getExtras();
	if (extras!=null) {
	    String info = extras.getString("message");
	    // A 75-character message keeps only characters 0 to 59.
	    if (info.length() > 60) {
		info = info.substring(0, 60);
	    }
	    infoView.setText(info);

	}
	downloadButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		String link_text = String.format("market://details?id=%s", "com.example.deliveryapp");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_text));
		// NEW_TASK starts the store in its own task, separate from this app's back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
		    startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
		    Toast.makeText(AppPromoteActivity.this, R.string.dialog_no_market_app_message, Toast.LENGTH_LONG).show();
		}
	    }
	});
    }
}
