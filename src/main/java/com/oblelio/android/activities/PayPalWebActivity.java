/*
 * Runs a PayPal Express Checkout flow inside a WebView and reports the outcome to the starting
 * activity as a result code. onCreate reads the shipping extras and asks the secure API for a
 * redirect URL, which is then loaded in the WebView. When navigation reaches the return path, the
 * token parameters go to the server, and then the payment methods are fetched to confirm the link.
 * Success or failure is posted as a PayPalAddedEvent. onPayPalAdded receives it only while the
 * activity is resumed, tracks analytics and finishes. The cancel path sets RESULT_CANCELED and
 * finishes directly.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.PayPalCancelParams;
import com.oblelio.android.api.params.PayPalParams;
import com.oblelio.android.api.params.PayPalReturnParams;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.PayPalCancelResponse;
import com.oblelio.android.api.responses.PayPalCheckoutResponse;
import com.oblelio.android.api.responses.PayPalReturnResponse;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.events.PayPalAddedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.RequestHelper;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PayPalWebActivity extends BaseObleLioActivity {

  private WebView webView;
  private String shippingAddressId;
  private String shippingMethod;
  public static final String KEY_CHECKOUT_MODE = "checkout_mode";
  public static final String KEY_SHIPPING_ADDRESS_ID = "shipping_address_id";
  public static final String KEY_SHIPPING_METHOD = "shipping_method";
  /**
   * Only chooses the analytics category in onPayPalAdded: checkout when true, billing info
   * otherwise.
   */
  public boolean isCheckoutMode = false;

  /**
   * Result codes handed back to the starting activity; RESULT_PAYPAL_SUCCESS is set in
   * getCreditCards and RESULT_PAYPAL_FAILURE in onPayPalAdded.
   */
  public static final int RESULT_PAYPAL_SUCCESS = 3002;
  public static final int RESULT_PAYPAL_FAILURE = 3003;
  public static final int REQUEST_PAYPAL = 3001;
  private static final String RETURN_URL = "/paypal/ec/return";
  private static final String CANCEL_URL = "/paypal/ec/cancel";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The checkout pages run inside this WebView, so it must keep their cookies and run their
    // JavaScript.
    CookieManager.getInstance().setAcceptCookie(true);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    // Both shouldOverrideUrlLoading and onPageStarted watch for the return and cancel paths, so a
    // URL seen by both hooks is processed by each of them.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean canInterceptURL = false;
        if (url.contains(RETURN_URL)) {
          canInterceptURL = true;
          processPayPalReturn(url);
        } else if (url.contains(CANCEL_URL)) {
          canInterceptURL = true;
          processPayPalCancel(url);
        }

        // True tells the WebView the app has taken the URL and it must not load it; false lets
        // ordinary PayPal navigation continue.
        return canInterceptURL;
      }

      @Override
      public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        if (url.contains(RETURN_URL)) {
          // Loading is halted so the server page behind the return path is never shown; its query
          // parameters are sent through the API instead.
          webView.stopLoading();
          processPayPalReturn(url);
        } else if (url.contains(CANCEL_URL)) {
          webView.stopLoading();
          processPayPalCancel(url);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Every finished page hides the spinner that the request methods show.
        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
      }
    });
    // Without extras the shipping fields stay null and isCheckoutMode stays false; the nulls are
    // passed into PayPalParams as they are.
    final Intent intent = getIntent();
    if (intent != null) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        shippingAddressId = extras.getString(KEY_SHIPPING_ADDRESS_ID);
        shippingMethod = extras.getString(KEY_SHIPPING_METHOD);
        isCheckoutMode = extras.getBoolean(KEY_CHECKOUT_MODE);
      }
    }
    getPayPalURL();
  }

  @Override
  public String getScreenType() {
    return getString(R.string.custom_dimen_type_paypal);
  }

  @Override
  public void onResume() {
    super.onResume();
    BusProvider.getInstance().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  /**
   * Asks the server for a checkout redirect for the chosen shipping address and method, and loads
   * it in the WebView.
   */
  private void getPayPalURL() {
    final PayPalParams payPalParams = new PayPalParams();
    payPalParams.shippingAddressId = shippingAddressId;
    payPalParams.shippingMethod = shippingMethod;
    RequestHelper.doUserRequest(new Runnable() {
      @Override
      public void run() {
        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
        getSecureApi().paypalExpressCheckout(payPalParams, new ApiCallback<PayPalCheckoutResponse>() {
          @Override
          public void onSuccess(PayPalCheckoutResponse payPalCheckoutResponse, Response response) {
            // Each level of the response is checked for null; a gap anywhere is handled the same
            // as a failed request.
            if (payPalCheckoutResponse == null || payPalCheckoutResponse.payPalRedirectResponse == null
                || payPalCheckoutResponse.payPalRedirectResponse.redirect == null) {
              showErrorCrouton(payPalCheckoutResponse);
              BusProvider.getInstance().post(new PayPalAddedEvent(false));
            } else {
              webView.loadUrl(payPalCheckoutResponse.payPalRedirectResponse.redirect);
            }
          }

          @Override
          public void onFailure(PayPalCheckoutResponse payPalCheckoutResponse, RetrofitError retrofitError) {
            showErrorCrouton(payPalCheckoutResponse);
            BusProvider.getInstance().post(new PayPalAddedEvent(false));
          }
        });
      }
    });
  }

  /**
   * Copies four query parameters from the return URL, and any that are absent stay null. For
   * example, ".../paypal/ec/return?token=T&next=N" gives token "T" and next "N", with
   * billingAgreement and ppt null.
   */
  private void processPayPalReturn(String url) {
    final PayPalReturnParams payPalReturnParams = new PayPalReturnParams();
    Uri uri = Uri.parse(url);
    payPalReturnParams.billingAgreement = uri.getQueryParameter("billing_agreement");
    payPalReturnParams.next = uri.getQueryParameter("next");
    payPalReturnParams.ppt = uri.getQueryParameter("ppt");
    payPalReturnParams.token = uri.getQueryParameter("token");
    RequestHelper.doUserRequest(new Runnable() {
      @Override
      public void run() {
        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
        getSecureApi().paypalReturn(payPalReturnParams, new ApiCallback<PayPalReturnResponse>() {
          @Override
          public void onSuccess(PayPalReturnResponse payPalReturnResponse, Response response) {
            // A successful return does not end the flow; the payment methods are fetched next to
            // confirm that PayPal was added.
            getCreditCards();
          }

          @Override
          public void onFailure(PayPalReturnResponse payPalReturnResponse, RetrofitError retrofitError) {
            showErrorCrouton(payPalReturnResponse);
            BusProvider.getInstance().post(new PayPalAddedEvent(false));
          }
        });
      }
    });
  }

  /**
   * Sends the cancel URL's next, ppt and token parameters to the server; billing_agreement is not
   * read here.
   */
  private void processPayPalCancel(String url) {
    final PayPalCancelParams payPalCancelParams = new PayPalCancelParams();
    Uri uri = Uri.parse(url);
    payPalCancelParams.next = uri.getQueryParameter("next");
    payPalCancelParams.ppt = uri.getQueryParameter("ppt");
    payPalCancelParams.token = uri.getQueryParameter("token");
    RequestHelper.doUserRequest(new Runnable() {
      @Override
      public void run() {
        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
        getSecureApi().paypalCancel(payPalCancelParams, new ApiCallback<PayPalCancelResponse>() {
          @Override
          public void onSuccess(PayPalCancelResponse payPalCancelResponse, Response response) {
            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
            // A confirmed cancel finishes directly without a PayPalAddedEvent. A failed cancel
            // goes through the event, so it ends with RESULT_PAYPAL_FAILURE.
            setResult(RESULT_CANCELED);
            finish();
          }

          @Override
          public void onFailure(PayPalCancelResponse payPalCancelResponse, RetrofitError retrofitError) {
            showErrorCrouton(payPalCancelResponse);
            BusProvider.getInstance().post(new PayPalAddedEvent(false));
          }
        });
      }
    });
  }

  private void getCreditCards() {
    RequestHelper.doUserRequest(new Runnable() {
      @Override
      public void run() {
        // The payment methods are requested with the current user's access token.
        getSecureApi().getCreditCards(User.getInstance().getUserAccessToken(), new ApiCallback<PaymentMethodsResponse>() {
          @Override
          public void onSuccess(PaymentMethodsResponse apiResponse, Response response) {
            // Success needs at least one entry in the credit card list; an empty or null list
            // posts failure. The PayPal card is attached as "payment_method_result" only when
            // getPayPalCard returns one. The result is set before the event is posted, so the
            // finish() in onPayPalAdded returns it.
            if (apiResponse.paymentMethods.getCreditCards() != null && apiResponse.paymentMethods.getCreditCards().size() > 0) {
              Intent resultData = new Intent();
              ListOfCreditCards.CreditCard creditCard = apiResponse.paymentMethods.getPayPalCard();
              if (creditCard != null) {
                resultData.putExtra("payment_method_result", creditCard);
              }
              setResult(RESULT_PAYPAL_SUCCESS, resultData);
              BusProvider.getInstance().post(new PayPalAddedEvent(true));
            } else {
              BusProvider.getInstance().post(new PayPalAddedEvent(false));
            }
          }

          @Override
          public void onFailure(PaymentMethodsResponse apiResponse, RetrofitError retrofitError) {
            showErrorCrouton(apiResponse, R.string.api_standard_error);
            BusProvider.getInstance().post(new PayPalAddedEvent(false));
          }
        });
      }
    });
  }

  /**
   * Ends every path except a confirmed cancel. It hides the spinner and records analytics under
   * the checkout or billing-info category. On success it finishes with the result already set by
   * getCreditCards; on failure it first sets RESULT_PAYPAL_FAILURE.
   */
  @Subscribe
  public void onPayPalAdded(PayPalAddedEvent event) {
    BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
    int eventResId = R.string.event_billing_info;
    if (isCheckoutMode) {
      eventResId = R.string.event_checkout;
    }
    if (event.isAddedSuccessfully) {
      AnalyticsHelper.trackEvent(this, eventResId, R.string.event_paypal_add, R.string.event_paypal_label_success, null);
      finish();
    } else {
      AnalyticsHelper.trackEvent(this, eventResId, R.string.event_paypal_add, R.string.event_paypal_label_fail, null);
      setResult(RESULT_PAYPAL_FAILURE);
      finish();
    }
  }

}
