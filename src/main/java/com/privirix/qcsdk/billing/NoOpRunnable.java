/*
 * Runnable whose run does nothing; its constructor ignores the BillingExecutor it receives.
 */
package com.privirix.qcsdk.billing;

/**
 * desc: 空实现的 Runnable
 */
public class NoOpRunnable implements Runnable {

    public NoOpRunnable(BillingExecutor owner) {
        super();
    }

    @Override
    public void run() {

    }
}
