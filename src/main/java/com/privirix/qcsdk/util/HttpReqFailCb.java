/*
 * A failure hook that receives the request URL, the status code and the exception.
 */
package com.privirix.qcsdk.util;

/**
 * Set by the game through QCPlatform.setHttpReqFailCb: told of every failed backend request.
 */
public interface HttpReqFailCb {
    void onFail(String url, int code, Exception e);
}
