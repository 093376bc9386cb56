/*
 * Runs the Me tab end to end under Robolectric: registering with a texted code, logging in by
 * password or by code, logging out, and changing nickname, password and avatar, plus the wallet's
 * buttons. Texted codes are read back from the shadow SmsManager and from
 * HDApplication.verificationCode. Checks the app makes on its own are asserted right after the
 * tap, while refusals and confirmations from the server are awaited with waitUntil or
 * waitForToast.
 */
package com.example.zb.hongdu;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.example.zb.hongdu.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * The first password is the phone after its first five characters; an eleven-character phone
     * yields six.
     */
    private static String initialPassword(String phone) {
        return phone.substring(5);
    }

    /**
     * Reads what the default SmsManager's shadow recorded as the last text, or null when nothing
     * was sent.
     */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void verificationCodeIsTextedToTheTypedPhone() throws Exception {
        MainActivity a = launch();
        tap(a, R.id.tab_me);
        tap(a, R.id.btnRegYourself);

        // A seven-digit number is refused locally, and no code is made.
        type(a, R.id.etRegPhoneNumber, "1380000");
        tap(a, R.id.btnSendVerificationCodeReg);
        assertEquals("手机号无效", text(a, R.id.tvRegTip));
        assertNull(HDApplication.verificationCode);

        String phone = newPhone();
        type(a, R.id.etRegPhoneNumber, phone);
        tap(a, R.id.btnSendVerificationCodeReg);
        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals(phone, sms.getDestinationAddress());
        // The code is four digits. The message is the code-prefix string followed by the code, and
        // after one second the countdown tip reads 59.
        assertTrue(HDApplication.verificationCode.matches("\\d{4}"));
        assertEquals(a.getString(R.string.head_of_verificaiton_code) + HDApplication.verificationCode, sms.getText());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("验证码已发送(59)", text(a, R.id.tvRegTip));
    }

    @Test
    public void smsPermissionGrantedOnRequestTextsTheCode() throws Exception {
        MainActivity a = launch();
        // SEND_SMS is denied first, so tapping send asks for the permission instead of texting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        String phone = newPhone();
        tap(a, R.id.tab_me);
        tap(a, R.id.btnRegYourself);
        type(a, R.id.etRegPhoneNumber, phone);
        tap(a, R.id.btnSendVerificationCodeReg);

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0]);
        // The check allows both no text at all and an earlier text to a different phone.
        assertTrue(lastSms() == null || !phone.equals(lastSms().getDestinationAddress()));

        // The test grants the permission and hands the result to the activity itself, with the
        // request's own code, which sends the text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(phone, lastSms().getDestinationAddress());
        assertEquals(a.getString(R.string.head_of_verificaiton_code) + HDApplication.verificationCode, lastSms().getText());
    }

    @Test
    public void registerShowsTheServersNicknameAndRefusesCodeMistakesAndATakenPhone() throws Exception {
        MainActivity a = launch();
        String phone = register(a);
        // The default nickname adds the phone from index 7 on, the last four digits of an
        // eleven-digit phone.
        assertEquals("昵称: 读者" + phone.substring(7), text(a, R.id.tvYourNickname));
        assertEquals("手机号: " + phone, text(a, R.id.tvYourPhoneNum));
        assertEquals("注销", text(a, R.id.btnLoginInOrOut));

        logout(a);
        tap(a, R.id.btnRegYourself);
        type(a, R.id.etRegPhoneNumber, phone);
        tap(a, R.id.btnSendVerificationCodeReg);
        // A code with an extra leading character is refused, and so is the right code typed with a
        // different phone.
        type(a, R.id.etVerificationCodeReg, "x" + HDApplication.verificationCode);
        tap(a, R.id.btnReg);
        assertEquals("验证码无效", text(a, R.id.tvRegTip));
        type(a, R.id.etRegPhoneNumber, newPhone());
        type(a, R.id.etVerificationCodeReg, HDApplication.verificationCode);
        tap(a, R.id.btnReg);
        assertEquals("the code is good only for the phone it was texted to", "验证码无效", text(a, R.id.tvRegTip));

        // Only the server knows the phone is taken, so that refusal is awaited.
        type(a, R.id.etRegPhoneNumber, phone);
        tap(a, R.id.btnReg);
        waitUntil("the refusal", () -> "该手机号已注册，请直接登录".equals(text(a, R.id.tvRegTip)));
    }

    @Test
    public void loginWithPasswordAndItsRefusals() throws Exception {
        MainActivity a = launch();
        String phone = register(a);
        logout(a);
        tap(a, R.id.btnLoginInOrOut);

        // Empty phone, malformed phone and empty password are refused locally, one per tap, in
        // that order.
        tap(a, R.id.btnLogin);
        assertEquals("手机号不能为空", text(a, R.id.tvLoginTip));
        type(a, R.id.etLoginPhoneNumber, "12345");
        tap(a, R.id.btnLogin);
        assertEquals("手机号无效", text(a, R.id.tvLoginTip));
        type(a, R.id.etLoginPhoneNumber, phone);
        tap(a, R.id.btnLogin);
        assertEquals("密码不能为空", text(a, R.id.tvLoginTip));

        // Wrong password and unknown phone are refusals from the server and are awaited.
        type(a, R.id.etLoginPwd, "wrong");
        tap(a, R.id.btnLogin);
        waitUntil("the refusal", () -> "密码错误".equals(text(a, R.id.tvLoginTip)));
        type(a, R.id.etLoginPhoneNumber, newPhone());
        tap(a, R.id.btnLogin);
        waitUntil("the refusal", () -> "该手机号还没有注册".equals(text(a, R.id.tvLoginTip)));

        type(a, R.id.etLoginPhoneNumber, phone);
        type(a, R.id.etLoginPwd, initialPassword(phone));
        tap(a, R.id.btnLogin);
        waitForToast("登录成功");
        assertEquals("昵称: 读者" + phone.substring(7), text(a, R.id.tvYourNickname));
        // A successful login stores "true" under "logined" in the shared preferences.
        assertEquals("true", HDApplication.sharedPreferences.getString("logined", null));
    }

    @Test
    public void loginWithAnSmsCode() throws Exception {
        MainActivity a = launch();
        // A second reader is registered so that their phone can be tried with the code texted to
        // the first.
        String other = register(a);
        logout(a);
        String phone = register(a);
        logout(a);
        tap(a, R.id.btnLoginInOrOut);
        tap(a, R.id.btnLoginWithVerificationCode);
        // Switching to code login relabels the switch button to offer password login.
        assertEquals(a.getString(R.string.login_use_pwd), text(a, R.id.btnLoginWithVerificationCode));

        type(a, R.id.etLoginPhoneNumber, phone);
        tap(a, R.id.btnSendVerificationCodeLogin);
        assertEquals(phone, lastSms().getDestinationAddress());
        type(a, R.id.etVerificationCodeLogin, "0" + HDApplication.verificationCode);
        tap(a, R.id.btnLogin);
        assertEquals("验证码错误", text(a, R.id.tvLoginTip));
        type(a, R.id.etLoginPhoneNumber, other);
        type(a, R.id.etVerificationCodeLogin, HDApplication.verificationCode);
        tap(a, R.id.btnLogin);
        assertEquals("another reader's phone with my code", "验证码错误", text(a, R.id.tvLoginTip));

        type(a, R.id.etLoginPhoneNumber, phone);
        tap(a, R.id.btnLogin);
        waitForToast("登录成功");
        assertEquals("手机号: " + phone, text(a, R.id.tvYourPhoneNum));
    }

    @Test
    public void logoutForgetsTheReader() throws Exception {
        MainActivity a = launch();
        register(a);
        // The button relabels at once, while the logout toast arrives later. Afterwards the uid
        // and the stored phone are gone, and the room tab asks for a login.
        tap(a, R.id.btnLoginInOrOut);
        assertEquals("登录", text(a, R.id.btnLoginInOrOut));
        waitForToast("注销成功");
        assertNull(HDApplication.uid);
        assertNull(HDApplication.sharedPreferences.getString("phone", null));

        tap(a, R.id.tab_room);
        waitForToast(a.getString(R.string.no_login_tip));
    }

    @Test
    public void nicknameChangeIsKeptByTheServer() throws Exception {
        MainActivity a = launch();
        String phone = register(a);
        // An empty nickname is refused before a new one is saved.
        tap(a, R.id.tvYourNickname);
        tap(a, R.id.tvSaveNickname);
        waitForToast("昵称不能为空");

        type(a, R.id.etNickname, "小红");
        tap(a, R.id.tvSaveNickname);
        waitForToast("昵称修改成功");
        assertEquals("昵称: 小红", text(a, R.id.tvYourNickname));

        // Logging in again shows the nickname read back from the server.
        logout(a);
        login(a, phone, initialPassword(phone));
        assertEquals("昵称: 小红", text(a, R.id.tvYourNickname));
    }

    @Test
    public void aNicknameWithPercentOrPlusShowsAsTypedNowAndAtTheNextStart() throws Exception {
        MainActivity a = launch();
        register(a);
        tap(a, R.id.tvYourNickname);
        // The nicknames contain % and +, and each must show exactly as typed.
        type(a, R.id.etNickname, "读完50%");
        tap(a, R.id.tvSaveNickname);
        waitForToast("昵称修改成功");
        assertEquals("昵称: 读完50%", text(a, R.id.tvYourNickname));

        tap(a, R.id.tvYourNickname);
        type(a, R.id.etNickname, "书+茶");
        tap(a, R.id.tvSaveNickname);
        waitUntil("the new nickname", () -> "昵称: 书+茶".equals(text(a, R.id.tvYourNickname)));

        // A fresh launch, still logged in, must show the stored nickname as typed.
        MainActivity again = launch();
        tap(again, R.id.tab_me);
        assertEquals("昵称: 书+茶", text(again, R.id.tvYourNickname));
        assertEquals("注销", text(again, R.id.btnLoginInOrOut));
    }

    @Test
    public void passwordChangeNeedsTheOldOneAndTwoEqualNewOnes() throws Exception {
        MainActivity a = launch();
        String phone = register(a);
        tap(a, R.id.btnChangePwd);
        // The two new passwords differ by one character, so the save is refused before the old
        // password is checked.
        type(a, R.id.etOldPwd, initialPassword(phone));
        type(a, R.id.etNewPwd, "abc123");
        type(a, R.id.etNewPwdAgain, "abc124");
        tap(a, R.id.tvSavePwd);
        waitForToast("新密码不一致");

        type(a, R.id.etOldPwd, "nope");
        type(a, R.id.etNewPwdAgain, "abc123");
        tap(a, R.id.tvSavePwd);
        waitForToast("旧密码错误");

        type(a, R.id.etOldPwd, initialPassword(phone));
        tap(a, R.id.tvSavePwd);
        waitForToast("密码修改成功");
        // A successful change closes the password form, and the next login works only with the new
        // password.
        assertTrue(!shown(a, R.id.changePwdHolder));

        logout(a);
        login(a, phone, "abc123");
        assertEquals("手机号: " + phone, text(a, R.id.tvYourPhoneNum));
    }

    @Test
    public void avatarPickedIsUploadedAndServed() throws Exception {
        MainActivity a = launch();
        tap(a, R.id.tab_me);
        // While logged out, tapping the avatar shows the login tip instead of opening a picker.
        tap(a, R.id.ivYourAvatar);
        waitForToast(a.getString(R.string.no_login_tip));

        register(a);
        tap(a, R.id.ivYourAvatar);
        // The picker the app started is answered with a copy of the bundled default avatar PNG,
        // written to a temporary file.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("avatar", ".png");
        Files.copy(Paths.get("src/main/res/drawable-nodpi/default_avatar.png"), png.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(picker, 1, new Intent().setData(Uri.fromFile(png)));
        waitForToast("头像修改成功");

        // The uploaded avatar's name is read from the preferences and requested straight from the
        // server, which must answer 200 with a non-empty body.
        String name = HDApplication.sharedPreferences.getString("avatar", null);
        HttpURLConnection conn = (HttpURLConnection) new URL(a.getString(R.string.url)
                + "Home/getAvatar?avatarName=" + name).openConnection();
        try (InputStream in = conn.getInputStream()) {
            assertEquals(200, conn.getResponseCode());
            assertNotEquals(0, in.readAllBytes().length);
        }
    }

    @Test
    public void walletShowsTheServersBalanceAndItsButtons() throws Exception {
        MainActivity a = launch();
        register(a);
        tap(a, R.id.tvWallet);
        // The balance comes from the server, so the test waits for it.
        waitUntil("the balance", () -> "100.00".equals(text(a, R.id.tvQianbaoSum)));
        assertTrue(shown(a, R.id.walletHome));

        // At 100.00 withdrawal answers that it is not built yet. After the label is set to 12.50
        // it answers with the 50-yuan minimum, so the check reads the balance shown on screen.
        tap(a, R.id.tvTixian);
        waitForToast("等等哦，提现功能正在开发中呢");
        ((TextView) a.findViewById(R.id.tvQianbaoSum)).setText("12.50");
        tap(a, R.id.tvTixian);
        waitForToast("钱包余额满50元才能提现哦");
        tap(a, R.id.tvChongzhi);
        waitForToast("先用呗，以后再充值啦");

        // Closing the wallet returns to the Me screen.
        tap(a, R.id.tvCloseWallet);
        assertTrue(shown(a, R.id.meHome));
    }
}
