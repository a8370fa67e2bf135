/*
 * A Unity activity that lets Unity script check microphone permission and request it. It reports
 * the outcome of the request back through UnitySendMessage, to the object and method the caller
 * named.
 */
package jp.co.valmetra.masconlib;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    private String sendObjectName;
    private String sendMethodName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean isMicrophonePermissionDenied(){
        // The checker is a singleton; each call hands it this activity.
        return MicrophonePermissionChecker.getInstance(this).isRequestPermissionDenied();
    }

    public boolean needRequestMicrophonePermission(){
        return MicrophonePermissionChecker.getInstance(this).needRequestPermission();
    }

    public void requestMicrophonePermission(String objName, String methodName){
        // The target is stored because the result arrives later in onRequestPermissionsResult; a
        // later request overwrites it.
        sendObjectName = objName;
        sendMethodName = methodName;

        MicrophonePermissionChecker.getInstance(this).requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the checker's request code is handled, and the reply is GRANTED or DENIED based
            // on the first result only.
            case MicrophonePermissionChecker.MICROPHONE_PERMISSION_REQUEST_CODE:
                // an interrupted request delivers empty results
                UnityPlayer.UnitySendMessage(sendObjectName, sendMethodName, (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
                break;
        }
    }
}
