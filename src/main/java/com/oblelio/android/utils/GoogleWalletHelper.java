/*
 * Turns the app's own cart into Google Wallet requests and starts the Wallet calls that go with
 * them. buildLineItems turns each cart item, the positive adjustments, shipping and tax into USD
 * line items. calculateCartTotal adds these up, and buildCart wraps both into a Wallet cart that
 * the masked and full wallet requests carry. A caller builds a client with getApiClient, sends
 * createMaskedWalletRequest through startMaskedWalletTransaction, and may let the user edit it
 * with startChangeMaskedWalletTransaction. It then loads the full wallet with that masked wallet's
 * Google transaction id and finally reports the outcome with createNotifyTransactionStatusRequest.
 */
package com.oblelio.android.utils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.NotifyTransactionStatusRequest;
import com.google.android.gms.wallet.Wallet;
import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleWalletHelper {
    public static final String TAG = GoogleWalletHelper.class.getSimpleName();

    public static final String KEY_IS_GOOGLE_WALLET_CHECKOUT = "IS_GOOGLE_WALLET_CHECKOUT";
    public static final String KEY_MASKED_WALLET_CART = "MASKED_WALLET_CART";
    public static final String EXTRA_MASKED_WALLET = "EXTRA_MASKED_WALLET";

    /**
     * Each start method below passes one of these codes to Wallet, so the Activity can tell in its
     * result callback which Wallet step a returned result belongs to.
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 1000;
    public static final int REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET = 1001;
    public static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1002;
    public static final int REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET = 1003;
    public static final int REQUEST_CODE_RESOLVE_PRE_AUTH = 1010;

    public static final String MERCHANT_NAME = "ObleLio";
    public static final String CURRENCY_CODE_USD = "USD";

    public static final String DESCRIPTION_LINE_ITEM_SHIPPING = "Shipping";
    public static final String DESCRIPTION_LINE_ITEM_TAX = "Tax";

    private GoogleWalletHelper() {
    }

    /**
     * Builds a client with the Wallet API added, using fixed environment and theme values. The
     * client comes back unconnected, and the Wallet calls below need it connected, so connecting
     * is left to the caller.
     */
    public static GoogleApiClient getApiClient(Activity activity) {
        JTApp.getInstance();
        int environment = 1;
        return new GoogleApiClient.Builder(activity)
                .addApi(Wallet.API,
                         new Wallet.WalletOptions.Builder()
                                 .setEnvironment(environment)
                                 .setTheme(1)
                                 .build())
                .build();
    }

    /**
     * Parses a display price with US number rules, so commas are grouping separators and the dot
     * is the decimal point, and returns it as a bare decimal string. It returns null, after
     * printing the stack trace, when parsing fails, for example on a string that doesn't start
     * with a digit.
     */
    public static String normalizePrice(String prettyFormattedPrice) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        Number parsedNumber = null;

        try {
            parsedNumber = numberFormat.parse(prettyFormattedPrice);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // NumberFormat gives a Long for whole values and a Double otherwise. So "1,234.50" becomes
        // 1234.5 and then "1234.5", while "12.00" becomes 12 and then "12", which drops the
        // trailing zeros.
        BigDecimal normalizedNumber = new BigDecimal(parsedNumber.toString());
        return normalizedNumber.toString();
    }

    /**
     * Builds the line items in a fixed order: one per cart item, then coupon discount, discount,
     * gift card and customs when each is positive, then shipping and tax, which are always added.
     * The order sets the order in which items appear in the Wallet cart.
     */
    public static List<LineItem> buildLineItems(Cart cart) {
        List<LineItem> lineItems = new ArrayList<LineItem>();
        LineItem lineItem;

        /* Individual items */
        for (CartItem cartItem : cart.items) {
            String price = normalizePrice(cartItem.price);
            // The unit price is normalized from the item's price string, and the total is price
            // times quantity in BigDecimal, normalized again. For a price of "2.50" and a qty of 3
            // this gives 2.5 × 3 = "7.5".
            lineItem = LineItem.newBuilder()
                    .setCurrencyCode(CURRENCY_CODE_USD)
                    .setDescription(cartItem.name)
                    .setQuantity(String.valueOf(cartItem.qty))
                    .setUnitPrice(price)
                    .setTotalPrice(normalizePrice(BigDecimal.valueOf(Double.valueOf(cartItem.price)).multiply(BigDecimal.valueOf(cartItem.qty)).toPlainString()))
                    .build();
            lineItems.add(lineItem);
        }

        /* Coupon discount */
        if (priceIsValid(cart.couponDiscount)) {
            // Reductions get a leading minus, so calculateCartTotal subtracts them when it adds up
            // all the totals. A coupon of "5.00" becomes "-5.00".
            String couponDiscount = cart.couponDiscount.startsWith("-") ? cart.couponDiscount : "-" + cart.couponDiscount;
            lineItem = LineItem.newBuilder()
                    .setCurrencyCode(CURRENCY_CODE_USD)
                    .setDescription("Coupon Discount")
                    .setQuantity("1")
                    .setUnitPrice(couponDiscount)
                    .setTotalPrice(couponDiscount)
                    .build();
            lineItems.add(lineItem);
        }

        /* Discount */
        if (priceIsValid(cart.discount)) {
            String discount = cart.discount.startsWith("-") ? cart.discount : "-" + cart.discount;
            lineItem = LineItem.newBuilder()
                    .setCurrencyCode(CURRENCY_CODE_USD)
                    .setDescription("Discount")
                    .setQuantity("1")
                    .setUnitPrice(discount)
                    .setTotalPrice(discount)
                    .build();
            lineItems.add(lineItem);
        }

        /* Gift card */
        if (priceIsValid(cart.giftCard)) {
            String giftCard = cart.giftCard.startsWith("-") ? cart.giftCard : "-" + cart.giftCard;
            lineItem = LineItem.newBuilder()
                    .setCurrencyCode(CURRENCY_CODE_USD)
                    .setDescription("Gift Card")
                    .setQuantity("1")
                    .setUnitPrice(giftCard)
                    .setTotalPrice(giftCard)
                    .build();
            lineItems.add(lineItem);
        }

        // A missing shipping or tax amount counts as "0.00", so both lines are still built.
        // Normalizing turns that into "0".
        String shippingPrice = StringHelper.isNullOrEmpty(cart.shipping) ? "0.00" : normalizePrice(cart.shipping);
        String taxPrice = StringHelper.isNullOrEmpty(cart.tax) ? "0.00" : normalizePrice(cart.tax);

        /* Customs */
        if (priceIsValid(cart.customs)) {
            String customsPrice = StringHelper.isNullOrEmpty(cart.customs) ? "0.00" : normalizePrice(cart.customs);
            lineItem = LineItem.newBuilder()
                    .setCurrencyCode(CURRENCY_CODE_USD)
                    .setDescription("Customs")
                    .setQuantity("1")
                    .setUnitPrice(customsPrice)
                    .setTotalPrice(customsPrice)
                    .build();
            lineItems.add(lineItem);
        }

        // Shipping and tax carry Wallet roles instead of a quantity and unit price, so Wallet
        // shows them as cart charges rather than products.
        lineItem = LineItem.newBuilder()
                .setCurrencyCode(CURRENCY_CODE_USD)
                .setDescription(DESCRIPTION_LINE_ITEM_SHIPPING)
                .setRole(LineItem.Role.SHIPPING)
                .setTotalPrice(normalizePrice(shippingPrice))
                .build();
        lineItems.add(lineItem);

        lineItem = LineItem.newBuilder()
                .setCurrencyCode(CURRENCY_CODE_USD)
                .setDescription(DESCRIPTION_LINE_ITEM_TAX)
                .setRole(LineItem.Role.TAX)
                .setTotalPrice(normalizePrice(taxPrice))
                .build();
        lineItems.add(lineItem);

        return lineItems;
    }

    /**
     * Returns true only for a string that parses as a double strictly greater than zero. Null,
     * empty, unparseable, zero and negative values all give false, so "0.00" or "-3" never add a
     * line.
     */
    private static boolean priceIsValid(String price) {
        if (StringHelper.isNullOrEmpty(price)) return false;

        Double value = Double.valueOf(0.0);

        try {
            value = Double.parseDouble(price);
            if (value > 0.0) return true;
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Sums the total prices of all line items, including tax and shipping.
     * @param lineItems list of lineItem objects
     * @return String containing sum of all lineItems prices specified as Strings, with at most two decimal places.
     */
    public static String calculateCartTotal(List<LineItem> lineItems) {
        double total = 0.0;
        for (LineItem item : lineItems) {
            total = total + Double.parseDouble(item.getTotalPrice());
        }

        // "#.##" rounds to at most two decimals, drops trailing zeros and uses no grouping. Totals
        // of 7.5, -5 and 0 give 2.5 and the string "2.5", and a sum of 10.0 gives "10". A null
        // total price on any line makes parseDouble throw.
        return String.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(total));
    }

    /**
     * The cart total is derived from the same line items placed in the cart, so it equals their
     * sum as calculateCartTotal computes it.
     */
    public static com.google.android.gms.wallet.Cart buildCart(Cart cart) {
        String currencyCode = CURRENCY_CODE_USD;
        List<LineItem> lineItems = buildLineItems(cart);
        return com.google.android.gms.wallet.Cart.newBuilder()
                .setCurrencyCode(currencyCode)
                .setTotalPrice(normalizePrice(calculateCartTotal(lineItems)))
                .setLineItems(lineItems)
                .build();
    }

    /* Request a masked wallet */
    public static MaskedWalletRequest createMaskedWalletRequest(Cart cart) {
        // Requires a phone number and a shipping address from the user. The estimated total comes
        // from the server's cart.total, not from summing the line items in buildCart.
        return MaskedWalletRequest.newBuilder()
                .setMerchantName(MERCHANT_NAME)
                .setPhoneNumberRequired(true)
                .setShippingAddressRequired(true)
                .setCurrencyCode(CURRENCY_CODE_USD)
                .setCart(buildCart(cart))
                .setEstimatedTotalPrice(normalizePrice(cart.total))
                .build();
    }

    /**
     * Wallet reports the outcome to the Activity under REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET.
     */
    public static void startMaskedWalletTransaction(GoogleApiClient walletClient, MaskedWalletRequest maskedWalletRequest) {
        Wallet.loadMaskedWallet(walletClient, maskedWalletRequest, REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET);
    }

    /* Request a new unmasked wallet */
    public static FullWalletRequest createFullWalletRequest(MaskedWallet maskedWallet, com.google.android.gms.wallet.Cart cart) {
        // Ties the full wallet to the masked wallet through its Google transaction id, so a masked
        // wallet must already have been loaded. The cart is passed in as built, usually by
        // buildCart.
        return FullWalletRequest.newBuilder()
                .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                .setCart(cart)
                .build();
    }

    public static void startFullWalletTransaction(GoogleApiClient walletClient, FullWalletRequest fullWalletRequest) {
        Wallet.loadFullWallet(walletClient, fullWalletRequest, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
    }

    /**
     * Both transaction ids come from the masked wallet being changed, and the result comes back
     * under REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET.
     */
    public static void startChangeMaskedWalletTransaction(GoogleApiClient walletClient, MaskedWallet maskedWallet) {
        //Shows UI over the current screen to allow user to change billing, shipping, or payment method
        Wallet.changeMaskedWallet(walletClient,
                maskedWallet.getGoogleTransactionId(),
                maskedWallet.getMerchantTransactionId(),
                REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET);
    }

    /**
     * Builds the status report for an earlier transaction, given its Google transaction id and a
     * Wallet status code from the caller.
     */
    public static NotifyTransactionStatusRequest createNotifyTransactionStatusRequest(
            String googleTransactionId, int statusCode) {
        return NotifyTransactionStatusRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setStatus(statusCode)
                .build();
    }


}
