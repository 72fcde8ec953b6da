/*
 * Covers the privacy consent that checkPrivacy and init show before the SDK goes on. Each test
 * opens the welcome dialog and then agrees, disagrees or answers its permission request. It then
 * checks the events on the shared callback and the dialogs left on screen. Tests that stop the
 * backend restart it in finally, so later tests find it on port 443.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.stub.backend.StubBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InitPrivacyTest extends SdkTestBase {
    private void acceptPrivacy() {
        // Shows the welcome dialog, agrees and waits, leaving privacy accepted for the rest of the
        // test.
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        agree(welcome());
        awaitEvent("checkPrivacySuccess");
    }

    @Test
    public void privacyIsAskedOnceAndKept() {
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        WelcomeFragmentDialog dialog = welcome();
        assertNotNull(dialog);
        // With no options the clause includes the default phone-state hint, and no event reaches
        // the game until the player agrees.
        assertTrue(clause(dialog).contains(game.getString(R.string.qc_desc_permission_hint_phone_state)));
        assertTrue(callback.events.isEmpty());
        agree(dialog);
        awaitEvent("checkPrivacySuccess");
        // Agreeing also leaves the network-state permission granted.
        assertEquals(PackageManager.PERMISSION_GRANTED, game.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE));
        assertNull(welcome());

        callback.events.clear();
        // Once accepted, checkPrivacy answers with no await needed and shows no dialog.
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        assertEquals("checkPrivacySuccess", callback.events.get(0));
        assertNull(welcome());
    }

    private static String clause(WelcomeFragmentDialog dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.welcome_clause_text)).getText().toString();
    }

    @Test
    public void aDeniedRequiredPermissionIsNamedWithoutTheDefaultHint() throws Exception {
        String contacts = "\nContacts: to invite friends";
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        // The description appears twice, one entry for each of the two permissions; only
        // WRITE_CONTACTS is required, and the default hint is turned off.
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject()
                .put("permissions", new JSONArray(permissions))
                .put("permission_description", new JSONArray().put(contacts).put(contacts))
                .put("required_permissions", new JSONArray().put(Manifest.permission.WRITE_CONTACTS))
                .put("add_default_permission_hint", false), callback);
        WelcomeFragmentDialog dialog = welcome();
        assertFalse(clause(dialog).contains(game.getString(R.string.qc_desc_permission_hint_phone_state)));
        // OK asks for exactly the listed permissions, in their order.
        dialog.okButton.performClick();
        String[] asked = shadowOf(game).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(permissions, asked);
        // The result is fed back by hand with the required WRITE_CONTACTS denied; the box that
        // follows names its description, and privacy does not succeed.
        dialog.onRequestPermissionsResult(2021, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        String box = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString();
        assertTrue(box.contains(contacts));
        assertFalse(callback.events.contains("checkPrivacySuccess"));
    }

    @Test
    public void disagreeWarnsAndBackReturnsToTheClauses() {
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        WelcomeFragmentDialog dialog = welcome();
        // Disagreeing opens a warning; confirming it closes the warning and leaves the welcome
        // dialog open, with no event sent.
        dialog.cancelButton.performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.btn_confirm).performClick();
        assertFalse(warning.isShowing());
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void initWaitsForPrivacyThenAppliesTheConfig() {
        // Flips both switches away from the values restored in finally, so the check can see init
        // apply the backend's config.
        backend.config.aihelpSwitch = true;
        backend.config.guestSwitch = false;
        try {
            QCPlatform.getInstance().init(game, new JSONObject(), callback);
            WelcomeFragmentDialog dialog = welcome();
            // isInit marks the dialog as opened by init; agreeing sends checkPrivacySuccess first
            // and initSuccess after it.
            assertTrue(dialog.isInit);
            agree(dialog);
            awaitEvent("initSuccess");
            assertEquals("checkPrivacySuccess", callback.events.get(0));
            assertTrue(SdkConfig.aihelpSwitch);
            assertFalse(SdkConfig.guestSwitch);
        } finally {
            backend.config.aihelpSwitch = false;
            backend.config.guestSwitch = true;
        }
    }

    @Test
    public void initFailsWhenTheBackendIsDown() throws Exception {
        acceptPrivacy();
        backend.stop();
        try {
            QCPlatform.getInstance().init(game, new JSONObject(), callback);
            awaitEvent("initFail");
            assertFalse(callback.events.contains("initSuccess"));
        } finally {
            // Reassigns the field so the remaining tests use the restarted backend.
            backend = StubBackend.start(443);
        }
    }
}
