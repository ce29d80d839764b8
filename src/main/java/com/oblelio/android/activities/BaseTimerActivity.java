/*
 * Adds a cart countdown to the action bar for funnel screens built on the sales-funnel base. The
 * expiry deadline comes from intent extras, which addTimerExtras writes when starting the next
 * screen, or from saved state. It goes through setExpiryTime, which stops the timer for the
 * unknown or expired values, or starts a repeating one-second ValueAnimator whose repeat callback
 * redraws the label and schedules the expiry alarm. The animator is ended in onPause and restarted
 * in onResume while time remains. fetchCart is a visible variant of the base fetch: it shows the
 * spinner, saves the items, broadcasts the cart, and reports failures to the user.
 */
package com.oblelio.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.api.responses.ShippingMethod;
import com.oblelio.android.events.CartUpdatedEvent;
import com.oblelio.android.events.PullToRefreshCompletedEvent;
import com.oblelio.android.events.ShippingAddressesReceivedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.SaveCartItemsTask;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base class for activities that show the cart timer in the action bar
 */
public abstract class BaseTimerActivity extends BaseSalesFunnelActivity implements
        Animator.AnimatorListener {

    /**
     * The same action is used by getCartExpiryPendingIntent, so the alarm broadcast and any
     * receiver agree on it.
     */
    public static final String ACTION_CART_TIMER_EXPIRED = "com.oblelio.android.action.cart_timer_expired";
    public static final int REQUEST_CODE_CART_TIMER_EXPIRED = 0;
    /**
     * Sentinels stored in expiryTime: -1 means expired and -2 means unknown. Any other value is a
     * deadline in epoch milliseconds.
     */
    public static final long EXPIRY_TIME_EXPIRED = -1;
    public static final long EXPIRY_TIME_UNKNOWN = -2;

    protected static final String KEY_CART = "cart";
    private static final String KEY_EXPIRY_TIME = "expiry_time";

    /**
     * Option indices for subclasses. NUM_OPTIONS counts the three consecutive ones; the gift card
     * index lies outside that range.
     */
    protected static final int OPTION_CREDIT_CARD = 0;
    protected static final int OPTION_SHIPPING_ADDRESS = 1;
    protected static final int OPTION_SHIPPING_METHOD = 2;
    protected static final int OPTION_GIFT_CARD = 10;
    protected static final int NUM_OPTIONS = 3;

    /**
     * Passed to showCrouton with the expired-cart message when setExpiryTime sees the transition
     * to expired.
     */
    protected static final int REQUEST_CODE_EXPIRED_CART_CROUTON = 100;

    protected ShippingMethod shippingMethods[];
    protected List<ShippingAddress.Address> addressList;
    protected ShippingAddress.Address shippingAddresses[];

    private ProgressBar progressLoading;
    /**
     * Stays unknown unless onCreate finds a value in the extras or the saved state.
     */
    protected long expiryTime = EXPIRY_TIME_UNKNOWN;

    private ValueAnimator animator;

    /**
     * Derived classes must implement this abstract method rather than
     * overriding {@code onCreate(Bundle)} directly.
     * <p>
     * The base implementation of {@code onCreate(Bundle)} in this class does the following:
     * <ol>
     * <li>Call {@code super.onCreate(Bundle)}</li>
     * <li>Set the loading spinner to not visible</li>
     * <li>Call this {@code handleSetContentView(Bundle)} method. If additional allocations are needed
     * they can be implemented here.</li>
     * <li>Retrieve {@code Intent} object from the activity (this is the intent that was
     * used to start it)</li>
     * <li>Extract the timer info from the intent's extras</li>
     * <li>Setting up the action bar to include a timer</li>
     * <li>Initializing the timer with the expiry time retrieved </li>
     * </ol>
     */
    protected abstract void handleSetContentView(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the parent version because this class's override only touches progressLoading,
        // which is not inflated until addActionBarTimer.
        super.setLoadingSpinnerVisible(false);

        handleSetContentView(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }

        // Intent extras take precedence over saved state. With neither source, expiryTime keeps
        // the unknown value and the label stays hidden.
        if (bundle != null && bundle.containsKey(KEY_EXPIRY_TIME)) {
            expiryTime = bundle.getLong(KEY_EXPIRY_TIME, EXPIRY_TIME_UNKNOWN);
        } else if (savedInstanceState != null) {
            expiryTime = savedInstanceState.getLong(KEY_EXPIRY_TIME, EXPIRY_TIME_UNKNOWN);
        }

        // Must run before setExpiryTime, which writes to txtTimeRem through updateTimerLabel and
        // refreshTimerLabelVisibility.
        addActionBarTimer();
        setExpiryTime(expiryTime);
    }

    private void addActionBarTimer() {
        // Inflated without a parent and assigned to the base field, so updateCartCount in the
        // parent class also controls this label.
        View viewTimer = LayoutInflater.from(this).inflate(R.layout.view_cart_timer, null);
        txtTimeRem = (TextView) viewTimer.findViewById(R.id.txtTimeRem);
        progressLoading = (ProgressBar) viewTimer.findViewById(R.id.progressLoading);
        refreshTimerLabelVisibility();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(viewTimer);
    }

    protected void refreshTimerLabelVisibility() {
        // Only the unknown value hides the label; an expired cart still shows it, reading zero.
        txtTimeRem.setVisibility(expiryTime == EXPIRY_TIME_UNKNOWN ? View.GONE : View.VISIBLE);
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        updateCartCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        long now = new Date().getTime();
        // A null animator means ticking was stopped for an unknown, expired or zero countdown, so
        // nothing restarts. The negative sentinels also fail the now <= expiryTime test.
        if (animator != null && now <= expiryTime) {
            updateTimerLabel();
            refreshTimerLabelVisibility();
            if (animator != null) {
                animator.start();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key onCreate reads back, so a recreated activity resumes the same
        // deadline.
        outState.putSerializable(KEY_CART, cart);
        outState.putLong(KEY_EXPIRY_TIME, expiryTime);
    }

    /**
     * Carries the current deadline to the next activity so its timer continues from the same
     * moment.
     */
    protected Intent addTimerExtras(Intent intent) {
        if (intent != null) {
            intent.putExtra(BaseTimerActivity.KEY_EXPIRY_TIME, expiryTime);
        }
        return intent;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (animator != null) {
            // end() stops the repeats while paused; onResume restarts the same animator if the
            // deadline has not passed.
            animator.end();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAnimator();
    }

    @Override
    public void setLoadingSpinnerVisible(boolean isVisible) {
        // Affects only the timer's spinner, and does nothing before addActionBarTimer has inflated
        // it.
        if (progressLoading != null) {
            progressLoading.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void fetchCart() {
        fetchCart(null, null);
    }

    protected void fetchCart(final String addressId, final String shippingMethod) {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                // The spinner is shown before the request; only the failure path below posts a
                // hide event.
                BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
                String userAccessToken = User.getInstance().getUserAccessToken();

                ApiCallback<CartResponse> callback = new ApiCallback<CartResponse>() {
                    @Override
                    public void onSuccess(CartResponse apiResponse, Response response) {
                        Cart cart = apiResponse.cart;
                        cart.shippingExclusions = apiResponse.shippingExclusions;
                        // The items are saved in a background task, then the cart is broadcast so
                        // onCartUpdated refreshes the stored info, alarm and label.
                        new SaveCartItemsTask().execute(cart);
                        BusProvider.getInstance().post(new CartUpdatedEvent(cart));
                    }

                    @Override
                    public void onFailure(CartResponse apiResponse, RetrofitError re) {
                        // A failure shows the error and posts events that hide the spinner and end
                        // any pull-to-refresh.
                        showErrorCrouton(apiResponse);
                        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
                        BusProvider.getInstance().post(new PullToRefreshCompletedEvent());
                    }
                };

                if (shippingMethod == null) {
                    getSecureApi().fetchCart(userAccessToken, getPaymentMethodType(), callback);
                } else {
                    getSecureApi().fetchCart(
                            userAccessToken, addressId, shippingMethod,
                            getPaymentMethodType(), callback);
                }
            }
        });
    }

    private Animator createAnimator() {
        if (animator == null) {
            // The animated values are unused; only the repeat callbacks matter, one per one-second
            // cycle. setFrameDelay is static and affects every ValueAnimator in the process.
            animator = ValueAnimator.ofInt(0, 1);
            animator.setDuration(1000);
            ValueAnimator.setFrameDelay(1000); // Combine with duration to make it update once per second
            animator.setRepeatCount(ValueAnimator.INFINITE);

            animator.addListener(this);
        }
        return animator;
    }

    private void destroyAnimator() {
        if (animator != null) {
            // The listener is removed before end() so no further callbacks reach this activity;
            // clearing the field tells onResume that no timer is running.
            animator.removeListener(this);
            animator.end();
            animator = null;
        }
    }

    protected void setExpiryTime(long newExpiryTime) {
        if (newExpiryTime == EXPIRY_TIME_UNKNOWN) {
            expiryTime = newExpiryTime;
            scheduleCartExpiryAlarm(expiryTime);
            destroyAnimator();
            refreshTimerLabelVisibility();
        } else {
            // The expired message is shown only on the transition into expired, so repeated calls
            // with -1 do not show it again.
            if (newExpiryTime == EXPIRY_TIME_EXPIRED && expiryTime != EXPIRY_TIME_EXPIRED) {
                showCrouton(R.string.cart_timer_expired, CroutonHelper.STYLE_ERROR_PERM,
                        REQUEST_CODE_EXPIRED_CART_CROUTON);
            }
            expiryTime = newExpiryTime;
            updateTimerLabel();
            refreshTimerLabelVisibility();
            // An expired cart stops the ticking and leaves the alarm alone. A future deadline
            // starts the ticks and schedules the alarm.
            if (expiryTime == EXPIRY_TIME_EXPIRED) {
                destroyAnimator();
            } else {
                createAnimator();
                animator.start();
                scheduleCartExpiryAlarm(expiryTime);
            }
        }
    }

    private void updateTimerLabel() {
        // Stays zero for an expired cart, so the check at the end destroys the animator.
        long secondsRemaining = 0l;
        if (expiryTime == EXPIRY_TIME_EXPIRED) {
            txtTimeRem.setText(getString(R.string.cart_time_remaining, 0, "00"));
        } else {
            long timeOffset = 0;
            // The cart's offset is subtracted from the device clock before the remaining time is
            // computed; without a cart no offset is applied.
            if (!CartHelper.isCartNull(cart)) {
                timeOffset = cart.getTimeOffset();
            }
            long nowTime = new Date().getTime() - timeOffset;
            // Example: a deadline 125,400 ms ahead gives 125 seconds, shown as 2 minutes and "05".
            // A passed deadline clamps to 0.
            secondsRemaining =
                    (int) Math.max((expiryTime - nowTime) / DateUtils.SECOND_IN_MILLIS, 0l);
            int minRemain = (int) (secondsRemaining / 60);
            int secRemain = (int) (secondsRemaining % 60);
            txtTimeRem.setText(getString(R.string.cart_time_remaining, minRemain,
                    StringHelper.makeTwoDigits(secRemain)));
        }
        // At zero the ticking stops with the label at 0:00. expiryTime itself is not switched to
        // the expired value here.
        if (secondsRemaining <= 0) {
            destroyAnimator();
        }
    }

    protected void fetchShippingAddresses() {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().getShippingAddresses(
                        User.getInstance().getUserAccessToken(),
                        new ApiCallback<ListOfShippingAddresses>() {
                            @Override
                            public void onSuccess(ListOfShippingAddresses apiResponse,
                                                  Response response) {
                                // Only non-empty address lists are posted; empty results and
                                // failures produce no event.
                                if (apiResponse.addressList != null && apiResponse.addressList.size() >= 1) {
                                    ListOfShippingAddresses addressList = new ListOfShippingAddresses();
                                    addressList.setAddresses(apiResponse.addressList);
                                    BusProvider.getInstance().post(new ShippingAddressesReceivedEvent(addressList));
                                }
                            }

                            @Override
                            public void onFailure(ListOfShippingAddresses apiResponse,
                                                  RetrofitError re) {
                            }
                        });
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Each repeat marks one second, so the label is recomputed from the clock rather than
        // counted down.
        updateTimerLabel();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
