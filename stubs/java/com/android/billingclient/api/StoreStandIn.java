// Stand-in for the Google Play store behind the 3.x BillingClient: an in-memory catalogue and the
// owned purchases. Unpaid by default; only tests call the public hooks here (never main code).
package com.android.billingclient.api;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Google Play, purchases here are never pending and no payment method is needed. An
 * unacknowledged purchase stays owned until it is consumed, whereas Google Play refunds it after
 * three days.
 */
public final class StoreStandIn {
    private static final class Owned {
        final String type;
        Purchase purchase;

        Owned(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Owned> owned = new LinkedHashMap<>(); // by purchase token
    private static boolean allowNext = false;
    private static long orderCount = 0;
    private static KeyPair keys;

    private StoreStandIn() {
    }

    /** Test hook: puts a product (SkuDetails JSON with productId, type, title, price_amount_micros, price_currency_code) in the catalogue. */
    public static synchronized SkuDetails addProduct(String skuDetailsJson) {
        try {
            SkuDetails details = new SkuDetails(skuDetailsJson);
            catalogue.put(details.getSku(), details);
            return details;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test hook: the next purchase flow is paid instead of ending USER_CANCELED. */
    public static synchronized void allowNextPurchase() {
        allowNext = true;
    }

    /** Test hook: empties the catalogue and the owned purchases and takes back an allowed purchase. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        allowNext = false;
    }

    /** Test hook: the store's public key (X.509, Base64) that verifies purchase signatures (SHA1withRSA over the original JSON). */
    public static synchronized String publicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    static synchronized SkuDetails findProduct(String sku) {
        return catalogue.get(sku);
    }

    static synchronized List<SkuDetails> findProducts(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(type))
                found.add(details);
        }
        return found;
    }

    static synchronized boolean isOwned(String sku) {
        for (Owned o : owned.values())
            if (o.purchase.getSku().equals(sku))
                return true;
        return false;
    }

    /** A paid purchase when the test allowed it, else null (the buyer did not pay). */
    static synchronized Purchase purchase(String packageName, SkuDetails details) {
        if (!allowNext)
            return null;
        allowNext = false;
        orderCount++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                    (orderCount / 10000) % 10000, System.currentTimeMillis() % 10000, orderCount % 10000, (long) (Math.random() * 100000)));
            json.put("packageName", packageName);
            json.put("productId", details.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
            json.put("quantity", 1);
            json.put("acknowledged", false);
            Purchase p = signed(json);
            owned.put(p.getPurchaseToken(), new Owned(details.getType(), p));
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized boolean acknowledge(String token) {
        Owned o = owned.get(token);
        if (o == null)
            return false;
        try {
            JSONObject json = new JSONObject(o.purchase.getOriginalJson());
            json.put("acknowledged", true);
            o.purchase = signed(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static synchronized boolean consume(String token) {
        return owned.remove(token) != null;
    }

    static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Owned o : owned.values())
            if (o.type.equals(type))
                list.add(o.purchase);
        return list;
    }

    /**
     * Signs with a key pair made in this process by keys(), not with the app's fixed Play Console
     * licence key. Signatures therefore verify only against publicKey() from the same run, and
     * reset() keeps that pair.
     */
    private static Purchase signed(JSONObject json) throws JSONException {
        String originalJson = json.toString();
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(originalJson.getBytes("UTF-8"));
            return new Purchase(originalJson, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }
}
