// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. show starts ACTION_SHARE
// for result with request code 64207 (the link in EXTRA_CONTENT_URL, photos' bitmaps in
// EXTRA_PHOTOS); the result intent carries EXTRA_POST_ID, or EXTRA_ERROR (+ EXTRA_ERROR_CODE for
// a dialog error).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_PHOTOS = "photos";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(),
                (resultCode, data) -> onShareResult(resultCode, data, callback));
    }

    /**
     * Content other than a link or photos is started with no extras here. The SDK's dialog also
     * shares other types, such as video.
     */
    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            if (link.getContentUrl() != null)
                intent.putExtra(EXTRA_CONTENT_URL, link.getContentUrl().toString());
        } else if (content instanceof SharePhotoContent) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos())
                bitmaps.add(photo.getBitmap());
            intent.putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps);
        }
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    private boolean onShareResult(int resultCode, Intent data, FacebookCallback<Sharer.Result> callback) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            String message = data.getStringExtra(EXTRA_ERROR);
            if (data.hasExtra(EXTRA_ERROR_CODE))
                callback.onError(new FacebookDialogException(message, data.getIntExtra(EXTRA_ERROR_CODE, 0)));
            else
                callback.onError(new FacebookException(message));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
