/*
 * Animator update listener that scales the share sheet's upLayout equally in both axes from the
 * animated float.
 */
package com.privirix.qcsdk.billing;

import android.animation.ValueAnimator;

/**
 * Scales the share sheet's upper part with the animated value: full size at 1, 90% at 0.
 */
public class DialogScaleListener implements ValueAnimator.AnimatorUpdateListener {
    public final ShareSheetDialog shareDialog;

    public DialogScaleListener(ShareSheetDialog shareDialog) {
        this.shareDialog = shareDialog;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // The scale runs linearly between the two ends, so a value of 0.5 gives 0.95.
        float scale = 0.9f + 0.1f * value;
        shareDialog.upLayout.setScaleX(scale);
        shareDialog.upLayout.setScaleY(scale);
    }
}
