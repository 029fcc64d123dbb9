/*
 * Runs AppActivity under Robolectric against the billing stub and checks what reaches the game by
 * reading the lines that ShadowCallJava and the Singular stub log. start seeds the stub's held
 * purchases and then builds the activity, and end resets the stub's static state so tests stay
 * independent. Whenever the catalogue has products, the first CallJava message is the product
 * list, so most assertions read from index 1.
 */
package org.cocos2dx.cpp;

import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.FileReader;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IapUtilTest {
    private static final String PACK = "com.ynsgames.aos.paradisejewel.mega_pack";
    private static final String GOLD = "com.ynsgames.aos.paradisejewel.2000_golds";
    private static final String AD_FREE = "com.ynsgames.aos.paradisejewel.ad_free";
    private ActivityController<AppActivity> game;

    /**
     * Held purchases must be in the stub's list before setup, because setup runs onCreate and the
     * restore tests read the resulting messages right after it returns.
     */
    private void start(Purchase... owned) {
        BillingClient.purchases.addAll(List.of(owned));
        game = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Messages come back in logging order; for CallJava each one is the type code, a space and the
     * value, exactly as ShadowCallJava writes them.
     */
    private static List<String> sent(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
    }

    /**
     * The stub's purchases and checkout are static, so without this reset one test's held
     * purchases or paying checkout would carry into the next.
     */
    @After
    public void end() {
        if (game != null) {
            game.destroy();
        }
        BillingClient.purchases.clear();
        BillingClient.checkout = product -> null;
    }

    @Test
    public void startListsEveryProductWithItsPrice() throws Exception {
        Properties catalogue = new Properties();
        // This is the same file the stub reads when the catalogue property is unset.
        catalogue.load(new FileReader("stubs/catalogue.properties"));
        start();
        // The first message is "11 " followed by a JSON array, so stripping that prefix leaves the
        // array to parse.
        JSONArray products = new JSONArray(sent("CallJava").get(0).replaceFirst("^11 ", ""));
        assertEquals(catalogue.size(), products.length());
        for (int i = 0; i < products.length(); i++) {
            String[] offer = catalogue.getProperty(products.getJSONObject(i).getString("id")).split(" ");
            // A catalogue value is a currency and a micro amount, so 990000 is expected as
            // "$0.99"; the dollar sign is fixed here, so the check holds only for a catalogue
            // priced in USD.
            assertEquals(String.format("$%.2f", Long.parseLong(offer[1]) / 1e6), products.getJSONObject(i).getString("price"));
        }
    }

    @Test
    public void startRestoresOwnedPurchases() {
        start(new Purchase(AD_FREE, PURCHASED, true), new Purchase(PACK, PENDING, false), new Purchase(GOLD, PURCHASED, false));
        // Expected in held order: the acknowledged AD_FREE gives 16, the pending PACK gives 15 and
        // the purchased but unacknowledged GOLD gives 12; consuming GOLD removes it, which leaves
        // two held purchases.
        assertEquals(List.of("16 " + AD_FREE, "15 " + PACK, "12 " + GOLD), sent("CallJava").subList(1, 4));
        assertEquals(2, BillingClient.purchases.size());
    }

    @Test
    public void startAcknowledgesAdFree() {
        Purchase adFree = new Purchase(AD_FREE, PURCHASED, false);
        start(adFree);
        assertEquals("12 " + AD_FREE, sent("CallJava").get(1));
        // The stub's acknowledgePurchase sets the flag on this same object, so the test can read
        // it here.
        assertTrue(adFree.isAcknowledged());
    }

    @Test
    public void unpaidOrUnsoldPurchaseFails() {
        start();
        AppActivity.Purchase(GOLD);
        AppActivity.Purchase("no_such_id");
        // The default checkout returns null, so the stub answers USER_CANCELED and the game gets
        // "14 " with an empty value; an unknown id gets "13 ", also with no id.
        assertEquals(List.of("14 ", "13 "), sent("CallJava").subList(1, 3));
    }

    @Test
    public void paidPurchaseIsConsumedDeliveredAndReported() {
        // This checkout pays for whatever is bought: the stub adds the purchase to its held list
        // and reports it, and IapUtil then consumes it, which leaves the list empty again.
        BillingClient.checkout = product -> new Purchase(product.getProductId(), PURCHASED, false);
        start();
        AppActivity.Purchase(GOLD);
        assertEquals("12 " + GOLD, sent("CallJava").get(1));
        // The amount comes from the micro price: 990000 / 1e6 gives 0.99.
        assertEquals(List.of("USD 0.99 " + GOLD), sent("Singular"));
        assertEquals(0, BillingClient.purchases.size());
    }

    @Test
    public void purchaseWithoutProductsFails() {
        // An empty file loads no entries, so the stub returns no products, no list message is sent
        // and the failure becomes message 0.
        System.setProperty("catalogue", "/dev/null");
        start();
        // System properties are JVM-wide and the other tests rely on the default catalogue, so the
        // property is cleared at once.
        System.clearProperty("catalogue");
        AppActivity.Purchase(GOLD);
        assertEquals(List.of("13 " + GOLD), sent("CallJava"));
    }

    @Test
    public void droppedServiceReconnectsAfterOneSecondEachTime() {
        start();
        // Each drop has to bring exactly one reconnect, 1000 ms later: the message count is
        // unchanged at 999 ms and grows by one at 1000 ms. A second round checks that the retry is
        // armed again after a reconnect has succeeded.
        for (int drop = 1; drop <= 2; drop++) {
            BillingClient.dropService();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
            assertEquals(drop, sent("CallJava").size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(drop + 1, sent("CallJava").size());
        }
    }

    @Test
    public void purchaseAfterEndFails() {
        start();
        game.destroy();
        // Clearing the field stops end from destroying the activity a second time.
        game = null;
        AppActivity.Purchase(GOLD);
        // sIapUtil is static, so the call still reaches the ended instance, and the game gets 13
        // with the id.
        assertEquals("13 " + GOLD, sent("CallJava").get(1));
    }
}
