/*
 * A layout-less activity that wraps a runtime permission request. Callers start it through
 * requestPermission; it reads the "permission" array and asks the system only when some permission
 * is not yet granted, then reports through setResult and finishes. hasPermission is shared by
 * outside callers and by allGranted. The caller's onActivityResult receives the caller's own
 * requestCode; REQUEST_PERMISSION is used only between this activity and the system.
 */
package com.elrevex.enterprisehouse100.unified.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Asks for the permissions of the "permission" extra and finishes with RESULT_OK when all are
 * granted, RESULT_CANCELED otherwise (showing the "explain" extra). It has no layout of its own.
 */
public class UserPermissionActivity extends Activity {

    private static final int REQUEST_PERMISSION = 1;

    private String[] permissions;
    private String explain;

    /**
     * 是否已有权限
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请权限，结果以 requestCode 回到 context（必须是 Activity）的 onActivityResult
     */
    public static void requestPermission(Context context, int requestCode, String[] permissions, String explain) {
        Intent intent = new Intent(context, UserPermissionActivity.class);
        intent.putExtra("permission", permissions);
        intent.putExtra("explain", explain);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra("permission");
        explain = getIntent().getStringExtra("explain");
        // A null array, or a set that is already fully granted, finishes at once with RESULT_OK
        // and no system prompt. An empty array also lands here, because allGranted's loop runs
        // zero times and returns true.
        if (permissions == null || allGranted()) {
            setResult(RESULT_OK);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asks the system again for every permission instead of reading grantResults, so one that
        // was granted earlier and one granted just now both count. A single denial gives
        // RESULT_CANCELED.
        if (allGranted()) {
            setResult(RESULT_OK);
        } else {
            // The explanation toast appears only for a non-empty explain extra and only on denial.
            if (explain != null && explain.length() > 0) Toast.makeText(this, explain, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        // Both branches end here, so the caller always gets a result.
        finish();
    }

    private boolean allGranted() {
        for (String permission : permissions) {
            if (!hasPermission(this, permission)) return false;
        }
        return true;
    }
}
