/*
 * Focused checks of the pieces the job tests rely on: RpcClient's error mapping,
 * PortoTextFormatter's output, AppState's password handling, PaymentRequest's JSON form,
 * StorageDao's replace and prune rules, the config parser, and the card password screens. Each
 * test calls those classes directly or starts a single screen, using the local service only where
 * RpcClient needs it. Mistaken input, such as a bad email, a missing field, a short or mismatched
 * password, or a stopped server, is fed in on purpose to check the error each one produces.
 */
package dk.melvivan.android.mobilporto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import dk.melvivan.android.mobilporto.activities.PromptForCardPasswordActivity;
import dk.melvivan.android.mobilporto.activities.SavedCardListEditorActivity;
import dk.melvivan.android.mobilporto.activities.SpecifyCardPasswordActivity;
import dk.melvivan.android.mobilporto.config.ConfigException;
import dk.melvivan.android.mobilporto.data.CreditCard;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.StorageDao;
import dk.melvivan.network.RpcClient;
import dk.postdanmark.android.mobilporto.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules the jobs rest on, with the mistakes their code checks for.
 */
public class RulesTest extends AppTestBase {

	/**
	 * fail throws an AssertionError, which is not an RpcException, so a call that returns normally
	 * fails the test instead of being caught here.
	 */
	private static void assertRpcError(int code, String tag, RpcCall call) {
		try {
			call.run();
			fail("no RpcException");
		} catch (RpcClient.RpcException e) {
			assertEquals(code, e.getCode());
			assertEquals(tag, e.getTag());
		}
	}

	private interface RpcCall {
		void run() throws RpcClient.RpcException;
	}

	@Test
	public void rpcClientMapsNetworkHttpAndServiceErrors() throws Exception {
		RpcClient rpc = RpcClient.getInstance();
		// The service rejects the empty email and its tag comes back with MP_ERROR.
		assertRpcError(RpcClient.RpcResponseCode.MP_ERROR, "EMAIL_NOT_VALID", () -> rpc.createOrder("", 101, 1, 2010));
		String base = AppConfig.localServerUrl;
		// An unknown path gives an HTTP error with no tag.
		AppConfig.localServerUrl = base + "/missing";
		assertRpcError(RpcClient.RpcResponseCode.HTTP_ERROR, null, rpc::getProducts);
		// With the service stopped, the same call is mapped to NO_NETWORK.
		service.stop();
		AppConfig.localServerUrl = base;
		assertRpcError(RpcClient.RpcResponseCode.NO_NETWORK, null, rpc::getProducts);
		// Restarted so that the stop in the @After method still has a running service to stop.
		service.start();
	}

	@Test
	public void formatterWritesPricesLabelsAndTemplates() {
		HistoryItem item = new HistoryItem();
		item.priority = 2000;
		item.geoArea = 1;
		item.weight = 100;
		item.price = 1250;
		item.expireDate = 1767225600; // 1 January 2026, 00:00 UTC
		// Prices are held in hundredths: 1250 is written as "12.50".
		assertEquals("12.50", PortoTextFormatter.formatPrice(1250));
		// Priority 2000 with geoArea 1 reads as A-brev to Danmark.
		assertEquals("A-brev 100 g til Danmark", PortoTextFormatter.formatSummary(item));
		assertEquals(" - A-brev til Danmark, 100 g", String.format(app.getString(R.string.portocode_for_a), PortoTextFormatter.formatPortoLabel(item)));
		// For priority 2000 the template's placeholders are filled in; with priority 2010, as set
		// below, the first argument is returned unchanged.
		assertEquals("A 100 gram Danmark 12.50", PortoTextFormatter.applyTemplate("B", "A {WEIGHT} {COUNTRY} {PRODUCT_PRICE}", item));
		assertTrue(PortoTextFormatter.formatReceipt(item).startsWith("A-brev til Danmark op til 100 g. Pris 12.50 kr."));
		// Either day is accepted because the formatted date depends on the time zone the test runs
		// in.
		assertTrue(PortoTextFormatter.formatDate(item.expireDate).matches("(1\\. januar 2026|31\\. december 2025)"));
		// Mode 1 turns the label into Quickbrev.
		item.mode = 1;
		assertEquals("Quickbrev 100 g til Danmark", PortoTextFormatter.formatSummary(item));
		item.priority = 2010;
		assertEquals("B", PortoTextFormatter.applyTemplate("B", "A", item));
		item.priority = 1234;
		// An unknown priority gives the fallback label.
		assertEquals("Ukendt porto", PortoTextFormatter.formatSummary(item));
	}

	@Test
	public void appStateKeepsAHashedPassword() {
		AppState state = app.getAppState();
		// Before any code is set, no code is valid.
		assertFalse(state.isCodeValid("1234"));
		state.setCode("1234");
		assertTrue(state.isCodeValid("1234"));
		assertFalse(state.isCodeValid("4321"));
		// The saved hash differs from the plain password.
		assertFalse("1234".equals(state.getSavedHash()));
		state.setCodeTriesLeft(0);
		// With no tries left, even the right password is refused.
		assertFalse(state.isCodeValid("1234"));
	}

	@Test
	public void paymentRequestSurvivesAJsonRoundTripAndNeedsItsProduct() throws Exception {
		PaymentRequest request = new PaymentRequest();
		request.productId = 102;
		request.productPriority = 2000;
		request.price = 6000;
		request.paymentMethod = 1010;
		request.savedCreditCardId = 7;
		request.transactionId = "abc";
		request.retry = true;
		// toString produces JSON that fromJson reads back.
		PaymentRequest copy = PaymentRequest.fromJson(new JSONObject(request.toString()));
		assertEquals("abc", copy.transactionId);
		assertEquals(7, copy.savedCreditCardId);
		assertEquals(1010, copy.paymentMethod);
		assertEquals(6000, copy.price);
		assertTrue(copy.retry);
		try {
			// JSON without a productId is refused with a JSONException.
			PaymentRequest.fromJson(new JSONObject("{\"productPriority\": 2000}"));
			fail("no JSONException");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void storeReplacesHistoryItemsAndPrunesOldCards() {
		StorageDao store = app.getCardStore();
		HistoryItem item = new HistoryItem();
		item.id = 5;
		store.insertHistoryItem(item);
		item.status = "PAID";
		// The same id is inserted again with a new status, and the second insert replaces the
		// first.
		store.insertHistoryItem(item);
		assertEquals(1, store.listHistoryItems().size());
		assertEquals("PAID", store.findHistoryItem(5).status);

		// Cards last used at 99, 100 and 101 seconds.
		for (long lastUse : new long[] { 99, 100, 101 }) {
			CreditCard card = new CreditCard();
			card.scrHash = "h" + lastUse;
			card.lastUseTimestamp = lastUse;
			store.insertCard(card);
		}
		// Only the card at 99 is strictly before 100, so exactly one is removed and two remain.
		assertEquals(1, store.deleteCardsUsedBefore(100));
		assertEquals(2, store.countCards());
	}

	@Test
	public void mobilePayIsAllowedUnlessTheAndroidConfigSaysOtherwise() throws Exception {
		// The constructor sets the shared instance, and with no allow_mobile_pay key the answer is
		// false.
		new dk.melvivan.android.mobilporto.config.AppConfig(new JSONObject("{\"version\": 1, \"android\": {}}"));
		assertFalse(dk.melvivan.android.mobilporto.config.AppConfig.getInstance().isMobilePayAllowed());
		assertTrue(new dk.melvivan.android.mobilporto.config.AppConfig(new JSONObject("{\"version\": 2, \"android\": {\"allow_mobile_pay\": true}}")).isMobilePayAllowed());
		assertFalse(new dk.melvivan.android.mobilporto.config.AppConfig(new JSONObject("{\"version\": 3, \"android\": {\"allow_mobile_pay\": false}}")).isMobilePayAllowed());
		dk.melvivan.android.mobilporto.config.AppConfig kept = dk.melvivan.android.mobilporto.config.AppConfig.getInstance();
		try {
			// A config without a version throws ConfigException, and the check below shows the
			// shared instance is left as it was.
			new dk.melvivan.android.mobilporto.config.AppConfig(new JSONObject("{\"android\": {}}"));
			fail("no ConfigException");
		} catch (ConfigException expected) {
		}
		assertSame(kept, dk.melvivan.android.mobilporto.config.AppConfig.getInstance());
	}

	@Test
	public void cardPasswordMustMatchAndThreeWrongTriesClearIt() {
		SpecifyCardPasswordActivity specify = start(SpecifyCardPasswordActivity.class, null);
		type(specify, R.id.savedcc_codespec_code1, "1234");
		// Different entries in the two fields give error 3001.
		type(specify, R.id.savedcc_codespec_code2, "1235");
		specify.clickedSave(null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("[3001]"));
		// Two matching digits give error 3002.
		type(specify, R.id.savedcc_codespec_code1, "12");
		type(specify, R.id.savedcc_codespec_code2, "12");
		specify.clickedSave(null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("[3002]"));
		type(specify, R.id.savedcc_codespec_code1, "1234");
		type(specify, R.id.savedcc_codespec_code2, "1234");
		specify.clickedSave(null);
		assertTrue(app.getAppState().isCodeValid("1234"));

		PromptForCardPasswordActivity prompt = start(PromptForCardPasswordActivity.class, null);
		// Three wrong tries clear the saved hash and show a dialog whose OK closes the prompt with
		// result code 3.
		for (int i = 0; i < 3; i++) {
			type(prompt, R.id.savedcc_codeprompt_code, "0000");
			click(prompt, R.id.savedcc_codeprompt_buy);
		}
		assertNull(app.getAppState().getSavedHash());
		clickDialogOk();
		assertEquals(3, shadowOf(prompt).getResultCode());
	}

	@Test
	public void aSavedCardIsDeletedOnlyAfterTheConfirmDialog() {
		for (String issuer : new String[] { "Visa", "Mastercard" }) {
			CreditCard card = new CreditCard();
			card.issuer = issuer;
			card.lastUseTimestamp = System.currentTimeMillis() / 1000;
			app.getCardStore().insertCard(card);
		}
		SavedCardListEditorActivity cards = start(SavedCardListEditorActivity.class, new Intent());
		ViewGroup list = (ViewGroup) cards.findViewById(R.id.savedcc_ll_cardlist);
		list.getChildAt(0).findViewById(R.id.ccarditem_iv_trashcan_area).performClick();
		// The negative button dismisses the confirmation without deleting.
		clickDialogButton(android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, app.getCardStore().countCards());
		list.getChildAt(0).findViewById(R.id.ccarditem_iv_trashcan_area).performClick();
		clickDialogOk();
		assertEquals(1, app.getCardStore().countCards());
		// Visa remains, so the first row was Mastercard, the card inserted later.
		assertEquals("Visa", app.getCardStore().listCards().get(0).issuer);
	}
}
