package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.stub.backend.StubBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InitPrivacyTest extends SdkTestBase {
    private void acceptPrivacy() {
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        agree(welcome());
        awaitEvent("checkPrivacySuccess");
    }

    @Test
    public void privacyIsAskedOnceAndKept() {
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        WelcomeFragmentDialog dialog = welcome();
        assertNotNull(dialog);
        assertTrue(callback.events.isEmpty());
        agree(dialog);
        awaitEvent("checkPrivacySuccess");
        assertNull(welcome());

        callback.events.clear();
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        assertEquals("checkPrivacySuccess", callback.events.get(0));
        assertNull(welcome());
    }

    @Test
    public void disagreeWarnsAndBackReturnsToTheClauses() {
        QCPlatform.getInstance().checkPrivacy(game, new JSONObject(), callback);
        WelcomeFragmentDialog dialog = welcome();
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
        backend.config.aihelpSwitch = true;
        backend.config.guestSwitch = false;
        try {
            QCPlatform.getInstance().init(game, new JSONObject(), callback);
            WelcomeFragmentDialog dialog = welcome();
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
            backend = StubBackend.start(443);
        }
    }
}
