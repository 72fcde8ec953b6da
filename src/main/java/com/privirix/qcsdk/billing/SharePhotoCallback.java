/*
 * Reports the outcome of a Facebook photo share; success sends a JSON object with only post_id to
 * fbSharePhotoCallback, cancel is ignored, and errors become a toast.
 */
package com.privirix.qcsdk.billing;

import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONObject;

public class SharePhotoCallback implements FacebookCallback {
  public SharePhotoCallback(FacebookHelper owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(Object o) {
    Sharer.Result result = (Sharer.Result) o;

    JSONObject params = new JSONObject();
    try {
      // With a null result the callback still fires, with an empty JSON object.
      if (result != null) {
        params.put("post_id", result.getPostId());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    CallbackRegistry.getCallback().fbSharePhotoCallback(params);
  }

  @Override
  public void onCancel() {

  }

  @Override
  public void onError(FacebookException error) {
    // Dialog errors get their code and the text from getShareErrorMessage; other errors show their
    // localized message.
    if (error instanceof FacebookDialogException) {
      FacebookDialogException dialogError = (FacebookDialogException) error;
      ActivityUtil.showToast("Share err(" + dialogError.getErrorCode() + ") " + owner.getShareErrorMessage(dialogError));
    } else {
      ActivityUtil.showToast("Share err " + error.getLocalizedMessage(), true);
    }
  }

  public final FacebookHelper owner;
}
