// Stand-in for Singular's SDK: revenue is logged under the tag "Singular" instead of being sent.
package com.singular.sdk;

import android.util.Log;

import com.android.billingclient.api.Purchase;

public class Singular {

    public static void revenue(String currency, double amount, Purchase purchase) {
        Log.i("Singular", currency + " " + amount + " " + purchase.getProducts().get(0));
    }
}
