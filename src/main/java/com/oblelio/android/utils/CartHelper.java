package com.oblelio.android.utils;

import android.content.Context;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;

/**
 * To avoid overloading the Cart model class w/ too many functions,
 * put all Cart-specific helper methods here.
 * 
 * 
 */
public class CartHelper {

	/** Is the passed in cart null? */
	public static boolean isCartNull(Cart cart){
		return cart == null;
	}

	/** Is the passed in cart empty (i.e., does it have no items)? */
	public static boolean isCartEmpty(Cart cart){
		// A null cart counts as empty.
		return cart == null || !cart.hasAnyItems();
	}

	/** Does the passed in cart have active items? */
	public static boolean cartHasActiveItems(Cart cart){
		// Uses the cart's own qty field, not the sum of item quantities that
		// getCartItemCount(Cart) computes.
		return cart != null && cart.qty > 0;
	}

	/** Does the passed in cart have expired items? */
	public static boolean cartHasExpiredItems(Cart cart){
		return cart != null && cart.expired > 0;
	}

	/** Is the passed in cart's timer expired? */
	public static boolean isCartExpired(Cart cart){
		// A null cart counts as expired, so cartCanCheckout is false for null.
		return cart == null || cart.isExpired();
	}

	/** Should we show the timer for the passed in cart? */
	public static boolean shouldShowCartTimer(Cart cart){
		return !isCartNull(cart) && cart.hasAnyItems();
	}

	/** Can we proceed to checkout w/ the passed in cart? */
	public static boolean cartCanCheckout(Cart cart){
		// Both checks must pass: an unexpired cart with expired > 0 still cannot check out.
		return !isCartExpired(cart) && !cartHasExpiredItems(cart);
	}

	/** Gets the num items in the cart as stored in the app prefs. */
	public static int getCartItemCount(Context context) {
		// The context argument is unused. The count comes from the app prefs, with 0 when the key
		// was never stored.
		return JTApp.getInstance().getAppPrefs().getInt("cart_num_items", 0);
	}

	/** Sums the quantities of the passed in cart's items. */
	public static int getCartItemCount(Cart cart) {
		// A null cart or a null item list gives 0.
		int count = 0;
		if (cart != null && cart.items != null) {
			for (CartItem item : cart.items) {
				count += item.qty;
			}
		}
		return count;
	}
}
