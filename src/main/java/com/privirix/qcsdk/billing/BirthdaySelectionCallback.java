/*
 * Implements CardDatePickerDialog.SelectionCallback and holds the SelectionTarget given at
 * construction; it declares no other members.
 */
package com.privirix.qcsdk.billing;

/**
 * Keeps only the delegate listener; the dialog argument is not stored.
 */
public class BirthdaySelectionCallback implements CardDatePickerDialog.SelectionCallback {
  public final SelectionTarget delegate;

  public BirthdaySelectionCallback(AgeDialogHost host, SelectionTarget delegate) {
    this.delegate = delegate;
  }
}
