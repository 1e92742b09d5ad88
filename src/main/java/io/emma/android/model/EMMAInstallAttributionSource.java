package io.emma.android.model;

/**
 * Source of an install attribution campaign, as the server names it.
 */
public class EMMAInstallAttributionSource {
}
