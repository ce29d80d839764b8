package com.oblelio.android.api;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.params.AddToCartParams;
import com.oblelio.android.api.params.CheckoutParams;
import com.oblelio.android.api.params.ClientTokenParams;
import com.oblelio.android.api.params.CreditCardParams;
import com.oblelio.android.api.params.EditUserParams;
import com.oblelio.android.api.params.EventTrackingParams;
import com.oblelio.android.api.params.FacebookParams;
import com.oblelio.android.api.params.GiftCardParams;
import com.oblelio.android.api.params.GoogleParams;
import com.oblelio.android.api.params.GoogleWalletCheckoutParams;
import com.oblelio.android.api.params.InvalidateTokenParams;
import com.oblelio.android.api.params.MakePrimaryParams;
import com.oblelio.android.api.params.PayPalCancelParams;
import com.oblelio.android.api.params.PayPalParams;
import com.oblelio.android.api.params.PayPalReturnParams;
import com.oblelio.android.api.params.PaymentMethodParams;
import com.oblelio.android.api.params.RemoveFromCartParams;
import com.oblelio.android.api.params.ResetPasswordParams;
import com.oblelio.android.api.params.ShippingAddressParams;
import com.oblelio.android.api.params.ShippingMethodParams;
import com.oblelio.android.api.params.SignUpParams;
import com.oblelio.android.api.params.ThrillistSubscriptionsParams;
import com.oblelio.android.api.params.UserAuthParams;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.api.responses.AddCreditCardResponse;
import com.oblelio.android.api.responses.Balance;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.CheckoutResponse;
import com.oblelio.android.api.responses.ForgotPassword;
import com.oblelio.android.api.responses.FullCartResponse;
import com.oblelio.android.api.responses.ListOfOrders;
import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.PayPalCancelResponse;
import com.oblelio.android.api.responses.PayPalCheckoutResponse;
import com.oblelio.android.api.responses.PayPalReturnResponse;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.api.responses.RedeemGiftCard;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.api.responses.ShippingMethodsResponse;
import com.oblelio.android.api.responses.SingleOrder;
import com.oblelio.android.api.responses.TokenResponse;
import com.oblelio.android.api.responses.UserInfoResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Account, cart and checkout calls. Most pass the user token as the oauth_token query parameter;
 * the rest carry it in their body params. Some paths are shared. getUserToken and getClientToken
 * both post to oauth/token and differ only by body type. editShippingAddress and
 * makeShippingAddressPrimary both post to the same edit path. Both purchase overloads post to
 * checkout. Query names differ between endpoints: fetchCart sends addressId while fetchFullCart
 * sends address_id. Copy names per endpoint rather than sharing them.
 */
public interface ObleLioSecureApi {
    /**
     * Interface fields are static and final, so this is computed once when the interface is first
     * initialised. DEBUG_API_SERVER must be set before then, or the fixed host is used for the
     * rest of the process. The scheme is always https, whichever host is chosen.
     */
    String API_URL = "https://" + (JTApp.DEBUG_API_SERVER != null ?
            JTApp.DEBUG_API_SERVER : "android.shop.example");

    /**
     * Shows current shopping cart information.
     * @param auth   user authentication token
     * @param cb     callback
     */
    @GET("/services/v1/cart")
    void fetchCart(@Query("oauth_token") String auth, @Query("payment_method_type") String paymentType,
            ApiCallback<CartResponse> cb);

    /**
     * Shows current shopping cart information.
     * @param auth   user authentication token
     * @param cb     callback
     */
    @GET("/services/v1/cart")
    void fetchCart(@Query("oauth_token") String auth,
            @Query("addressId") String addressId,
            @Query("shipping_method") String shippingType,
            @Query("payment_method_type") String paymentType,
            ApiCallback<CartResponse> cb);

    /**
     * Get pricing and other information for items in cart.
     * @param auth
     * @param addressId
     * @param shippingType
     * @param paymentId
     * @param paymentType
     * @param callback
     */
    @GET("/services/v1/cart/full")
    void fetchFullCart(@Query("oauth_token") String auth, @Query("address_id") String addressId,
            @Query("shipping_method") String shippingType, @Query("payment_method_id") String paymentId,
            @Query("payment_method_type") String paymentType, ApiCallback<FullCartResponse> callback);

    /**
     * Remove products from the shopping cart.
     * @param params a RemoveFromCartParams object identifying what to remove
     */
    @POST("/services/v1/cart/remove")
    CartResponse removeFromCart(@Body RemoveFromCartParams params);

    /**
     * Same path as the blocking overload above. This one returns immediately, so it can be called
     * from the main thread, and the result arrives through the callback.
     */
    @POST("/services/v1/cart/remove")
    void removeFromCart(@Body RemoveFromCartParams params, ApiCallback<CartResponse> callback);

    /**
     * Only an asynchronous form exists for adding. There is no blocking counterpart as there is
     * for removal.
     */
    @POST("/services/v1/cart/add")
    void addToCart(@Body AddToCartParams params, ApiCallback<CartResponse> callback);

    /**
     * Get the list of credit cards associated with a user.
     * @param auth user authentication token
     * @param cb callback
     */
    @GET("/services/v1/payment_methods")
    void getCreditCards(@Query("oauth_token") String auth, ApiCallback<PaymentMethodsResponse> cb);

    /**
     * Remove a credit card from the system.
     * @param params the parameters object
     * @param cb callback
     */
    @POST("/services/v1/payment_methods/remove")
    void removeCreditCard(@Body PaymentMethodParams params, ApiCallback<BaseResponse> cb);

    /**
     * Mark a specified (stored) credit card as the primary credit card.
     */
    @POST("/services/v1/payment_methods/primary")
    void makeCreditCardPrimary(@Body PaymentMethodParams params, ApiCallback<PaymentMethodsResponse> cb);

    /**
     * Validate the user and assign refresh and access tokens.
     * @param params parameters object
     * @param callback callback
     */
    @POST("/services/v1/oauth/token")
    void getUserToken(@Body UserTokenParams params, Callback<TokenResponse> callback);

    /**
     * Get a client token.
     * @param params parameters object
     * @param callback callback
     */
    @POST("/services/v1/oauth/token")
    void getClientToken(@Body ClientTokenParams params, Callback<TokenResponse> callback);

    /**
     * Invalidates a token (access or refresh).
     * @param params parameters object
     * @param callback callback
     */
    @POST("/services/v1/oauth/token/invalidate")
    void invalidateToken(@Body InvalidateTokenParams params, ApiCallback<BaseResponse> callback);

    /**
     * Get the shipping address list of a user.
     * @param auth user authentication token
     * @param cb callback
     */
    @GET("/services/v1/shipping")
    void getShippingAddresses(@Query("oauth_token") String auth, ApiCallback<ListOfShippingAddresses> cb);

    /**
     * Add a new shipping address to the user's shipping address list.
     * @param params the parameters object
     * @param callback callback
     */
    @POST("/services/v1/shipping")
    void addShippingAddress(@Body ShippingAddressParams params, ApiCallback<ShippingAddress> callback);

    /**
     * Update a shipping address of a user.
     * @param params the parameters object representing the shipping address we want to update
     * @param id     the ID of the shipping address to update
     * @param callback callback
     */
    @POST("/services/v1/shipping/{id}/edit")
    void editShippingAddress(@Body ShippingAddressParams params, @Path("id") long id, ApiCallback<ShippingAddress> callback);

    /**
     * Removes a shipping address from a user.
     * @param params user authentication parameters
     * @param id     the ID of the shipping address to remove
     * @param callback callback
     */
    @POST("/services/v1/shipping/{id}/remove")
    void removeShippingAddress(@Body UserAuthParams params, @Path("id") long id, ApiCallback<BaseResponse> callback);

    /**
     * Sets a shipping address as primary.
     * @param id     the ID of the shipping address to make primary
     * @param params the parameters object representing the shipping address we want to update
     */
    @POST("/services/v1/shipping/{id}/edit")
    void makeShippingAddressPrimary(@Body MakePrimaryParams params, @Path("id") long id, ApiCallback<ShippingAddress> callback);

    /**
     * Lists available shipping methods for a given address, etc.
     */
    @POST("/services/v1/shipping_methods")
    void fetchShippingMethods(@Body ShippingMethodParams parms, ApiCallback<ShippingMethodsResponse> cb);

    /**
     * Lists past orders.
     */
    @GET("/services/v1/orders?include_summary=1")
    void getOrderHistory(@Query("oauth_token") String auth, ApiCallback<ListOfOrders> cb);

    /**
     * Get details of a single order including shipping and tracking information.
     */
    @GET("/services/v1/orders/{id}?include_summary=1")
    void getSingleOrderHistory(@Path("id") long orderId, @Query("oauth_token") String auth,
            ApiCallback<SingleOrder> cb);

    /**
     * Processes payments for items in the user's shopping cart.
     * @param params parameters object
     * @param cb callback
     */
    @POST("/services/v1/checkout")
    void purchase(@Body CheckoutParams params, ApiCallback<CheckoutResponse> cb);

    /**
     * Processes payments for items in the user's shopping cart when GoogleWallet is the payment type.
     * @param params parameters object
     * @param cb callback
     */
    @POST("/services/v1/checkout")
    void purchase(@Body GoogleWalletCheckoutParams params, ApiCallback<CheckoutResponse> cb);

    /**
     * Sets up the parameters for an Express PayPal Checkout.
     * @param params payment params
     * @param callback callback
     */
    @POST("/services/v1/paypal/ec/set")
    void paypalExpressCheckout(@Body PayPalParams params, ApiCallback<PayPalCheckoutResponse> callback);

    /**
     * Cancels an Express PayPal Checkout.
     * @param params payment params
     * @param callback callback
     */
    @POST("/services/v1/paypal/ec/cancel")
    void paypalCancel(@Body PayPalCancelParams params, ApiCallback<PayPalCancelResponse> callback);

    /**
     * Completes an Express PayPal Checkout.
     * @param params payment params
     * @param callback callback
     */
    @POST("/services/v1/paypal/ec/return")
    void paypalReturn(@Body PayPalReturnParams params, ApiCallback<PayPalReturnResponse> callback);

    /**
     * Lists the current user's information.
     */
    @GET("/services/v1/users")
    void getUserInfo(@Query("oauth_token") String auth, Callback<UserInfoResponse> callback);

    /**
     * A Retrofit boolean query value is sent as the text true or false. The overload above leaves
     * both flags out of the URL, so the server's own defaults apply there.
     */
    @GET("/services/v1/users")
    void getUserInfo(@Query("oauth_token") String auth,
                     @Query("include_admin") boolean includeAdmin,
                     @Query("include_order_info") boolean includeOrderInfo,
                     Callback<UserInfoResponse> callback);

    /**
     * Signs up a new user and returns the user's data.
     */
    @POST("/services/v1/users")
    void signUp(@Body SignUpParams params, Callback<UserInfoResponse> callback);

    /**
     * Connects a GooglePlus account to the logged in one
	 */
    @POST("/services/v1/users/connect")
    void connectGoogleAccount(@Body GoogleParams params, ApiCallback<UserInfoResponse> callback);

    /**
     * Disconnects a Google account from the logged in one.
     */
    @POST("/services/v1/users/disconnect")
    void disconnectGoogleAccount(@Body GoogleParams params, ApiCallback<UserInfoResponse> callback);

    /**
     * Registers the user on the system based on the parameters sent to the server.
     */
    @POST("/services/v1/users/facebook/signup")
    void signupWithFacebook(@Body FacebookParams params, ApiCallback<UserInfoResponse> callback);

    /**
     * Connects a facebook account to a user.
     */
    @POST("/services/v1/users/facebook/connect")
    void connectFacebookAccount(@Body FacebookParams params, ApiCallback<UserInfoResponse> callback);

    /**
     * Disconnects a facebook account from the logged in one.
     */
    @POST("/services/v1/users/facebook/disconnect")
    void disconnectFacebookAccount(@Body FacebookParams params, ApiCallback<UserInfoResponse> callback);

    /**
     * Edits a user's parameters.
     */
    @POST("/services/v1/users/edit")
    void editUser(@Body EditUserParams params, ApiCallback<UserInfoResponse> callback);

    /**
     * Adds a credit card to the user's credit card list.
     */
    @POST("/services/v1/credit_cards")
    void addCreditCard(@Body CreditCardParams params, ApiCallback<AddCreditCardResponse> callback);

    /**
     * Redeem a gift card to the user's account.
     */
    @POST("/services/v1/gift_cards/redeem")
    void redeemGiftCard(@Body GiftCardParams params, ApiCallback<RedeemGiftCard> callback);

    /**
     * Get the credit balance applied to a user's account.
     */
    @GET("/services/v1/users/balance")
    void getUserBalance(@Query("oauth_token") String auth, ApiCallback<Balance> callback);

    /**
     * Ask for the reset of a user's password.
     */
    @POST("/services/v1/users/password_reset")
    void resetPassword(@Body ResetPasswordParams params, ApiCallback<ForgotPassword> callback);

    /**
     * Tracking posts through this secure interface, so it goes to the same API_URL host as
     * checkout calls. The reply is read only as BaseResponse.
     */
    @POST("/services/v1/eventTracking")
    void trackEvent(@Body EventTrackingParams params, ApiCallback<BaseResponse> callback);

    /**
     * Edit the user's thrillist subscription.
     */
    @POST("/services/v1/thrillist/editions/subscribe")
    void editThrillistSubscriptions(@Body ThrillistSubscriptionsParams params, ApiCallback<BaseResponse> callback);
}
