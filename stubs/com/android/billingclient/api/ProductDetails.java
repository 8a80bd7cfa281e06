/*
 * Stand-in for the Play billing client's product: an entry of the catalogue, with its price.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    final String type;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String type, String price) {
        this.productId = productId;
        this.type = type;
        this.offer = new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Never null here, even for a subscription, for which the billing library returns null.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + productId + ", " + type + ", " + offer.getFormattedPrice() + ")";
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
