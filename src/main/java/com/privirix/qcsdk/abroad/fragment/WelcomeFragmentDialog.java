/*
 * Shows a welcome dialog that cannot be cancelled and that asks the player to accept an agreement
 * and grant a set of runtime permissions. onCreateView reads the launch arguments, inflates the
 * layout and wires the agree and decline buttons. onStart and onConfigurationChanged size the
 * window and rebuild the clause text from SdkConfig and the shared StringCacheHolder cache.
 * Agreeing requests any cached permission that is not yet granted, and onRequestPermissionsResult
 * then confirms, retries, opens app settings or ends the process. confirmProtocol stores the
 * acceptance, dismisses the dialog, notifies the registered callback and, during init, passes the
 * launch parameters to QCPlatformEx.
 */
package com.privirix.qcsdk.abroad.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.QCPlatformEx;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.billing.CustomAlertDialog;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.billing.StringCacheHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeFragmentDialog extends DialogFragment {
    /**
     * Taken from the "params" argument in onCreateView and passed unchanged into the intent that
     * confirmProtocol builds; it stays null when no arguments were set.
     */
    public String launchParams = null;
    /**
     * When true, confirmProtocol also reports a result to QCPlatformEx; it stays false when
     * arguments are absent or lack the key, because getBoolean defaults to false.
     */
    public boolean isInit = false;

    /**
     * Set in onAttach. Permission checks, alert dialogs and the exit paths all use this reference.
     */
    public Activity activity = null;

    public Button cancelButton;
    public Button okButton;
    /**
     * Orientation at creation, decided in onCreateView by comparing display width and height.
     * onConfigurationChanged resizes only when the new orientation differs from this value.
     */
    public boolean isPortrait = false;

    /**
     * Handles the answer to requests made by the agree button or the retry dialog. Only
     * permissions that also appear in cache.tags can count as denied, so a denial of a permission
     * outside tags still leads to confirmProtocol.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        android.util.Log.d(
                "WelcomeFragmentDialog", "onRequestPermissionsResult:"
                        + "requestCode = " + requestCode + ", "
                        + "permissions = " + Arrays.toString(permissions) + ", "
                        + "grantResults = " + Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 2021 is the request code this class passes to requestPermissions. Results for other
        // codes are ignored, and so is an interrupted request's empty result: the dialog stays up.
        if (2021 == requestCode && permissions.length > 0) {
            List<String> mAllTags = StringCacheHolder.cache.tags;

            ArrayList<String> mPermissionsDenied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (mAllTags.contains(permissions[i])) {
                    // grantResults is indexed in parallel with permissions, so entry i is the
                    // outcome for permissions[i].
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        mPermissionsDenied.add(permissions[i]);
                    }
                }
            }
            // Example: request [A, B] returns [GRANTED, DENIED] with B in tags, so the denied list
            // is [B] and the warning dialog is shown instead of confirming.
            if (mPermissionsDenied.size() == 0) {
                confirmProtocol();
            } else {
                StringCacheHolder.StringListCache cache = StringCacheHolder.cache;
                List<String> mAllAliases = cache.aliases;
                List<String> mNameList;
                // names is read under the cache lock, the same way setupClauseText reads it. The
                // lookup below treats aliases and names as parallel lists, where names[i]
                // describes aliases[i].
                synchronized (cache) {
                    mNameList = cache.names;
                }

                StringBuilder desc = new StringBuilder();
                desc.append(getString(R.string.qc_desc_permission_required));
                for (String tag : mPermissionsDenied) {
                    // The denied permission is looked up in aliases. If it is not found, nothing
                    // is appended, so the text can end up holding only the two fixed strings.
                    int index = mAllAliases.indexOf(tag);
                    if (index != -1) {
                        desc.append(mNameList.get(index));
                    }
                }
                desc.append(getString(R.string.qc_desc_permission_goto_settings));
                CustomAlertDialog.createSimple(
                        activity,
                        getString(R.string.qc_title_permission_required),
                        desc.toString())
                        .setConfirmButton(
                                getString(R.string.qc_btn_confirm),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-checks every tag at click time instead of reusing the
                                        // earlier result, so changes the user made meanwhile are
                                        // picked up.
                                        List<String> mAllTags = StringCacheHolder.cache.tags;
                                        ArrayList<String> mPermissionsDenied = new ArrayList<>();

                                        boolean showPermissionsTip = true;
                                        for (String tag : mAllTags) {
                                            if (activity.checkSelfPermission(tag) != PackageManager.PERMISSION_GRANTED) {
                                                mPermissionsDenied.add(tag);
                                                // shouldShowRequestPermissionRationale returns false
                                                // for a denied permission after the user chose not
                                                // to be asked again. A single such permission sends
                                                // the user to app settings, because a new request
                                                // could not show a prompt for it.
                                                if (!shouldShowRequestPermissionRationale(tag)) {
                                                    showPermissionsTip = false;
                                                }
                                            }
                                        }
                                        if (mPermissionsDenied.size() == 0) {
                                            confirmProtocol();
                                        } else if (showPermissionsTip) {
                                            // Uses the same code 2021, so the answer comes back
                                            // into this method and the loop repeats until every
                                            // permission is granted or the user leaves.
                                            requestPermissions(
                                                    mPermissionsDenied.toArray(new String[0]),
                                                    2021);
                                        } else {
                                            // The "package:" URI opens the details screen for this
                                            // app rather than the general settings list.
                                            Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                                            startActivity(intent);
                                        }
                                    }
                                })
                        .setCancelButton(
                                getString(R.string.qc_btn_exit_game),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The exit choice finishes the activity and then ends the
                                        // whole process.
                                        activity.finish();
                                        System.exit(0);
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Adds the fragment like DialogFragment.show, but commits with commitAllowingStateLoss so it
     * does not throw once the activity state is saved. It first sets the private flags mDismissed
     * and mShownByMe by reflection. Each step catches and logs its own exceptions, so a missing
     * field does not stop the other steps.
     */
    public void showAllowingStateLoss(final FragmentManager manager, final String tag) {
        try {
            Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            dismissedField.set(this, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Field shownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMeField.setAccessible(true);
            shownByMeField.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure while committing is only printed, so the dialog may silently not appear.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "1" for protocol_privacy to the encrypted preferences, dismisses the dialog, then
     * calls checkPrivacySuccess, in that order. getDialog() must be non-null, so this runs only
     * while the dialog exists.
     */
    public final void confirmProtocol() {
        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.ProtocolCache",
                "protocol_privacy", String.valueOf(1));
        getDialog().dismiss();
        CallbackRegistry.getCallback().checkPrivacySuccess();

        android.util.Log.i("WelcomeFragmentDialog", "isInit:" + isInit);
        // In the init flow, it feeds the launch parameters back through
        // QCPlatformEx.onActivityResult, using request code 2021 and RESULT_OK, with
        // protocol_privacy set to true.
        if (isInit) {
            Intent intent = new Intent();
            intent.putExtra("params", launchParams);
            intent.putExtra("isInit", isInit);
            intent.putExtra("protocol_privacy", true);
            QCPlatformEx.getInstance().onActivityResult(activity, 2021, Activity.RESULT_OK, intent);
        }
    }

    /**
     * Inner, non-static class so updateDrawState can call the fragment's getResources. The
     * fragment must still be attached when links are drawn. Links keep their URL but are drawn in
     * the hyperlink colour without an underline.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }
    }

    /**
     * Rebuilds the clause text on each call: the intro, the agreement URL, every permission name,
     * the help URL and the closing text. setText resets the text first, so repeated calls from
     * onStart and onConfigurationChanged do not pile up text.
     */
    public final void setupClauseText() {
        TextView mClause = getDialog().findViewById(R.id.welcome_clause_text);
        mClause.setText(getString(R.string.qc_desc_welcome1));

        if (!TextUtils.isEmpty(SdkConfig.agreementUrl)) {
            mClause.append(SdkConfig.agreementUrl);
        }
        // This changes the shared cache lists themselves, so later permission requests and denial
        // messages also see the network-state entry.
        if (SdkConfig.privacyAccepted) {
            StringCacheHolder.StringListCache cache = StringCacheHolder.cache;
            String phoneStateHint = getString(R.string.qc_desc_permission_hint_phone_state);
            List<String> aliases = cache.aliases;
            List<String> names = cache.names;
            // Add the hint only once; fill it in if the permission is listed without one
            if (!aliases.contains("android.permission.ACCESS_NETWORK_STATE")) {
                // If the hint text is already present in names, nothing is added. This stops a
                // repeated call from appending a second pair.
                if (!names.contains(phoneStateHint)) {
                    // Adding to both lists keeps aliases and names the same length, so index i
                    // still matches across them.
                    aliases.add("android.permission.ACCESS_NETWORK_STATE");
                    names.add(phoneStateHint);
                }
            } else {
                int index = aliases.indexOf("android.permission.ACCESS_NETWORK_STATE");
                if (TextUtils.isEmpty(names.get(index))) {
                    names.set(index, phoneStateHint);
                }
            }
        }
        List<String> mNameList;
        synchronized (StringCacheHolder.cache) {
            mNameList = StringCacheHolder.cache.names;
        }
        // Names are appended with no separator, so any spacing or line breaks must come from the
        // strings themselves.
        for (int i = 0; i < mNameList.size(); i++) {
            mClause.append(mNameList.get(i));
        }
        if (!TextUtils.isEmpty(SdkConfig.helpUrl)) {
            mClause.append(SdkConfig.helpUrl);
        }
        // getText keeps styling from the resource, such as link spans, which getString would drop.
        mClause.append(getText(R.string.qc_desc_welcome2));

        mClause.setMovementMethod(LinkMovementMethod.getInstance());
        // Setting a movement method makes the TextView keep its text as a Spannable, so link spans
        // from the resources can be found here.
        if (mClause.getText() instanceof Spannable) {
            Spannable s = (Spannable) mClause.getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            // Each URLSpan is replaced at the same start and end by the subclass with the same
            // URL. Only the look changes; click handling stays with LinkMovementMethod.
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                s.setSpan(span, start, end, 0);
            }
            // Setting the edited Spannable again makes the view redraw with the new spans.
            mClause.setText(s);
        }
    }

    /**
     * Asks the player to confirm declining. The exit choice sets RESULT_CANCELED before finishing,
     * and the null check covers a fragment that was never attached, but the process ends either
     * way.
     */
    public void showDisagreeWarning() {
        CustomAlertDialog.createSimple(
                activity,
                getString(R.string.qc_title_disagree_protocol_warn),
                getString(R.string.qc_desc_protocol_disagree_warning))
                .setConfirmButton(
                        getString(R.string.qc_btn_back_to_see),
                        null)
                .setCancelButton(
                        getString(R.string.qc_btn_exit_game),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (null != activity) {
                                    activity.setResult(Activity.RESULT_CANCELED);
                                    activity.finish();
                                }
                                System.exit(0);
                            }
                        })
                .show();
    }

    @Override
    public void onAttach(Activity activity) {
        android.util.Log.d("WelcomeFragmentDialog", "onAttach");
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (defaultDisplay.getWidth() * 0.85);
                params.height = WindowManager.LayoutParams.FILL_PARENT;
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (!isPortrait) {
                        params.height = (int) (defaultDisplay.getHeight() * 0.7);
                    }
                } else {
                    if (isPortrait) {
                        params.height = (int) (defaultDisplay.getHeight() * 0.85);
                    }
                }
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            LinearLayout parentLayout = getDialog().findViewById(R.id.clauseLayout);
            // The cast requires the clause layout's parent in qc_welcome_dialog to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();
            Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
            float widthLan = getActivity().getResources().getDimension(R.dimen.qc_welcome_width);
            float widthPort = getActivity().getResources().getDimension(R.dimen.qc_welcome_width2);
            float widthPort2 = getActivity().getResources().getDimension(R.dimen.qc_welcome_width3);
            float widthSrc = (float) (defaultDisplay.getWidth() * 0.85);
            // Uses the landscape dimension when it fits within 85% of the screen width, and 85%
            // otherwise. Example: a 600px dimension on a 1080px-wide display is under 918, so the
            // width is 600.
            layoutParams.width = (int) (widthLan > defaultDisplay.getWidth() * 0.85 ? widthSrc : widthLan);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isPortrait) {
                    layoutParams.width = (int) (widthPort > defaultDisplay.getWidth() * 0.85 ? widthSrc : widthPort);
                }
            } else {
                if (isPortrait) {
                    layoutParams.width = (int) (widthPort2 > defaultDisplay.getWidth() * 0.85 ? widthSrc : widthPort2);
                }
            }
            parentLayout.setLayoutParams(layoutParams);
        }
        // Rebuilt after resizing, so the text and its link spans are set up again for the new
        // configuration.
        setupClauseText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.d("WelcomeFragmentDialog", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.util.Log.d("WelcomeFragmentDialog", "onCreateDialog");
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.util.Log.d("WelcomeFragmentDialog", "onCreateView");
        if (getArguments() != null) {
            launchParams = getArguments().getString("params");
            isInit = getArguments().getBoolean("isInit");
        }
        final Dialog mDialog = getDialog();
        //点击窗口外部不消失
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for back marks the key as handled, so it never reaches the
                // dialog.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        View view = inflater.inflate(R.layout.qc_welcome_dialog, null);
        LinearLayout parentLayout = view.findViewById(R.id.clauseLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        float widthLan = getActivity().getResources().getDimension(R.dimen.qc_welcome_width);
        // A display whose width equals its height counts as portrait.
        if (defaultDisplay.getWidth() > defaultDisplay.getHeight()) {
            isPortrait = false;
        } else {
            isPortrait = true;
        }
        float widthSrc = (float) (defaultDisplay.getWidth() * 0.85);
        // At creation the layout is only narrowed, to 85% of the screen width; otherwise it keeps
        // the width set in the layout file.
        if (widthLan > defaultDisplay.getWidth() * 0.85) {
            layoutParams.width = (int) widthSrc;
            parentLayout.setLayoutParams(layoutParams);
        }

        cancelButton = view.findViewById(R.id.btn_welcome_cancel);
        cancelButton.setText(getString(R.string.qc_btn_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisagreeWarning();
            }
        });
        okButton = view.findViewById(R.id.btn_welcome_ok);
        okButton.setText(getString(R.string.qc_btn_agree));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android M, permissions are granted at install, so agreeing confirms
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    confirmProtocol();
                } else {
                    // The request uses aliases, while onRequestPermissionsResult and the retry
                    // dialog test against tags.
                    List<String> mTargets = StringCacheHolder.cache.aliases;
                    ArrayList<String> mPermissionsDenied = new ArrayList<>();
                    // 筛选出未允许的权限
                    for (String target : mTargets) {
                        if (activity.checkSelfPermission(target) != PackageManager.PERMISSION_GRANTED) {
                            mPermissionsDenied.add(target);
                        }
                    }
                    // 如果有未允许的权限，则去申请
                    if (mPermissionsDenied.size() != 0) {
                        // Request code 2021 routes the answer to onRequestPermissionsResult.
                        requestPermissions(mPermissionsDenied.toArray(new String[0]), 2021);
                    } else {
                        // 没有未允许的权限，则已经允许了权限
                        confirmProtocol();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        android.util.Log.d("WelcomeFragmentDialog", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        android.util.Log.d("WelcomeFragmentDialog", "onStart");
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (defaultDisplay.getWidth() * 0.85);
                params.height = WindowManager.LayoutParams.FILL_PARENT;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }
        setupClauseText();
    }

    @Override
    public void onStop() {
        android.util.Log.d("WelcomeFragmentDialog", "onStop");
        super.onStop();
    }
}
