/*
 * Wraps the Play Billing client to sell and restore a single one-time product, "premium_lifetime",
 * and records ownership in PrefsManager's premium flag. init must run first. It builds the client
 * with a purchase-update listener and connects; once setup reports OK, it queries owned purchases
 * and the product details that launchPurchaseFlow and getPremiumPrice depend on. Results reach the
 * caller through one shared callback field, which launchPurchaseFlow overwrites, so later
 * asynchronous answers go to whichever callback was set last. Exceptions in setup, queries and
 * acknowledgement are caught and dropped, and destroy ends the connection.
 */
package com.dalvorix.dutytracker.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dalvorix.dutytracker.utils.PrefsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * BillingManager — Google Play In-App Purchase integration.
 */
public class BillingManager {

    /**
     * Null until init builds it; every query and the purchase flow go through this one client.
     */
    private BillingClient    billingClient;
    private final Activity   activity;
    /**
     * Set only by the asynchronous product-details response. It stays null until that answer
     * arrives or if the query fails, and launchPurchaseFlow reports "Product not available" while
     * it is null.
     */
    private ProductDetails   premiumProductDetails;
    /**
     * Shared by init, launchPurchaseFlow and all asynchronous responses; each of those two methods
     * replaces it.
     */
    private BillingCallback  callback;

    /**
     * onPremiumPurchased fires for a new purchase from the update listener. onAlreadyPremium fires
     * when an owned purchase is found or the stored flag is already set. onBillingError carries a
     * user-facing message.
     */
    public interface BillingCallback {
        void onPremiumPurchased();
        void onAlreadyPremium();
        void onBillingError(String message);
    }

    public BillingManager(Activity activity) {
        this.activity = activity;
    }

    /** Initialize billing connection and check existing purchases */
    public void init(BillingCallback callback) {
        // Stored before the client is built so the setup, query and purchase responses that follow
        // can report through it.
        this.callback = callback;
        try {
            // Pending purchases for one-time products are enabled, so pending purchases can reach
            // the listener; handlePurchaseResult acts only on those in the PURCHASED state.
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult,
                                                       List<Purchase> purchases) {
                            handlePurchaseResult(billingResult, purchases);
                        }
                    })
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build()
                    )
                    .build();

            // Both queries are issued only when setup reports OK. The disconnect handler does
            // nothing, so no reconnect is attempted and previously loaded details are kept.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryExistingPurchases();
                        queryProductDetails();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() { }
            });
        } catch (Exception e) {
            // Billing not available
        }
    }

    /** Query premium product details from Play Store */
    private void queryProductDetails() {
        try {
            // Requests details for exactly one INAPP product; the first entry of the answer
            // becomes premiumProductDetails.
            List<QueryProductDetailsParams.Product> activeSubList = new ArrayList<>();
            activeSubList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("premium_lifetime")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );

            QueryProductDetailsParams queryParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(activeSubList)
                            .build();

            billingClient.queryProductDetailsAsync(queryParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(
                                BillingResult result,
                                QueryProductDetailsResult queryResult) {
                            // Both the response code and a non-null result are checked; a null or
                            // empty details list leaves premiumProductDetails as it was.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && queryResult != null) {
                                List<ProductDetails> details = queryResult.getProductDetailsList();
                                if (details != null && !details.isEmpty()) {
                                    premiumProductDetails = details.get(0);
                                }
                            }
                        }
                    });
        } catch (Exception e) { }
    }

    /** Check if user already owns premium */
    private void queryExistingPurchases() {
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            billingClient.queryPurchasesAsync(params,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result,
                                                             List<Purchase> purchases) {
                            // Stops at the first PURCHASED premium_lifetime entry. It sets the
                            // premium flag, acknowledges the purchase if that was never done, and
                            // reports onAlreadyPremium. When nothing matches, no callback fires
                            // and the stored flag is not cleared.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && purchases != null) {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getProducts()
                                            .contains("premium_lifetime")
                                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        PrefsManager.getInstance(activity)
                                                .setPremium(true);
                                        if (!purchase.isAcknowledged()) {
                                            acknowledgePurchase(purchase);
                                        }
                                        if (callback != null)
                                            callback.onAlreadyPremium();
                                        break;
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) { }
    }

    /** Launch Play Store purchase flow */
    public void launchPurchaseFlow(Activity activity, BillingCallback callback) {
        // The stored premium flag short-circuits the flow and reports onAlreadyPremium without
        // contacting Play. The flag is read through the constructor's activity, while the purchase
        // screen is launched on the activity passed here.
        this.callback = callback;
        if (PrefsManager.getInstance(this.activity).isPremium()) {
            if (callback != null) callback.onAlreadyPremium();
            return;
        }
        // The flow can start only after the details query has answered with a product; until then
        // the caller gets an error message instead.
        if (premiumProductDetails != null) {
            try {
                List<BillingFlowParams.ProductDetailsParams> productList =
                        new ArrayList<>();
                productList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(premiumProductDetails)
                                .build()
                );

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList)
                        .build();

                // The returned BillingResult is not inspected; the purchase outcome arrives later
                // through the listener set in init and handlePurchaseResult.
                billingClient.launchBillingFlow(activity, flowParams);
            } catch (Exception e) {
                if (callback != null)
                    callback.onBillingError("Purchase error: " + e.getMessage());
            }
        } else {
            if (callback != null)
                callback.onBillingError("Product not available. Check internet connection.");
        }
    }

    private void handlePurchaseResult(BillingResult result,
                                      List<Purchase> purchases) {
        // For an OK result, each PURCHASED premium_lifetime entry sets the flag, is acknowledged
        // and fires onPremiumPurchased, so the callback runs once per matching entry. Entries in
        // other states, such as pending, are skipped without a callback. An OK result with a null
        // list falls to the last branch, whose message shows code 0.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts()
                        .contains("premium_lifetime")) {
                    PrefsManager.getInstance(activity).setPremium(true);
                    acknowledgePurchase(purchase);
                    if (callback != null) callback.onPremiumPurchased();
                }
            }
        } else if (result.getResponseCode() ==
                BillingClient.BillingResponseCode.USER_CANCELED) {
            if (callback != null) callback.onBillingError("Purchase cancelled");
        } else {
            if (callback != null)
                callback.onBillingError("Purchase failed (code: "
                        + result.getResponseCode() + ")");
        }
    }

    /**
     * Re-checks isAcknowledged, so callers may pass any purchase. The acknowledgement response is
     * ignored, so a failed acknowledgement is neither reported nor retried here.
     */
    private void acknowledgePurchase(Purchase purchase) {
        try {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ackParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(ackParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) { }
                        });
            }
        } catch (Exception e) { }
    }

    /**
     * Returns Play's formatted price for the one-time offer. It returns an empty string when
     * details are not loaded, or when the offer details are missing and the resulting exception is
     * caught.
     */
    public String getPremiumPrice() {
        try {
            if (premiumProductDetails != null) {
                return premiumProductDetails
                        .getOneTimePurchaseOfferDetails()
                        .getFormattedPrice();
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Ends the connection only when a client exists and is ready; before init, or after a failed
     * setup, it does nothing.
     */
    public void destroy() {
        try {
            if (billingClient != null && billingClient.isReady())
                billingClient.endConnection();
        } catch (Exception ignored) { }
    }
}
