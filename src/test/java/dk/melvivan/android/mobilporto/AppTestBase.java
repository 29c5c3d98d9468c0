/*
 * Base for Robolectric tests that drive the real app against a local PortoService fed from a JSON
 * data file. Before each test a service is started and AppConfig.localServerUrl is pointed at it;
 * after the test it is stopped. Robolectric records started activities instead of running them, so
 * the helpers chain screens by hand: one activity is started, nextStarted waits for the intent it
 * launches, that intent starts the next activity, and returnResult hands a finished child's result
 * back to its parent. waitUntil pumps the main looper so that async tasks and worker threads can
 * deliver their results while a test waits.
 */
package dk.melvivan.android.mobilporto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import dk.melvivan.android.mobilporto.activities.ChoosePaymentActivity;
import dk.melvivan.android.mobilporto.activities.ChooseSaveCreditCardActivity;
import dk.melvivan.android.mobilporto.activities.MainActivity;
import dk.melvivan.android.mobilporto.activities.NetsActivity;
import dk.melvivan.android.mobilporto.activities.PortoCodeActivity;
import dk.melvivan.android.mobilporto.activities.PurchaseActivity;
import dk.melvivan.android.mobilporto.activities.SpecifyCardPasswordActivity;
import dk.melvivan.android.mobilporto.activities.SplashActivity;
import dk.postdanmark.android.mobilporto.R;
import local.service.PortoService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the service replacement of stubs/ on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Replaced by editData, so the field always names the service that is running and that
	 * stopService must stop.
	 */
	protected PortoService service;
	protected MobilPortoApp app;

	/**
	 * editData also reads from this file, so a subclass that overrides it changes the starting
	 * data for both.
	 */
	protected File dataFile() throws Exception {
		return new File("stubs/local/service/data.json");
	}

	@Before
	public void startService() throws Exception {
		service = new PortoService(dataFile());
		// The app reads its server address from this static field, so each test resets it to the
		// fresh service's address.
		AppConfig.localServerUrl = service.start();
		app = (MobilPortoApp) RuntimeEnvironment.getApplication();
	}

	protected interface DataEdit {
		void edit(JSONObject data) throws Exception;
	}

	/** Restarts the service with its data file changed as edit says. */
	protected void editData(DataEdit edit) throws Exception {
		// stopService stops only the instance in the field, so the old service has to be stopped
		// here before the field is reassigned.
		service.stop();
		// The original file is read on every call, so edits do not accumulate: in
		// choosePaymentDisablesWhatTheServiceDisables, a second call that sets only
		// DisableMobilePay brings DisableNets back to its original value.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
		edit.edit(data);
		// The edited data goes to a temporary file, so the file under stubs/ is never written.
		File changed = File.createTempFile("data", ".json");
		changed.deleteOnExit();
		Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		service = new PortoService(changed);
		AppConfig.localServerUrl = service.start();
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Runs the main looper, where tasks and worker threads post their results, until done holds. */
	protected static void waitUntil(BooleanSupplier done) {
		// The deadline is 20 seconds of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			// idleFor moves the paused looper's clock forward 50 ms and runs whatever comes due,
			// including delayed messages; the short sleep below gives real threads, such as HTTP
			// calls to the service, time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop and the test.
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible, so its
		// views can be clicked at once.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity that from started, once it has started one. */
	protected static Intent nextStarted(Activity from) {
		// peek leaves the intent in place; getNextStartedActivity then removes it, so a later call
		// waits for the following start.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	protected MainActivity launchWithEmail() {
		// The email is set before launching, so buying skips the email prompt.
		app.getAppState().setEmail("kunde@example.dk");
		return launch();
	}

	/** Starts the app from its launcher activity and returns the product screen it opens. */
	protected MainActivity launch() {
		// The splash screen is started with no intent, as the launcher would start it.
		SplashActivity splash = start(SplashActivity.class, null);
		return start(MainActivity.class, nextStarted(splash));
	}

	/** The parent gets what the child it started for a result set. */
	protected static void returnResult(Activity parent, Activity child) {
		// child.getIntent() is the same intent the parent started, which lets Robolectric match it
		// to the parent's request code and call its onActivityResult.
		waitUntil(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * setText fires any TextWatchers, just as typing does.
	 */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void clickDialogOk() {
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** A dialog's button hands its click to the main looper. */
	protected static void clickDialogButton(int button) {
		// Acts on the most recently shown dialog; if none has been shown, the call fails with a
		// NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Without this idle, the click handler posted to the main looper would not run before the
		// caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Buy is clicked on the product screen, and the payment screen opens. */
	protected static ChoosePaymentActivity buy(MainActivity main) {
		click(main, R.id.mainpage_bt_buy);
		return start(ChoosePaymentActivity.class, nextStarted(main));
	}

	/** The user accepts the terms and continues with the checked payment method. */
	protected static Intent acceptAndContinue(ChoosePaymentActivity choose) {
		click(choose, R.id.cb_choosepayment_acceptterms);
		click(choose, R.id.bt_choosepayment_continue);
		return nextStarted(choose);
	}

	/** From the product screen: the chosen product is paid by card at the terminal; returns the code screen. */
	protected PortoCodeActivity payByCard(MainActivity main, boolean saveCard) throws IOException {
		return completePurchase(main, chooseCard(main, saveCard));
	}

	/** From the product screen: card is chosen, saved or not; returns the closed payment screen. */
	protected static ChoosePaymentActivity chooseCard(MainActivity main, boolean saveCard) {
		ChoosePaymentActivity choose = buy(main);
		// Selects the credit card radio button before the terms are accepted.
		click(choose, R.id.choosepayment_rb_creditcard);
		ChooseSaveCreditCardActivity saveChoice = start(ChooseSaveCreditCardActivity.class, acceptAndContinue(choose));
		if (saveCard) {
			click(saveChoice, R.id.cb_choosepayment_savecard_save_it);
		}
		click(saveChoice, R.id.bt_choosepayment_savecard_continue);
		if (saveCard) {
			// The password is four digits and the same in both fields; RulesTest shows that a
			// mismatch or two digits raise errors 3001 and 3002.
			SpecifyCardPasswordActivity specify = start(SpecifyCardPasswordActivity.class, nextStarted(saveChoice));
			type(specify, R.id.savedcc_codespec_code1, "1234");
			type(specify, R.id.savedcc_codespec_code2, "1234");
			// The save handler is called directly, with no view.
			specify.clickedSave(null);
			returnResult(saveChoice, specify);
			// After the password screen's result arrives, a dialog must be accepted before the
			// save-choice screen finishes.
			clickDialogOk();
		}
		// The payment screen receives the save choice's result and finishes; the caller then
		// passes it to startPurchase or completePurchase.
		returnResult(choose, saveChoice);
		return choose;
	}

	/** The payment screen closed: the purchase screen opens. */
	protected static PurchaseActivity startPurchase(MainActivity main, Activity choose) {
		// The product screen gets the payment screen's result and starts the purchase screen in
		// response.
		returnResult(main, choose);
		return start(PurchaseActivity.class, nextStarted(main));
	}

	/** The payment screen closed: the purchase runs, the terminal's Betal link is followed, and the code screen opens. */
	protected PortoCodeActivity completePurchase(MainActivity main, Activity choose) throws IOException {
		PurchaseActivity purchase = startPurchase(main, choose);
		// Results travel back in order: terminal to purchase, purchase to product screen, which
		// then opens the code screen.
		NetsActivity nets = start(NetsActivity.class, nextStarted(purchase));
		followTerminalLink(nets, "Betal");
		returnResult(purchase, nets);
		returnResult(main, purchase);
		return start(PortoCodeActivity.class, nextStarted(main));
	}

	/** What the WebView does when the user taps a link on the terminal page: the redirect reaches the client. */
	protected static void followTerminalLink(NetsActivity nets, String linkText) throws IOException {
		WebView webView = (WebView) nets.findViewById(R.id.nets_webview);
		// The terminal page is the one the NetsActivity loaded from the local service; its HTML is
		// fetched here with a plain HTTP request.
		String page = shadowOf(webView).getLastLoadedUrl();
		// Matches an anchor whose text begins with linkText, for example the Betal or Annuller
		// link, and captures its href.
		Matcher link = Pattern.compile("href=\"([^\"]+)\">" + linkText).matcher(get(page, null));
		// The result of find is not checked: if no link matches, group(1) throws
		// IllegalStateException and the test errors.
		link.find();
		String[] location = new String[1];
		get(new URL(new URL(page), link.group(1)).toString(), location);
		// Robolectric's WebView loads nothing, so the redirect target is handed to the app's
		// WebViewClient, as a real WebView would do on navigation.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location[0]);
	}

	/** A plain GET; the redirect target, if any, goes into location[0]. */
	protected static String get(String url, String[] location) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header of the first response stays readable.
		connection.setInstanceFollowRedirects(false);
		// getResponseCode sends the request and reads the status line before the headers are read.
		connection.getResponseCode();
		if (location != null) {
			location[0] = connection.getHeaderField("Location");
		}
		// getInputStream throws an IOException for error statuses such as 404, and that exception
		// reaches the test.
		String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		connection.disconnect();
		return body;
	}
}
