/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served): a component Fabric is started with.
 */
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit, which declares the identifier, version and background start
 * that each kit supplies.
 */
public abstract class Kit {
}
