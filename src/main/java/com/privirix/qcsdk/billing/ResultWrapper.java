package com.privirix.qcsdk.billing;

/**
 * Keeps only the delegate listener; the dialog argument is not stored.
 */
public class ResultWrapper implements CardDatePickerDialog.SelectionCallback {
  public final Listener delegate;

  public ResultWrapper(AgeDialogHost host, Listener delegate) {
    this.delegate = delegate;
  }
}
