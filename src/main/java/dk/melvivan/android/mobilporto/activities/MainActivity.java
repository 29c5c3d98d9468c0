/*
 * Lets the user pick a postage product by geographic area (tab) and category (radio layout), shows
 * its price on a stamp, and starts the buy flow. On resume it fetches the product list
 * asynchronously when it is stale and shows a loading screen meanwhile. buildProductLists then
 * splits the session's products into per-category, per-area lists sorted by price, and
 * setupMainView with refreshSpinner binds the list that matches the current selection. The
 * selection fields are shared state: clicks and the spinner listener write them, refreshSpinner
 * reads them to restore a position, and onSaveInstanceState with onCreate carry them across
 * recreation. Buying chains activities through request codes: email prompt, payment choice,
 * purchase, then the porto code screen.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import lib.common.util.log.Logger;
import dk.melvivan.network.FetchConfigTask;
import dk.melvivan.network.GetProductsTask;
import dk.melvivan.network.RpcClient.RpcResponseCode;
import dk.melvivan.network.TaskListener;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.android.mobilporto.PortoTextFormatter;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Product;
import dk.postdanmark.android.mobilporto.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The main application screen.
 *
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	
	private static final String TAG = "MPORTO.MAINACTIVITY";
	
	/**
	 * Category code: 2000 selects the quick lists and priceA with the priority radio, and 2010
	 * selects the normal lists and priceB with the economy radio; resetSelection restores 2010.
	 */
	private int selectedCategory=2010;
	/**
	 * Area 1 is the domestic tab and area 2 the world tab; products of any other area never enter
	 * a list.
	 */
	private int selectedGeoArea=1;
	/**
	 * Zero means no product has been picked yet, and refreshSpinner then falls back to the weight
	 * or to the first entry.
	 */
	private long selectedProductId=0;
	/**
	 * Weight of the last picked option, kept so that an option of the same weight can be selected
	 * when a category or area change drops the product id from the shown list.
	 */
	private long selectedWeight=0;

	/**
	 * Kept so that onDestroy can cancel a fetch that is still running.
	 */
	private GetProductsTask productFetchTask=null;
	/**
	 * Set in onResume right after a fetch starts and cleared by its listener; onResume uses it to
	 * choose between the loading screen and the main page.
	 */
	private boolean productsLoading=false;
	private boolean configLoading=false;
	
	private RadioButton economyRadio, priorityRadio;	
	private View economyLayout, priorityLayout ,stampView;
	private View domesticTab, worldTab, domesticRedbar, worldRedbar;
	private ImageView normalIcon, quickIcon;
	
	private Spinner spinner;
	private Button buyButton, readMoreButton;
	private TextView titleText, priceText, headingText;
	
	/**
	 * Rebuilt by buildProductLists: each product gives a normal option priced with priceB and a
	 * quick option priced with priceA, and each option is kept only if its price is above zero.
	 */
	private ArrayList<ProductOption> normalProductsDK;
	private ArrayList<ProductOption> normalProductsWorld;
	private ArrayList<ProductOption> normalProductsExtra;
	

	private ArrayList<ProductOption> quickProductsDK;
	private ArrayList<ProductOption> quickProductsWorld;
	private ArrayList<ProductOption> quickProductsExtra;
	
	/** Set in onStop when the product list must be fetched again on resume **/
	private boolean needsRefresh=false; 
	
	/** Internal class to handle both display and selected data for the product spinner **/
	private class ProductOption {
		long productId;
		String name;
		/**
		 * Price in hundredths, since toString divides it by 100 to show two decimals.
		 */
		int price;
		int weight;
		
		/**
		 * Read once per option; it receives the weight and the formatted price, in that order.
		 */
		private String formatString;
		
		private ProductOption(long productId, String name, int price, int weight) {
			this.productId=productId;
			this.name=name;
			this.price=price;
			this.weight=weight;
			// The inner class is not static, so this reads the resources of the enclosing
			// activity.
			Resources localizedResources = getResources();
			formatString = localizedResources.getString(R.string.frontpage_product_format);
		}
		
		@Override
		public String toString() {
			// Example: price 1250 becomes 12.5 and is formatted as "12.50"; the decimal separator
			// follows the default locale.
			String standardSizePrice = new DecimalFormat("0.00").format(((float)price)/100.0); 
			// ArrayAdapter shows this string for each spinner entry, so this is the text the user
			// sees.
			String retStr = String.format(formatString,weight,standardSizePrice);
			return(retStr);
		}
	}

	
    /** 
     * Fades a view from one alpha level to the other
     * @param view the view to fade
     * @param from the start alpha level
     * @param to the ending alpha level
     **/
    private void fadeView(View view, float from, float to) {
    	AlphaAnimation a = new AlphaAnimation(from, to);
    	a.setDuration(200);
    	// Fill-after keeps the end alpha once the 200 ms run ends, so a layout faded to 0.3 stays
    	// dimmed until it is faded back.
    	a.setFillAfter(true);
    	view.startAnimation(a);
    	return;
    }	
    
    
	/**
	 * Turns the failed fetch task's error code into a dialog; MP_ERROR defers to the
	 * server-supplied tag, and an unrecognised code is only logged and closes the activity.
	 */
	private void handleRpcError(GetProductsTask productsTask) {
		switch (productsTask.errorCode) {
		case RpcResponseCode.HTTP_ERROR:
			DialogHelper.createHttpLayerErrorDialog(this, true, 171).show();
			break;
		case RpcResponseCode.NO_NETWORK:
			DialogHelper.createNoNetworkDialog(this, true).show();
			break;
		case RpcResponseCode.PARSING_ERROR:
			DialogHelper.createUnparsableJsonDialog(this, true, 173).show();
			break;
		case RpcResponseCode.MP_ERROR:
			showErrorTag(productsTask.errorTag);
			break;
		case RpcResponseCode.JSON_GENERATION_ERROR:
			DialogHelper.createUnparsableJsonDialog(this, true, 172).show();
			break;
		default:
			Logger.debug(TAG, "Unhandled rpc error "+productsTask.errorCode);
			finish();
			break;
		}
	}

	/**
	 * Show a dialog window explaining a logical error.
	 * 
	 * @param errorTag
	 *            The error string.
	 */
	private void showErrorTag(String errorTag) {
		// With no tag there is nothing to show, so the screen is closed instead of opening a
		// dialog.
		if (errorTag == null) {
			Logger.debug(TAG,"errorTag is null. it shouldn't be");
			finish();
			return;
		}
		
		if (errorTag.equals("VERSION_NOT_SUPPORTED")) {
			DialogHelper.createVersionNotSupportedDialog(this, true, 104)
					.show();
		} else if (errorTag.equals("PLATFORM_NOT_SUPPORTED")) {
			DialogHelper.createPlatformNotSupportedDialog(this, true, 105)
					.show();
		} else if (errorTag.equals("NO_CATEGORIES_FOUND")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 101).show();
		} else if (errorTag.equals("LIST_ERROR")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 102).show();
		} else if (errorTag.equals("UNKNOWN_ERROR")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 103).show();
		} else {
			// An unknown tag still gets the generic technical error dialog, so the user is always
			// told about the failure.
			Logger.debug(TAG,"unhandled error tag" + errorTag);
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 150).show();
		}
	}
	
	/** 
	 * Initializes all views and event listeners and displays a nice main screen
	 **/
	private void showMainPage() {
		// The lists are rebuilt from the session state on every call, so the page reflects the
		// latest fetched or cached products.
		buildProductLists();
		// The app-wide reset flag clears the selection once and is then lowered, so later resumes
		// keep the user's choice; both branches end in setupMainView.
		if(app.needsSelectionReset()){
			resetSelection();
			app.setNeedsSelectionReset(false);
			setupMainView();
		}else{
			setupMainView();
		}
	}
	
	
	
	private void fetchProducts() {
		TaskListener productListener = new TaskListener() {			
			@Override
			public void onTaskFinished(AsyncTask task, int result) {
				productsLoading=false;
				// Result 111111 shows the page with the new list; any other result still shows the
				// page when an older list is cached, and the error is reported only when there is
				// no cache.
				if (result == 111111) {
					showMainPage();
					
					// The server message is shown only when both heading and body are non-empty,
					// and both are parsed as HTML.
					String heading=app.getSessionState().getMessageHeading();
					String bodyText=app.getSessionState().getMessageBody();
					if(!TextUtils.isEmpty(heading) && !TextUtils.isEmpty(bodyText)){
						DialogHelper.createMessageDialog(MainActivity.this, Html.fromHtml(heading), Html.fromHtml(bodyText)).show();
					}
					
				}else if(app.getSessionState().hasCachedProducts()){
					Logger.debug(TAG,"Falling back to an older product list");
					showMainPage();
					String heading=app.getSessionState().getMessageHeading();
					String bodyText=app.getSessionState().getMessageBody();
					if(!TextUtils.isEmpty(heading) && !TextUtils.isEmpty(bodyText)){
						DialogHelper.createMessageDialog(MainActivity.this, Html.fromHtml(heading), Html.fromHtml(bodyText)).show();
					}
				}else{
					Logger.debug(TAG,"Handling product fetch failure");
					handleRpcError((GetProductsTask)task);
				}
			}
		};
		// Stored in the field so that onDestroy can cancel it.
		productFetchTask = new GetProductsTask(productListener);
		productFetchTask.execute();
	}
	
	private void fetchConfig() {
		TaskListener configListener = new TaskListener() {			
			@Override
			public void onTaskFinished(AsyncTask task, int result) {
				// The listener only lowers the flag; the main page is never held back by the
				// config fetch.
				configLoading=false;	
			}
		};
		FetchConfigTask configTask = new FetchConfigTask(configListener);
		configTask.execute();
	}	
	
	
	/** Resets the current product selection **/
	private void resetSelection() {		
		// Same defaults as the field initializers: no product, category 2010, domestic area and no
		// weight.
		selectedProductId=0;
		selectedCategory=2010;
		selectedGeoArea=1;
		selectedWeight=0;
	}
	
	
	/**
	 * Shows a loading screen 
	 **/
	private void showLoadingScreen() {
		// Replaces the whole content view, so setupMainView has to run again before the view
		// fields can be used.
		setContentView(R.layout.loading);
	}
	
	
	/**
	 * Sets the stamp price label to the currently selected product's price
	 **/
	private void updatePriceLabel() {
		// Reads the spinner's current item, so this must run after refreshSpinner has set the
		// adapter; a null item shows dashes instead of a price.
		ProductOption currentProduct=(ProductOption)spinner.getSelectedItem();

		if(currentProduct!=null) priceText.setText(PortoTextFormatter.formatPrice(currentProduct.price));
		else priceText.setText("----");
		
		// The stamp fly-in replays on every call, which includes each spinner selection; the cast
		// requires the animation resource to be a set.
		AnimationSet anim = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.stamp_fly_in);
		stampView.setVisibility(View.VISIBLE);
		stampView.startAnimation(anim);
		return;
	}

	
	/**
	 * Initializes the products lists for each category-geoarea combination
	 **/
	private synchronized void buildProductLists() {
		quickProductsDK = new ArrayList<ProductOption>();
		quickProductsExtra = new ArrayList<ProductOption>();
		quickProductsWorld = new ArrayList<ProductOption>();

		normalProductsDK = new ArrayList<ProductOption>();
		normalProductsExtra = new ArrayList<ProductOption>();
		normalProductsWorld = new ArrayList<ProductOption>();

		// Example: a product in area 1 with priceA 0 and priceB 900 is added only to
		// normalProductsDK, because the quick option's price is not above zero.
		for(Product p : app.getSessionState().getItems()){
			ProductOption pQuick = new ProductOption(p.id, p.title,p.priceA,p.weight);
			ProductOption pNormal =new ProductOption(p.id, p.title,p.priceB,p.weight);
			
			// Only areas 1 and 2 are handled, so products of any other area are left out of every
			// list.
			switch (p.geoArea) {
			case 1:
				if(pQuick.price>0) quickProductsDK.add(pQuick);
				if(pNormal.price>0) normalProductsDK.add(pNormal);
				break;
			case 2:
				if(pQuick.price>0) quickProductsWorld.add(pQuick);
				if(pNormal.price>0) normalProductsWorld.add(pNormal);
				break;
			}

		}
		
		/* Sort the lists by price */
		final Comparator<ProductOption> comparator = new Comparator<ProductOption>() {
			@Override
			public int compare(ProductOption p1, ProductOption p2) {
				// Sorts ascending by price; options with equal prices keep their incoming order,
				// since Collections.sort is stable.
				return	p1.price - p2.price;
			}
		};
		
		Collections.sort(normalProductsDK, comparator);
		Collections.sort(normalProductsExtra, comparator);
		Collections.sort(normalProductsWorld, comparator);

		Collections.sort(quickProductsDK, comparator);
		Collections.sort(quickProductsExtra, comparator);
		Collections.sort(quickProductsWorld, comparator);
		
		return;
	}
	
	
	/**
	 * Starts the process of adding the currently selected item to the shoppingcart. Will ask for
	 * an e-mail address if one has not yet been entered
	 *
	 */
	private void onBuyClicked() {
		/* Find the selected product */
		Product selectedProduct=app.getSessionState().findItem(selectedProductId);
		// Looks the product up by the id the spinner listener last stored; if it is not found, the
		// miss is only logged and nothing else happens.
		if(selectedProduct==null) Logger.debug(TAG,"Product not found. This should not be happening. Ever.");
		else{
			/* Check if we have already a valid email, otherwise prompt the user for one */
			if(!app.getAppState().hasEmail()){
				// Under request 1111, onActivityResult calls onBuyClicked again when the prompt
				// returns RESULT_OK, so the purchase resumes once an email exists.
				Intent intent = new Intent(MainActivity.this,PromptForEmailActivity.class);
				startActivityForResult(intent, 1111);
			} else {			
				// Category 2000 takes priceA and any other category priceB, matching the price the
				// spinner showed for the same option.
				int selectedPrice=(selectedCategory==2000)?selectedProduct.priceA:selectedProduct.priceB;
				
				PaymentRequest data = new PaymentRequest();
				// Always a single item.
				data.amount=1;
				
				data.productId=selectedProductId;
				data.productPriority=selectedCategory;
				data.price=selectedPrice;
				data.weight=selectedProduct.weight;
				data.geoArea=selectedProduct.geoArea;
				
				// The request travels through the session state rather than the intent; the
				// payment screen runs under request 1222.
				app.getSessionState().setPaymentRequest(data);
				
				Intent intent = new Intent(MainActivity.this, ChoosePaymentActivity.class); 
				startActivityForResult(intent, 1222);
			}			
		}
		return;
	}
	
	
	/**
	 * Initializes the mainpage's views and associated listeners.
	 **/
	public void setupMainView(){
		// Must run after buildProductLists, because refreshSpinner at the end reads the lists;
		// every call inflates the layout again and rebinds every view field.
		setContentView(R.layout.mainpage);
		
		economyRadio = (RadioButton)findViewById(R.id.mainpage_ra_economique);
		priorityRadio = (RadioButton)findViewById(R.id.mainpage_ra_prioritaire);
		
		economyLayout = findViewById(R.id.mainpage_ll_economique);
		priorityLayout = findViewById(R.id.mainpage_ll_prioritaire);
		
		economyLayout.setOnClickListener(this);
		priorityLayout.setOnClickListener(this);
		
		normalIcon = (ImageView)findViewById(R.id.mainpage_iv_icon_b);
		quickIcon = (ImageView)findViewById(R.id.mainpage_iv_icon_a);
		
		// The quick variant swaps in letter icons on a shared background colour for both
		// categories.
		if(app.isQuickVariant()){
			int icon_background_color = getResources().getColor(R.color.letter_icons_background);
			normalIcon.setImageResource(R.drawable.normal_letter_icon);
			normalIcon.setBackgroundColor(icon_background_color);
			quickIcon.setImageResource(R.drawable.quick_letter_icon);
			quickIcon.setBackgroundColor(icon_background_color);
		}
		
		domesticTab = findViewById(R.id.mainpage_geotab_DK);
		worldTab = findViewById(R.id.mainpage_geotab_WRLD);
		
		domesticTab.setOnClickListener(this);
		worldTab.setOnClickListener(this);
		
		domesticRedbar = findViewById(R.id.mainpage_redbar_DK);
		worldRedbar = findViewById(R.id.mainpage_redbar_WRLD);
		
		buyButton = (Button)findViewById(R.id.mainpage_bt_buy);
		readMoreButton = (Button)findViewById(R.id.mainpage_bt_read_more);
		
		buyButton.setOnClickListener(this);
		readMoreButton.setOnClickListener(this);
		
		spinner = (Spinner)findViewById(R.id.mainpage_sp_spinner);
		// Set before refreshSpinner, which takes this listener off while it swaps the adapter and
		// puts it back afterwards.
		spinner.setOnItemSelectedListener(new SpinnerSelectionListener());

		stampView = findViewById(R.id.mainpage_ll_stamp);
		// Long clicks on the stamp reach onLongClick but are not consumed there, because only the
		// title is handled.
		stampView.setOnLongClickListener(this);
		
		priceText = (TextView)findViewById(R.id.mainpage_tv_price);
		titleText = (TextView)findViewById(R.id.topbar_tv_title);
		titleText.setOnLongClickListener(this);
		headingText = (TextView) findViewById(R.id.mainpage_tv_heading); 
		// The heading comes from the server texts when the key is present; otherwise the layout's
		// own text stays.
		HashMap<String, String> texts=app.getSessionState().getTexts();
		if(texts!=null){
			if (texts.containsKey("APP_HEADING_TEXT")) {
				headingText
						.setText(texts.get("APP_HEADING_TEXT"));
			}
		}
		
		refreshSpinner();
		updatePriceLabel();
		
		/* Update the bottom bar */
		selectedTab=20;
		// Runs after selectedTab has been set, so the bottom bar reflects that value.
		updateBottomBar();
	}
	
	
	/**
	 * Highlights the tab and shows the red bar for the current area; any value other than 1 or 2
	 * leaves both tabs as they were.
	 */
	public void updateTabs() {
		if(selectedGeoArea==1) {
			domesticTab.setBackgroundResource(R.drawable.tab_background_selected);
			worldTab.setBackgroundResource(R.drawable.tab_background);
			domesticRedbar.setVisibility(View.VISIBLE);
			worldRedbar.setVisibility(View.INVISIBLE);			
		} else if(selectedGeoArea==2) {
			domesticTab.setBackgroundResource(R.drawable.tab_background);
			worldTab.setBackgroundResource(R.drawable.tab_background_selected);
			domesticRedbar.setVisibility(View.INVISIBLE);
			worldRedbar.setVisibility(View.VISIBLE);
		}
		
		return;
	}
	
	
	/**
	 * Refreshes the values in the spinner (Called anytime the geoarea or category is changed)
	 **/
	public void refreshSpinner() {
		// The quick variant offers the quick category only for the domestic area, so any other
		// area forces category 2010 before the list is picked.
		if(app.isQuickVariant()){
			/* Simply ignore the choice if it is not domestic */
			if(selectedGeoArea != 1) selectedCategory=2010; 
		}
		
		List<ProductOption> workingArray=null;
		// Category 2000 takes the quick list for the area and ticks the priority radio; 2010 takes
		// the normal list and ticks economy.
		if (selectedCategory == 2000) {
			switch (selectedGeoArea) {
			case 1:
				workingArray = quickProductsDK;
				break;
			case 2:
				workingArray = quickProductsWorld;
				break;
			}
			economyRadio.setChecked(false);
			priorityRadio.setChecked(true);
		}

		if (selectedCategory == 2010) {
			switch (selectedGeoArea) {
			case 1:
				workingArray = normalProductsDK;
				break;
			case 2:
				workingArray = normalProductsWorld;
				break;
			}
			economyRadio.setChecked(true);
			priorityRadio.setChecked(false);
		}
		
		
		
		
		
		/** We loop through the working array, looking for the selectedProductId or the selectedWeight.
		 * If we have the productId, we use its position directly.
		 * If we only have the weight, we select the first product with that weight.
		 * Otherwise the first entry is selected.
		 **/
		Iterator<ProductOption> it = workingArray.iterator();
		// Counts entries until the stored id matches; example: with options [A, B, C] and B's id
		// stored, the loop stops at position 1.
		int firstSelectionPosition=0;
		boolean productIdFound=false;
		while(it.hasNext()){
			ProductOption o = it.next();
			if(o.productId==selectedProductId){
				productIdFound=true;
				break;
			}
			firstSelectionPosition++;
		}
		
		/* We couldn't find the product ID, let's check for the weight instead */
		if(!productIdFound){
			// With no match the counter has reached the list size, so it is reset before the
			// weight search.
			firstSelectionPosition=0;
			// Example: after a category switch id 42 is missing, but weight 100 matches the third
			// option, so position 2 is selected; with no weight match the first entry stays.
			if(selectedWeight>0){				
				int weightPosition=0;
				it = workingArray.iterator();			
				while(it.hasNext()){
					ProductOption o = it.next();
					if(o.weight==selectedWeight){
						firstSelectionPosition=weightPosition;
						break;
					}
					weightPosition++;
				}
			}
		}		
		
		AdapterView.OnItemSelectedListener sl = spinner.getOnItemSelectedListener();
		spinner.setOnItemSelectedListener(null);
		
		
		ProductOption[] productOptions= new ProductOption[workingArray.size()];
		productOptions = workingArray.toArray(productOptions);
		/* Let's disable the spinner if we have no products and blank the entry */
		if (productOptions.length == 0){ 			
			// An empty list gets one blank option with id 0 and price 0, so the spinner still has
			// an item while it and the buy button are disabled.
			productOptions = new ProductOption[] { new ProductOption(0, "",0,0)};
			spinner.setEnabled(false);
			buyButton.setEnabled(false);
		}else {
			spinner.setEnabled(true);
			buyButton.setEnabled(true);
		}
				
		ArrayAdapter<ProductOption> adapter = new ArrayAdapter<ProductOption>(MainActivity.this, R.layout.spinner_item	, productOptions );
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Position from the searches above; it is 0 when neither the id nor the weight matched.
		spinner.setSelection(firstSelectionPosition);
		spinner.setOnItemSelectedListener(sl);
		
		// Redrawn here so that every caller of refreshSpinner leaves the tabs in step with
		// selectedGeoArea.
		updateTabs();
		return;
	}

	
	
	/**
	 * Called whenever we return from another activity. 
	 */
	@Override
	public void onActivityResult(int requestId,int resultId, Intent data){
		Logger.debug(TAG,"activity result: "+resultId+" Intent data:"+data);
		// Each request code is checked on its own, so more than one branch could act on a single
		// result.
		if(requestId==1111 && resultId==Activity.RESULT_OK){
			/* PromptForEmailActivity calls this on success. */
			onBuyClicked();
		}
		if (requestId==1222) {
			Logger.debug(TAG, "Payment activity returned");
			// Codes 11 and 12 clear the stored code and the saved cards; neither is RESULT_OK or
			// RESULT_CANCELED, so no purchase starts and no toast appears for them.
			if (resultId == 11 || resultId == 12) {
				Logger.debug(TAG, "Wipe the saved cards");
				app.getAppState().setCode(null);
				app.getCardStore().clearCards();
			}
			if (resultId == Activity.RESULT_OK) {
				// Under request 1333, a successful purchase opens the porto code screen in the
				// check below.
				Intent i = new Intent(this, PurchaseActivity.class);
				startActivityForResult(i, 1333);
			} else if (resultId == Activity.RESULT_CANCELED) {
				// Only an explicit RESULT_CANCELED shows the failure toast; any other code passes
				// without a message.
				Toast.makeText(this, R.string.purchasing_payment_failed, Toast.LENGTH_SHORT).show();
			}
		}
		if(requestId==1333 && resultId==Activity.RESULT_OK){
			Intent intent = new Intent(this,PortoCodeActivity.class);
			startActivity(intent);
		}
		
		return;
	}
	
	
	/*
	 * Called when any on the views are clicked on the main screen.
	 */
	@Override
	public void onClick(View v) {		
		// The earlier values let each branch skip the refresh when the user taps the category or
		// tab that is already chosen.
		int lastSelectedType=selectedCategory;
		int lastSelectedGeo=selectedGeoArea;

		/* Category selection */
		if(v==economyLayout || v==priorityLayout){
			if (v == economyLayout) {selectedCategory = 2010; }
			if (v == priorityLayout){ selectedCategory = 2000; }
			
			if (lastSelectedType != selectedCategory){
				refreshSpinner();
				updatePriceLabel();
			}
			return;
		}
		
		/* Buy button */
		if(v==buyButton){
			onBuyClicked();
			return;
		}
			
		/* Read more button */
		if(v==readMoreButton){
			/* launch read more activity dialog here */
			Intent intent = new Intent(MainActivity.this, ReadMoreActivity.class);				
			Bundle bundle = new Bundle();
			// The read-more screen gets the current area under the key "geo".
			bundle.putInt("geo", selectedGeoArea);
			intent.putExtras(bundle);
			startActivity(intent);
			return;
		}
		

		/* Geoarea selection tab */
		if(v==domesticTab || v==worldTab){
			switch(v.getId()){
			case R.id.mainpage_geotab_DK: selectedGeoArea=1; break;
			case R.id.mainpage_geotab_WRLD: selectedGeoArea=2; break;
			}
			if(selectedGeoArea!=lastSelectedGeo){
				// In the quick variant the priority choice is enabled and faded in only for the
				// domestic area, and disabled and dimmed to 0.3 elsewhere; the isEnabled checks
				// stop a fade from repeating.
				if (app.isQuickVariant()) {
					if (selectedGeoArea == 1 && !priorityRadio.isEnabled()) {
						priorityRadio.setEnabled(true);
						priorityLayout.setEnabled(true);
						fadeView(priorityLayout, 0.3f, 1.0f);
					} else if (selectedGeoArea != 1 && priorityRadio.isEnabled()) {
						priorityRadio.setEnabled(false);
						priorityLayout.setEnabled(false);
						fadeView(priorityLayout, 1.0f, 0.3f);
					}
				}
				refreshSpinner();
				updatePriceLabel();
			}
			return;
		}

	}

	
	/**
	 * Stores the product picked in the spinner as the current selection
	 **/
	
	public class SpinnerSelectionListener implements
			android.widget.AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id){
			
			// Stores the id and weight so that refreshSpinner can restore this option, or one of
			// the same weight, after a category or area change.
			ProductOption selectedProduct = (ProductOption) parent.getItemAtPosition(position);
			selectedProductId=selectedProduct.productId;
			selectedWeight=selectedProduct.weight;
			updatePriceLabel();
		}
		
		@Override
		public void onNothingSelected(AdapterView parent) {
			// Leaves the previous selection fields unchanged.
			return;
		}
	}

	/**
	 * Called when we want to create our content view
	 * 
	 * @param savedInstance
	 *            A bundle, potentially holding state information for the
	 *            previous session of this activity
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		Logger.debug(TAG, "Running in quick mode? "+app.isQuickVariant());
		// Restores the selection saved by onSaveInstanceState, with defaults equal to the field
		// initializers; the weight is read as an int because it was saved as one.
		if (savedInstance != null) {
			selectedCategory=savedInstance.getInt("SELECTED_PRODUCT_CATEGORY", 2010);
			selectedGeoArea=savedInstance.getInt("SELECTED_GEOAREA", 1);	
			selectedProductId=savedInstance.getLong("SELECTED_PRODUCT_ID", 0);
			selectedWeight=savedInstance.getInt("SELECTED_WEIGHT", 0);
		}
		
		
		// A stored pre-order resumes the pending purchase under request 1333, so a success leads
		// to the porto code screen just as in the normal flow.
		if(app.getAppState().getPreOrder()!=null){
			Logger.debug(TAG,"WEE NEED TO DO SOMETHING ABOUT A PENDING MOBILE PAY PURCHASE");
			Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
			intent.putExtra("INC_MOBILE_PAY", true);
			startActivityForResult(intent, 1333);
		}else{
			Logger.debug(TAG,"No PreOrderData");
		}	
		
		/* If we have messages from the server ready, show them immediately */
		String heading=app.getSessionState().getMessageHeading();
		String bodyText=app.getSessionState().getMessageBody();
		// Messages already in the session are shown at creation; the fetch listener shows them
		// again after each fetch.
		if(!TextUtils.isEmpty(heading) && !TextUtils.isEmpty(bodyText)){
			DialogHelper.createMessageDialog(MainActivity.this, Html.fromHtml(heading), Html.fromHtml(bodyText)).show();
		}		
	}
	
	
	/**
	 * Handles long clicks on the title bar
	 * 
	 **/
	@Override
	public boolean onLongClick(View v) {
		boolean clickConsumed=false;
		
		if(v==titleText){
			/* Show about dialog */
			Intent intent = new Intent(this,AboutActivity.class);
			startActivity(intent);
			clickConsumed=true;
		}
		
		// Returning false for every view but the title lets other long-click handling go on.
		return clickConsumed;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// A fetch starts when onStop set the flag or the session list is stale; the config fetch
		// runs separately and does not decide which screen is shown.
		boolean productsFresh=app.getSessionState().hasFreshProducts();
		Logger.debug(TAG,"Do I have fresh products list? "+productsFresh);
		Logger.debug(TAG,"Do I have fresh config? "+app.getSessionState().hasFreshConfig());
		
		if(needsRefresh || !productsFresh) {
			fetchProducts(); 
			productsLoading=true;
		}
		if(!app.getSessionState().hasFreshConfig()){
			fetchConfig();
			configLoading=true;
		}
				
		// While products load, the loading screen stays until the fetch listener calls
		// showMainPage.
		if(productsLoading){
			showLoadingScreen();
		}else{
			showMainPage();
		}
	}
	
	/**
	 * Saves user selected product id's and categories across
	 * device flips
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		
		/* Save state */
		Logger.debug(TAG, "onSaveInstanceState");
		bundle.putLong("SELECTED_PRODUCT_ID", selectedProductId);
		bundle.putInt("SELECTED_PRODUCT_CATEGORY", selectedCategory);
		bundle.putInt("SELECTED_GEOAREA", selectedGeoArea);
		// The long weight is narrowed to int here, which matches how onCreate reads it back.
		bundle.putInt("SELECTED_WEIGHT", (int) selectedWeight);
		super.onSaveInstanceState(bundle);
	}
	
	/**
	 * Marks the product list for a refresh on the next resume when this is the only started
	 * activity.
	 */
	@Override
	public void onStop() {
		// An activity count of 1 means this is the only started activity, so the next resume
		// fetches again; otherwise the flag is cleared.
		needsRefresh= app.getActivityCount() == 1;
		super.onStop();
	}	

	/**
	 * A product list still loading is cancelled, so its listener never reaches the closed screen.
	 */
	@Override
	public void onDestroy() {
		if (productFetchTask != null) {
			productFetchTask.cancel(true);
		}
		super.onDestroy();
	}

}
