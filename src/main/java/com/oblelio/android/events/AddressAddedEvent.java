/*
 * Reports the result of adding an address, either the saved BaseAddress or the RetrofitError that
 * stopped it.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.BaseAddress;

import retrofit.RetrofitError;

public class AddressAddedEvent {

    BaseAddress address;
    RetrofitError retrofitError;

    /**
     * Each constructor sets only one of the two fields, so subscribers can branch on whether
     * getRetrofitError() is null.
     */
    public AddressAddedEvent(BaseAddress address) {
        this.address = address;
    }

    public AddressAddedEvent(RetrofitError error) {
        this.retrofitError = error;
    }

    public BaseAddress getAddress() {
        return address;
    }

    public RetrofitError getRetrofitError() {
        return retrofitError;
    }
}
