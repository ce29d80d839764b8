/*
 * Base screen for entering or editing an address, whose required fields and their check types
 * subclasses supply. onCreate loads or builds the address, keeps it in the launching intent and
 * fills the form. onResume fetches the country list when none is held, and its result, delivered
 * over the Otto bus to EventAdapter, fills the country and state spinners. Clicks and spinner
 * changes are posted as private events on that bus, so they are handled only while registered
 * between onResume and onPause. Each edit in a required field reruns validateConfirm(), which
 * stops at the first failing field and recolors the confirm button.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.adapters.HintingStringSpinnerAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.CountriesResponse;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.events.CreditCardReceivedEvent;
import com.oblelio.android.events.LoadingEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.payload.CountriesPayload;
import com.oblelio.android.tasks.FetchCountriesTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.HardCodedCountry;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomEditText;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseAddressDetailActivity extends BaseObleLioActivity {

   /**
    * Intent extra holding the request code that isStartedForEdit() checks.
    */
   public static final String REQUEST_CODE = "requestCode";
   public static final String RESULT = "result";
   public static final String IS_PRIMARY = "isPrimary";
   /**
    * Intent extra that shows the make-primary row; it defaults to true when absent.
    */
   public static final String SHOW_PRIMARY = "showPrimary";
   /**
    * Read from the launching intent to show the copy-from-billing row, and written back in the
    * result with the checkbox state.
    */
   public static final String IS_COPIED_FROM_BILLING = "isCopiedFromBilling";
   /**
    * Intent extra naming the card whose address onCreditCardsReceived copies into the form;
    * matched ignoring case.
    */
   public static final String SELECTED_CREDIT_CARD_ID = "selectedCreditCardId";
   protected static final int RES_SPINNER_COUNTRY = R.id.spinner_address_country;
   protected static final int RES_SPINNER_STATE = R.id.spinner_address_state;
   public static final String KEY_ADDRESS = "address";
   /**
    * Bundle key under which the fetched country list survives activity recreation, so onResume
    * does not fetch it again.
    */
   protected static final String KEY_COUNTRIES_PAYLOAD = "countries payload";
   /**
    * Intent flag set once the country list has arrived; setupCountryView() attaches the country
    * listener only when it is set.
    */
   private static final String EXTRA_COUNTRIES_PAYLOAD_RECEIVED = "countries payload received";
   /**
    * Position of the hint row in each HintingStringSpinnerAdapter; getSpinnerHint() reads item 0
    * as the hint text, and the selection listeners treat it as no choice.
    */
   protected static final int POSITION_NO_SELECTION = 0;
   /**
    * Working copy of the address; every change goes through retainAddress(), which also writes it
    * into the intent.
    */
   protected ShippingAddress.Address address;
   protected static final int RES_EDITTEXT_FIRST_NAME = R.id.edit_text_address_first_name;
   protected static final int RES_EDITTEXT_LAST_NAME = R.id.edit_text_address_last_name;
   protected static final int RES_EDITTEXT_COMPANY = R.id.edit_text_address_company;
   protected static final int RES_EDITTEXT_ADDRESS = R.id.edit_text_address_address;
   protected static final int RES_EDITTEXT_ADDRESS_2 = R.id.edit_text_address_address_2;
   protected static final int RES_EDITTEXT_CITY = R.id.edit_text_address_city;
   protected static final int RES_EDITTEXT_ZIP = R.id.edit_text_address_zip;
   protected static final int RES_EDITTEXT_PHONE = R.id.edit_text_address_phone;
   /**
    * Despite its prefix, this id names a ViewStub, inflated in onCreate only for shipping
    * addresses.
    */
   protected static final int RES_EDITTEXT_SHIPPING_NAME = R.id.view_stub_shipping_name;

   // ----- < Client side field verification > -----
   protected final static int VERIFY_EDIT_TEXT = 0;
   /**
    * Codes returned by getVerificationType(i), where i is the field's position in
    * getRequiredResIds(), not its view id; validateConfirm() switches on them.
    */
   protected final static int VERIFY_ZIP = 1;
   protected final static int VERIFY_PHONE_NUMBER = 2;
   protected final static int VERIFY_SPINNER = 3;
   protected final static int VERIFY_EXPIRATION_MONTH = 4;
   protected final static int VERIFY_EXPIRATION_YEAR = 5;
   protected final static int VERIFY_SECURITY_CODE = 6;
   protected final static int VERIFY_CREDIT_CARD = 7;
   /**
    * Hint of the first field that failed the last validateConfirm(); isConfirmEnabled() puts it in
    * the error message.
    */
   private String warningMessage;
   /**
    * Lazily loaded texts for failing expiry and security-code fields, used in place of the view's
    * own hint.
    */
   private String warningExpiration;
   private String warningSecurity;

   /**
    * True while the card image shows the Amex variant, so the default image is restored only once
    * when the number stops matching.
    */
   private boolean isAmex = false;
   /**
    * Receives a field's position in getRequiredResIds(), not a view id, and returns one of the
    * VERIFY_ codes.
    */
   protected abstract int getVerificationType(int id);

   /**
    * Result of the last validateConfirm() run; false until onResume runs the first check.
    */
   private boolean isConfirmEnabled;
   private CountriesPayload countriesPayload;
   /**
    * Caches of views by id, so repeated validation avoids findViewById(); a null lookup is stored
    * but reads as a miss, so the view is searched again next time.
    */
   WeakHashMap<Integer, CustomEditText> editTextMap = new WeakHashMap<Integer, CustomEditText>();
   WeakHashMap<Integer, Spinner> spinnerMap = new WeakHashMap<Integer, Spinner>();
   /**
    * Set from the is_checkout_mode intent extra in onCreate; it picks the screen type and the
    * wallet branding.
    */
   protected boolean isCheckoutMode = false;

   /**
    * Edit mode is marked only by a REQUEST_CODE extra equal to 101; a missing extra reads as
    * RESULT_CANCELED. In edit mode the country fetch result keeps the address's country instead of
    * the locale one.
    */
   protected boolean isStartedForEdit() {
      Intent intent = getIntent();
      return intent != null
             && intent.getExtras() != null
             && intent.getExtras().getInt(REQUEST_CODE, RESULT_CANCELED) == 101;
   }

   /**
    * Decided by the concrete subclass rather than by an intent extra.
    */
   protected boolean isStartedForAddress() {
      return this instanceof ShippingDetailActivity;
   }

   /**
    * Returns the checkout or account label, chosen by isCheckoutMode.
    */
   @Override public String getScreenType() {
      return (isCheckoutMode ?
              getString(R.string.custom_dimen_type_checkout) :
              getString(R.string.custom_dimen_type_account));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_base_address_detail, true, false,savedInstanceState);
      if (isStartedForAddress()) {
         // the shipping name field is only shown for shipping addresses
         ((ViewStub) findViewById(RES_EDITTEXT_SHIPPING_NAME)).inflate();
      }
      // Read before setupViews() below, which passes it to the wallet branding.
      isCheckoutMode = getIntent().getBooleanExtra("is_checkout_mode", false);

      // The country list is restored before the address is set up, so a recreated screen can pick
      // the locale country at once instead of waiting for the fetch.
      if (savedInstanceState != null) {
         countriesPayload = (CountriesPayload) savedInstanceState.getSerializable(KEY_COUNTRIES_PAYLOAD);
      }

      // getAddress() reads the KEY_ADDRESS extra; null means a new address.
      address = getAddress();
      setupDefaultAddressIfNecessary();
      setupViews();
   }

   protected String getSelectedCreditCardId() {
      Intent intent = getIntent();
      return (intent != null && intent.getExtras() != null)
             ? intent.getExtras().getString(SELECTED_CREDIT_CARD_ID)
             : null;
   }

   /**
    * Builds a new address when none was passed: empty names are filled from the User singleton and
    * the country from the device locale. With no country list yet, getCountryByDeviceLocale()
    * returns null, so the country stays empty until the fetch result sets it. The address is
    * retained in either case.
    */
   private void setupDefaultAddressIfNecessary() {
      if (address == null) {
         // Address is an inner class, so an enclosing ShippingAddress is created to construct it.
         address = (new ShippingAddress()).new Address();

         if (StringHelper.isNullOrEmpty(address.firstName)) {
            address.firstName = User.getInstance().getFirstName();
         }

         if (StringHelper.isNullOrEmpty(address.lastName)) {
            address.lastName = User.getInstance().getLastName();
         }

         // brand new address, let's default the country
         if (StringHelper.isNullOrEmpty(address.country)) {
            setCountry(getCountryByDeviceLocale());
         }
      }

      retainAddress(address);
   }

   /**
    * The country spinner is built before the state spinner and zip field, because the state list
    * and the zip input type both depend on the selected country.
    */
   protected void setupViews() {
      setupMakePrimaryViews();
      setupCopyFromBillingViews();
      setFieldValue(RES_EDITTEXT_FIRST_NAME, address.firstName);
      setFieldValue(RES_EDITTEXT_LAST_NAME, address.lastName);
      setFieldValue(RES_EDITTEXT_COMPANY, address.company);
      setFieldValue(RES_EDITTEXT_ADDRESS, address.address);
      setFieldValue(RES_EDITTEXT_ADDRESS_2, address.address2);
      setupCountryView();
      setFieldValue(RES_EDITTEXT_CITY, address.city);
      setupStateView();
      setupZipView();
      setFieldValue(RES_EDITTEXT_PHONE, address.phone);
      setupConfirmView();
      toggleGoogleWalletBranding(getIntent(), isCheckoutMode);
   }

   /**
    * Skips ids with no CustomEditText in the layout, so a layout lacking a field still fills the
    * rest.
    */
   private void setFieldValue(int resId, String value) {
      CustomEditText view = getEditText(resId);

      if (view != null) {
         view.setText(value);
      }
   }

   /**
    * Click events go through the bus so they reach EventAdapter, which only receives while the
    * activity is resumed.
    */
   private static class MakePrimaryClickedEvent {}

   protected void setupMakePrimaryViews() {
      RelativeLayout view = (RelativeLayout) findViewById(R.id.relative_layout_address_make_primary);
      if (getIntent().getBooleanExtra(SHOW_PRIMARY, true)) {
         view.setVisibility(View.VISIBLE);
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               BusProvider.getInstance().post(new MakePrimaryClickedEvent());
            }
         });
      } else {
         view.setVisibility(View.GONE);
      }
   }

   private static class CopyFromBillingClickedEvent {}

   protected void setupCopyFromBillingViews() {
		CheckBox checkboxAddressBilling = (CheckBox) findViewById(R.id.checkbox_address_billing);
		// The checkbox starts unchecked on every setup; only a click toggles it and may fetch
		// cards.
		checkboxAddressBilling.setChecked(false);
		RelativeLayout view = (RelativeLayout) findViewById(R.id.relative_layout_address_copy_from_billing);
		view.setVisibility(getIntent().getExtras().getBoolean(IS_COPIED_FROM_BILLING, false) ? View.VISIBLE : View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusProvider.getInstance().post(new CopyFromBillingClickedEvent());
			}
		});
   }

   /**
    * Posted by the spinner listeners only when the choice differs from the retained address.
    */
   private static class CountrySelectionChangedEvent {}
   private static class StateSelectionChangedEvent {}

   /**
    * Calls setCountry() directly, so the listener's later callback sees no change and leaves the
    * state alone. An unknown code leaves the hint row selected. Does nothing while countriesPayload
    * is not loaded.
    */
   private void setSelectedCountry(String countryCode) {
      Spinner countryView = getSpinner(RES_SPINNER_COUNTRY);
      if(countryView == null || countriesPayload == null)
         return;
      int selection = POSITION_NO_SELECTION;
      HintingStringSpinnerAdapter countryAdapter = (HintingStringSpinnerAdapter)countryView.getAdapter();
      CountriesResponse.Country selectedCountry = countriesPayload.findCountryByCode(countryCode);
      if(selectedCountry != null){
         selection = countryAdapter.indexOf(selectedCountry.getName());
         setCountry(selectedCountry);
      }

      // Enabled unconditionally, since the country list is known to be loaded at this point.
      countryView.setEnabled(true);
      countryView.setSelection(selection);
   }

   /**
    * Before the list arrives the spinner holds only the hint row and is disabled; afterwards it
    * lists every country name and preselects the address's country, falling back to the hint row
    * when none matches.
    */
   private void setupCountryView() {
      Spinner countryView = getSpinner(RES_SPINNER_COUNTRY);
      if(countryView == null)
         return;
      boolean enabled = false;
      ArrayList<String> countryNames;
      if(countriesPayload == null){
         countryNames = new ArrayList<String>();
      } else {
         countryNames = countriesPayload.getCountryNames();
         enabled = true;
      }

      // The adapter builds its hint row from these two string resources.
      HintingStringSpinnerAdapter countryAdapter = new HintingStringSpinnerAdapter(this, R.string.address_hint_spinner_select, R.string.address_hint_country, countryNames);
      countryView.setAdapter(countryAdapter);

      int selection = POSITION_NO_SELECTION;
      CountriesResponse.Country selectedCountry = getSelectedCountry();
      if(selectedCountry != null){
         selection = countryAdapter.indexOf(selectedCountry.getName());
      }

      countryView.setEnabled(enabled);
      countryView.setSelection(selection);

      // The selection listener is only attached once the countries payload has been received.
      if(getIntent().getBooleanExtra(EXTRA_COUNTRIES_PAYLOAD_RECEIVED, false)){
         setCountryViewOnItemSelectedListener();
      }
   }

   private void setCountryViewOnItemSelectedListener(){
      Spinner countryView = getSpinner(RES_SPINNER_COUNTRY);
      if(countryView == null)
         return;
      countryView.setOnItemSelectedListener(countryOnItemSelectedListener);
   }

   /**
    * Mirrors setSelectedCountry() for the state: it looks the code up within the selected country
    * and calls setState() directly, so the state listener's later callback sees no change. Call
    * setupStateView() first so the adapter lists that country's states.
    */
   private void setSelectedState(String stateCode) {
      Spinner stateView = getSpinner(RES_SPINNER_STATE);
      if(stateView == null || countriesPayload == null)
         return;
      int selection = POSITION_NO_SELECTION;
      HintingStringSpinnerAdapter stateAdapter = (HintingStringSpinnerAdapter)stateView.getAdapter();
      CountriesResponse.State selectedState = countriesPayload.findStateByCountryAndCode(getSelectedCountry(), stateCode);
      if(selectedState != null){
         selection = stateAdapter.indexOf(selectedState.getName());
         setState(selectedState);
      }

      stateView.setEnabled(true);
      stateView.setSelection(selection);
   }

   /**
    * With no selected country the old adapter is kept, disabled and reset to the hint row. A
    * country without states gets an empty, disabled list with a "none" hint, which VERIFY_SPINNER
    * accepts; one with states gets an enabled list with the address's state preselected when
    * found.
    */
   private void setupStateView() {
      Spinner stateView = getSpinner(RES_SPINNER_STATE);
      if(stateView == null)
         return;
      CountriesResponse.Country selectedCountry = getSelectedCountry();

      ArrayList<String> stateNames;
      int selection = POSITION_NO_SELECTION;
      boolean enabled = false;
      if(selectedCountry != null){
         int hintSelectFormatResId;
         int hintResId;
         if(selectedCountry.hasStates()){
            // countriesPayload is non-null here, because getSelectedCountry() only returns a
            // country when the list is loaded.
            stateNames = countriesPayload.getStateNames(selectedCountry);
            hintSelectFormatResId = R.string.address_hint_spinner_select;
            hintResId = R.string.address_hint_state;
            enabled = true;
         }  else {
            stateNames = new ArrayList<String>();
            hintSelectFormatResId = R.string.address_hint_spinner_select_none;
            hintResId = R.string.address_hint_states;
         }

         HintingStringSpinnerAdapter stateAdapter = new HintingStringSpinnerAdapter(this, hintSelectFormatResId, hintResId, stateNames);
         stateView.setAdapter(stateAdapter);

         CountriesResponse.State selectedState = getSelectedState();
         if(selectedState != null){
            selection = stateAdapter.indexOf(selectedState.getName());
         }
      }

      stateView.setEnabled(enabled);
      // If a callback for this selection arrives, isStateNewSelection() ignores it when it matches
      // the retained state.
      stateView.setSelection(selection, true);
      stateView.setOnItemSelectedListener(stateOnItemSelectedListener);
   }

   private void setupZipView(){
      CustomEditText zipView = getEditText(RES_EDITTEXT_ZIP);
      if(zipView == null || address == null)
         return;
      zipView.setText(address.zip);
      setupZipViewInputType();
   }

   /**
    * Australian and US zips get a numeric keyboard and every other country plain text; with no
    * selected country the input type is left unchanged.
    */
   private void setupZipViewInputType(){
      CustomEditText zipView = getEditText(RES_EDITTEXT_ZIP);
      if(zipView == null)
         return;
      CountriesResponse.Country selectedCountry = getSelectedCountry();
      if(selectedCountry != null){
         HardCodedCountry hardCodedCountry = HardCodedCountry.findByJtApiCode(selectedCountry.getCode());
         int inputType = InputType.TYPE_CLASS_TEXT;
         switch (hardCodedCountry){
            case Australia:
            case UnitedStates:
               inputType = InputType.TYPE_CLASS_NUMBER;
               break;
         }

         zipView.setInputType(inputType);
      }
   }

   private void setupConfirmView() {
      Button confirmButton = (Button) findViewById(R.id.button_confirm);

      if (confirmButton != null) {
         confirmButton.setText(R.string.address_save);
         // The handler comes from the subclass through confirmClick().
         confirmButton.setOnClickListener(confirmClick());
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved so onCreate can restore the list after recreation; the address itself is kept in the
      // intent.
      outState.putSerializable(KEY_COUNTRIES_PAYLOAD, countriesPayload);
   }

   protected ShippingAddress.Address getAddress() {
      return (ShippingAddress.Address) getIntent().getSerializableExtra(KEY_ADDRESS);
   }

   /**
    * Also writes the address into this activity's intent as KEY_ADDRESS, so later getAddress()
    * calls return it.
    */
   protected void retainAddress(ShippingAddress.Address address) {
      this.address = address;
      getIntent().putExtra(KEY_ADDRESS, address);
   }

   /**
    * A null country clears the code; the change is retained at once.
    */
   private void setCountry(CountriesResponse.Country country){
      address.country = (country != null) ? country.getCode() : null;
      retainAddress(address);
   }

   private void setState(CountriesResponse.State state){
      address.state = (state != null) ? state.getCode() : null;
      retainAddress(address);
   }

   /**
    * Resolves the address's country code against the loaded list; null when the code is empty,
    * unknown, or the list is not loaded yet.
    */
   protected CountriesResponse.Country getSelectedCountry(){
      CountriesResponse.Country country = null;
      if(address != null && !StringHelper.isNullOrEmpty(address.country) && countriesPayload != null)
         country = countriesPayload.findCountryByCode(address.country);

      return country;
   }

   /**
    * Passes null to HardCodedCountry when no country is selected; validateConfirm() reads its
    * minimum lengths from the result.
    */
   protected HardCodedCountry getSelectedHardCodedCountry(){
      CountriesResponse.Country selectedCountry = getSelectedCountry();
      return HardCodedCountry.findByJtApiCode((selectedCountry != null) ? selectedCountry.getCode() : null);
   }

   /**
    * Tries the device's ISO country code directly against the list, then maps it through
    * HardCodedCountry to the API code. Returns null if the list isn't loaded, or if the direct
    * match fails and the locale maps to Unknown.
    */
   private CountriesResponse.Country getCountryByDeviceLocale(){
      CountriesResponse.Country foundCountry = null;
      if(countriesPayload != null){
         String deviceCountryCode = getResources().getConfiguration().locale.getCountry();
         foundCountry = countriesPayload.findCountryByCode(deviceCountryCode);

         if(foundCountry == null){
            HardCodedCountry hardCodedCountry = HardCodedCountry.findByIsoTwoLetterCode(deviceCountryCode);
            switch (hardCodedCountry){
               case Unknown:
                  break;
               default:
                  foundCountry = countriesPayload.findCountryByCode(hardCodedCountry.getJtApiCode());
                  break;
            }
         }
      }

      return foundCountry;
   }

   /**
    * Looks up the state code inside the selected country; null when the code is empty or the list
    * is not loaded.
    */
   protected CountriesResponse.State getSelectedState(){
      CountriesResponse.State state = null;
      if(address != null && !StringHelper.isNullOrEmpty(address.state) && countriesPayload != null)
         state = countriesPayload.findStateByCountryAndCode(getSelectedCountry(), address.state);

      return state;
   }

   /**
    * A view of another type raises ClassCastException and yields null; a missing view is cached as
    * null and looked up again on the next call.
    */
   protected CustomEditText getEditText(int id) {
      CustomEditText result = editTextMap.get(id);

      if (result == null) {
         try {
            result = (CustomEditText) findViewById(id);
            editTextMap.put(id, result);
         } catch (ClassCastException ex) {
            result = null;
         }
      }

      return result;
   }

   /**
    * Unlike getEditText(), a view of the wrong type is not caught here.
    */
   protected Spinner getSpinner(int id) {
      Spinner result = spinnerMap.get(id);

      if (result == null) {
         result = (Spinner)findViewById(id);
         spinnerMap.put(id, result);
      }

      return result;
   }

   /**
    * Returns null when the field is missing from the layout, otherwise its current text, which may
    * be empty.
    */
   protected String getEditTextString(int id) {
      CustomEditText verifyView = getEditText(id);
      String verifyString = null;

      if (verifyView != null) {
         verifyString = verifyView.getText().toString();
      }

      return verifyString;
   }

   abstract protected int[] getRequiredResIds();

   protected boolean isEditTextEmpty(int id) {
      return StringHelper.isNullOrEmpty(getEditText(id));
   }

   /**
    * Checks the required fields in getRequiredResIds() order and stops at the first failure, so
    * warningMessage names the earliest bad field. i advances only on success, so it equals the
    * failing field's position for getVerificationType(i). Example: with ids first name, last name,
    * city and an empty last name, position 0 passes, i becomes 1, position 1 fails, the last-name
    * hint is stored and the button gets the secondary background. An empty id list leaves the flag
    * true.
    */
   protected void validateConfirm() {
      isConfirmEnabled = true;
      int type;
      String verifyString;
      HardCodedCountry hardCodedCountry = getSelectedHardCodedCountry();
      CountriesResponse.Country selectedCountry = getSelectedCountry();

      int i = 0;
      for (int id : getRequiredResIds()) {
         type = getVerificationType(i);

         switch (type) {
         case VERIFY_EDIT_TEXT:
            // City length is checked against a per-country minimum rather than just non-empty.
            if (id == R.id.edit_text_address_city) {
               verifyString = getEditTextString(id);
               isConfirmEnabled = (verifyString.length() >= hardCodedCountry.getMinCityLength());
            } else {
               isConfirmEnabled = !isEditTextEmpty(id);
            }
            break;
         case VERIFY_ZIP:
            verifyString = getEditTextString(id);
            // The minimum zip length comes from the selected HardCodedCountry.
            isConfirmEnabled = (verifyString.length() >= hardCodedCountry.getMinZipDigits());
            break;
         case VERIFY_PHONE_NUMBER:
            // Only digits count: "(02) 9-55" becomes "02955", five digits, before the country
            // minimum is applied.
            verifyString = formatPhoneNumber();
            isConfirmEnabled = (verifyString.length() >= hardCodedCountry.getMinPhoneDigits());

            break;
         case VERIFY_SPINNER:
            // No country always fails; a country without states passes with its disabled empty
            // spinner; otherwise any row past the hint row passes.
            if(selectedCountry == null){
               isConfirmEnabled = false;
            } else {
               if(!selectedCountry.hasStates()){
                  isConfirmEnabled = true;
               } else {
                  Spinner spinner = getSpinner(id);
                  int selectedPosition = spinner.getSelectedItemPosition();
                  isConfirmEnabled = selectedPosition > POSITION_NO_SELECTION;
               }
            }
            break;
         case VERIFY_EXPIRATION_MONTH:
            verifyString = getEditTextString(id);
            if(StringHelper.isNullOrEmpty(verifyString)){
               isConfirmEnabled = false;
            } else {
               // Example: "07" gives 7 and passes, while "13" and "00" fall outside 1 to 12 and
               // fail.
               int month = Integer.valueOf(verifyString);
               isConfirmEnabled = (verifyString.length() > 0) ? ((month <= 12) ? month > 0 : false) : false;
            }
            break;
         case VERIFY_EXPIRATION_YEAR:
            verifyString = getEditTextString(id);
            // Exactly two characters, such as "27"; the value itself is not range checked.
            isConfirmEnabled = (verifyString.length() == 2);
            break;
         case VERIFY_SECURITY_CODE:
            verifyString = getEditTextString(id);
            isConfirmEnabled = (verifyString.length() >= 3);
            break;
         case VERIFY_CREDIT_CARD:
            verifyString = getEditTextString(id);
            // A 15-character number starting with 34 or 37 switches the image to the Amex variant;
            // once a later entry no longer matches, isAmex restores the default image a single
            // time. The field then passes whenever it is non-empty, whatever its length.
            if (verifyString.length() == 15 && ("34".equals(verifyString.substring(0,2)) || "37".equals(verifyString.substring(0,2)))) {
               ImageView ccImage = (ImageView) findViewById(R.id.image_view_credit_card);
               ccImage.setImageResource(R.drawable.cc_csv_amex);
               isAmex = true;
            } else if (isAmex == true){
               ImageView ccImage = (ImageView) findViewById(R.id.image_view_credit_card);
               ccImage.setImageResource(R.drawable.cc_csv);
               isAmex = false;
            }
            isConfirmEnabled = !isEditTextEmpty(id);
            break;
         }

         if (isConfirmEnabled) {
            i++;
         } else {
            // Spinners report their hint row text; text fields report their hint or the fixed
            // expiry and security texts.
            if (getVerificationType(i) == VERIFY_SPINNER) {
               warningMessage = getSpinnerHint(id);
            } else {
               warningMessage = getEditTextHint(id, i);
            }
            break;
         }
      }

      // The primary background means every check passed; the button stays clickable either way,
      // and isConfirmEnabled() reports a failure when asked.
      Button button = (Button) findViewById(R.id.button_confirm);
      if (isConfirmEnabled) {
         button.setBackgroundResource(R.drawable.selector_button_primary);
      } else {
         button.setBackgroundResource(R.drawable.selector_button_secondary);
      }
   }

   /**
    * Expiry month and year share one message; both fixed texts are loaded once and kept in fields.
    */
   private String getEditTextHint(int id, int i) {
      CustomEditText view = getEditText(id);
      String verificationString = null;

      if (view != null) {
         int type = getVerificationType(i);

         if (type == VERIFY_EXPIRATION_MONTH || type == VERIFY_EXPIRATION_YEAR) {
            warningExpiration = (warningExpiration == null) ? getString(R.string.billing_add_expiration) : warningExpiration;
            verificationString = warningExpiration;
         } else if (type == VERIFY_SECURITY_CODE) {
            warningSecurity = (warningSecurity == null) ? getString(R.string.billing_add_security) : warningSecurity;
            verificationString = warningSecurity;
         } else {
            verificationString = (String) view.getHint();
         }
      }
      return verificationString;
   }

   /**
    * Returns the text of the hint row, or null when no adapter is set.
    */
   private String getSpinnerHint(int id){
      Spinner spinner = getSpinner(id);
      HintingStringSpinnerAdapter adapter = (HintingStringSpinnerAdapter)spinner.getAdapter();
      return (adapter != null) ? adapter.getItem(POSITION_NO_SELECTION) : null;
   }

   /**
    * Does not re-validate: it reads the flag from the last validateConfirm() and, when false,
    * posts an error crouton naming warningMessage.
    */
   protected boolean isConfirmEnabled() {
      boolean result = false;

      if (!isConfirmEnabled) {
          String crouton = getString(R.string.address_warning_field, warningMessage);
          BusProvider.getInstance().post(new ShowCroutonEvent(crouton, CroutonHelper.STYLE_ERROR));
      } else {
         result = true;
      }

      return result;
   }

   protected abstract View.OnClickListener confirmClick();

   /**
    * Strips every non-digit character, so "+1 (555)" becomes "1555".
    */
   protected String formatPhoneNumber() {
      String phone = getEditTextString(RES_EDITTEXT_PHONE);
      return phone.replaceAll("[^0-9]", "");
   }

   /**
    * Shared by every required field; it revalidates after each change, so the button color tracks
    * the form as the user types.
    */
   protected TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // nothing to do here
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         // nothing to do here
      }

      @Override
      public void afterTextChanged(Editable s) {
         validateConfirm();
      }
   };

   /**
    * Paired with removeTextWatchers() in onResume and onPause, so one watcher is attached per
    * field while resumed.
    */
   protected void addTextWatchers() {
      for (int id : getRequiredResIds()) {
         if (getEditText(id) != null) {
            getEditText(id).addTextChangedListener(textWatcher);
         }
      }
   }

   protected void removeTextWatchers() {
      for (int id : getRequiredResIds()) {
         if (getEditText(id) != null) {
            getEditText(id).removeTextChangedListener(textWatcher);
         }
      }
   }

   /**
    * Returns the result with the state of both checkboxes, then closes the screen with RESULT_OK.
    */
   protected void sendResultAndFinish(Serializable result) {
      Intent intent = new Intent();
      intent.putExtra(RESULT, result);
      intent.putExtra(IS_PRIMARY, ((CheckBox) findViewById(R.id.checkbox_address)).isChecked());
      intent.putExtra(IS_COPIED_FROM_BILLING, ((CheckBox) findViewById(R.id.checkbox_address_billing)).isChecked());
      setResult(RESULT_OK, intent);
      finish();
   }

   private final EventAdapter eventAdapter = new EventAdapter();


   /**
    * Position 0 is the hint and maps to no country. Otherwise the row text is looked up in
    * getCountryNames() and that index used in getCountries(), so the two lists must stay parallel;
    * the hint row is why the position itself isn't used.
    */
   private final AdapterView.OnItemSelectedListener countryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         CountriesResponse.Country selectedCountry = null;
         if(position > POSITION_NO_SELECTION){
            String selection = (String)parent.getItemAtPosition(position);
            ArrayList<CountriesResponse.Country> countries = countriesPayload.getCountries();
            selectedCountry = countries.get(countriesPayload.getCountryNames().indexOf(selection));
         }
         // Only react when the selection really differs from the retained address
         if(isCountryNewSelection(selectedCountry)){
            setCountry(selectedCountry);
            BusProvider.getInstance().post(new CountrySelectionChangedEvent());
         }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
   };

   /**
    * Same name-to-index mapping as the country listener, against the states of the currently
    * selected country.
    */
   private final AdapterView.OnItemSelectedListener stateOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         CountriesResponse.State selectedState = null;
         if(position > POSITION_NO_SELECTION){
            String selection = (String)parent.getItemAtPosition(position);
            CountriesResponse.Country selectedCountry = getSelectedCountry();
            ArrayList<String> states = countriesPayload.getStateNames(selectedCountry);

            selectedState = (CountriesResponse.State) selectedCountry.getStates().get(states.indexOf(selection));
         }

         if(isStateNewSelection(selectedState)){
            setState(selectedState);
            BusProvider.getInstance().post(new StateSelectionChangedEvent());
         }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
   };
   
   /**
    * Watchers are attached and the button state computed before the bus registration; the country
    * fetch starts only when no list was restored, and its result arrives in EventAdapter.
    */
   @Override
   public void onResume() {
      addTextWatchers();
      validateConfirm();
      super.onResume();
      BusProvider.getInstance().register(eventAdapter);

	   if (countriesPayload == null) {
		   setLoadingSpinnerVisible(true);
		   new FetchCountriesTask().executeOnThreadPoolExecutor();
	   }
   }

   @Override
   public void onPause() {
      // After unregistering, bus events posted while paused, including a fetch result, are not
      // delivered to EventAdapter.
      removeTextWatchers();
      super.onPause();
      BusProvider.getInstance().unregister(eventAdapter);
   }

	/**
	 * Holds the bus subscribers; registered in onResume and unregistered in onPause.
	 */
	private class  EventAdapter {
		@Subscribe
		public void onFetchCountriesTaskResult(FetchCountriesTask.Result event) {
			if(event.success) {
				countriesPayload = event.countriesPayload;

            // We need to setup country according to the device locale before setting up the view
            if (!isStartedForEdit()) {
               setCountry(getCountryByDeviceLocale());
            }

				setupCountryView();
				setupStateView();
            setCountryViewOnItemSelectedListener();
            // Stored in the intent so a later setupCountryView() knows to attach the listener.
            getIntent().putExtra(EXTRA_COUNTRIES_PAYLOAD_RECEIVED, true);
				validateConfirm();
			} else {
            // A server message is preferred over the generic failure text; the list stays null, so
            // the next onResume fetches again.
            String error = event.hasErrorMessage() ? event.errorMessage : getString(R.string.address_api_country_failure);
            Crouton.showText(BaseAddressDetailActivity.this, error, CroutonHelper.STYLE_ERROR);
         }

         // Hidden on both success and failure.
         setLoadingSpinnerVisible(false);
		}

      @Subscribe
      public void onMakePrimaryClickedEvent(MakePrimaryClickedEvent event){
         ((CheckBox) findViewById(R.id.checkbox_address)).toggle();
      }

      @Subscribe
      public void onCopyFromBillingClickedEvent(CopyFromBillingClickedEvent event){
         CheckBox checkboxAddressBilling = (CheckBox) findViewById(R.id.checkbox_address_billing);
         checkboxAddressBilling.toggle();
         // Cards are fetched only when the click turns the checkbox on; unchecking leaves the
         // copied fields as they are.
         if (checkboxAddressBilling.isChecked()) {
            getCreditCards();
			}
			// This analytics event is sent on every click, in either direction.
			AnalyticsHelper.trackEvent(JTApp.getInstance(), getString(R.string.event_checkout),
									   getString(R.string.event_checkout_action_same_as_billing),
									   getString(R.string.event_shipping_copy_from_billing_checked), null);
      }

      @Subscribe
      public void onCountrySelectionChangedEvent(CountrySelectionChangedEvent event){
         // new country, so kill state
         setState(null);
         // Rebuild the state list for the new country, switch the zip keyboard and recheck the
         // form.
         setupStateView();
         setupZipViewInputType();
         validateConfirm();
      }

      @Subscribe
      public void onStateSelectionChangedEvent(StateSelectionChangedEvent event){
         // Only the form check is needed; the listener has already retained the state.
         validateConfirm();
      }

      /**
       * When more than one card matches the selected id, the last match wins. The country is set
       * before setupStateView() so the state list belongs to that country, and only then is the
       * state picked. Country and state are only picked once countriesPayload is loaded.
       */
      @Subscribe
      public void onCreditCardsReceived(CreditCardReceivedEvent e) {
         List<ListOfCreditCards.CreditCard> ccList = e.getCreditCards();
         ListOfCreditCards.CreditCard foundCc = null;
         for (ListOfCreditCards.CreditCard cc : ccList) {
            // equalsIgnoreCase(null) is false, so with no selected card id nothing matches.
            if (cc.id.equalsIgnoreCase(getSelectedCreditCardId())) {
               foundCc = cc;
            }
         }
         // let's auto populate the fields for the user
         if (foundCc != null) {
            setFieldValue(RES_EDITTEXT_FIRST_NAME, foundCc.firstName);
            setFieldValue(RES_EDITTEXT_LAST_NAME, foundCc.lastName);
            setFieldValue(RES_EDITTEXT_COMPANY, foundCc.company);
            setFieldValue(RES_EDITTEXT_ADDRESS, foundCc.address);
            setFieldValue(RES_EDITTEXT_ADDRESS_2, foundCc.address2);
            setSelectedCountry(foundCc.country);
            setFieldValue(RES_EDITTEXT_CITY, foundCc.city);
            setupStateView();
            setSelectedState(foundCc.state);
            setFieldValue(RES_EDITTEXT_ZIP, foundCc.zip);
            setFieldValue(RES_EDITTEXT_PHONE, foundCc.phone);
         }

         // The progress spinner is hidden even when no card matched.
         BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
      }
	}

	/**
	 * The progress spinner shown here is hidden in onCreditCardsReceived, or on failure.
	 */
	private void getCreditCards() {

		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
		// The request runs through RequestHelper.doUserRequest; both callbacks post the same
		// network LoadingEvent.
		RequestHelper.doUserRequest(new Runnable() {

		   @Override public void run() {
		      getSecureApi().getCreditCards(User.getInstance().getUserAccessToken(),
					   new ApiCallback<PaymentMethodsResponse>() {

				   @Override public void onSuccess(PaymentMethodsResponse paymentMethodsResponse, Response response2) {
						BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK, 100));
						// Cards reach onCreditCardsReceived through the bus, which fills the form
						// if the selected card is among them.
						BusProvider.getInstance().post(new CreditCardReceivedEvent(paymentMethodsResponse.paymentMethods.getCreditCards()));
					}

				   @Override public void onFailure(PaymentMethodsResponse paymentMethodsResponse, RetrofitError retrofitError) {
						showErrorCrouton(paymentMethodsResponse, R.string.api_standard_error);
						BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK, 100));
						BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
					}
				});
			}
		});
	}

   /**
    * False until both the list and the address exist. A non-null choice is new unless its code
    * equals the retained one; reselecting the address's own country returns false, so no event
    * fires.
    */
   private boolean isCountryNewSelection(CountriesResponse.Country newSelection){
      boolean isCountryNewSelection = true;
      if(countriesPayload == null || address == null){
         isCountryNewSelection = false;
      } else {
         if(newSelection != null){
            if(newSelection.getCode().equals(address.country)){
               isCountryNewSelection = false;
            }
         } else {
            // no country selected: only a new selection if the address still has a country
            if(StringHelper.isNullOrEmpty(address.country)){
               isCountryNewSelection = false;
            }
         }
      }

      return isCountryNewSelection;
   }

   /**
    * Same rules as isCountryNewSelection(), applied to the state code.
    */
   private boolean isStateNewSelection(CountriesResponse.State newSelection){
      boolean isStateNewSelection = true;
      if(countriesPayload == null || address == null){
         isStateNewSelection = false;
      } else {
         if(newSelection != null){
            if(newSelection.getCode().equals(address.state)){
               isStateNewSelection = false;
            }
         } else {
            // no state selected: only a new selection if the address still has a state
            if(StringHelper.isNullOrEmpty(address.state)){
               isStateNewSelection = false;
            }
         }
      }

      return isStateNewSelection;
   }
}
