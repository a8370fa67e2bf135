/*
 * Checks and requests the RECORD_AUDIO permission through one shared instance. The activity last
 * passed to getInstance is used for the checks, for the explanation dialog and for the system
 * request. The answer to that request reaches the activity's onRequestPermissionsResult under
 * request code 1.
 */
package jp.co.valmetra.masconlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

public class MicrophonePermissionChecker {
    public static final int MICROPHONE_PERMISSION_REQUEST_CODE = 1;
    private Activity activity;
    private static MicrophonePermissionChecker instance_;

    public static MicrophonePermissionChecker getInstance(Activity activity){
        // One checker is kept in the static field; it always works with the latest activity.
        if(instance_ == null){
            instance_ = new MicrophonePermissionChecker(activity);
        }
        instance_.activity = activity;
        return instance_;
    }

    private MicrophonePermissionChecker(Activity activity){
        this.activity = activity;
    }

    public boolean isRequestPermissionDenied(){
        boolean notGranted = false;
        // Below API 23 this always reports not denied, and needRequestPermission always reports
        // false. An app-op denial counts as denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            notGranted = PermissionChecker.checkSelfPermission(
                    activity.getApplicationContext(),
                    android.Manifest.permission.RECORD_AUDIO) !=
                    PermissionChecker.PERMISSION_GRANTED;
        }
        return notGranted;
    }

    public boolean needRequestPermission(){
        boolean needRequest = false;
        // Runs the same check as isRequestPermissionDenied, so both return the same value in the
        // same state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int permissionCheck = PermissionChecker
                    .checkSelfPermission(
                            activity.getApplicationContext(),
                            android.Manifest.permission.RECORD_AUDIO);
            if(permissionCheck != PermissionChecker.PERMISSION_GRANTED){
                needRequest = true;
            }
        }
        return needRequest;
    }

    public void requestPermission(){
        // The dialog is built on the UI thread, so requestPermission can be called from any
        // thread; it returns before the user answers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Back and outside touches cannot close the dialog, and OK is its only button, so
                // it closes only through OK.
                builder.setCancelable(false);
                builder.setMessage("このアプリはマスコンの音を認識するためにマイクを使用します。");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The system request starts only after OK is tapped, and its answer
                        // carries MICROPHONE_PERMISSION_REQUEST_CODE, the code MainActivity
                        // matches.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{
                                        android.Manifest.permission.RECORD_AUDIO
                                },
                                MICROPHONE_PERMISSION_REQUEST_CODE);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

}
