/*
 * Runs a 60-second countdown in a TextView after a verification code is sent, and keeps the code
 * in HDApplication.verificationCode only while the countdown runs. All state is static, so there
 * is only one countdown at a time, and starting a new one cancels the previous one first.
 */
package com.example.zb.hongdu.tool;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.HDApplication;

public class MyTimer {
    private static CountDownTimer cTimer = null;
    private static String oldStr = "验证码已发送";
    private static TextView tvTip = null;

    public static void startTimer(TextView tv, String validNum) {
        tvTip = tv;

        // tvTip already holds the new view at this point, so cancelTimer resets the new view, not
        // the one the earlier countdown used.
        cancelTimer();
        cTimer = new CountDownTimer(60*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining whole seconds, rounded down. For example, 59999 ms shows 验证码已发送(59).
                String newStr = String.format(oldStr + "(%d)", millisUntilFinished / 1000);
                tvTip.setText(newStr);
                tvTip.setTextColor(Color.GREEN);
                tvTip.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFinish() {
                HDApplication.verificationCode = null;
                if (tvTip != null) {
                    tvTip.setText(oldStr);
                    tvTip.setVisibility(View.INVISIBLE);
                }
            }
        };
        cTimer.start();
        // The code is stored after start(). onFinish and cancelTimer both clear it, so it stays
        // valid for at most the 60 seconds.
        HDApplication.verificationCode = validNum;
    }

    public static void cancelTimer() {
        if (tvTip != null) {
            tvTip.setText(oldStr);
            tvTip.setVisibility(View.INVISIBLE);
        }
        if (cTimer != null) cTimer.cancel();
        HDApplication.verificationCode = null;
    }
}
