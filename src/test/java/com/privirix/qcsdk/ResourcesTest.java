/*
 * Checks the SDK's resource and preference helpers. Every layout inflates, and a value stored with
 * putEncryptedPref reads back unchanged while its stored form differs. Metadata absent from the
 * manifest reads as null.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.LayoutInflater;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.util.ActivityUtil;

import org.junit.Test;

import java.lang.reflect.Field;

public class ResourcesTest extends SdkTestBase {
    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(game);
        // Reads every R.layout constant by reflection, so new layouts are covered too; the field
        // name labels any that fails to inflate.
        for (Field field : R.layout.class.getFields()) {
            assertNotNull(field.getName(), inflater.inflate(field.getInt(null), null));
        }
    }

    @Test
    public void encryptedPrefsHideAndKeepValues() {
        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", "player01");
        assertEquals("player01", PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct"));
        String stored = game.getSharedPreferences("com.privirix.qcabroadsdk.LoginCache", Context.MODE_PRIVATE)
                .getAll().values().iterator().next().toString();
        // The only stored value differs from the plain text.
        assertNotEquals("player01", stored);
        // Putting null removes the value, so the next read returns null.
        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", null);
        assertNull(PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct"));
    }

    @Test
    public void metaDataTheManifestLacksReadsAsNull() {
        assertNull(ActivityUtil.getAppMetaData("com.facebook.sdk.ApplicationId"));
    }
}
