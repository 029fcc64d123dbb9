// Stand-in for Play Billing's QueryProductDetailsParams; each class is its own builder.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> productList;

    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
    public QueryProductDetailsParams setProductList(List<Product> list) { productList = list; return this; }
    public QueryProductDetailsParams build() { return this; }

    public static class Product {
        String productId;

        public static Product newBuilder() { return new Product(); }
        public Product setProductId(String id) { productId = id; return this; }
        /**
         * The type is dropped here, while Play sends it with the query.
         */
        public Product setProductType(String type) { return this; }
        public Product build() { return this; }
    }
}
