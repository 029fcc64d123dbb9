/*
 * Connects the app to the Play Billing library, loads a fixed set of one-time product ids, runs
 * purchases and reports each outcome to native code through CallJava.JavaToCppChar1 as a numeric
 * code plus a product id or JSON text. InitIap starts the connection, and a successful setup then
 * fetches product details into mProductList and replays purchases the account already owns.
 * Purchase only launches a flow once that list is loaded. Every purchase, new or replayed, goes
 * through handlePurchase: IAP_FREE is acknowledged and kept, all other products are consumed, and
 * confirmed ones are reported to Singular as revenue. Lost connections are retried with a doubling
 * delay on the main thread until EndIap clears the client.
 */
package org.cocos2dx.cpp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for all four billing callbacks, so every asynchronous result comes
 * back to this object's methods.
 */
public class IapUtil implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener {

    private static final String IAP_START = "com.ynsgames.aos.paradisejewel.starter_pack";
    private static final String IAP_SPECIAL = "com.ynsgames.aos.paradisejewel.special_pack";
    private static final String IAP_LARGE = "com.ynsgames.aos.paradisejewel.large_pack";
    private static final String IAP_MEGA = "com.ynsgames.aos.paradisejewel.mega_pack";
    private static final String IAP_DELUXE = "com.ynsgames.aos.paradisejewel.deluxe_pack";
    private static final String IAP_2000 = "com.ynsgames.aos.paradisejewel.2000_golds";
    private static final String IAP_6500 = "com.ynsgames.aos.paradisejewel.6500_golds";
    private static final String IAP_16000 = "com.ynsgames.aos.paradisejewel.16000_golds";
    private static final String IAP_34000 = "com.ynsgames.aos.paradisejewel.34000_golds";
    private static final String IAP_90000 = "com.ynsgames.aos.paradisejewel.90000_golds";
    private static final String IAP_180000 = "com.ynsgames.aos.paradisejewel.180000_golds";
    private static final String IAP_FREE = "com.ynsgames.aos.paradisejewel.ad_free";
    /**
     * Play reports prices in micros, millionths of the currency unit, and SendRevenue divides by
     * this value, so 1990000 micros becomes 1.99.
     */
    private static final double MICRO_UNIT = 1000000.0;

    /**
     * Static and overwritten by each constructor call, so the activity of the most recently
     * created instance is used to build clients and launch flows, even by older instances.
     */
    private static AppActivity sAppActivity;
    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread whichever
     * thread reported the disconnect.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private BillingClient mBillingClient = null;
    /**
     * Null until a product details query succeeds with a non-empty result; Purchase and
     * GetProductDetails treat null as not loaded.
     */
    private List<ProductDetails> mProductList = null;

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L; //  1 seconds
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 mins
    /**
     * Current retry delay, doubled after each scheduled attempt, which gives waits of 1, 2, 4 and
     * so on up to 512 seconds and then 900 seconds each time; onBillingSetupFinished resets it to
     * 1 second.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Ends the connection only when the client is ready, then drops both the client and the list,
     * so a later InitIap builds a fresh client and a reconnect still queued on mHandler finds null
     * and does nothing.
     */
    public void EndIap() {
        if (isConnected()) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mProductList = null;
    }

    public boolean isConnected() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    public IapUtil(AppActivity activity) {
        sAppActivity = activity;
    }
    /**
     * Filled by the first InitIap only; the emptiness check keeps repeated InitIap calls from
     * adding duplicate ids to the query.
     */
    List<String> mSkuList = new ArrayList<>();
    public void InitIap() {
        if (mSkuList.isEmpty()) {
            mSkuList.add(IAP_START);
            mSkuList.add(IAP_SPECIAL);
            mSkuList.add(IAP_LARGE);
            mSkuList.add(IAP_MEGA);
            mSkuList.add(IAP_DELUXE);

            mSkuList.add(IAP_2000);
            mSkuList.add(IAP_6500);
            mSkuList.add(IAP_16000);
            mSkuList.add(IAP_34000);
            mSkuList.add(IAP_90000);
            mSkuList.add(IAP_180000);

            mSkuList.add(IAP_FREE);
        }
        // Reuses an existing client, so calling InitIap again only restarts the connection;
        // setListener(this) routes purchase results to onPurchasesUpdated.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(sAppActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // The connection completes asynchronously, and the product and purchase queries start from
        // onBillingSetupFinished, not here.
        mBillingClient.startConnection(this);
    }

    private void RetryBillingServiceConnection() {
        // The check is repeated inside the delayed task because EndIap or a successful reconnect
        // can happen during the wait.
        if ((mBillingClient != null) && !mBillingClient.isReady()) {
            mHandler.postDelayed(() -> {
                if ((mBillingClient != null) && !mBillingClient.isReady()) {
                    mBillingClient.startConnection(this);
                }
            }, reconnectMilliseconds);
            reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
        }
    }

    /**
     * Requests details for every id in mSkuList as in-app products in one query, with the result
     * arriving in onProductDetailsResponse; it needs a non-null client, which holds when it is
     * called from onBillingSetupFinished.
     */
    void GetProducts() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : mSkuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType("inapp")
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    /**
     * Asks for purchases the account already owns, so purchases left unconsumed or unacknowledged
     * earlier are delivered again through onQueryPurchasesResponse.
     */
    void QueryPurchase() {
        QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        mBillingClient.queryPurchasesAsync(
                purchasesParams, this
        );
    }

    /**
     * Linear search of the loaded details by product id; it returns null when the list is not
     * loaded or the id is absent, and SendRevenue then skips reporting.
     */
    ProductDetails GetProductDetails(String id) {
        if (mProductList == null) {
            return null;
        }
        for (ProductDetails details : mProductList) {
            if (details.getProductId().equals(id)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Sends code 13 with the id and returns when the client is not ready or no details are loaded;
     * otherwise the outcome comes back through onPurchasesUpdated, not from this method.
     */
    public void Purchase(String id) {

        if (!isConnected()) {
            CallJava.JavaToCppChar1(13, id);
            return;
        }

        if (mProductList == null) {
            CallJava.JavaToCppChar1(13, id);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        for (ProductDetails details : mProductList) {
            if (details.getProductId().equals(id)) {
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build()
                );
            }
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        mBillingClient.launchBillingFlow(sAppActivity, billingFlowParams);
    }

    void handlePurchase(Purchase purchase) {
        // Only the first product id of the purchase decides the handling and is the id reported.
        String productId = purchase.getProducts().get(0);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // IAP_FREE is acknowledged rather than consumed, so it stays owned and reappears in
            // every QueryPurchase result; an already acknowledged one is reported with code 16 and
            // no revenue is sent again.
            if (productId.equals(IAP_FREE)) {
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(productId, purchase);
                } else {
                    CallJava.JavaToCppChar1(16, productId);
                }
            } else {
                // Consuming lets the other products be bought again.
                consumePurchase(productId, purchase);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are only reported with code 15; the library delivers them again
            // through onPurchasesUpdated once their state changes.
            CallJava.JavaToCppChar1(15, productId);
        } else {
            CallJava.JavaToCppChar1(13, productId);
        }
    }

    private void consumePurchase(String id, Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Success is reported only after the consume returns OK; a failed consume sends code 15,
        // and the still unconsumed purchase comes back with the next QueryPurchase and goes
        // through handlePurchase again.
        mBillingClient.consumeAsync(consumeParams,
                (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        PurchaseSuccess(id, purchase);
                    } else {
                        CallJava.JavaToCppChar1(15, id);
                    }
                });
    }

    void acknowledgePurchase(String id, Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Same pattern as consumePurchase: code 12 and revenue only on OK, code 15 otherwise, and
        // an unacknowledged purchase is retried on the next QueryPurchase.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        PurchaseSuccess(id, purchase);
                    } else {
                        CallJava.JavaToCppChar1(15, id);
                    }
                });
    }

    void PurchaseSuccess(String id, Purchase purchase) {
        // Code 12 is sent before the revenue step, so native code is told of the grant even when
        // no product details are loaded.
        CallJava.JavaToCppChar1(12, id);
        SendRevenue(id, purchase);
    }

    void SendRevenue(String id, Purchase purchase) {
        ProductDetails details = GetProductDetails(id);
        if (details == null) {
            return;
        }
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
        if (offerDetails == null) {
            return;
        }

        String currencycode = offerDetails.getPriceCurrencyCode();
        // The price comes from the current product details, not from the purchase, as a long in
        // micros widened to double; for example 4990000 becomes 4.99 after the division.
        double price = offerDetails.getPriceAmountMicros();
        Singular.revenue(currencycode, price / MICRO_UNIT, purchase);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> list) {
        // An OK result with a null list falls through to the final branch and sends code 13.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancel and failure codes carry an empty string because this callback does not
            // identify the product.
            CallJava.JavaToCppChar1(14, "");
        } else {
            CallJava.JavaToCppChar1(13, "");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Each disconnect schedules one delayed reconnect using the current backoff delay.
        RetryBillingServiceConnection();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // A setup result other than OK schedules nothing here, because only
        // onBillingServiceDisconnected starts a retry.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //서비스 연결 타이머 초기화
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

            //인앱 상품정보 쿼리
            GetProducts();
            //구매정보 쿼리
            QueryPurchase();
        }
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> productDetailsList) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An empty result clears the list, so Purchase sends code 13 for every id.
            if (productDetailsList.isEmpty()) {
                //아이템 정보가 없다.
                this.mProductList = null;
            } else {
                // Builds a JSON array such as [{"price":"...","id":"..."}] for native code, where
                // entries without one-time offer details carry only the id.
                JSONArray jsonObjectList = new JSONArray();
                try {
                    for (ProductDetails details : productDetailsList) {
                        JSONObject jsonObject = new JSONObject();
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
                        if (offerDetails != null) {
                            jsonObject.put("price", offerDetails.getFormattedPrice());
                        }
                        jsonObject.put("id", details.getProductId());
                        jsonObjectList.put(jsonObject);
                    }

                    // The list is stored before the JSON is sent with code 11, so Purchase can
                    // already use it when native code receives the catalog.
                    this.mProductList = productDetailsList;
                    CallJava.JavaToCppChar1(11, jsonObjectList.toString());
                } catch (JSONException e) {
                    // A JSON failure leaves no list loaded and sends nothing to native code.
                    this.mProductList = null;
                }
            }
        } else {
            //정보 쿼리 실패
            this.mProductList = null;
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list) {
        // Each owned purchase is handled as if new, so unconsumed products are consumed and
        // granted here, and an acknowledged IAP_FREE is reported with code 16 after every
        // successful setup.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        }
    }
}
