/*
 * Wraps a FullCartResponse and derives checkout selections from it. Raw getters return response
 * fields as they are, and may return null. The array getters always return an array, empty when
 * there is no data. getSelectedAddress and getSelectedShippingMethod build on those arrays to pick
 * a default: an explicit active id first, then the first entry, then null.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.FullCartResponse;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.api.responses.ShippingMethod;

import java.util.Arrays;
import java.util.List;

public class FullCartUpdatedEvent {

    public FullCartResponse fullCartResponse;

    public FullCartUpdatedEvent(FullCartResponse fullCartResponse) {
        this.fullCartResponse = fullCartResponse;
    }

    public Cart getCart() {
        return this.fullCartResponse.cart;
    }

    /**
     * Returns null when there is no payment response, so callers must handle both null and empty.
     */
    public List<ListOfCreditCards.CreditCard> getCreditCards() {
        return this.fullCartResponse.paymentResponse != null ?
                this.fullCartResponse.paymentResponse.getCreditCards() : null;
    }

    /**
     * Never returns null; a null or empty card list gives a new zero-length array.
     */
    public ListOfCreditCards.CreditCard[] getCreditCardsArray() {
        final List<ListOfCreditCards.CreditCard> creditCards = getCreditCards();
        return (creditCards != null && creditCards.size() > 0) ?
                creditCards.toArray(new ListOfCreditCards.CreditCard[creditCards.size()]) :
                new ListOfCreditCards.CreditCard[0];
    }

    public List<ShippingAddress.Address> getShippingAddresses() {
        return fullCartResponse.addressList;
    }

    /**
     * Like getCreditCardsArray, this turns a null or empty address list into a zero-length array.
     */
    public ShippingAddress.Address[] getShippingAddressesArray() {
        final List<ShippingAddress.Address> shipAddresses = getShippingAddresses();
        return (shipAddresses != null && shipAddresses.size() > 0) ?
                shipAddresses.toArray(new ShippingAddress.Address[shipAddresses.size()]) :
                new ShippingAddress.Address[0];
    }

    public String getActiveAddressId() {
        return this.fullCartResponse.activeAddressId;
    }

    /**
     * Chooses in this order: first a title containing "PayPal" if asked, then an id equal to
     * activeAddressId, then the first address, else null. With [A id "5", B id "7"] and active id
     * "7" it returns B; with active id "9" it returns A.
     */
    public ShippingAddress.Address getSelectedAddress(boolean selectPayPalAddress) {
        final ShippingAddress.Address[] addresses = getShippingAddressesArray();

        if (selectPayPalAddress) {
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i].getTitle().contains("PayPal")) {
                    return addresses[i];
                }
            }
        }

        final String selectedAddrId = getActiveAddressId();
        if (selectedAddrId != null) {
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i].getId().equals(selectedAddrId)) {
                    return addresses[i];
                }
            }
        }

        return (addresses.length > 0) ? addresses[0] : null;
    }

    public ShippingMethod[] getShippingMethods() {
        final ShippingMethod[] methods;
        // Arrays.sort uses ShippingMethod's natural ordering and sorts the response's own array in
        // place, so every later call sees and returns that same sorted array.
        if (fullCartResponse.shippingMethods != null && fullCartResponse.shippingMethods.length > 0) {
            Arrays.sort(fullCartResponse.shippingMethods);
            methods = fullCartResponse.shippingMethods;
        } else {
            methods = new ShippingMethod[0];
        }
        return methods;
    }

    public String getActiveShippingMode() {
        return this.fullCartResponse.activeShippingMode;
    }

    /**
     * Because methods are sorted first, the fallback methods[0] is the lowest method in
     * ShippingMethod's order, used when no method's id matches the active shipping mode.
     */
    public ShippingMethod getSelectedShippingMethod() {
        final ShippingMethod[] methods = getShippingMethods();

        final String activeShipModeId = getActiveShippingMode();
        if (activeShipModeId != null) {
            for (int i = 0; i < methods.length; i++) {
                if (activeShipModeId != null && methods[i].getId().equals(activeShipModeId)) {
                    return methods[i];
                }
            }
        }

        return (methods.length > 0) ? methods[0] : null;
    }

}
