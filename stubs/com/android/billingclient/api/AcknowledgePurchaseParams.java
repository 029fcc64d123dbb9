// Stand-in for Play Billing's AcknowledgePurchaseParams, its own builder.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
    public AcknowledgePurchaseParams setPurchaseToken(String token) { purchaseToken = token; return this; }
    /**
     * No missing-token check here, unlike Play Billing.
     */
    public AcknowledgePurchaseParams build() { return this; }
}
