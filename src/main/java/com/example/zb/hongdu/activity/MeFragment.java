/*
 * Runs the "me" tab: registration and login by phone number, logout, nickname and password
 * changes, avatar upload, and the wallet and reward-list panels. Each action builds a HashMap of
 * fields, serializes it with AccessNetwork.getPostDataString, encrypts it with
 * Cryptography_Android.MyEncrypt, wraps the ciphertext as the value of one post parameter and
 * hands URL and body to an AsyncTask subclass whose doInBackground calls AccessNetwork.doAccess.
 * Each onPostExecute parses the reply with AccessNetwork.getHashMapFromString and checks its
 * "result" key. Login state is shared through HDApplication static fields and the
 * SharedPreferences keys "logined", "phone", "nickname", "avatar" and "uid". A code-based login or
 * registration only succeeds after SendVerificationCode has recorded the phone the code went to.
 */
package com.example.zb.hongdu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.adapter.DashangFromMeAdapter;
import com.example.zb.hongdu.adapter.DashangToMeAdapter;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.LunZheng;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.model.NoteCardHeadAndLzList;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.example.zb.hongdu.tool.MyTimer;
import com.example.zb.hongdu.tool.Picture;
import com.example.zb.hongdu.tool.SMS;
import com.example.zb.hongdu.tool.SelectPicPopupWindow;
import com.example.zb.hongdu.tool.Upload;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every view lookup outside onCreateView goes through getActivity().findViewById, so these methods
 * and tasks only work while the fragment's layout is attached to its activity.
 */
public class MeFragment extends Fragment {
    private static final String TAG = MeFragment.class.getSimpleName();

    /**
     * Holds "home" or "login" and decides which panel the registration cancel button returns to.
     * Being static, the value outlives a single fragment instance and is shared by all of them.
     */
    private static String returnTo = "home";
    /**
     * Static hand-off for the avatar image: onActivityResult assigns it just before starting
     * UploadAvatarAccessNetwork, whose doInBackground reads it, so it must be set before execute
     * is called.
     */
    private static Bitmap bitmapAva = null;
    /**
     * Carries the phone number typed at registration or login across the network round trip,
     * because the AsyncTasks read it back in onPostExecute to store it in preferences; failed
     * registration removes it again. The avatar upload also records the new avatar name here.
     */
    private HashMap<String, String> userInfo = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_me, container, false);

        // 获取ui
        final TextView tvRegTip = (TextView) rootView.findViewById(R.id.tvRegTip);
        final TextView tvLoginTip = (TextView) rootView.findViewById(R.id.tvLoginTip);
        final TextView tvCancelNickname = (TextView) rootView.findViewById(R.id.tvCancelNickname);
        final TextView tvCancelPwd = (TextView) rootView.findViewById(R.id.tvCancelPwd);
        final TextView tvSaveNickname = (TextView) rootView.findViewById(R.id.tvSaveNickname);
        final TextView tvSavePwd = (TextView) rootView.findViewById(R.id.tvSavePwd);

        final EditText etRegPhoneNumber = (EditText) rootView.findViewById(R.id.etRegPhoneNumber);
        final EditText etLoginPhoneNumber = (EditText) rootView.findViewById(R.id.etLoginPhoneNumber);
        final EditText etLoginPwd = (EditText) rootView.findViewById(R.id.etLoginPwd);
        final EditText etVCLogin = (EditText) rootView.findViewById(R.id.etVerificationCodeLogin);
        final EditText etVCReg = (EditText) rootView.findViewById(R.id.etVerificationCodeReg);
        final EditText etNickname = (EditText) rootView.findViewById(R.id.etNickname);
        final EditText etOldPwd = (EditText) rootView.findViewById(R.id.etOldPwd);
        final EditText etNewPwd = (EditText) rootView.findViewById(R.id.etNewPwd);
        final EditText etNewPwdAgain = (EditText) rootView.findViewById(R.id.etNewPwdAgain);

        final Button btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
        final Button btnLoginWithVC = (Button) rootView.findViewById(R.id.btnLoginWithVerificationCode);
        final Button btnRegNewUser = (Button) rootView.findViewById(R.id.btnRegNewUser);
        final Button btnCancelReg = (Button) rootView.findViewById(R.id.btnCancelReg);
        final Button btnReg = (Button) rootView.findViewById(R.id.btnReg);
        final Button btnSendVCLogin = (Button) rootView.findViewById(R.id.btnSendVerificationCodeLogin);
        final Button btnSendVCReg = (Button) rootView.findViewById(R.id.btnSendVerificationCodeReg);
        final TextView tvYourNickname = (TextView) rootView.findViewById(R.id.tvYourNickname);
        final Button btnChangePwd = (Button) rootView.findViewById(R.id.btnChangePwd);
        final Button btnLoginInOrOut = (Button) rootView.findViewById(R.id.btnLoginInOrOut);
        final Button btnRegYourself = (Button) rootView.findViewById(R.id.btnRegYourself);
        final Button btnToHomeFromLogin = (Button) rootView.findViewById(R.id.btnToHomeFromLogin);
        final TextView tvYourPhoneNum = (TextView) rootView.findViewById(R.id.tvYourPhoneNum);
        final LinearLayout llChangeNicknameHolder = (LinearLayout) rootView.findViewById(R.id.changeNicknameHolder);
        final LinearLayout llChangePwdHolder = (LinearLayout) rootView.findViewById(R.id.changePwdHolder);
        final LinearLayout llRegHome = (LinearLayout) rootView.findViewById(R.id.regHome);
        final LinearLayout llLoginHome = (LinearLayout) rootView.findViewById(R.id.loginHome);
        final FrameLayout flMeHome = (FrameLayout) rootView.findViewById(R.id.meHome);

        final ImageView ivRegLoading = (ImageView) rootView.findViewById(R.id.ivRegLoading);
        // Both loading indicators get the animated drawable up front; they stay hidden until a
        // registration or login task makes them visible in onPreExecute.
        Glide.with(this).load(R.drawable.loading).into(ivRegLoading);
        final ImageView ivLoginLoading = (ImageView) rootView.findViewById(R.id.ivLoginLoading);
        Glide.with(this).load(R.drawable.loading).into(ivLoginLoading);

        final ImageView ivYourAvatar = (ImageView) rootView.findViewById(R.id.ivYourAvatar);

        final TextView tvWallet = (TextView) rootView.findViewById(R.id.tvWallet);
        final TextView tvChongzhi = (TextView) rootView.findViewById(R.id.tvChongzhi);
        final TextView tvTixian = (TextView) rootView.findViewById(R.id.tvTixian);
        final TextView tvCloseWallet = (TextView) rootView.findViewById(R.id.tvCloseWallet);
        final TextView tvViewDsList = (TextView) rootView.findViewById(R.id.tvViewDsList);
        final TextView tvCloseDsList = (TextView) rootView.findViewById(R.id.tvCloseDsList);

        //打开钱包窗口
        tvWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each wallet opening empties the shared reward lists and binds both RecyclerViews
                // to fresh adapters, storing the views in HDApplication.dashangToMeRV and
                // HDApplication.dashangFromMeRV so code outside this fragment can reach them.
                HDApplication.dsToMeList.clear();
                RecyclerView rvDashangToMeRV = (RecyclerView) rootView.findViewById(R.id.rvDashangToMe);
                HDApplication.dashangToMeRV = rvDashangToMeRV;
                LinearLayoutManager llmDsToMe = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false);
                rvDashangToMeRV.setLayoutManager(llmDsToMe);
                DashangToMeAdapter dsToMeAdapter = new DashangToMeAdapter();
                rvDashangToMeRV.setAdapter(dsToMeAdapter);
                HDApplication.dsFromMeList.clear();
                RecyclerView rvDashangFromMe = (RecyclerView) rootView.findViewById(R.id.rvDashangFromMe);
                HDApplication.dashangFromMeRV = rvDashangFromMe;
                LinearLayoutManager llmDsFromMe = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false);
                rvDashangFromMe.setLayoutManager(llmDsFromMe);
                DashangFromMeAdapter dashangFromMeAdapter = new DashangFromMeAdapter();
                rvDashangFromMe.setAdapter(dashangFromMeAdapter);

                // The balance request is only started here; showWallet switches panels
                // immediately, without waiting for the sum to arrive.
                Data data = new Data();
                data.getQianbaoSum();
                showWallet();
            }
        });

        //申请提现
        tvTixian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance is read back from the text shown in the wallet, not from stored
                // data; text that does not parse as a number makes Double.valueOf throw.
                final TextView tvQianbaoSum = (TextView) rootView.findViewById(R.id.tvQianbaoSum);
                // Stays 0 if the balance view is missing, so the under-50 check below rejects the
                // request.
                double sum = 0;
                if (tvQianbaoSum != null) {
                    sum = Double.valueOf(tvQianbaoSum.getText().toString());
                }
                // Example: a displayed "49.5" gives 49.5 < 50 and shows the minimum-balance toast;
                // "50" or more falls through to the next toast.
                if (sum < 50) {
                    Toast.makeText(HDApplication.hdContext, "钱包余额满50元才能提现哦", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Balances of 50 or more reach only this informational toast; no request is sent.
                Toast.makeText(HDApplication.hdContext, "等等哦，提现功能正在开发中呢", Toast.LENGTH_SHORT).show();
            }
        });

        //充值
        tvChongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recharge shows a toast and sends nothing.
                Toast.makeText(HDApplication.hdContext, "先用呗，以后再充值啦", Toast.LENGTH_SHORT).show();
            }
        });

        //关闭钱包窗口
        tvCloseWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWallet();
            }
        });

        //显示打赏详情
        tvViewDsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail lists need a logged-in user; two separate Data instances request
                // incoming and outgoing rewards, after Miscellaneous.hideDsDetailPanel switches
                // the panel.
                if (CheckLogin.hasLogined()) {
                    Miscellaneous.hideDsDetailPanel();
                    Data dataToMe = new Data();
                    dataToMe.getDsToMe();
                    Data dataFromMe = new Data();
                    dataFromMe.getDsFromMe();
                } else {
                    Toast.makeText(HDApplication.hdContext, "登录后才能看到明细", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //关闭打赏详情
        tvCloseDsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the detail list calls Miscellaneous.showDsDetailPanel, the counterpart
                // of the call made when opening it.
                Miscellaneous.showDsDetailPanel();
            }
        });

        //点击注册按钮=====================================================================================================
        btnRegYourself.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration entered from the main screen sets returnTo to "home" so cancelling
                // leads back there; the fields and tip are cleared so no earlier input remains.
                returnTo = "home";
                etVCReg.setText("");
                etRegPhoneNumber.setText("");
                tvRegTip.setText("");
                // The main, registration and login panels are switched so that only one is
                // visible, a pattern every navigation handler in this method keeps.
                flMeHome.setVisibility(View.GONE);
                llRegHome.setVisibility(View.VISIBLE);
                llLoginHome.setVisibility(View.GONE);
            }
        });

        //点击发送验证码按钮=====================================================================================================
        btnSendVCReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = etRegPhoneNumber.getText().toString();
                // Only an eleven-digit number passes; the button label switches to the resend text
                // before the SMS goes out.
                if (validatePhoneNum(phoneNum)) {
                    tvRegTip.setVisibility(View.INVISIBLE);
                    btnSendVCReg.setText(getString(R.string.resend_verification_code));
                    SendVerificationCode(phoneNum, tvRegTip);
                } else {
                    tvRegTip.setText("手机号无效");
                    tvRegTip.setTextColor(Color.RED);
                    tvRegTip.setVisibility(View.VISIBLE);
                }
            }
        });

        //点击"注册"按钮=====================================================================================================
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneStr = etRegPhoneNumber.getText().toString();
                String vc = etVCReg.getText().toString();
                if (validatePhoneNum(phoneStr)) {
                    // The typed code must equal HDApplication.verificationCode and the phone must
                    // equal HDApplication.verificationPhone, which SendVerificationCode sets, so
                    // editing the number after the code was sent fails this check.
                    if (vc.equals(HDApplication.verificationCode) && phoneStr.equals(HDApplication.verificationPhone)) {

                        // The resend countdown is stopped once the code has been accepted.
                        MyTimer.cancelTimer();
                        String url = getString(R.string.url);

                        // Request envelope: model tag, operation type and phone. It is serialized,
                        // encrypted, then placed as the value of the single action parameter and
                        // serialized again, the same two-layer pattern every request in this class
                        // uses.
                        HashMap<String, String> dataMap = new HashMap<>();
                        dataMap.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                        dataMap.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_reg));
                        dataMap.put("phone", phoneStr);

                        // Kept so RegAccessNetwork.onPostExecute can write the number to
                        // preferences if the server accepts it.
                        userInfo.put("phone", phoneStr);
                        String dataStr = AccessNetwork.getPostDataString(dataMap);

                        String encryptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                        HashMap<String, String> postParam = new HashMap<>();
                        postParam.put(getString(R.string.server_index_action_param_name), encryptDataStr);

                        String postParamStr = AccessNetwork.getPostDataString(postParam);

                        RegAccessNetwork regAccessNetwork = new RegAccessNetwork();
                        // doInBackground reads params[0] as the URL and params[1] as the body, so
                        // the argument order matters.
                        regAccessNetwork.execute(url, postParamStr); //开启线程去访问网络

                    } else {
                        tvRegTip.setText("验证码无效");
                        tvRegTip.setTextColor(Color.RED);
                        tvRegTip.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvRegTip.setText("手机号无效");
                    tvRegTip.setTextColor(Color.RED);
                    tvRegTip.setVisibility(View.VISIBLE);
                }
            }
        });

        //点击"注册页面取消"按钮=====================================================================================================
        btnCancelReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling resets the send label, returns to whichever panel returnTo names and
                // stops the countdown.
                btnSendVCReg.setText(getString(R.string.send_verification_code));
                llRegHome.setVisibility(View.GONE);
                if (returnTo.equals("login")) {
                    llLoginHome.setVisibility(View.VISIBLE);
                } else {
                    flMeHome.setVisibility(View.VISIBLE);
                }
                MyTimer.cancelTimer();
            }
        });

        // Only a logged-in user may change the avatar; the picker activity's result comes back in
        // onActivityResult under request_code_uploadAva.
        ivYourAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is the string "true" under "logined"; a missing key or any other
                // value counts as logged out.
                String logined = HDApplication.sharedPreferences.getString("logined", null);
                if (logined != null && logined.equals("true")) {
                    Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                    startActivityForResult(intent, HDApplication.request_code_uploadAva);
                } else {
                    Toast.makeText(HDApplication.hdContext, R.string.no_login_tip, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The same button logs out when "logined" is "true" and opens the login panel otherwise,
        // with its label switched between the two texts.
        btnLoginInOrOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.tvLoginTip).setVisibility(View.GONE);
                SharedPreferences sp = HDApplication.sharedPreferences;
                String logined = sp.getString("logined", null);
                // The local "logined" flag is removed before the server answers, so the screen is
                // logged out even if the logout request fails; phone and uid are only cleared by
                // LoginOutAccessNetwork on success.
                if (logined != null && logined.equals("true")) { //点击了注销按钮
                    //本地清除session
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("logined");
                    editor.apply();

                    HashMap<String, String> dataMapLoginOut = new HashMap<>();
                    dataMapLoginOut.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                    dataMapLoginOut.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_loginout));
                    // The phone still comes from preferences here because only "logined" has been
                    // removed so far.
                    dataMapLoginOut.put("phone", sp.getString("phone", null));

                    String dataStr = AccessNetwork.getPostDataString(dataMapLoginOut);

                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                    String serverIndexParamName = getString(R.string.server_index_action_param_name);

                    HashMap<String, String> dataMapPostParam = new HashMap<>();
                    dataMapPostParam.put(serverIndexParamName, encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

                    String url = getString(R.string.url);
                    LoginOutAccessNetwork loginOutAccessNetwork = new LoginOutAccessNetwork();
                    loginOutAccessNetwork.execute(url, postParamStr); //开启线程去访问网络

                    // The logged-in controls are hidden right away instead of waiting for the
                    // server reply.
                    llChangeNicknameHolder.setVisibility(View.GONE);
                    llChangePwdHolder.setVisibility(View.GONE);
                    tvYourNickname.setVisibility(View.GONE);
                    tvYourPhoneNum.setVisibility(View.GONE);
                    btnChangePwd.setVisibility(View.GONE);
                    btnRegYourself.setVisibility(View.VISIBLE);
                    btnLoginInOrOut.setText("登录");
                    tvWallet.setVisibility(View.GONE);
                } else {
                    // Opening login from the main screen sets returnTo to "login", so a
                    // registration started from the login panel cancels back to login.
                    returnTo = "login";
                    etVCLogin.setText("");
                    etLoginPwd.setText("");
                    etLoginPhoneNumber.setText("");
                    flMeHome.setVisibility(View.GONE);
                    llRegHome.setVisibility(View.GONE);
                    llLoginHome.setVisibility(View.VISIBLE);
                }
            }
        });

        btnToHomeFromLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting returnTo makes a later registration cancel return to the main screen.
                returnTo = "home";
                rootView.findViewById(R.id.meHome).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.loginHome).setVisibility(View.GONE);
            }
        });

        //点击"注册新用户"按钮----------------------------------------------------
        btnRegNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // returnTo is left unchanged here, so it is still "login" from opening the login
                // panel and cancel returns to login.
                etRegPhoneNumber.setText("");
                etVCReg.setText("");
                tvRegTip.setText("");
                llLoginHome.setVisibility(View.GONE);
                llRegHome.setVisibility(View.VISIBLE);
                // Any countdown started on the login panel is stopped when switching to
                // registration.
                MyTimer.cancelTimer();
            }
        });

        //点击"登录"按钮=====================================================================================================
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loginPhoneNum = etLoginPhoneNumber.getText().toString();
                String url = getString(R.string.url);
                String serverIndexParamName = getString(R.string.server_index_action_param_name);
                // The mode is read from the toggle button's label: while it offers "login with
                // verification code", the panel is in password mode, so loginChoice true means
                // password login.
                String loginChoiceText = btnLoginWithVC.getText().toString();
                Boolean loginChoice = loginChoiceText.equals(getString(R.string.login_use_verification_code));
                // Checks run in order: empty phone, phone format, then the fields of the current
                // mode; the first failure writes its message in red and stops.
                if (loginPhoneNum.equals("")) {
                    tvLoginTip.setText("手机号不能为空");
                    tvLoginTip.setTextColor(Color.RED);
                    tvLoginTip.setVisibility(View.VISIBLE);
                } else if (validatePhoneNum(loginPhoneNum)) {
                    tvLoginTip.setVisibility(View.GONE);
                    if (loginChoice) { //用密码登录
                        String loginPwd = etLoginPwd.getText().toString();
                        if (loginPwd.equals("")) {
                            tvLoginTip.setText("密码不能为空");
                            tvLoginTip.setTextColor(Color.RED);
                            tvLoginTip.setVisibility(View.VISIBLE);
                        } else {
                            HashMap<String, String> dataMapPwdLogin = new HashMap<>();
                            dataMapPwdLogin.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                            dataMapPwdLogin.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_login));
                            dataMapPwdLogin.put("phone", loginPhoneNum);
                            userInfo.put("phone", loginPhoneNum);
                            // Password mode sends loginType "pwd" plus the password for the server
                            // to check.
                            dataMapPwdLogin.put("loginType", "pwd");
                            dataMapPwdLogin.put("pwd", loginPwd);

                            String dataStr = AccessNetwork.getPostDataString(dataMapPwdLogin);

                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                            HashMap<String, String> dataMapPostParam = new HashMap<>();
                            dataMapPostParam.put(serverIndexParamName, encrptDataStr);
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            LoginAccessNetwork loginAccessNetwork = new LoginAccessNetwork();
                            loginAccessNetwork.execute(url, postParamStr); //开启线程去访问网络
                        }
                    } else { //用验证码登录
                        String loginVerificationCode = etVCLogin.getText().toString();
                        if (loginVerificationCode.equals("")) {
                            tvLoginTip.setText("验证码不能为空");
                            tvLoginTip.setTextColor(Color.RED);
                            tvLoginTip.setVisibility(View.VISIBLE);
                        } else if (!loginVerificationCode.equals(HDApplication.verificationCode) || !loginPhoneNum.equals(HDApplication.verificationPhone)) {
                            tvLoginTip.setText("验证码错误");
                            tvLoginTip.setTextColor(Color.RED);
                            tvLoginTip.setVisibility(View.VISIBLE);
                        } else {
                            // The countdown stops once the code has matched.
                            MyTimer.cancelTimer();
                            HashMap<String, String> dataMapVCLogin = new HashMap<>();
                            dataMapVCLogin.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                            dataMapVCLogin.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_login));
                            dataMapVCLogin.put("phone", loginPhoneNum);
                            userInfo.put("phone", loginPhoneNum);
                            dataMapVCLogin.put("loginType", "vc");

                            String dataStr = AccessNetwork.getPostDataString(dataMapVCLogin);

                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                            HashMap<String, String> dataMapPostParam = new HashMap<>();
                            dataMapPostParam.put(serverIndexParamName, encrptDataStr);

                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            LoginAccessNetwork loginAccessNetwork = new LoginAccessNetwork(); //开启线程去访问网络
                            loginAccessNetwork.execute(url, postParamStr);

                        }
                    }
                } else {
                    tvLoginTip.setText("手机号无效");
                    tvLoginTip.setTextColor(Color.RED);
                    tvLoginTip.setVisibility(View.VISIBLE);
                }
            }
        });

        //点击"验证码登录"或"密码登录"按钮----------------------------------------------------
        btnLoginWithVC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = btnLoginWithVC.getText().toString();
                rootView.findViewById(R.id.tvLoginTip).setVisibility(View.GONE);
                // Switching to code mode swaps the password field for the code field and hides
                // new-user registration; switching back cancels the countdown and restores the
                // send label.
                if (txt.equals(getString(R.string.login_use_verification_code))) {
                    etLoginPwd.setVisibility(View.GONE);
                    etVCLogin.setVisibility(View.VISIBLE);
                    btnLoginWithVC.setText(getString(R.string.login_use_pwd));
                    btnRegNewUser.setVisibility(View.GONE);
                    btnSendVCLogin.setVisibility(View.VISIBLE);
                } else {
                    etLoginPwd.setVisibility(View.VISIBLE);
                    etVCLogin.setVisibility(View.GONE);
                    btnLoginWithVC.setText(getString(R.string.login_use_verification_code));
                    btnRegNewUser.setVisibility(View.VISIBLE);
                    btnSendVCLogin.setVisibility(View.GONE);
                    MyTimer.cancelTimer();
                    btnSendVCLogin.setText(getString(R.string.send_verification_code));
                }
            }
        });

        //点击"发送验证码"按钮=====================================================================================================
        btnSendVCLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = etLoginPhoneNumber.getText().toString();
                if (validatePhoneNum(phoneNum)) {
                    tvLoginTip.setVisibility(View.GONE);
                    btnSendVCLogin.setText(getString(R.string.resend_verification_code));
                    // The text is read again from the field; it is the same value just validated
                    // as phoneNum.
                    SendVerificationCode(etLoginPhoneNumber.getText().toString(), tvLoginTip);
                } else {
                    tvLoginTip.setText("手机号无效");
                    tvLoginTip.setTextColor(Color.RED);
                    tvLoginTip.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the nickname opens the edit panel and hides the password panel and wallet entry,
        // so at most one edit panel is open.
        tvYourNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etNickname.setText("");
                llChangeNicknameHolder.setVisibility(View.VISIBLE);
                llChangePwdHolder.setVisibility(View.GONE);
                tvWallet.setVisibility(View.GONE);
            }
        });

        // NicknameAccessNetwork also triggers this via performClick after a successful change,
        // reusing it to close the panel.
        tvCancelNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llChangeNicknameHolder.setVisibility(View.GONE);
                tvWallet.setVisibility(View.VISIBLE);
            }
        });


        tvSaveNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked; any other text is sent as the new nickname.
                String nickname = etNickname.getText().toString();
                if (nickname.equals("")) {
                    Toast.makeText(HDApplication.hdContext, "昵称不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> dataMapNickname = new HashMap<>();
                    dataMapNickname.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                    dataMapNickname.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_nickname));
                    // The account is identified by the phone stored at login, not by a field on
                    // this screen.
                    dataMapNickname.put("phone", HDApplication.sharedPreferences.getString("phone", null));
                    dataMapNickname.put("NewNickname", nickname);

                    String dataStr = AccessNetwork.getPostDataString(dataMapNickname);

                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                    String serverIndexParamName = getString(R.string.server_index_action_param_name);

                    HashMap<String, String> dataMapPostParam = new HashMap<>();
                    dataMapPostParam.put(serverIndexParamName, encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                    String url = getString(R.string.url);
                    // The cancel view is passed in so the task can close the panel after success.
                    NicknameAccessNetwork nicknameAccessNetwork = new NicknameAccessNetwork(tvCancelNickname);
                    nicknameAccessNetwork.execute(url, postParamStr);
                }
            }
        });

        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etOldPwd.setText("");
                etNewPwd.setText("");
                etNewPwdAgain.setText("");
                llChangePwdHolder.setVisibility(View.VISIBLE);
                llChangeNicknameHolder.setVisibility(View.GONE);
                tvWallet.setVisibility(View.GONE);
            }
        });

        // ModifyPwdAccessNetwork clicks this view after a successful change to close the panel.
        tvCancelPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llChangePwdHolder.setVisibility(View.GONE);
                tvWallet.setVisibility(View.VISIBLE);
            }
        });

        tvSavePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = etOldPwd.getText().toString();
                String newPwd = etNewPwd.getText().toString();
                String newPwdAgain = etNewPwdAgain.getText().toString();
                // Checks run in order and stop at the first failure; for example new "abc" and
                // repeat "abd" pass the empty checks and stop at the mismatch toast.
                if (oldPwd.equals("")) {
                    Toast.makeText(HDApplication.hdContext, "旧密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (newPwd.equals("")) {
                    Toast.makeText(HDApplication.hdContext, "新密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (newPwdAgain.equals("")) {
                    Toast.makeText(HDApplication.hdContext, "请再次输入新密码", Toast.LENGTH_SHORT).show();
                } else if (!newPwd.equals(newPwdAgain)) {
                    Toast.makeText(HDApplication.hdContext, "新密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> dataMapModifyPwd = new HashMap<>();
                    dataMapModifyPwd.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                    dataMapModifyPwd.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_pwd));
                    dataMapModifyPwd.put("phone", HDApplication.sharedPreferences.getString("phone", null));
                    dataMapModifyPwd.put("oldPwd", oldPwd);
                    dataMapModifyPwd.put("newPwd", newPwd);
                    String dataStr = AccessNetwork.getPostDataString(dataMapModifyPwd);
                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                    HashMap<String, String> dataMapPostParam = new HashMap<>();

                    String url = getString(R.string.url);
                    String serverIndexParamName = getString(R.string.server_index_action_param_name);
                    dataMapPostParam.put(serverIndexParamName, encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                    // The cancel view lets the task close the panel once the server confirms.
                    ModifyPwdAccessNetwork modifyPwdAccessNetwork = new ModifyPwdAccessNetwork(tvCancelPwd);
                    modifyPwdAccessNetwork.execute(url, postParamStr);
                }
            }
        });

        // For an already logged-in user the main screen is filled in through a posted Runnable,
        // which runs after onCreateView returns and the root view is attached, because
        // showMeHomeAfterRegOrLogin finds views through the activity; isAdded skips the work if
        // the fragment was detached meanwhile.
        if (CheckLogin.hasLogined()) {
            Handler loginHandler = new Handler();
            loginHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MeFragment.this.isAdded()) {
                        SharedPreferences sp = HDApplication.sharedPreferences;
                        showMeHomeAfterRegOrLogin(sp.getString("phone", null), sp.getString("nickname", null));
                        String avaName = sp.getString("avatar", null);
                        if (avaName != null) {
                            // Avatar URL is the base URL plus "Home/getAvatar?avatarName=" and the
                            // stored name; a failed load falls back to the default avatar.
                            String avaPath = getString(R.string.url) + "Home/getAvatar?avatarName=" + avaName;
                            Glide.with(MeFragment.this).load(avaPath).error(R.drawable.default_avatar).into(ivYourAvatar);
                        } else {
                            Glide.with(MeFragment.this).load(R.drawable.default_avatar).into(ivYourAvatar);
                        }
                    }
                }
            });
        }

        // Stored for showWallet and hideWallet, which look up panels through this activity; it is
        // set before any click can reach them.
        HDApplication.meFragmentActivity = getActivity();
        return rootView;
    }

    //显示钱包窗口
    private void showWallet() {
        // Showing the wallet hides the main panel, and hideWallet reverses both settings.
        HDApplication.meFragmentActivity.findViewById(R.id.meHome).setVisibility(View.GONE);
        HDApplication.meFragmentActivity.findViewById(R.id.walletHome).setVisibility(View.VISIBLE);
    }

    //隐藏钱包窗口
    private void hideWallet() {
        HDApplication.meFragmentActivity.findViewById(R.id.walletHome).setVisibility(View.GONE);
        HDApplication.meFragmentActivity.findViewById(R.id.meHome).setVisibility(View.VISIBLE);
    }

    private boolean validatePhoneNum(String phoneStr) {
        // Accepts exactly eleven characters, each a digit: "13800138000" matches, while ten
        // digits, a leading "+" or a space fail.
        Pattern p = Pattern.compile("^\\d{11,11}$");
        Matcher m = p.matcher(phoneStr);
        return m.matches();
    }

    //获取验证码
    private String getVerificationCode() {
        // Builds four independent digits 0–9 from SecureRandom; leading zeros are kept, so "0472"
        // is possible and there are 10000 codes.
        SecureRandom random = new SecureRandom();
        String strRand = "";
        for (int i = 0; i < 4; i++) {
            strRand += String.valueOf(random.nextInt(10));
        }
        return strRand;
    }

    //发送短信
    private void SendVerificationCode(String phoneNum, TextView tvTip) {
        // An empty number sends nothing; otherwise the message is the configured prefix followed
        // by the code.
        if (!phoneNum.equals("")) {
            String vc = getVerificationCode();
            String message = getString(R.string.head_of_verificaiton_code) + vc;
            SMS sms;

            try {
                // The countdown is started with the code and verificationPhone is set only after
                // SMSSender returns without throwing; any exception is swallowed, leaving the
                // stored phone unchanged and showing no message.
                sms = new SMS(getActivity(), getView(), phoneNum, message);
                sms.SMSSender();
                MyTimer.startTimer(tvTip, vc);
                HDApplication.verificationPhone = phoneNum;
            } catch (Exception e) {
            }
        }
    }

    //注册
    private class RegAccessNetwork extends AsyncTask<String, String, String> {

        /**
         * These fields are initialized when the task is constructed on the main thread, so it must
         * be created while the fragment is attached and the registration views exist.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final TextView tvRegTip = (TextView) fragmentActivity.findViewById(R.id.tvRegTip);
        private final ImageView ivRegLoading = (ImageView) fragmentActivity.findViewById(R.id.ivRegLoading);
        private Button btnCancelReg = (Button) fragmentActivity.findViewById(R.id.btnCancelReg);
        private Button btnReg = (Button) fragmentActivity.findViewById(R.id.btnReg);
        private Button btnSendVCReg = (Button) fragmentActivity.findViewById(R.id.btnSendVerificationCodeReg);

        @Override
        protected void onPreExecute() {
            // While the request runs, the tip shows a green progress message and the buttons are
            // disabled so the user cannot resend, register twice or leave mid-request.
            tvRegTip.setText("网络通信中");
            tvRegTip.setTextColor(Color.GREEN);
            tvRegTip.setVisibility(View.VISIBLE);
            ivRegLoading.setVisibility(View.VISIBLE);

            //暂时禁用按钮
            btnReg.setEnabled(false);
            btnCancelReg.setEnabled(false);
            btnSendVCReg.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The buttons are re-enabled before the reply is parsed, so every outcome below leaves
            // them usable.
            ivRegLoading.setVisibility(View.GONE);
            btnReg.setEnabled(true);
            btnCancelReg.setEnabled(true);
            btnSendVCReg.setEnabled(true);
            String nickname;
            try {
                // Three failure outcomes each remove the remembered phone: an empty or null reply
                // shows an unknown-error tip, a parse exception shows a decode-error tip, and a
                // non-success result shows the server's "msg".
                if (result != null && !result.equals("")) {
                    try {
                        HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                        if (hm.get("result").equals("success")) {
                            SharedPreferences sp = HDApplication.sharedPreferences;
                            SharedPreferences.Editor editor = sp.edit();

                            // Any old phone is removed and the new one put in the same editor;
                            // apply commits both together.
                            if (sp.contains("phone")) {
                                editor.remove("phone");
                            }
                            editor.putString("phone", userInfo.get("phone"));//更新当前的手机号

                            // The server's nickname arrives encrypted and is stored after
                            // MyDecrypt; showMeHomeAfterRegOrLogin URL-decodes it for display.
                            nickname = Cryptography_Android.MyDecrypt(hm.get("nickname"), HDApplication.hdContext);

                            editor.putString("nickname", nickname);

                            editor.putString("uid", hm.get("uid"));
                            // The new uid also becomes the current book room id, and the fetches
                            // below read HDApplication.uid, so it must be set before them.
                            HDApplication.uid = hm.get("uid");
                            HDApplication.currentBookRoomId = HDApplication.uid;

                            // Setting "logined" to "true" is what CheckLogin-style checks in this
                            // class read as logged in.
                            editor.putString("logined", "true");

                            editor.apply();

                            tvRegTip.setText("注册成功");
                            tvRegTip.setTextColor(Color.GREEN);
                            Toast.makeText(HDApplication.hdContext, "注册成功", Toast.LENGTH_SHORT).show();

                            // The screen switches to the logged-in main panel with the number the
                            // user typed.
                            showMeHomeAfterRegOrLogin(userInfo.get("phone"), nickname);

                            // After state is saved, the room is switched and the user's books,
                            // other users, favourites and balance are fetched with the new uid;
                            // registration writes no "avatar" key.
                            Miscellaneous.switchRoomNoSkip();

                            Data data = new Data();
                            data.getMyBooks(HDApplication.uid);

                            Data data2 = new Data();
                            data2.getAllUsersExceptMe(HDApplication.uid);

                            Data data3 = new Data();
                            data3.getAllFavs(HDApplication.uid);

                            new Data().getQianbaoSum();
                            fragmentActivity.findViewById(R.id.tvWallet).setVisibility(View.VISIBLE);

                        } else {
                            userInfo.remove("phone");
                            tvRegTip.setTextColor(Color.RED);
                            tvRegTip.setText(hm.get("msg"));
                            tvRegTip.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        userInfo.remove("phone");
                        tvRegTip.setTextColor(Color.RED);
                        tvRegTip.setText("产生解码错误,请重试");
                        tvRegTip.setVisibility(View.VISIBLE);
                    }
                } else {
                    userInfo.remove("phone");
                    tvRegTip.setTextColor(Color.RED);
                    tvRegTip.setText("产生未知错误,请重试");
                    tvRegTip.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
    }

    //登录
    private class LoginAccessNetwork extends AsyncTask<String, String, String> {

        /**
         * Built at construction time from the activity's login views, so the task must be created
         * while those views are attached.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final TextView tvLoginTip = (TextView) fragmentActivity.findViewById(R.id.tvLoginTip);
        private final ImageView ivLoginLoading = (ImageView) fragmentActivity.findViewById(R.id.ivLoginLoading);
        final Button btnLogin = (Button) fragmentActivity.findViewById(R.id.btnLogin);
        final Button btnLoginWithVC = (Button) fragmentActivity.findViewById(R.id.btnLoginWithVerificationCode);
        final Button btnRegNewUser = (Button) fragmentActivity.findViewById(R.id.btnRegNewUser);
        final Button btnToHomeFromLogin = (Button) fragmentActivity.findViewById(R.id.btnToHomeFromLogin);
        final Button btnSendVCLogin = (Button) fragmentActivity.findViewById(R.id.btnSendVerificationCodeLogin);

        @Override
        protected void onPreExecute() {
            tvLoginTip.setText("网络通信中");
            tvLoginTip.setTextColor(Color.GREEN);
            tvLoginTip.setVisibility(View.VISIBLE);
            ivLoginLoading.setVisibility(View.VISIBLE);

            //暂时禁用按钮
            btnLogin.setEnabled(false);
            btnLoginWithVC.setEnabled(false);
            btnRegNewUser.setEnabled(false);
            btnToHomeFromLogin.setEnabled(false);
            btnSendVCLogin.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ivLoginLoading.setVisibility(View.GONE);
            btnLogin.setEnabled(true);
            btnLoginWithVC.setEnabled(true);
            btnRegNewUser.setEnabled(true);
            btnToHomeFromLogin.setEnabled(true);
            btnSendVCLogin.setEnabled(true);
            String nickname;
            try {
                // A null or empty reply shows the unknown-error tip and ends; unlike registration,
                // the remembered phone is not removed here.
                if (result == null || result.equals("")) {
                    tvLoginTip.setTextColor(Color.RED);
                    tvLoginTip.setText("产生未知错误,请重试");
                    tvLoginTip.setVisibility(View.VISIBLE);
                    return;
                }
            } catch (Exception e) {
                return;
            }

            try {
                HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                if (hm.get("result").equals("success")) {
                    //沙盒中写入用户信息
                    SharedPreferences sp = HDApplication.sharedPreferences;
                    SharedPreferences.Editor editor = sp.edit();

                    // putString replaces any earlier phone, so no prior remove is needed.
                    editor.putString("phone", userInfo.get("phone"));//更新当前的手机号

                    nickname = Cryptography_Android.MyDecrypt(hm.get("nickname"), HDApplication.hdContext);

                    editor.putString("nickname", nickname);

                    // The avatar name is optional: when present it is decrypted and stored;
                    // passing null to putString removes the "avatar" key, as SharedPreferences
                    // defines.
                    String avaName = hm.get("avaName");
                    if (avaName != null) {
                        avaName = Cryptography_Android.MyDecrypt(avaName, HDApplication.hdContext);
                        editor.putString("avatar", avaName);
                    } else {
                        editor.putString("avatar", null);
                    }

                    editor.putString("uid", hm.get("uid"));
                    HDApplication.uid = hm.get("uid");
                    HDApplication.currentBookRoomId = HDApplication.uid;

                    editor.putString("logined", "true");

                    editor.apply();

                    // The avatar view is refreshed from the decrypted name, falling back to the
                    // default image on load failure.
                    if (avaName != null) {
                        String avaPath = getString(R.string.url) + "Home/getAvatar?avatarName=" + avaName;
                        Glide.with(MeFragment.this).load(avaPath).error(R.drawable.default_avatar).into((ImageView) fragmentActivity.findViewById(R.id.ivYourAvatar));
                    } else {
                        Glide.with(MeFragment.this).load(R.drawable.default_avatar).into((ImageView) fragmentActivity.findViewById(R.id.ivYourAvatar));
                    }


                    tvLoginTip.setText("登录成功");
                    tvLoginTip.setTextColor(Color.GREEN);
                    Toast.makeText(HDApplication.hdContext, "登录成功", Toast.LENGTH_SHORT).show();

                    showMeHomeAfterRegOrLogin(userInfo.get("phone"), nickname);

                    Miscellaneous.switchRoomNoSkip();

                    // One Data instance issues all five follow-up requests, including the newest
                    // messages, which registration does not fetch.
                    Data data = new Data();
                    data.getMyBooks(HDApplication.uid);
                    data.getAllUsersExceptMe(HDApplication.uid);
                    data.getAllFavs(HDApplication.uid);
                    data.getQianbaoSum();
                    data.getTopNMsgs(); //获取最新的消息记录
                    fragmentActivity.findViewById(R.id.tvWallet).setVisibility(View.VISIBLE);
                } else {
                    tvLoginTip.setTextColor(Color.RED);
                    tvLoginTip.setText(hm.get("msg"));
                    tvLoginTip.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // If even showing the decode-error tip throws, the exception is swallowed.
                try {
                    tvLoginTip.setTextColor(Color.RED);
                    tvLoginTip.setText("产生解码错误,请重试");
                    tvLoginTip.setVisibility(View.VISIBLE);
                } catch (Exception e1) {
                }
            }
        }
    }

    //显示注册或登录成功后的Me窗口
    private void showMeHomeAfterRegOrLogin(String phoneNum, String nickname) {
        // The whole update sits in one try block: a missing view or a null nickname, which makes
        // URLDecoder.decode throw, silently skips everything after the failing line.
        try {
            final FragmentActivity fragmentActivity = getActivity();
            final TextView tvYourPhoneNum = (TextView) fragmentActivity.findViewById(R.id.tvYourPhoneNum);
            final TextView tvYourNickname = (TextView) fragmentActivity.findViewById(R.id.tvYourNickname);
            final Button btnChangePwd = (Button) fragmentActivity.findViewById(R.id.btnChangePwd);
            final Button btnLoginInOrOut = (Button) fragmentActivity.findViewById(R.id.btnLoginInOrOut);
            final Button btnRegYourself = (Button) fragmentActivity.findViewById(R.id.btnRegYourself);
            final LinearLayout llRegHome = (LinearLayout) fragmentActivity.findViewById(R.id.regHome);
            final LinearLayout llLoginHome = (LinearLayout) fragmentActivity.findViewById(R.id.loginHome);
            final FrameLayout flMeHome = (FrameLayout) fragmentActivity.findViewById(R.id.meHome);

            // The phone text is drawn entirely in the hint colour.
            tvYourPhoneNum.setText(String.format("手机号: %s", phoneNum));
            tvYourPhoneNum.setTextColor(getResources().getColor(R.color.textHint));
            String str = "昵称: ";
            // The stored nickname is treated as URL-encoded text: for example "a%20b" or "a+b"
            // both display as "a b".
            String decodedNickname = URLDecoder.decode(nickname, "UTF-8");
            SpannableString ss = new SpannableString(str + decodedNickname);
            // Only the label is coloured: the span covers indices 0 to str.length(), the four
            // characters of the label, and the nickname keeps the default colour.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textHint)), 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvYourNickname.setText(ss);
            tvYourNickname.setVisibility(View.VISIBLE);
            tvYourPhoneNum.setVisibility(View.VISIBLE);
            btnChangePwd.setVisibility(View.VISIBLE);
            btnLoginInOrOut.setText("注销");
            btnRegYourself.setVisibility(View.GONE);
            llRegHome.setVisibility(View.GONE);
            llLoginHome.setVisibility(View.GONE);
            flMeHome.setVisibility(View.VISIBLE);
            // The wallet entry is shown because only logged-in users reach this point.
            fragmentActivity.findViewById(R.id.tvWallet).setVisibility(View.VISIBLE);

        } catch (Exception e) {
        }
    }

    //用户注销
    private class LoginOutAccessNetwork extends
            AsyncTask<String, String, String> {

        /**
         * Captured at construction so the avatar view can be found when the reply arrives.
         */
        private final FragmentActivity fragmentActivity = getActivity();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.equals("")) {
                    try {
                        HashMap<String, String> hm = AccessNetwork
                                .getHashMapFromString(result);
                        // Only a success reply clears uid and phone (putString with null removes
                        // the keys), resets the static user state and message list and switches
                        // rooms; other replies and parse errors are ignored silently.
                        if (hm.get("result").equals("success")) {
                            SharedPreferences sp = HDApplication.sharedPreferences;
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("uid", null);
                            editor.putString("phone", null);
                            editor.apply();
                            HDApplication.uid = null;
                            HDApplication.currentBookRoomId = null;
                            HDApplication.msgsList.clear();
                            Miscellaneous.switchRoomNoSkip();
                            Toast.makeText(HDApplication.hdContext, "注销成功", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // With no reply the user is told the server did not respond, but local logout
                    // has already happened in the click handler.
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                // The avatar resets to the default after either a reply or no reply, even when the
                // server did not report success.
                Glide.with(MeFragment.this).load(R.drawable.default_avatar).into((ImageView) fragmentActivity.findViewById(R.id.ivYourAvatar));
            } catch (Exception ex) {
            }
        }
    }

    private class ModifyPwdAccessNetwork extends AsyncTask<String, String, String> {

        private final FragmentActivity fragmentActivity = getActivity();
        private TextView tvCancelPwd;

        public ModifyPwdAccessNetwork(TextView tvCancelPwd) {
            this.tvCancelPwd = tvCancelPwd;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // success starts true and any failure path flips it; tip keeps the generic failure
            // text unless the server supplies a "msg".
            boolean success = true;
            String tip = "密码修改失败";
            try {
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork
                            .getHashMapFromString(result);
                    if (hm.get("result").equals("success")) { //成功后立即返回
                        // Clicking the cancel view closes the password panel and brings back the
                        // wallet entry.
                        tvCancelPwd.performClick();
                    } else {
                        success = false;
                        if (hm.get("msg") != null) {
                            tip = hm.get("msg");
                        }
                    }
                } else {
                    success = false;
                }
            } catch (Exception ex) {
                success = false;
            }
            if (success) {
                Toast.makeText(HDApplication.hdContext, "密码修改成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(HDApplication.hdContext, tip, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the avatar held in bitmapAva, reports percentage progress in place of the avatar
     * image and, on success, writes the new name into preferences and every cached note, reply and
     * garden showing the current user.
     */
    private class UploadAvatarAccessNetwork extends AsyncTask<String, Integer, String> {

        private final FragmentActivity fragmentActivity = getActivity();
        /**
         * The loading layout, avatar view and progress text are looked up when the task is
         * constructed, so it must be created while the fragment is attached.
         */
        private final LinearLayout llAvaLoading = (LinearLayout) fragmentActivity.findViewById(R.id.llAvaLoading);
        private final ImageView ivYourAvatar = (ImageView) fragmentActivity.findViewById(R.id.ivYourAvatar);
        private final TextView tvAvaProgress = (TextView) fragmentActivity.findViewById(R.id.tvAvaProgress);

        @Override
        protected void onPreExecute() {
            ivYourAvatar.setVisibility(View.GONE);
            llAvaLoading.setVisibility(View.VISIBLE);
            tvAvaProgress.setText("0%");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Example: progress 30 formats as "30%", the doubled percent sign yielding a literal
            // "%".
            tvAvaProgress.setText(String.format("%s%%", String.valueOf(progress[0])));
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts to the base URL plus "Home/SaveImg" with the static bitmap and the encrypted
            // fields from params[0]; the Runnable computes progress from the shared HDApplication
            // counters and publishProgress forwards it to onProgressUpdate on the UI thread.
            return Upload.UploadFile(getString(R.string.url) + "Home/SaveImg", bitmapAva, params[0], new Runnable() {
                @Override
                public void run() {
                    // 上传进度百分比
                    int progress = (int) (((float) HDApplication.progressValue / HDApplication.totalSize) * 100);
                    publishProgress(progress);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            boolean success = true;
            // The avatar view returns and the progress text resets before the reply is parsed, so
            // failures leave the screen consistent.
            ivYourAvatar.setVisibility(View.VISIBLE);
            llAvaLoading.setVisibility(View.GONE);
            tvAvaProgress.setText("0%");
            try {
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork
                            .getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        // On success the server returns the new avatar name in "msg".
                        String avatarName = hm.get("msg");
                        SharedPreferences sharedPreferences = HDApplication.sharedPreferences;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String keyAvatar = "avatar";
                        if (sharedPreferences.contains(keyAvatar)) {
                            editor.remove(keyAvatar);
                        }
                        editor.putString(keyAvatar, avatarName);
                        editor.apply();
                        // userInfo also records the new avatar name.
                        userInfo.put(keyAvatar, avatarName);

                        String avaPath = getString(R.string.url) + "Home/getAvatar?avatarName=" + avatarName;
                        Glide.with(MeFragment.this).load(avaPath).into(ivYourAvatar);

                        // Cached data stores user ids as ints, so uid is parsed once; a
                        // non-numeric uid throws and the upload is reported as failed even though
                        // the new avatar is already saved.
                        if (HDApplication.uid != null) { //更新缓存数据中当前用户的头像
                            int meId = Integer.valueOf(HDApplication.uid);
                            // Each cached note gets the new name where the user is its owner or
                            // its newest replier.
                            for (int i = 0; i < HDApplication.allNotesData.size(); i++) { //更换主贴和叶子贴的头像
                                ArrayList<Note> tmpNotes = HDApplication.allNotesData.get(i);
                                for (int j = 0; j < tmpNotes.size(); j++) {
                                    Note tmpNote = tmpNotes.get(j);
                                    if (tmpNote.ownerId == meId) {
                                        tmpNote.ownerAvatar = avatarName;
                                    }
                                    if (tmpNote.newestLzerId == meId) {
                                        tmpNote.newestLzerAvatar = avatarName;
                                    }
                                }
                            }
                            // The same two checks are applied to the per-note reply lists in
                            // lzsList.
                            for (int i = 0; i < HDApplication.lzsList.size(); i++) { //更换单个主贴下首页楼中楼的头像
                                ArrayList<LunZheng> tmpLzs = HDApplication.lzsList.get(i);
                                for (int j = 0; j < tmpLzs.size(); j++) {
                                    LunZheng tmpLz = tmpLzs.get(j);
                                    if (tmpLz.idOfLzer == meId) {
                                        tmpLz.avaOfLzer = avatarName;
                                    }
                                    if (tmpLz.newestIdOfLeafLzer == meId) {
                                        tmpLz.newestAvatarOfLeafLzer = avatarName;
                                    }
                                }
                            }
                            //更换当前单个主贴的楼中楼的头像
                            if (HDApplication.currentNoteCardInHome != null) {
                                // The stack is emptied into a temporary stack while each level is
                                // updated, then popped back, a double reversal that restores the
                                // original order: [A, B, C] with C on top returns with C on top.
                                if (!HDApplication.currentNoteCardInHome.treeStack.empty()) {
                                    Stack<NoteCardHeadAndLzList> tmpTreeStack = new Stack<NoteCardHeadAndLzList>();
                                    while (!HDApplication.currentNoteCardInHome.treeStack.empty()) {
                                        NoteCardHeadAndLzList tmpNCH = HDApplication.currentNoteCardInHome.treeStack.pop();
                                        for (int i = 0; i < tmpNCH.lzs.size(); i++) {
                                            LunZheng tmpLz = tmpNCH.lzs.get(i);
                                            if (tmpLz.idOfLzer == meId) {
                                                tmpLz.avaOfLzer = avatarName;
                                            }
                                            if (tmpLz.newestIdOfLeafLzer == meId) {
                                                tmpLz.newestAvatarOfLeafLzer = avatarName;
                                            }
                                        }
                                        tmpTreeStack.push(tmpNCH);
                                    }
                                    while (!tmpTreeStack.empty()) {
                                        NoteCardHeadAndLzList tmpNCH = tmpTreeStack.pop();
                                        HDApplication.currentNoteCardInHome.treeStack.push(tmpNCH);
                                    }
                                }
                            }

                            // The home list is redrawn so the updated cached avatars appear; this
                            // runs whenever uid is set, even if nothing matched.
                            HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();

                            //更改浇水者头像
                            if (HDApplication.currentGarden != null) {
                                // If the current user was the garden's last waterer, the cached
                                // name and the waterer image in the room screen are updated too.
                                if (HDApplication.currentGarden.lastWatererId == Integer.valueOf(HDApplication.uid).intValue()) {
                                    if (HDApplication.roomFragmentActivity != null) {
                                        ImageView ivWatererAvatar = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivWatererAvatar);
                                        HDApplication.currentGarden.lastWatererAvatar = avatarName;
                                        if (avatarName != null) {
                                            Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url) + "Home/getAvatar?avatarName=" + avatarName).error(R.drawable.default_avatar).into(ivWatererAvatar);
                                        } else {
                                            Glide.with(HDApplication.hdContext).load(R.drawable.default_avatar).into(ivWatererAvatar);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                success = false;
            }

            // One toast reports the outcome; any exception above, including from the cache
            // updates, counts as failure.
            if (success) {
                Toast.makeText(HDApplication.hdContext, "头像修改成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(HDApplication.hdContext, "头像修改失败", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Applies a confirmed nickname change: stores the new name, redraws the label and closes the
     * edit panel.
     */
    private class NicknameAccessNetwork extends AsyncTask<String, String, String> {

        /**
         * Captured at construction to find the nickname views when the reply arrives.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private TextView tvCancelNickname;

        public NicknameAccessNetwork(TextView tvCancelNickname) {
            this.tvCancelNickname = tvCancelNickname;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            boolean success = true;
            try {
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork
                            .getHashMapFromString(result);
                    if (hm.get("result").equals("success")) { //成功后立即返回
                        SharedPreferences sharedPreferences = HDApplication.sharedPreferences;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        EditText etNickname = (EditText) fragmentActivity.findViewById(R.id.etNickname);
                        // The stored value is read from the edit field again at reply time and
                        // URL-encoded, matching the encoded form showMeHomeAfterRegOrLogin
                        // decodes: "a b" is stored as "a+b" and shown as "a b".
                        String newNickname = URLEncoder.encode(etNickname.getText().toString(), "UTF-8");
                        editor.putString("nickname", newNickname);
                        editor.apply();

                        String decodedNickname = URLDecoder.decode(newNickname, "UTF-8");
                        String str = "昵称: ";
                        SpannableString ss = new SpannableString(str + decodedNickname);
                        // As in showMeHomeAfterRegOrLogin, only the four label characters get the
                        // hint colour.
                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textHint)), 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        TextView tvYourNickname = (TextView) fragmentActivity.findViewById(R.id.tvYourNickname);
                        tvYourNickname.setText(ss);
                        // Closing goes through the cancel view so the wallet entry is restored the
                        // same way as on a manual cancel.
                        tvCancelNickname.performClick();
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (Exception ex) {
                success = false;
            }
            if (success) {
                Toast.makeText(HDApplication.hdContext, "昵称修改成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(HDApplication.hdContext, "昵称修改失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the picture chosen after an avatar tap: result code 1 carries an image, which is
     * scaled, stored in bitmapAva and uploaded; other result codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        switch (requestCode) {
            case HDApplication.request_code_uploadAva:
                switch (resultCode) {
                    case 1:
                        if (data != null) {
                            // Dimension resources are converted to whole pixels and bound the
                            // decoded avatar's size.
                            Integer avaMaxWidthInPixels = (int) getResources().getDimension(R.dimen.avatar_max_width);
                            Integer avaMaxHeightInPixels = (int) getResources().getDimension(R.dimen.avatar_max_height);

                            Uri pickedImageUri = data.getData();
                            Bitmap bitmap = null;

                            // A returned Uri is used when present; otherwise the image is read
                            // from HDApplication.photoCapturedUri. A read failure shows a toast
                            // and leaves bitmap null, which skips the upload.
                            if (pickedImageUri != null) {
                                try {
                                    bitmap = Picture.sendOriginalOrSampledPic(activity, pickedImageUri, null, true, avaMaxWidthInPixels, avaMaxHeightInPixels);
                                } catch (Exception e) {
                                    Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                try {
                                    bitmap = Picture.sendOriginalOrSampledPic(activity, HDApplication.photoCapturedUri, null, true, avaMaxWidthInPixels, avaMaxHeightInPixels);
                                } catch (Exception e) {
                                    Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();

                                }
                            }

                            if (bitmap != null) {
                                // Must be set before execute because the upload's doInBackground
                                // reads the static field.
                                bitmapAva = bitmap;

                                // 获取手机号
                                HashMap<String, String> dataMapUploadParam = new HashMap<>();
                                SharedPreferences sp = HDApplication.sharedPreferences;
                                String regPhone = sp.getString("phone", null);
                                // The account is identified by the phone stored at login.
                                dataMapUploadParam.put("phone", regPhone);

                                dataMapUploadParam.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_user));
                                dataMapUploadParam.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_user_operation_tag_avatar));

                                // The current avatar name, if any, is sent along with the upload.
                                String avatarName = sp.getString("avatar", null);
                                if (avatarName != null) {
                                    dataMapUploadParam.put("avatar", avatarName);
                                }

                                String dataStr = AccessNetwork.getPostDataString(dataMapUploadParam);
                                String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                                UploadAvatarAccessNetwork uploadAvatarAccessNetwork = new UploadAvatarAccessNetwork();
                                // The encrypted field string is the task's only argument, read as
                                // params[0] in doInBackground.
                                uploadAvatarAccessNetwork.execute(encrptDataStr);
                            }
                        }
                        break;
                    default:
                        break;
                }
            default:
                break;
        }

        // The superclass handler runs after the avatar handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
