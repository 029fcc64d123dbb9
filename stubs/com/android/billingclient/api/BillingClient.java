// Stand-in for Play Billing's BillingClient with the Play store behind it, which sells the catalogue's products,
// takes no payment and holds no purchase unless a test puts one in `purchases`. Listeners are answered at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    /**
     * Static and shared by every client, and kept across tests, unlike Play, where held purchases
     * live in the store.
     */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** What a purchase flow hands over: nothing, as the store takes no payment. */
    public static Function<ProductDetails, Purchase> checkout = product -> null;
    private static final List<BillingClient> connected = new ArrayList<>();
    private PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;

    public static BillingClient newBuilder(Context context) { return new BillingClient(); }
    public BillingClient setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
    public BillingClient enablePendingPurchases() { return this; }
    public BillingClient build() { return this; }
    public boolean isReady() { return connected.contains(this); }
    public void endConnection() { connected.remove(this); }

    /** The service stops, as Play's does: every connected client is no longer ready and is told so. */
    public static void dropService() {
        List<BillingClient> dropped = new ArrayList<>(connected);
        connected.clear();
        dropped.forEach(client -> client.stateListener.onBillingServiceDisconnected());
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        if (!isReady()) {
            connected.add(this);
        }
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Properties catalogue = new Properties();
        try (FileReader reader = new FileReader(System.getProperty("catalogue", "stubs/catalogue.properties"))) {
            catalogue.load(reader);
        } catch (IOException e) {
            // A missing catalogue file throws here, while Play reports a failed query through the
            // listener.
            throw new UncheckedIOException(e);
        }
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String[] price = catalogue.getProperty(product.productId, "").trim().split(" +");
            if (price.length == 2) {
                list.add(new ProductDetails(product.productId, price[0], Long.parseLong(price[1])));
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<BillingFlowParams.ProductDetailsParams> products = params.productDetailsParamsList;
        // Only the first product is bought, and the listener is called before this returns, while
        // Play shows its purchase screen and answers later.
        Purchase paid = products.isEmpty() ? null : checkout.apply(products.get(0).productDetails);
        BillingResult result = new BillingResult(products.isEmpty() ? BillingResponseCode.ERROR
                : paid == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        if (paid != null) {
            purchases.add(paid);
        }
        listener.onPurchasesUpdated(result, paid == null ? null : List.of(paid));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = held(params.purchaseToken);
        purchases.remove(purchase);
        listener.onConsumeResponse(answer(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = held(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(answer(purchase));
    }

    private static Purchase held(String purchaseToken) {
        return purchases.stream().filter(p -> p.getPurchaseToken().equals(purchaseToken)).findFirst().orElse(null);
    }

    private static BillingResult answer(Purchase held) {
        return new BillingResult(held == null ? BillingResponseCode.ERROR : BillingResponseCode.OK);
    }
}
