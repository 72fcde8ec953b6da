/*
 * Reports the outcome of a Facebook link share: success sends a JSON object with the url and post
 * id to the registered callback, cancel does nothing, and errors become a toast.
 */
package com.privirix.qcsdk.billing;

import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONObject;

public class ShareLinkCallback implements FacebookCallback {
  public ShareLinkCallback(FacebookHelper owner, String url) {
    this.owner = owner;
    this.url = url;
  }

  @Override
  public void onSuccess(Object o) {
    Sharer.Result result = (Sharer.Result) o;

    JSONObject params = new JSONObject();
    // A failing put is only printed, so the callback still fires with whatever keys were added; a
    // null result leaves out post_id.
    try {
      params.put("url", url);
      if (result != null) {
        params.put("post_id", result.getPostId());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    CallbackRegistry.getCallback().fbShareLinkCallback(params);
  }

  @Override
  public void onCancel() {

  }

  @Override
  public void onError(FacebookException error) {
    // Dialog errors show their code and mapped text, e.g. "Share err(-8) " plus the time-out text.
    if (error instanceof FacebookDialogException) {
      FacebookDialogException dialogError = (FacebookDialogException) error;
      ActivityUtil.showToast("Share err(" + dialogError.getErrorCode() + ") " + owner.getShareErrorMessage(dialogError));
    } else {
      ActivityUtil.showToast("Share err " + error.getLocalizedMessage(), true);
    }
  }

  public final String url;

  public final FacebookHelper owner;
}
