/*
 * Sends one text message to a given number, first asking for SEND_SMS at runtime when it is not
 * granted. SMSSender is the entry point: with the permission it calls sendSMS at once; otherwise
 * requestSendSMSPermission asks through the given activity, possibly after a rationale Snackbar on
 * currentView. onRequestPermissionsResult sends the message once a grant reaches this object.
 * sendSMS registers two broadcast receivers on the application context, one for the sent outcome
 * and one for delivery, and passes matching PendingIntents to SmsManager so both outcomes appear
 * as toasts. Each receiver unregisters itself once its outcome has arrived.
 */
package com.example.zb.hongdu.tool;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;

public class SMS implements ActivityCompat.OnRequestPermissionsResultCallback{

    private static final String TAG = SMS.class.getSimpleName();

    /**
     * This request code is passed to requestPermissions and matched in onRequestPermissionsResult;
     * results carrying any other code are ignored.
     */
    private final int REQUEST_SMS = 0;

    /**
     * The SMS that asked for the permission; the answer reaches MainActivity, which hands it on.
     */
    public static SMS waitingForPermission = null;

    private final Activity activity;

    private final View currentView;

    private final String phoneNumber;

    private final String message;

    /**
     * The application context is read once, when the object is built. It is used for the
     * permission check, the PendingIntents, the receivers and every toast.
     */
    private final Context hdContext = HDApplication.hdContext;

    public SMS (Activity activity, View currentView, String phoneNumber, String message) {

        this.activity = activity;
        this.currentView = currentView;
        this.phoneNumber = phoneNumber;
        this.message = message;

    }

    public void SMSSender(){

        // Any exception from the permission check or from sending shows the failure toast; the
        // caller gets no signal of failure.
        try {
            int hasSMSSendPermission = ContextCompat.checkSelfPermission(hdContext, Manifest.permission.SEND_SMS);
            if (hasSMSSendPermission != PackageManager.PERMISSION_GRANTED) {
                requestSendSMSPermission();

            } else {
                sendSMS();
            }
        } catch (Exception e) {
            Toast.makeText(hdContext, "发送失败", Toast.LENGTH_SHORT).show();
        }

    }

    private void sendSMS(){

        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // The action strings in these Intents must equal the IntentFilter actions below, or the
        // result broadcasts will never reach the receivers.
        PendingIntent sentPI = PendingIntent.getBroadcast(hdContext, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(hdContext, 0,
                new Intent(DELIVERED), 0);
        hdContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                // SmsManager sets the result code on the sentPI broadcast. RESULT_OK means the
                // message left the device; each known error code gets its own toast and anything
                // else falls to the default.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(hdContext, "验证码已发送",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(hdContext, "发送失败:普通错误",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(hdContext, "发送失败:广播被关闭",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(hdContext, "发送失败:PDU错误",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(hdContext, "发送失败:服务当前不可用",
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(hdContext, "发送失败",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                hdContext.unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        hdContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only RESULT_OK and RESULT_CANCELED are handled for delivery; any other code
                // shows nothing.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(hdContext, "SMS delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(hdContext, "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                hdContext.unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        // A null service-centre address makes SmsManager use the default one. The message goes out
        // as a single text message.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    private void requestSendSMSPermission(){

        final String[] PERMISSIONS_SMS = {Manifest.permission.SEND_SMS};
        waitingForPermission = this;

        // This is true when the user has denied the permission before without blocking further
        // prompts. The indefinite Snackbar then waits for an OK tap before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.SEND_SMS)) {

            Snackbar.make(currentView, R.string.permission_sendsms_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ActivityCompat.requestPermissions(activity, PERMISSIONS_SMS, REQUEST_SMS);
                        }
                    })
                    .show();

        }
        else {

            ActivityCompat.requestPermissions(activity, PERMISSIONS_SMS, REQUEST_SMS);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_SMS) {

            // The message is sent only when Permission.verifyPermissions accepts grantResults;
            // otherwise a short Snackbar reports the denial.
            if (Permission.verifyPermissions(grantResults)) {
                sendSMS();

            } else {
                Snackbar.make(currentView, R.string.permissions_sms_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        }

    }
}
