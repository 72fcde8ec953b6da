/*
 * Per-frame update for one share-sheet item's entry animation, driven by a ValueAnimator whose
 * value it reads as a float.
 */
package com.privirix.qcsdk.billing;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Slides one share item up from 600 px below its place and fades it in as the value runs 1 to 0.
 */
public class ChildItemAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final ShareSheetDialog shareDialog;
    public final View child;

    public ChildItemAnimListener(ShareSheetDialog shareDialog, View child) {
        this.shareDialog = shareDialog;
        this.child = child;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs a float animator; at 0.25 the item sits 150 px below its place at alpha
        // 0.75.
        float value = (float) animation.getAnimatedValue();
        child.setTranslationY(600f * value);
        child.setAlpha(1f - value);
    }
}
