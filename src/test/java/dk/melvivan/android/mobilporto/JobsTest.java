/*
 * End-to-end tests of the app's user jobs, each driven through real screens with the AppTestBase
 * helpers against the stub service. A test launches from the splash or product screen, clicks and
 * types into views, and follows each started intent by hand. It then checks view texts, toasts,
 * dialog titles, the card store and app state. Tests that need different server answers first
 * rewrite the service's data with editData; the expected prices, texts and counts all come from
 * that stub data.
 */
package dk.melvivan.android.mobilporto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import dk.melvivan.android.mobilporto.activities.AboutActivity;
import dk.melvivan.android.mobilporto.activities.AppPromoteActivity;
import dk.melvivan.android.mobilporto.activities.ChoosePaymentActivity;
import dk.melvivan.android.mobilporto.activities.LaunchMenuActivity;
import dk.melvivan.android.mobilporto.activities.MainActivity;
import dk.melvivan.android.mobilporto.activities.NetsActivity;
import dk.melvivan.android.mobilporto.activities.PortoCodeActivity;
import dk.melvivan.android.mobilporto.activities.PreferencesActivity;
import dk.melvivan.android.mobilporto.activities.PromptForCardPasswordActivity;
import dk.melvivan.android.mobilporto.activities.PromptForEmailActivity;
import dk.melvivan.android.mobilporto.activities.PurchaseActivity;
import dk.melvivan.android.mobilporto.activities.ReadMoreActivity;
import dk.melvivan.android.mobilporto.activities.ReceiptActivity;
import dk.melvivan.android.mobilporto.activities.SavedCardListEditorActivity;
import dk.melvivan.android.mobilporto.activities.SplashActivity;
import dk.melvivan.android.mobilporto.activities.TermsAndConditionsActivity;
import dk.melvivan.android.mobilporto.data.CreditCard;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.mobilepay.sdk.core.MobilePayInstaller;
import dk.postdanmark.android.mobilporto.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job of the app, each run from the launcher as its users run it.
 */
public class JobsTest extends AppTestBase {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the spinner's items, each followed by ';', for example "100 g - 24.00 kr.;250 g -
	 * 48.00 kr.;".
	 */
	private static String products(MainActivity main) {
		Spinner spinner = (Spinner) main.findViewById(R.id.mainpage_sp_spinner);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			sb.append(spinner.getItemAtPosition(i)).append(';');
		}
		return sb.toString();
	}

	/** The screen opens and closes before its tasks run; they run after it, with time for its timers. */
	private static <T extends Activity> T closeBeforeItsTasksRan(Class<T> type) {
		// AsyncTasks are collected in this list instead of being run, so they start only after the
		// screen is gone.
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		// The screen is taken through pause, stop and destroy while its tasks are still held back.
		controller.pause().stop().destroy();
		// Advances the looper clock by 31 seconds, so delayed messages the screen posted come due
		// while it is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// Restores the default executor before the held tasks run, so any task they start runs
		// normally.
		ShadowPausedAsyncTask.reset();
		tasks.forEach(Runnable::run);
		// A second idle delivers the tasks' results and any timers they post to the destroyed
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The destroyed activity is returned so the caller can check that it started nothing.
		return controller.get();
	}

	@Test
	public void startFetchesConfigAndCatalogThenOpensTheProductScreen() {
		MainActivity main = launch();
		// These values come from the stub data file and the app's own version.
		assertEquals(4, app.getSessionState().config.getVersion());
		assertEquals(5, app.getSessionState().getItems().size());
		assertEquals("MobilPorto 4.1", app.getSessionState().appVersion.name);
		// The spinner lists fewer entries than the catalog has items, because it filters by area
		// and category, as the next test shows.
		assertEquals("100 g - 24.00 kr.;250 g - 48.00 kr.;2000 g - 96.00 kr.;", products(main));
		SplashActivity left = closeBeforeItsTasksRan(SplashActivity.class);
		// A splash screen that is already destroyed shows no dialog and opens no screen when its
		// late tasks finish.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(left).getNextStartedActivity());
	}

	@Test
	public void startWithAnUnsupportedVersionOpensThePromoteScreenWithTheServersMessage() {
		int version = AppConfig.versionNumber;
		// 30000 makes the service answer as it does for an unsupported version; versionNumber is
		// static, so the finally block restores it for later tests.
		AppConfig.versionNumber = 30000;
		try {
			SplashActivity splash = start(SplashActivity.class, null);
			Intent promote = nextStarted(splash);
			assertEquals(AppPromoteActivity.class.getName(), promote.getComponent().getClassName());
			assertEquals("Hent den nyeste version af appen i butikken.", text(start(AppPromoteActivity.class, promote), R.id.infoText));
		} finally {
			AppConfig.versionNumber = version;
		}
	}

	@Test
	public void productScreenFollowsAreaAndCategory() {
		MainActivity main = launch();
		assertEquals("Køb porto til dine breve", text(main, R.id.mainpage_tv_heading));
		click(main, R.id.mainpage_geotab_WRLD);
		// Choosing the world area alone leaves buying disabled until a category is chosen.
		assertFalse(main.findViewById(R.id.mainpage_bt_buy).isEnabled());
		click(main, R.id.mainpage_ll_prioritaire);
		// After prioritaire is chosen, the price field shows the first listed product's price.
		assertEquals("100 g - 54.00 kr.;250 g - 108.00 kr.;", products(main));
		assertEquals("54.00", text(main, R.id.mainpage_tv_price));
		click(main, R.id.mainpage_geotab_DK);
		// Going back to the Denmark tab keeps the prioritaire category, so the Danish prioritaire
		// prices are shown.
		assertEquals("100 g - 30.00 kr.;250 g - 60.00 kr.;", products(main));
	}

	@Test
	public void quickVariantShowsTheServersMessageAndOffersAOnlyInDenmark() throws Exception {
		// Adds the APP_ACTIVATE_QUICK text and a server message to the stub data.
		editData(data -> {
			data.getJSONArray("Texts").put(new JSONObject().put("Name", "APP_ACTIVATE_QUICK").put("Value", "01.01.2020 00:00:00"));
			data.put("Message", new JSONObject().put("Headline", "Nyhed").put("Text", "Nu med Quick"));
		});
		// A product screen closed before its tasks finish must not show the server message
		// afterwards.
		closeBeforeItsTasksRan(MainActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MainActivity main = launch();
		// The message headline becomes the dialog title.
		assertEquals("Nyhed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(app.isQuickVariant());
		click(main, R.id.mainpage_ll_prioritaire);
		click(main, R.id.mainpage_geotab_WRLD);
		// In this variant, prioritaire outside Denmark is disabled and buying is blocked.
		assertFalse(main.findViewById(R.id.mainpage_ra_prioritaire).isEnabled());
		assertFalse(main.findViewById(R.id.mainpage_bt_buy).isEnabled());
	}

	@Test
	public void buyingWithoutEmailAsksForOneAndChecksIt() {
		MainActivity main = launch();
		click(main, R.id.mainpage_bt_buy);
		PromptForEmailActivity prompt = start(PromptForEmailActivity.class, nextStarted(main));
		// Sending with both email fields empty shows the first toast.
		click(prompt, R.id.activatephone_bt_msisdn_send);
		assertEquals("Udfyld begge e-mail-felter", ShadowToast.getTextOfLatestToast());
		type(prompt, R.id.promptforemail_et_email1, "kunde@example.dk");
		type(prompt, R.id.promptforemail_et_email2, "kunde@example.com");
		click(prompt, R.id.activatephone_bt_msisdn_send);
		assertEquals("De to e-mails er ikke ens", ShadowToast.getTextOfLatestToast());
		// email2 is made to match first, then both fields get the same invalid address, so the
		// next check reaches validity rather than equality.
		type(prompt, R.id.promptforemail_et_email2, "kunde@example.dk");
		type(prompt, R.id.promptforemail_et_email1, "kunde@");
		type(prompt, R.id.promptforemail_et_email2, "kunde@");
		click(prompt, R.id.activatephone_bt_msisdn_send);
		assertEquals("E-mailen er ikke gyldig", ShadowToast.getTextOfLatestToast());
		type(prompt, R.id.promptforemail_et_email1, " Kunde@Example.DK");
		type(prompt, R.id.promptforemail_et_email2, "kunde@example.dk ");
		click(prompt, R.id.activatephone_bt_msisdn_send);
		assertEquals("kunde@example.dk", app.getAppState().getEmail());
		// The prompt's result makes the product screen continue to the payment screen.
		returnResult(main, prompt);
		assertEquals(ChoosePaymentActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void preferencesChangeTheStoredEmail() {
		app.getAppState().setEmail("kunde@example.dk");
		PreferencesActivity prefs = start(PreferencesActivity.class, null);
		type(prefs, R.id.prefs_et_email1, "ny@example.dk");
		click(prefs, R.id.prefs_bt_continue);
		// Only the first field was changed, so it no longer matches the second.
		assertEquals("De to e-mails er ikke ens", ShadowToast.getTextOfLatestToast());
		type(prefs, R.id.prefs_et_email2, "ny@example.dk");
		click(prefs, R.id.prefs_bt_continue);
		assertEquals("ny@example.dk", app.getAppState().getEmail());
		// A valid change closes the preferences screen.
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void choosePaymentOffersTheAllowedMethodsAndTheTerms() {
		ChoosePaymentActivity choose = buy(launchWithEmail());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.choosepayment_rb_mobile).getVisibility());
		// With no stored card, the saved card option is disabled.
		assertFalse(choose.findViewById(R.id.choosepayment_rb_saved_creditcard).isEnabled());
		assertEquals("Du køber B-brev til Danmark op til 100 g for 24.00 kr.", text(choose, R.id.choosepayment_tv_info));
		// Continue stays disabled until the terms box is checked.
		assertFalse(choose.findViewById(R.id.bt_choosepayment_continue).isEnabled());
		click(choose, R.id.cb_choosepayment_acceptterms);
		assertTrue(choose.findViewById(R.id.bt_choosepayment_continue).isEnabled());
		click(choose, R.id.bt_choosepayment_qmark);
		TermsAndConditionsActivity terms = start(TermsAndConditionsActivity.class, nextStarted(choose));
		WebView webView = (WebView) terms.findViewById(R.id.terms_wv_terms);
		// The terms page is loaded from the local service with platform=android.
		assertEquals(AppConfig.localServerUrl + "/terms.aspx?platform=android", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void choosePaymentDisablesWhatTheServiceDisables() throws Exception {
		// With both methods disabled by the service, neither radio button can be chosen.
		editData(data -> data.getJSONObject("Version").put("DisableMobilePay", true).put("DisableNets", true));
		ChoosePaymentActivity choose = buy(launchWithEmail());
		assertFalse(choose.findViewById(R.id.choosepayment_rb_mobile).isEnabled());
		assertFalse(choose.findViewById(R.id.choosepayment_rb_creditcard).isEnabled());
		// editData starts from the original file, so only MobilePay is disabled now and cards are
		// allowed again.
		editData(data -> data.getJSONObject("Version").put("DisableMobilePay", true));
		CreditCard card = new CreditCard();
		// Last use is now, in epoch seconds, so the stored card counts as current.
		card.lastUseTimestamp = System.currentTimeMillis() / 1000;
		app.getCardStore().insertCard(card);
		choose = buy(launchWithEmail());
		// With a stored card present, the saved card option is checked by default.
		assertTrue(((RadioButton) choose.findViewById(R.id.choosepayment_rb_saved_creditcard)).isChecked());
		// With allow_mobile_pay false in the config, the MobilePay option is hidden entirely, not
		// just disabled.
		editData(data -> data.getJSONObject("config").getJSONObject("android").put("allow_mobile_pay", false));
		choose = buy(launchWithEmail());
		assertEquals(View.GONE, choose.findViewById(R.id.choosepayment_rb_mobile).getVisibility());
	}

	@Test
	public void payingByCardSavesTheOrderAndTheCardAndShowsTheCode() throws Exception {
		PortoCodeActivity code = payByCard(launchWithEmail(), true);
		List<HistoryItem> history = app.getCardStore().listHistoryItems();
		assertEquals(1, history.size());
		assertEquals("PAID", history.get(0).status);
		// The code screen shows the stored code with each '-' turned into a line break.
		assertEquals(history.get(0).code.replace('-', '\n'), text(code, R.id.portocode_tv_portocode));
		List<CreditCard> cards = app.getCardStore().listCards();
		assertEquals(1, cards.size());
		assertEquals("Visa/Dankort", cards.get(0).issuer);
		// The card's last use was set within the last minute.
		assertTrue(cards.get(0).lastUseTimestamp > System.currentTimeMillis() / 1000 - 60);
	}

	@Test
	public void cancellingAtTheTerminalEndsThePurchaseWithTheOrderUnpaid() throws Exception {
		MainActivity main = launchWithEmail();
		PurchaseActivity purchase = startPurchase(main, chooseCard(main, false));
		NetsActivity nets = start(NetsActivity.class, nextStarted(purchase));
		// Following the Annuller link ends the purchase as cancelled instead.
		followTerminalLink(nets, "Annuller");
		returnResult(purchase, nets);
		assertTrue(purchase.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		// The order is kept in history with status PLACED, since it was never paid.
		assertEquals("PLACED", app.getCardStore().listHistoryItems().get(0).status);

		purchase = startPurchase(main, chooseCard(main, false));
		nets = start(NetsActivity.class, nextStarted(purchase));
		WebView webView = (WebView) nets.findViewById(R.id.nets_webview);
		// The terminal's done address carries responseCode=Error, which the app reports as payment
		// error 10001.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AppConfig.localServerUrl + "/terminal/done?responseCode=Error");
		returnResult(purchase, nets);
		assertEquals("Betalingsfejl  [10001]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void payingWithASavedCardAsksForItsPasswordAndUpdatesItsLastUse() throws Exception {
		MainActivity main = launchWithEmail();
		payByCard(main, true);
		CreditCard card = app.getCardStore().listCards().get(0);
		// Last use is moved back one day, so the later check can see that a purchase updates it.
		long longAgo = System.currentTimeMillis() / 1000 - 24 * 60 * 60;
		app.getCardStore().updateCardLastUse(card.id, longAgo);
		app.getAppState().setCodeTimestamp(0);

		ChoosePaymentActivity choose = buy(main);
		assertTrue(((RadioButton) choose.findViewById(R.id.choosepayment_rb_saved_creditcard)).isChecked());
		SavedCardListEditorActivity cards = start(SavedCardListEditorActivity.class, acceptAndContinue(choose));
		// Each row of the card list shows the card's scrData in the number field.
		assertEquals(card.scrData, text(cards, R.id.ccarditem_tv_cardnumber));
		click(cards, R.id.savedcc_bt_buy);
		PromptForCardPasswordActivity prompt = start(PromptForCardPasswordActivity.class, nextStarted(cards));
		type(prompt, R.id.savedcc_codeprompt_code, "9999");
		click(prompt, R.id.savedcc_codeprompt_buy);
		// One wrong password leaves two tries out of the three that RulesTest exhausts.
		assertEquals(2, app.getAppState().getCodeTriesLeft());
		type(prompt, R.id.savedcc_codeprompt_code, "1234");
		click(prompt, R.id.savedcc_codeprompt_buy);
		returnResult(cards, prompt);
		returnResult(choose, cards);
		// The rest of the purchase runs as in a card purchase, through the terminal's Betal link.
		completePurchase(main, choose);

		assertEquals(2, app.getCardStore().listHistoryItems().size());
		// Paying with the saved card moved its last use later than one day ago.
		assertTrue(app.getCardStore().findCard(card.id).lastUseTimestamp > longAgo);
	}

	@Test
	public void mobilePayIsOfferedOnlyWhenInstalledAndItsAnswerIsCaptured() throws Exception {
		MainActivity main = launchWithEmail();
		ChoosePaymentActivity choose = buy(main);
		click(choose, R.id.choosepayment_rb_mobile);
		click(choose, R.id.cb_choosepayment_acceptterms);
		click(choose, R.id.bt_choosepayment_continue);
		// Without the MobilePay app installed, a dialog appears and the payment screen stays open.
		assertEquals("MobilePay mangler", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(choose.isFinishing());

		PackageInfo mobilePay = new PackageInfo();
		mobilePay.packageName = MobilePayInstaller.PACKAGE;
		// Registering the package with the shadow package manager makes the app see MobilePay as
		// installed.
		shadowOf(app.getPackageManager()).installPackage(mobilePay);
		click(choose, R.id.bt_choosepayment_continue);
		returnResult(main, choose);
		PurchaseActivity purchase = start(PurchaseActivity.class, nextStarted(main));
		Intent payment = nextStarted(purchase);
		// The 24.00 kr. product is passed to MobilePay as "24".
		assertEquals("24", payment.getStringExtra(MobilePayInstaller.EXTRA_PRICE));
		String orderId = payment.getStringExtra(MobilePayInstaller.EXTRA_ORDER_ID);
		assertEquals(12, orderId.length());
		// The pre-order is kept while MobilePay is open, which is what lets a relaunch recover it.
		assertNotNull(app.getAppState().getPreOrder());

		// The stub service marks the order as paid under the given transaction id.
		assertTrue(service.payMobilePay(Long.parseLong(orderId), "MP-4242"));
		Intent answer = new Intent().putExtra(MobilePayInstaller.EXTRA_TRANSACTION_ID, "MP-4242").putExtra(MobilePayInstaller.EXTRA_SIGNATURE, "SIG-4242");
		// Plays MobilePay's successful answer back to the purchase screen.
		shadowOf(purchase).receiveResult(payment, Activity.RESULT_OK, answer);
		waitUntil(purchase::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
		assertEquals("PAID", app.getCardStore().findHistoryItem(Long.parseLong(orderId)).status);
		assertEquals("SIG-4242", app.getCardStore().findHistoryItem(Long.parseLong(orderId)).mpsig);
		// Once the order is captured, the pre-order is cleared.
		assertNull(app.getAppState().getPreOrder());
	}

	/** With MobilePay installed, the product is bought with it up to the MobilePay app; returns the purchase screen. */
	private PurchaseActivity payWithMobilePay() {
		PackageInfo mobilePay = new PackageInfo();
		mobilePay.packageName = MobilePayInstaller.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(mobilePay);
		MainActivity main = launchWithEmail();
		ChoosePaymentActivity choose = buy(main);
		click(choose, R.id.choosepayment_rb_mobile);
		click(choose, R.id.cb_choosepayment_acceptterms);
		click(choose, R.id.bt_choosepayment_continue);
		returnResult(main, choose);
		return start(PurchaseActivity.class, nextStarted(main));
	}

	@Test
	public void aRelaunchRecoversAPendingMobilePayOrder() throws Exception {
		PurchaseActivity purchase = payWithMobilePay();
		// No MobilePay answer is ever delivered, so the pre-order stays stored while the service
		// records the payment.
		long orderId = Long.parseLong(nextStarted(purchase).getStringExtra(MobilePayInstaller.EXTRA_ORDER_ID));
		assertTrue(service.payMobilePay(orderId, "MP-77"));

		// A fresh product screen finds the pending pre-order and starts the purchase screen with
		// INC_MOBILE_PAY set.
		MainActivity relaunched = start(MainActivity.class, null);
		Intent recovery = nextStarted(relaunched);
		assertTrue(recovery.getBooleanExtra("INC_MOBILE_PAY", false));
		PurchaseActivity recovering = start(PurchaseActivity.class, recovery);
		waitUntil(recovering::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(recovering).getResultCode());
		assertEquals("PAID", app.getCardStore().findHistoryItem(orderId).status);
		// The recovered purchase produces a receipt that is not marked as cancelled.
		assertFalse(app.getSessionState().getReceipt().cancelled);
	}

	@Test
	public void aFailedMobilePayPaymentShowsItsDialogAndForgetsThePreOrder() {
		PurchaseActivity purchase = payWithMobilePay();
		Intent payment = nextStarted(purchase);
		Intent answer = new Intent().putExtra(MobilePayInstaller.EXTRA_ERROR_CODE, 6);
		shadowOf(purchase).receiveResult(payment, Activity.RESULT_CANCELED, answer);
		// MobilePay error code 6 is shown as app error 706.
		assertEquals("Tiden løb ud  [706]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(app.getAppState().getPreOrder());
		// putExtra replaces the error code in the same intent; an unmapped code such as 42 falls
		// back to the general error 799.
		shadowOf(purchase).receiveResult(payment, Activity.RESULT_CANCELED, answer.putExtra(MobilePayInstaller.EXTRA_ERROR_CODE, 42));
		assertEquals("MobilePay-fejl  [799]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void portoCodeScreenOpensTheReceipt() throws Exception {
		PortoCodeActivity code = payByCard(launchWithEmail(), false);
		HistoryItem item = app.getCardStore().listHistoryItems().get(0);
		// The large code field shows the code with each '-' replaced by a space.
		assertEquals(item.code.replace('-', ' '), text(code, R.id.portocode_tv_pdkbig));
		assertTrue(text(code, R.id.portocode_tv_date_and_type).startsWith("Udløber "));
		click(code, R.id.portocode_bt_view_receipt);
		ReceiptActivity receipt = start(ReceiptActivity.class, nextStarted(code));
		assertEquals(item.code, text(receipt, R.id.receipt_tv_portocode));
		assertEquals("Ordrenr.: " + item.id, text(receipt, R.id.receipt_tv_serial));
		assertEquals("Pris: 24.00 kr.", text(receipt, R.id.receipt_tv_price_porto));
		// The receipt's expiry uses the same date format that RulesTest checks.
		assertEquals("Udløber: " + PortoTextFormatter.formatDate(item.expireDate), text(receipt, R.id.receipt_tv_expiredate));
		assertTrue(text(receipt, R.id.receipt_tv_portoinfo).startsWith("B-brev til Danmark op til 100 g. Pris 24.00 kr."));
	}

	@Test
	public void longPressOnTheTitleShowsAbout() {
		MainActivity main = launch();
		main.findViewById(R.id.topbar_tv_title).performLongClick();
		AboutActivity about = start(AboutActivity.class, nextStarted(main));
		// These values come from the app's build and from the config served by the local service.
		assertEquals("v 4.1.0 kodeversion: 40100", text(about, R.id.about_tv_version));
		assertEquals(AppConfig.localServerUrl + "/config.v4.json", text(about, R.id.about_tv_config_url));
		assertEquals("4", text(about, R.id.about_tv_config_version));
		assertEquals("PRODUCTION", text(about, R.id.about_tv_environment));
		assertEquals("N/A", text(about, R.id.about_tv_latest_error));
		assertEquals("stand-in versionkode:0", text(about, R.id.about_tv_mobile_pay_version));
	}

	@Test
	public void headerButtonOpensTheMenuWhoseIconOpensThePostApp() {
		MainActivity main = launch();
		// The header handler is called directly, with no view.
		main.clickedHeaderButton(null);
		LaunchMenuActivity menu = start(LaunchMenuActivity.class, nextStarted(main));
		menu.clickPostAppIcon(null);
		// The menu's Post app icon opens the store page for dk.post.Post and then closes the menu.
		assertEquals("market://details?id=dk.post.Post", nextStarted(menu).getDataString());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void readMoreLoadsTheTermsPageForTheArea() throws Exception {
		MainActivity main = launch();
		click(main, R.id.mainpage_geotab_WRLD);
		click(main, R.id.mainpage_bt_read_more);
		ReadMoreActivity readMore = start(ReadMoreActivity.class, nextStarted(main));
		String url = shadowOf((WebView) readMore.findViewById(R.id.readmore_wv_readmore)).getLastLoadedUrl();
		// With the world tab chosen, the page address carries geo=europe and type=readmore.
		assertEquals(AppConfig.localServerUrl + "/terms.aspx?platform=android&geo=europe&type=readmore", url);
	}
}
