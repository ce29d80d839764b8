package com.oblelio.android.api.params;

public class AddToCartParamsBuilder {

    private final AddToCartParams params = new AddToCartParams();

    public AddToCartParamsBuilder deviceOrientation(String deviceOrientation) {
        params.deviceOrientation = deviceOrientation;
        return this;
    }

    public AddToCartParamsBuilder deviceVersion(String deviceVersion) {
        params.deviceVersion = deviceVersion;
        return this;
    }

    public AddToCartParamsBuilder objectType(String objectType) {
        params.objectType = objectType;
        return this;
    }

    public AddToCartParamsBuilder objectID(long objectId) {
        params.objectId = objectId;
        return this;
    }

    public AddToCartParamsBuilder qty(int qty) {
        params.qty = qty;
        return this;
    }

    public AddToCartParamsBuilder saleID(long saleId) {
        params.saleId = saleId;
        return this;
    }

    public AddToCartParamsBuilder shopID(int shopId) {
        params.shopId = shopId;
        return this;
    }

    public AddToCartParamsBuilder sku(String sku) {
        params.sku = sku;
        return this;
    }

    public AddToCartParamsBuilder source(String source) {
        params.source = source;
        return this;
    }

    public AddToCartParamsBuilder appVersion(String appVersion) {
        params.appVersion = appVersion;
        return this;
    }

    public AddToCartParamsBuilder referrerObjectType(String referrerObjectType) {
        params.referrerObjectType = referrerObjectType;
        return this;
    }

    public AddToCartParamsBuilder referrerObjectID(String referrerObjectId) {
        params.referrerObjectId = referrerObjectId;
        return this;
    }

    public AddToCartParamsBuilder url(String url) {
        params.url = url;
        return this;
    }

    public AddToCartParamsBuilder deviceString(String deviceString) {
        params.deviceString = deviceString;
        return this;
    }

    public AddToCartParams build() {
        return params;
    }
}
