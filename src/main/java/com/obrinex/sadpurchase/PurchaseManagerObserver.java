/*
 * Receives the store's answers: the listed products, every product's status after a refresh, one
 * finished purchase and a restore's statuses.
 */
package com.obrinex.sadpurchase;

import com.obrinex.sadpurchase.structs.PurchaseProduct;
import com.obrinex.sadpurchase.structs.PurchaseStatus;

import java.util.List;

/**
 * Told what the store answered.
 */
public interface PurchaseManagerObserver {

    void updatePurchaseProduct(List<PurchaseProduct> products);

    void updateStatusDidComplete(List<PurchaseStatus> purchaseStatusList);

    void purchaseDidComplete(PurchaseStatus purchaseStatus);

    /**
     * StoreHelper passes only the PURCHASED statuses here, so an empty list means nothing was
     * owned.
     */
    void restoreDidComplete(List<PurchaseStatus> purchaseStatusList);
}
