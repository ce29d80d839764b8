package com.oblelio.android.events;

/**
 * Indicates that new sales have been detected.
 */
public class NewSalesEvent {
}
