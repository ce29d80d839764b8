package com.oblelio.android.events;

/**
 * Sent when the grid products page task returns no products.
 */
public class FetchProductsTaskReturnedNoResultsEvent {
}
