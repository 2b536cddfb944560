/*
 * Asks for runtime permissions in two stages. request checks each permission against this process;
 * if none is missing it calls onGranted at once, otherwise it parks itself in the static sRequest
 * and starts PermissionActivity. That activity asks for the missing ones, optionally after the
 * rationale listener agrees, and on the system's answer hands control to onRequestResult, which
 * re-checks the real grants, reports to the FullCallback, clears sRequest and finishes the
 * activity. Only one request can be pending, since a later one replaces sRequest.
 */
package com.nordaren.plugin.ble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description: 运行时权限申请。全部已授予时立即回调 onGranted；否则打开 PermissionActivity
 * 向用户申请，并把结果回调给 FullCallback
 */
public class PermissionUtils {
    /**
     * Passed to requestPermissions; the result handler does not check it.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * The request that PermissionActivity answers; an Intent cannot carry the callbacks.
     */
    private static PermissionUtils sRequest;

    private final Context mContext;
    private final String[] mPermissions;
    private OnRationaleListener mOnRationaleListener;
    private FullCallback mFullCallback;

    private PermissionUtils(Context context, String... permissions) {
        mContext = context;
        mPermissions = permissions;
    }

    public static PermissionUtils permission(Context context, String... permissions) {
        return new PermissionUtils(context, permissions);
    }

    public PermissionUtils rationale(OnRationaleListener listener) {
        mOnRationaleListener = listener;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        mFullCallback = callback;
        return this;
    }

    public void request() {
        if (getDenied().isEmpty()) {
            // The callback must be set before request, as it is called without a null check; with
            // no permissions listed nothing is denied, so onGranted runs here.
            mFullCallback.onGranted(Arrays.asList(mPermissions));
            return;
        }
        sRequest = this;
        Intent intent = new Intent(mContext, PermissionActivity.class);
        // Needed because the context may not be an Activity, and starting one from elsewhere
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private List<String> getDenied() {
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            // Checks this process's own pid and uid, so the answer reflects what the app holds
            // right now.
            if (mContext.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Reports the user's answer: all granted, or the denied ones, those the system will no longer
     * ask for counted as denied forever.
     */
    private void onRequestResult(Activity activity) {
        // Cleared first, so a second result delivered to the activity finds no request and does
        // nothing.
        sRequest = null;
        List<String> denied = getDenied();
        if (denied.isEmpty()) {
            mFullCallback.onGranted(Arrays.asList(mPermissions));
        } else {
            List<String> deniedForever = new ArrayList<>();
            for (String permission : denied) {
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    deniedForever.add(permission);
                }
            }
            mFullCallback.onDenied(deniedForever, denied);
        }
        // Finished on every outcome, so the activity never lingers after answering.
        activity.finish();
    }

    public interface OnRationaleListener {
        void rationale(ShouldRequest shouldRequest);

        interface ShouldRequest {
            void again(boolean again);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> granted);

        void onDenied(List<String> deniedForever, List<String> denied);
    }

    /**
     * Asks the user for the pending request's permissions, first showing the rationale when the
     * system says one is due.
     */
    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final PermissionUtils request = sRequest;
            // With no pending request, for example when the activity is started again after a
            // result, there is nothing to ask.
            if (request == null) {
                finish();
                return;
            }
            final String[] denied = request.getDenied().toArray(new String[0]);
            boolean showRationale = false;
            for (String permission : denied) {
                // One permission needing a rationale is enough to show it for the whole set.
                showRationale |= shouldShowRequestPermissionRationale(permission);
            }
            if (showRationale && request.mOnRationaleListener != null) {
                request.mOnRationaleListener.rationale(new OnRationaleListener.ShouldRequest() {
                    @Override
                    public void again(boolean again) {
                        if (again) {
                            requestPermissions(denied, REQUEST_CODE);
                        } else {
                            // Declining skips the prompt and reports the current state, which
                            // still lacks the denied permissions.
                            request.onRequestResult(PermissionActivity.this);
                        }
                    }
                });
            } else {
                requestPermissions(denied, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // grantResults are ignored; onRequestResult re-reads the grants itself.
            PermissionUtils request = sRequest;
            if (request != null) {
                request.onRequestResult(this);
            }
        }
    }
}
