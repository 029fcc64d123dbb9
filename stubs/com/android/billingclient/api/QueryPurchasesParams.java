// Stand-in for Play Billing's QueryPurchasesParams, its own builder; the store sells one product type.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() { return new QueryPurchasesParams(); }
    /**
     * Ignored here, while Play filters purchases by it.
     */
    public QueryPurchasesParams setProductType(String type) { return this; }
    public QueryPurchasesParams build() { return this; }
}
