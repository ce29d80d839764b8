/*
 * Request body with nothing beyond the user token that UserAuthParams reads at construction.
 */
package com.oblelio.android.api.params;

public class ShippingMethodParams extends UserAuthParams {
}
