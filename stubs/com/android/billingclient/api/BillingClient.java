/*
 * Stand-in for the Play billing client (not served here): a store that answers unpaid. It connects,
 * lists the products of its catalogue (catalogue.txt beside it), finds no purchases, and a billing
 * flow ends with USER_CANCELED and no purchase. Answers come on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Always answers OK one main-looper turn later and never calls onBillingServiceDisconnected,
     * unlike the billing library, where setup can fail or the connection can drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        main.post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        // Products come from catalogue.txt beside this class, read again on each query, instead of
        // from the store.
        List<ProductDetails> catalogue = readCatalogue();
        for (QueryProductDetailsParams.Product asked : params.products) {
            for (ProductDetails product : catalogue) {
                if (product.getProductId().equals(asked.productId) && product.type.equals(asked.productType))
                    found.add(product);
            }
        }
        Log.i(TAG, "queryProductDetailsAsync " + params.products.size() + " asked, listed " + found);
        main.post(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    private static List<ProductDetails> readCatalogue() {
        List<ProductDetails> products = new ArrayList<ProductDetails>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && !f[0].startsWith("#"))
                    products.add(new ProductDetails(f[0], f[1], f[2]));
            }
        } catch (IOException e) {
            Log.e(TAG, "catalogue: " + e);
        }
        return products;
    }

    /**
     * Unlike the billing library, no purchase screen appears: the call returns OK and the listener
     * then always gets USER_CANCELED with a null list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + params + ": unpaid, the flow ends with USER_CANCELED");
        main.post(new Runnable() {
            public void run() {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        Log.i(TAG, "queryPurchasesAsync " + params.productType + ": no purchases");
        main.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>());
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Log.i(TAG, "consumeAsync " + params.purchaseToken);
        main.post(new Runnable() {
            public void run() {
                listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Log.i(TAG, "acknowledgePurchase " + params.purchaseToken);
        main.post(new Runnable() {
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, whereas the billing library throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
