/*
 * Keeps, per SKU id, the store's product details and the current purchase in one table shared
 * through the static instance. Details and purchases are written separately, and updatePurchases
 * brings every known entry's purchase in line with a fresh purchase list.
 */
package com.privirix.qcsdk.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public final class SkuCache {
    public Hashtable<String, SkuEntry> entries = new Hashtable<String, SkuEntry>();


    public class SkuEntry {
        public boolean consumable = true;
        public SkuDetails details = null;
        public Purchase purchase = null;
    }

    public SkuDetails getSkuDetails(String skuID) {
        // Hashtable rejects null keys, so a null id returns null here instead of throwing.
        if (skuID == null) return null;
        Hashtable<String, SkuEntry> tbl = entries;
        SkuEntry v = tbl.get(skuID);
        return v != null ? v.details : null;
    }

    public final void setPurchase(String skuID, Purchase purchase) {
        if (skuID == null) return;

        Hashtable<String, SkuEntry> tbl = entries;
        SkuEntry dict = tbl.get(skuID);
        // A first write creates the entry; a later write changes only the purchase and keeps the
        // details.
        if (dict == null) dict = new SkuEntry();
        dict.purchase = purchase;

        tbl.put(skuID, dict);
    }

    public void setSkuDetails(String skuID, SkuDetails details) {
        if (skuID == null) return;

        Hashtable<String, SkuEntry> tbl = entries;
        SkuEntry dict = tbl.get(skuID);
        if (dict == null) dict = new SkuEntry();
        dict.details = details;

        tbl.put(skuID, dict);
    }

    public synchronized void updatePurchases(List<Purchase> purchases) {
        // A null list clears every purchase but keeps the entries and their details.
        if (purchases == null) {
            for (SkuEntry entry : entries.values()) {
                entry.purchase = null;
            }
        } else {
            // For duplicate SKUs in the list the last purchase wins, and purchases for SKUs with
            // no entry are dropped. Example: entries a and b with purchases for a and c leave a
            // set, b null and c not stored.
            HashMap<String, Purchase> skuIDMapping = new HashMap<String, Purchase>();
            for (Purchase item : purchases) {
                skuIDMapping.put(item.getSku(), item);
            }

            for (String skuID : entries.keySet()) {
                if (skuIDMapping.containsKey(skuID)) {
                    setPurchase(skuID, skuIDMapping.get(skuID));
                } else {
                    setPurchase(skuID, null);
                }
            }
        }
    }

    public synchronized Purchase getPurchase(String skuID) {
        if (skuID == null) return null;
        SkuEntry dict = entries.get(skuID);
        return dict != null ? dict.purchase : null;
    }

    public static SkuCache instance = new SkuCache();
}
