/*
 * Builds and runs one tracking request for an event type in the background, filling it from data
 * set beforehand through the chained setters. doInBackground creates the request builder and then,
 * per event type, requires and passes a cart (Purchase), product ids (ViewedProduct, AddToCart,
 * RemoveFromCart) or a user (Identify); any other type sends only the event. A required input left
 * unset throws IllegalStateException inside doInBackground.
 */
package com.oblelio.android.tasks;

import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.User;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.oblelio.android.utils.TriggerMailClient;

public class TriggerMailTrackTask extends ThreadPoolAsyncTask<Void, Void, TriggerMailClient.TrackRequest.Result> {

    private final TriggerMailClient.TrackRequest.Event eventType;

    //conditionally passed fields (depending on eventType)
    private long[] productIds = null;
    /**
     * Only the input matching the event type is read; the others are ignored.
     */
    private Cart cart = null;
    private User user = null;

    //internal builder
    private TriggerMailClient.TrackRequest.Builder requestBuilder;

    /**
     * The event type is fixed here; the setters below must be called before the task runs, since
     * doInBackground reads these fields.
     */
    public TriggerMailTrackTask(TriggerMailClient.TrackRequest.Event eventType) {
        this.eventType = eventType;
    }

    //Builder style
    public TriggerMailTrackTask soleProductId(long productId) { productIds = new long[] { productId }; return this; }
    public TriggerMailTrackTask cart(Cart c) { this.cart = c; return this; }
    public TriggerMailTrackTask user(User u) { this.user = u; return this; }

    @Override
    protected TriggerMailClient.TrackRequest.Result doInBackground(Void ...unusedArguments) {
        // A new request builder is made on each run and filled by the pass methods below.
        requestBuilder = new TriggerMailClient.TrackRequest.Builder(eventType);

        switch(eventType) {
            case Purchase:
                passPurchaseArgs();
                break;

            case ViewedProduct:
            case AddToCart:
            case RemoveFromCart:
                passProductIds();
                break;

            case Identify:
                passIdentifyArgs();
                break;

            default:
                break;
        }

        return requestBuilder.build().execute();
    }

    private void passPurchaseArgs() {
        // The cart total has its commas stripped in place and is parsed, so "1,234.50" becomes
        // 1234.5. If parsing fails, no total is sent, but the product ids still are.
        if (CartHelper.isCartNull(cart)) {
            throw new IllegalStateException("Programmer error: must set cart");
        }

        Double cartTotal = null;
        try { cart.total = cart.total.replace(",",""); } catch (Exception e) { }
        try { cartTotal = Double.valueOf(cart.total); } catch (Exception e) { }
        try { cartTotal = Double.parseDouble(cart.total); } catch (Exception e) { }

        if (cartTotal != null) {
            requestBuilder.total(Double.valueOf(cartTotal.doubleValue()));
        }

        //add for each productId in cart
        long[] productIds = new long[cart.items.length];
        for (int i = 0; i < cart.items.length; i++) {
            productIds[i] = cart.items[i].productId;
        }
        requestBuilder.productIds(productIds);
    }

    private void passProductIds() {
        if (productIds == null) {
            throw new IllegalStateException("Programmer error: must set productIds");
        }

        requestBuilder.productIds(productIds);
    }

    private void passIdentifyArgs() {
        if (user == null) {
            throw new IllegalStateException("Programmer error: must set user");
        }

        // Passes the user's email, first name and last name.
        requestBuilder.email(user.email).firstName(user.firstName).lastName(user.lastName);
    }

    @Override
    protected void onPostExecute(TriggerMailClient.TrackRequest.Result result) {
        super.onPostExecute(result);
    }
}
