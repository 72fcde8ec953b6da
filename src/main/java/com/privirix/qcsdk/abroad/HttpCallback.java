package com.privirix.qcsdk.abroad;

import com.privirix.qcsdk.billing.HttpUtil;

/**
 * The game's callback for trackPoint: the backend's reply, or the error.
 */
public interface HttpCallback extends HttpUtil.ResponseCallback {
}
