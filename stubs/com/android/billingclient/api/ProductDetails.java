// Stand-in for Play Billing's ProductDetails: a product of the store's catalogue and its one-time offer.
package com.android.billingclient.api;

import java.util.Currency;
import java.util.Locale;

public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails = new OneTimePurchaseOfferDetails();

    ProductDetails(String productId, String currencyCode, long priceMicros) {
        this.productId = productId;
        offerDetails.currencyCode = currencyCode;
        offerDetails.priceMicros = priceMicros;
    }

    public String getProductId() { return productId; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offerDetails; }

    public static class OneTimePurchaseOfferDetails {
        private String currencyCode;
        private long priceMicros;

        public String getPriceCurrencyCode() { return currencyCode; }
        public long getPriceAmountMicros() { return priceMicros; }

        public String getFormattedPrice() {
            // Always uses the US symbol and two decimals, so USD 990000 gives $0.99; Play formats
            // the price for the user's locale.
            return Currency.getInstance(currencyCode).getSymbol(Locale.US) + String.format(Locale.US, "%.2f", priceMicros / 1e6);
        }
    }
}
