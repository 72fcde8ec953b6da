/*
 * Drives the SDK's in-app purchase flow end to end against StoreStandIn and the StubBackend, and
 * checks what reaches the game's callback. Each test starts from a reset store and SKU cache with
 * a guest logged in. It buys through QCPlatform and reads results with take and awaitEvent.
 * Birthdays go through the real age dialog and date picker by dispatching touch events, so the
 * helpers run in order: ageDialog waits for the dialog to show before enterBirthYear clicks into
 * it.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.billingclient.api.StoreStandIn;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.PickerView;
import com.privirix.qcsdk.billing.CardDatePickerDialog;
import com.privirix.qcsdk.billing.AgeVerificationDialog;
import com.privirix.qcsdk.billing.AgeDialogHost;
import com.privirix.qcsdk.billing.OrderStateCallback;
import com.privirix.qcsdk.billing.SkuCache;
import com.privirix.qcsdk.stub.backend.StubBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

public class BillingTest extends SdkTestBase {
    /** A fresh store and SKU cache, privacy accepted, init done and a guest logged in. */
    @Before
    public void initAndLogin() throws Exception {
        // The store and SKU cache are static and outlive a test, so they are emptied before the
        // product is added and init runs.
        StoreStandIn.reset();
        SkuCache.instance.entries.clear();
        backend.storeKey = StoreStandIn.publicKey();
        // 160,000,000 micros is 160 yen; the verify step in the birthday test expects 16000 from
        // this price, the 160 yen in hundredths.
        product("gem_1", 160_000_000L);
        initAfterPrivacy();
        QCPlatform.getInstance().login(new JSONObject().put("login_type", "guest"));
        awaitEvent("onLoginSuccess");
    }

    private static void product(String sku, long micros) {
        // The product reaches the store as the JSON a SKU query would return, with each SKU titled
        // by its own id.
        StoreStandIn.addProduct("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + sku
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"JPY\"}");
    }

    private static void buy(String sku) throws Exception {
        QCPlatform.getInstance().iabPurchase(new JSONObject().put("sku", sku).toString());
    }

    private static Dialog ageDialog() {
        // Polls because the dialog appears asynchronously after the purchase call;
        // AgeDialogHost.ageDialog stays null until then.
        await(() -> AgeDialogHost.ageDialog != null && AgeDialogHost.ageDialog.dialog.isShowing());
        return AgeDialogHost.ageDialog.dialog;
    }

    /** The player opens the date picker, drags the year wheel (it starts at 1980) and confirms both. */
    private static void enterBirthYear(Dialog age, int year) {
        age.findViewById(R.id.spWay1).performClick();
        // Runs the click's posted work so the picker exists before its year wheel is read.
        shadowOf(Looper.getMainLooper()).idle();
        CardDatePickerDialog picker = AgeDialogHost.datePicker;
        PickerView wheel = picker.yearPicker;
        float y = wheel.getHeight() / 2f;
        // Each year is taken as a fifth of the wheel's height: for 1990 on a 500-pixel wheel, y is
        // 250 and the drag ends at 250 - 10 × 100 = -750, ten rows up; years before 1980 drag
        // down.
        float to = y - (year - 1980) * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
        // Gives the wheel time to settle before the picker's confirm is clicked; the label check
        // then proves the drag landed on the wanted year.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        picker.dialog.findViewById(R.id.tv_select).performClick();
        assertEquals(year + " 年", ((TextView) age.findViewById(R.id.tv_year)).getText().toString());
        age.findViewById(R.id.btn_confirm).performClick();
    }


    @Test
    public void queryAnswersInBatchesKnownAndUnknownSkus() throws Exception {
        JSONArray skus = new JSONArray();
        // Twenty unknown SKUs plus one known one make a list of 21; the success event still fires,
        // and the unknowns come back in failedSkus instead of failing the query.
        for (int i = 0; i < 20; i++) {
            skus.put(new JSONObject().put("sku", "gem_unknown" + i));
        }
        skus.put(new JSONObject().put("sku", "gem_1"));
        QCPlatform.getInstance().iabQuerySkuDetailsAsync(new JSONObject().put("sku_list", skus));
        awaitEvent("onIabQuerySkuDetailsSuccess");
        assertEquals(1, callback.skuDetails.size());
        assertEquals("gem_1", callback.skuDetails.get(0).getSku());
        assertEquals(20, callback.failedSkus.size());
        assertTrue(callback.failedSkus.contains("gem_unknown19"));
    }

    @Test
    public void firstPurchaseAsksTheBirthdayThenTheStoreDecides() throws Exception {
        buy("gem_1");
        Dialog age = ageDialog();
        enterBirthYear(age, 1990);
        assertFalse(age.isShowing());
        // The first purchase closes the dialog and reports state 3, with no store purchase allowed
        // yet.
        assertEquals(3, take("iabPurchaseCallback").getInt("state"));

        // The birthday is known now: no dialog; the paid purchase is acknowledged and waits.
        StoreStandIn.allowNextPurchase();
        buy("gem_1");
        JSONObject paid = take("iabPurchaseCallback");
        assertNull(AgeDialogHost.ageDialog);
        assertEquals(7, paid.getInt("state"));
        String orderId = paid.getString("order_id");

        // The waiting purchase is reported again with state 1 and the order id that the paid
        // callback carried.
        QCPlatform.getInstance().iabPurchaseUpdate();
        JSONObject owned = take("iabPurchaseCallback");
        assertEquals(1, owned.getInt("state"));
        assertEquals(orderId, owned.getString("order_id"));

        // Verification links the store's order to the game's: the backend order keeps the store id
        // as outTradeNo, game-order-1 as tradeNo and 16000 as price.
        QCPlatform.getInstance().iabVerify(new JSONObject().put("sku", "gem_1").put("server_id", 3)
                .put("order_id", "game-order-1").put("cny_cent", 800).put("usd_price", 110));
        JSONObject consumed = take("iabPurchaseCallback");
        assertEquals(9, consumed.getInt("state"));
        assertEquals(orderId, consumed.getString("order_id"));
        StubBackend.Order order = backend.orders.get(backend.orders.size() - 1);
        assertEquals(orderId, order.outTradeNo);
        assertEquals("game-order-1", order.tradeNo);
        assertEquals(16000, order.price);
    }

    @Test
    public void aChildMeetsTheMonthlyLimit() throws Exception {
        product("gem_big", 6000_000_000L);
        buy("gem_1");
        // Ten years before the current year makes the player a child.
        enterBirthYear(ageDialog(), Calendar.getInstance().get(Calendar.YEAR) - 10);
        assertEquals(3, take("iabPurchaseCallback").getInt("state"));

        StoreStandIn.allowNextPurchase();
        // The count of shown dialogs is taken before buying, so the await waits for a new dialog,
        // not one already on screen.
        int shown = ShadowDialog.getShownDialogs().size();
        buy("gem_big");
        await(() -> ShadowDialog.getShownDialogs().size() > shown);
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString();
        // 6,000,000,000 micros is 6000 yen; the notice names 5000円, and no purchase callback
        // reaches the game.
        assertTrue(text.contains("5000円"));
        assertFalse(callback.events.contains("iabPurchaseCallback"));
    }

    @Test
    public void ageDialogOnItsOwnWantsADate() throws Exception {
        QCPlatform.getInstance().showQCAgeVerDialog();
        Dialog age = ageDialog();
        // Confirming with no date chosen keeps the dialog open.
        age.findViewById(R.id.btn_confirm).performClick();
        assertTrue(age.isShowing());
        enterBirthYear(age, 2000);
        assertFalse(age.isShowing());

        // The birthday is sent: once the backend has it, a purchase goes on without the dialog.
        await(() -> ShadowLog.getLogsForTag("BillMgr").stream().anyMatch(log -> log.msg.startsWith("bind user birthday")));
        buy("gem_1");
        assertEquals(3, take("iabPurchaseCallback").getInt("state"));
        assertNull(AgeDialogHost.ageDialog);
    }

    @Test
    public void purchaseNeedsALogin() throws Exception {
        QCPlatform.getInstance().logout();
        buy("gem_1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game.getString(R.string.qc_msg_need_login), ShadowToast.getTextOfLatestToast());
        assertFalse(callback.events.contains("onIabQuerySkuDetailsSuccess"));
        assertNull(AgeDialogHost.ageDialog);
    }

    @Test
    public void theLatestPurchaseGoesOnAfterTheBirthday() throws Exception {
        product("gem_2", 320_000_000L);
        buy("gem_1");
        Dialog age = ageDialog();
        AgeVerificationDialog.AgeConfirmListener first = AgeDialogHost.callback;
        // A second purchase while the dialog is open replaces its listener; the await makes sure
        // the swap happened before the birthday is entered.
        buy("gem_2");
        await(() -> AgeDialogHost.callback != first);
        StoreStandIn.allowNextPurchase();
        enterBirthYear(age, 1990);
        // The callback carries gem_2, so the later purchase is the one that goes on.
        assertEquals("gem_2", take("iabPurchaseCallback").getString("sku"));
    }

    @Test
    public void purchaseFailuresReachTheGame() throws Exception {
        // A SKU that Play does not know: the purchase ends as an unavailable item.
        buy("gem_none");
        // gem_none was never added to the store, and the game gets state 6.
        assertEquals(6, take("iabPurchaseCallback").getInt("state"));

        // An order status reply without its data marks the order as failed.
        JSONObject order = new JSONObject().put("sku", "gem_1");
        // The callback is built directly; a reply with status true but no data hands the same
        // order object back to the game, as assertSame checks.
        new OrderStateCallback(order, "gem_1", "order-1").onSuccess("{\"status\":true}");
        assertSame(order, take("iabPurchaseCallback"));
    }
}
