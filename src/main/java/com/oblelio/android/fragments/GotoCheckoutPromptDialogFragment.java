/*
 * Dialog over the product detail screen that asks whether to go to checkout, optionally with a
 * Google buy button. It reports the choice as a GotoCheckoutPromptDialogEvent on the bus. It
 * borrows the activity's add-to-cart AdView, places it in its own container, reveals the container
 * once the ad has loaded, and detaches it in onStop. Options given to newInstance travel in the
 * arguments bundle and are read back in onCreate.
 */
package com.oblelio.android.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.gms.ads.AdView;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.events.AdLoadedEvent;
import com.oblelio.android.events.GotoCheckoutPromptDialogEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.views.CustomButton;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

public class GotoCheckoutPromptDialogFragment extends ConfirmationDialogFragment {
  private static final String TAG = GotoCheckoutPromptDialogFragment.class.getSimpleName();
  @InjectView(R.id.text_view_dialog_confirmation_title) CustomTextView textDialogTitle;
  @InjectView(R.id.button_dialog_ok) CustomButton buttonOk;
  @InjectView(R.id.button_dialog_cancel) CustomButton buttonCancel;
  @InjectView(R.id.button_buy_with_google) ImageButton buttonBuyWithGoogle;
  @InjectView(R.id.linearLayoutGoogleConfirmButton) LinearLayout linearLayoutGoogleConfirmButton;
  private boolean hideGoogleWallet = false;

  // ad fields
  protected AdView adView;
  protected static final String PRODUCT_ID = "productID";
  protected long productId;

  /**
   * Resolves the title resource through the application's resources and delegates to the String
   * overload.
   */
  public static GotoCheckoutPromptDialogFragment newInstance(int titleResId, int id, int eventCode,
      boolean hideGoogleWallet, long productId) {
    Resources res = JTApp.getInstance().getResources();
    return newInstance(res.getString(titleResId), id, eventCode, hideGoogleWallet, productId);
  }

  /**
   * Shortest form: the Google buy option is hidden and the product id is 0.
   */
  public static GotoCheckoutPromptDialogFragment newInstance(int titleResId, int id, int eventCode) {
    return newInstance(titleResId, id, eventCode, true, 0);
  }

  public static GotoCheckoutPromptDialogFragment newInstance(String title, int id, int eventCode,
      boolean hideGoogleWallet, long productId) {
    GotoCheckoutPromptDialogFragment fragment = new GotoCheckoutPromptDialogFragment();

    Bundle args = new Bundle();
    args.putString("title", title);
    // The message is always empty. The int id is stored as a long, which postConfirmationEvent
    // reads back with getLong.
    args.putString("message", "");
    args.putLong("id", id);
    args.putInt("eventCode", eventCode);
    args.putLong(PRODUCT_ID, productId);
    args.putBoolean("hideGoogleWallet", hideGoogleWallet);
    fragment.setArguments(args);

    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      hideGoogleWallet = getArguments().getBoolean("hideGoogleWallet", false);
      productId = getArguments().getLong(PRODUCT_ID);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_dialog_gotocart_prompt, container, false);

    // put the ad view on here
    setupAdView(v);

    getDialog().setCanceledOnTouchOutside(true);
    ButterKnife.inject(this, v);

    // Only when the Google option is hidden is the layout holding the Google confirm button set to
    // GONE.
    if (hideGoogleWallet) {
      buttonBuyWithGoogle.setVisibility(!hideGoogleWallet ? View.GONE : View.VISIBLE);
      linearLayoutGoogleConfirmButton.setVisibility(View.GONE);
    }

    textDialogTitle.setText(getArguments().getString("title"));

    return v;
  }

  /**
   * The AdView belongs to the activity and is reused across dialogs; here it is moved into this
   * dialog's container at match-parent size. If the activity already saw it load, the container is
   * shown at once; otherwise onAdLoadedReceived shows it later.
   */
  public void setupAdView(View view) {
    ProductDetailActivity productDetailActivity = (ProductDetailActivity) getActivity();

    adView = productDetailActivity.addCartAdView;

    if (adView != null) {
      RelativeLayout adViewContainer = (RelativeLayout) view.findViewById(R.id.adViewContainer);
      RelativeLayout.LayoutParams adViewLayoutParams =
          new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT);
      adView.setLayoutParams(adViewLayoutParams);

      adViewContainer.addView(adView);

      if (productDetailActivity.isAddCartAdViewLoaded) {
        adViewContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  @Subscribe
  public void onAdLoadedReceived(AdLoadedEvent event) {
    // Load events from other ad units are ignored; only the add-to-cart unit reveals the
    // container.
    if (event.adUnitId.equals(getString(R.string.ad_id_add_to_cart))) {
      RelativeLayout adViewContainer = (RelativeLayout) getView().findViewById(R.id.adViewContainer);
      adViewContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onStop() {
    super.onStop();

    // A view can have only one parent, so the shared AdView is detached here so the next dialog's
    // container can add it.
    removeAdView();
  }

  public void removeAdView() {
    RelativeLayout adViewContainer = (RelativeLayout) getView().findViewById(R.id.adViewContainer);
    adViewContainer.removeView(adView);
  }

  /**
   * Posts the choice with the id from the arguments and the given event code, then closes the
   * dialog.
   */
  protected void postConfirmationEvent(boolean confirmed, GotoCheckoutPromptDialogEvent.EventCode eventCode) {
    BusProvider.getInstance().post(new GotoCheckoutPromptDialogEvent(confirmed, getArguments().getLong("id"), eventCode));
    dismiss();
  }

  @OnClick(R.id.button_dialog_cancel) public void onButtonCancelClick() {
    postConfirmationEvent(false);
  }

  @OnClick(R.id.button_dialog_ok) public void onButtonOkClick() {
    postConfirmationEvent(true, GotoCheckoutPromptDialogEvent.EventCode.RESULT_GOTO_CHECKOUT);
  }

  @Optional @OnClick(R.id.button_buy_with_google) public void onButtonBuyWithGoogleClick() {
    postConfirmationEvent(true, GotoCheckoutPromptDialogEvent.EventCode.RESULT_BUY_WITH_GOOGLE);
  }
}
