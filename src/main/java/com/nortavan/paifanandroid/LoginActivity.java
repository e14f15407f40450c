/*
 * Runs the sign-in screen, which offers login by phone number plus SMS code and three third-party
 * logins through the Weixin, Weibo and QQ SDKs. Each path ends in a request through
 * UserServiceInterface. On success the returned user becomes ApplicationStates' current user, is
 * written to the local database, and the activity finishes with RESULT_CODE_OK. The third-party
 * paths share lastLoginId: the click handlers set it before starting an SDK flow, and
 * onActivityResult and onResume read it to send the SDK's answer on to the right next step. All
 * network calls go through one Volley queue under QUEUE_TAG and share one progress dialog, so
 * onStop can cancel and close them together.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.data.repositories.UserPlatformDataRepository;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.entities.UserPlatformData;
import com.nortavan.paifanandroid.entities.third_party_entities.UserInformationItem;
import com.nortavan.paifanandroid.entities.third_party_entities.WeixinTokenItem;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.ThirdPartyInterface;
import com.nortavan.paifanandroid.interfaces.UserServiceInterface;
import com.nortavan.paifanandroid.interfaces.translators.ThirdPartyResponseTranslator;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started for a result: it finishes with RESULT_CODE_OK after any successful login and with
 * RESULT_CODE_CANCELED from the back button.
 */
public class LoginActivity extends Activity {

    /**
     * Custom result codes. RESULT_CODE_OK is 1, not the platform's Activity.RESULT_OK (-1), so the
     * caller must compare against these constants. RESULT_CODE_CANCELED equals
     * Activity.RESULT_CANCELED (0), which the platform also delivers when the activity ends
     * without calling setResult.
     */
    public static final int RESULT_CODE_CANCELED = 0;
    public static final int RESULT_CODE_OK = 1;
    private EditText phoneNumberEdit;
    private EditText verifyCodeEdit;

    /**
     * One dialog shared by every flow. Each path shows it before its request and its callbacks
     * dismiss it, so a later step may show it again with a new message while it is already
     * visible.
     */
    private ProgressDialog progressDialog;
    private Date lastRequestTime = null;
    /**
     * Assigned only after a verification code was sent, and cancelled in onDestroy so its ticks
     * stop touching the button.
     */
    private CountDownTimer verificationTimer;
    private Button getVerifyCodeButton;

    private RequestQueue requestQueue;
    /**
     * Every request in this activity carries this tag, so onStop can cancel all of them with one
     * call.
     */
    private final String QUEUE_TAG = "LoginActivityRequest";

    /**
     * SDK handles are created lazily on the first click of their button and then reused.
     * tencentCallback is kept in a field because onActivityResult must hand Tencent the same
     * listener that was given to login.
     */
    private SsoHandler weiboSsoHandler;
    private Tencent mTencent;
    private IUiListener tencentCallback;
    private IWXAPI weixinApi;

    /**
     * Platform chosen last: 0 until a third-party button is clicked, then 1 for Weixin, 2 for
     * Weibo and 3 for QQ. The same numbers are sent to the server as the platform id.
     */
    private int lastLoginId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Weibo SSO and QQ login answer through this activity's result. lastLoginId holds only one
        // value, so the result reaches at most one SDK, the one whose flow was started last.
        // Without this routing the SDK listeners would never be called.
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationStates.writeLog("** LoginActivity.onActivityResult");

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResults
        if (weiboSsoHandler != null && lastLoginId == 2) {
            ApplicationStates.writeLog("*** LoginActivity.onActivityResult - weiboCallback");
            weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mTencent != null && lastLoginId == 3) {
            ApplicationStates.writeLog("*** LoginActivity.onActivityResult - qqCallback");
            Tencent.onActivityResultData(requestCode, resultCode, data, tencentCallback);
        }
    }

    @Override
    protected void onResume() {
        // Weixin login returns by resuming this activity rather than through onActivityResult, so
        // its answer is handled here.
        super.onResume();
        ApplicationStates.checkToReloadApplication(this);

        ApplicationStates.writeLog("** LoginActivity.onResume");

        String weixinCode = ApplicationStates.getWeixinCode();
        // The code is cleared as soon as it is read, so a later resume does not exchange the same
        // code a second time.
        ApplicationStates.setWeixinCode(null);
        ApplicationStates.writeLog("*** LoginActivity.onResume - weixinCode = " + weixinCode);
        ApplicationStates.writeLog("*** LoginActivity.onResume - lastLoginId = " + lastLoginId);

        // Exchange chain: the code buys a token item (token, open id, union id, refresh token),
        // then the token and open id buy the profile. Both are passed on to
        // onThirdPartyLoginSuccess with platform 1. A failure at either step dismisses the dialog
        // and shows the listener's message.
        if (weixinCode != null && !weixinCode.isEmpty() && lastLoginId == 1) {

            progressDialog.setMessage(getString(R.string.fetch_information));
            progressDialog.show();

            ThirdPartyInterface.sendWeixinTokenRequest(requestQueue, QUEUE_TAG,
                    weixinCode, new ThirdPartyInterface.WeixinTokenListener() {
                        @Override
                        public void onSuccess(final WeixinTokenItem weixinTokenItem) {
                            ThirdPartyInterface.sendWeixinUserInformationRequest(requestQueue, QUEUE_TAG, weixinTokenItem.getToken(),
                                    weixinTokenItem.getOpenId(), new ThirdPartyInterface.UserInformationListener() {
                                        @Override
                                        public void onSuccess(UserInformationItem user) {
                                            onThirdPartyLoginSuccess(1, weixinTokenItem.getUnionId(), weixinTokenItem.getOpenId(), weixinTokenItem.getToken(),
                                                    weixinTokenItem.getRefreshToken(), user);
                                        }

                                        @Override
                                        public void onError(String message) {
                                            progressDialog.dismiss();
                                            new AlertDialog.Builder(LoginActivity.this).setMessage(message)
                                                    .setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
                                        }
                                    });
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(LoginActivity.this).setMessage(message)
                                    .setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
                        }
                    });
        } else if (lastLoginId == 1) {
            // Weixin came back without a code: the authorization was cancelled or refused.
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wires the buttons. Each third-party button records its platform id in lastLoginId before
        // starting its flow, because the answer arrives later in onActivityResult or onResume, and
        // both check that id.
        setContentView(R.layout.activity_login);

        phoneNumberEdit = (EditText) findViewById(R.id.activity_login_edit_phone);
        verifyCodeEdit = (EditText) findViewById(R.id.activity_login_edit_code);
        getVerifyCodeButton = (Button) findViewById(R.id.activity_login_button_get_code);

        findViewById(R.id.activity_login_button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.onLoginClicked(v);
            }
        });

        getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.onGetVerifyCodeClicked(v);
            }
        });

        findViewById(R.id.activity_login_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.onBackClicked(v);
            }
        });

        findViewById(R.id.activity_login_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastLoginId = 2;
                LoginActivity.this.onWeiboLoginClicked();
            }
        });

        findViewById(R.id.activity_login_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastLoginId = 3;
                LoginActivity.this.onQQLoginClicked();
            }
        });

        findViewById(R.id.activity_login_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastLoginId = 1;
                LoginActivity.this.onWeixinLoginClicked();
            }
        });

        // onStop and onDestroy use requestQueue and progressDialog without null checks, and every
        // flow shows the dialog, so both must exist from here on.
        requestQueue = Volley.newRequestQueue(this);
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Requests from every flow share QUEUE_TAG, so leaving the screen cancels phone, Weixin
        // and Weibo requests alike.
        requestQueue.cancelAll(QUEUE_TAG);
        // A cancelled request calls back neither way, so its progress dialog is closed here.
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick no longer updates the button after the activity is gone.
        if (verificationTimer != null) {
            verificationTimer.cancel();
        }
        // stop() ends the queue's dispatcher threads. The queue is not restarted, so no request
        // can be sent after this.
        requestQueue.stop();
    }

    /**
     * Returns true only for an 11-character string that matches 1, then one of 3, 5, 7 or 8, then
     * nine digits. Otherwise it shows an alert naming the failed check and returns false. Example:
     * "13812345678" passes, "1381234567" (10 characters) fails the length check, and "12812345678"
     * fails the pattern because its second digit is 2.
     */
    private boolean checkPhoneNumber(String phoneNumber) {
        // Length is checked first, so a wrong length gets its own message before the pattern is
        // tried.
        if (phoneNumber.length() != 11) {
            new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.ok), null)
                    .setTitle(getResources().getString(R.string.loginNortavan))
                    .setMessage("您输入的手机号长度不正确，请检查后重新输入。").show();
        } else if (!phoneNumber.matches("1[3578][0-9]{9}")) {
            new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.ok), null)
                    .setTitle(getResources().getString(R.string.loginNortavan))
                    .setMessage("您输入的手机号码不正确，请检查后重新输入。").show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Asks the server to send an SMS code for the purpose "login". On success it locks the button
     * for 60 seconds and shows the countdown on it, so the user cannot ask again during that time.
     */
    public void onGetVerifyCodeClicked(View v) {

        String phoneNumber = phoneNumberEdit.getText().toString();
        if (!checkPhoneNumber(phoneNumber)) {
            return;
        }

        // A new dialog is assigned to the shared field, so later dismiss calls in every flow act
        // on this one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.request_wait_message));
        progressDialog.show();

        UserServiceInterface.sendVerificationCodeRequest(requestQueue, QUEUE_TAG, phoneNumber, "login",
                new EmptyResponse() {
                    @Override
                    public void onSuccess() {

                        getVerifyCodeButton.setEnabled(false);
                        lastRequestTime = new Date();

                        // Runs 60000 ms in total and ticks every 1000 ms. With 45000 ms left,
                        // onTick shows 45 through the verification_retry format. onFinish enables
                        // the button again and restores its label.
                        verificationTimer = new CountDownTimer(60000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                getVerifyCodeButton.setText(String.format(
                                        getResources().getString(R.string.verification_retry), String.valueOf(millisUntilFinished / 1000)));
                            }

                            public void onFinish() {
                                getVerifyCodeButton.setEnabled(true);
                                getVerifyCodeButton.setText(getResources().getString(R.string.getVerifyCode));
                            }
                        }.start();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Success is confirmed in a dialog, and the countdown keeps running behind
                        // it.
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getResources().getString(R.string.loginNortavan))
                                .setMessage(getResources().getString(R.string.verification_sent))
                                .setPositiveButton(getResources().getString(R.string.ok), null).show();
                    }

                    @Override
                    public void onError(String message) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getResources().getString(R.string.loginNortavan))
                                .setMessage(getResources().getString(R.string.verification_error) + message)
                                .setPositiveButton(getResources().getString(R.string.ok), null).show();
                    }
                });
    }

    public void onLoginClicked(View v) {

        // Both values are read before any check, so the callbacks below use exactly what was
        // validated and sent.
        final String phoneNumber = phoneNumberEdit.getText().toString();
        final String verificationCode = verifyCodeEdit.getText().toString();
        // The code is checked before the phone number, so an empty code brings the hint to request
        // one first. A code of only whitespace counts as empty, but the code is sent untrimmed.
        if (verificationCode.trim().isEmpty()) {
            new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.ok), null)
                    .setTitle(getResources().getString(R.string.loginNortavan))
                    .setMessage("请先请求短信验证码，再输入收到的短信验证码，最后再触摸“登录”按钮。").show();
            return;
        }

        if (!checkPhoneNumber(phoneNumber)) {
            return;
        }

        progressDialog.setMessage(getResources().getString(R.string.request_wait_message));
        progressDialog.show();

        // On failure the server's message is appended to login_error. On success the activity
        // finishes.
        UserServiceInterface.sendLoginRequest(requestQueue, QUEUE_TAG, phoneNumber, verificationCode, new UserServiceInterface.LoginResponse() {
            @Override
            public void onSuccess(UserData userData) {
                // Copies only the id, nick name, user name and avatar from the reply into a new
                // UserData, and stores the phone number as its token. The same number is the key
                // passed to updateLoginUser.
                final UserData currentUser = new UserData();
                currentUser.setUserId(userData.getUserId());
                currentUser.setNickName(userData.getNickName());
                currentUser.setUserName(userData.getUserName());
                currentUser.setAvatar(userData.getAvatar());
                currentUser.setToken(phoneNumber);
                ApplicationStates.setCurrentUser(currentUser);

                UserDataRepository.updateLoginUser(ApplicationStates.getWritableDatabase(),
                        ApplicationStates.getReadableDatabase(), currentUser, phoneNumber);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The result is set before finish so the caller receives RESULT_CODE_OK.
                LoginActivity.this.setResult(RESULT_CODE_OK);
                LoginActivity.this.finish();
            }

            @Override
            public void onError(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getResources().getString(R.string.loginNortavan))
                        .setMessage(getResources().getString(R.string.login_error) + message)
                        .setPositiveButton(getResources().getString(R.string.ok), null).show();
            }
        });
    }


    /**
     * Last step shared by all three platform logins. It sends the platform id (1 Weixin, 2 Weibo,
     * 3 QQ), the union id and the profile to the server, and on success stores the user and a
     * platform record. information may be null, in which case the nick name and avatar are sent as
     * null.
     */
    private void onThirdPartyLoginSuccess(final int platform, final String unionId, final String openId, final String token,
                                          final String refreshToken, final UserInformationItem information) {
        ApplicationStates.writeLog("** onThirdPartyLoginSuccess:" + unionId);
        // Shown again here because callers arrive from different points in their flows, and some
        // of them dismissed the dialog earlier.
        progressDialog.setMessage(getString(R.string.fetch_information));
        progressDialog.show();

        String nickName = null;
        String avatar = null;
        if (information != null) {
            nickName = information.getNickName();
            avatar = information.getAvatar();
        }

        ApplicationStates.writeLog("*** onThirdPartyLoginSuccess: sending request to server: " +
                platform + "," + unionId + "," + nickName);

        UserServiceInterface.sendThirdPartyLoginRequest(requestQueue, QUEUE_TAG, platform, unionId,
                nickName, avatar, new UserServiceInterface.LoginResponse() {
                    @Override
                    public void onSuccess(final UserData userData) {
                        ApplicationStates.writeLog("** sendThirdPartyLoginRequest: success " + userData);
                        final UserData currentUser = new UserData();
                        currentUser.setUserId(userData.getUserId());
                        currentUser.setNickName(userData.getNickName());
                        currentUser.setUserName(userData.getUserName());
                        currentUser.setAvatar(userData.getAvatar());
                        // Unlike phone login, the token kept for the user is the platform's access
                        // token, and it is also the key passed to updateLoginUser.
                        currentUser.setToken(token);
                        ApplicationStates.setCurrentUser(currentUser);

                        UserDataRepository.updateLoginUser(ApplicationStates.getWritableDatabase(),
                                ApplicationStates.getReadableDatabase(), currentUser, token);
                        // Links the server's user id to the platform, union id, tokens and refresh
                        // time (epoch milliseconds). refreshToken is null for Weibo and QQ, since
                        // their callers pass none.
                        UserPlatformData platformData = new UserPlatformData();
                        platformData.setUserId(userData.getUserId());
                        platformData.setPlatformId(platform);
                        platformData.setUnionId(unionId);
                        platformData.setToken(token);
                        platformData.setRefreshToken(refreshToken);
                        platformData.setLastRefreshTime(new Date().getTime());
                        UserPlatformDataRepository.insertOrUpdate(ApplicationStates.getWritableDatabase(), platformData);

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        LoginActivity.this.setResult(RESULT_CODE_OK);
                        ApplicationStates.writeLog("** finishing LoginActivity ");
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void onError(String message) {
                        ApplicationStates.writeLog("** sendThirdPartyLoginRequest: failed " + message);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getResources().getString(R.string.loginNortavan))
                                .setMessage(getResources().getString(R.string.login_error) + message)
                                .setPositiveButton(getResources().getString(R.string.ok), null).show();
                    }
                });
    }

    /**
     * Leaves without logging in; the caller receives RESULT_CODE_CANCELED.
     */
    public void onBackClicked(View v) {
        setResult(RESULT_CODE_CANCELED);
        finish();
    }

    /**
     * Starts Weixin authorization. The answer comes back outside this activity, and the code
     * returns through ApplicationStates in onResume. The dialog stays up until onResume handles
     * the code or its absence.
     */
    private void onWeixinLoginClicked() {
        progressDialog.setMessage(getResources().getString(R.string.request_third_party_wait_message));
        progressDialog.show();

        try {

            // The API object is created and registered with the app id once, then reused on later
            // clicks.
            if (weixinApi == null) {
                weixinApi = WXAPIFactory.createWXAPI(this, ApplicationStates.WEIXIN_APP_ID, true);
                weixinApi.registerApp(ApplicationStates.WEIXIN_APP_ID);
            }

            final SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for profile access, which the user-information request in
            // onResume needs.
            req.scope = "snsapi_userinfo";
            req.state = "NortavanAndroid";
            // Cleared before sending, so any code onResume finds comes from this request and not
            // from an earlier one.
            ApplicationStates.setWeixinCode(null);
            weixinApi.sendReq(req);

        } catch (Exception e) {
            // Any exception from creating the API or sending the request closes the dialog and
            // appends its message to the weixin_start_fail text.
            progressDialog.dismiss();
            new AlertDialog.Builder(this).setMessage(getString(R.string.weixin_start_fail) + e.getMessage())
                    .setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Builds a QQToken from the login reply and fetches the profile. QQ supplies no separate union
     * id here, so the open id fills both the union id and open id, no refresh token is passed, and
     * the platform id is 3.
     */
    private void onRequestQQUserInformation(final String openId, final String accessToken, final String expiresIn) {

        progressDialog.setMessage(getString(R.string.fetch_information));
        progressDialog.show();
        ApplicationStates.writeLog("** LoginActivity.onRequestQQUserInformation: " + openId);
        // expires_in is passed on as the string from the login reply, not converted to a number.
        QQToken qqToken = new QQToken(ApplicationStates.QQ_APP_ID);
        qqToken.setOpenId(openId);
        qqToken.setAccessToken(accessToken, expiresIn);

        UserInfo qqUserInfo = new UserInfo(this, qqToken);
        qqUserInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ApplicationStates.writeLog("*** LoginActivity.onRequestQQUserInformation complete: " + o.toString());
                // A reply that is not a JSONObject counts as a failed fetch.
                if (!(o instanceof JSONObject)) {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.fetch_information_failed)
                            .setTitle(getString(R.string.app_name)).setPositiveButton(R.string.ok, null).show();
                } else {
                    try {
                        UserInformationItem qqUserInformationItem = ThirdPartyResponseTranslator
                                .parseQQUserResponse((JSONObject) o);
                        qqUserInformationItem.setOpenId(openId);
                        qqUserInformationItem.setUnionId(openId);
                        onThirdPartyLoginSuccess(3, openId, openId, accessToken, null, qqUserInformationItem);
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ApplicationStates.writeLog("*** LoginActivity.onRequestQQUserInformation.parseQQUserResponse failed: " + e.getMessage());
                        e.printStackTrace();
                        new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.fetch_information_failed)
                                .setTitle(getString(R.string.app_name)).setPositiveButton(R.string.ok, null).show();
                    }
                }
            }

            @Override
            public void onError(UiError uiError) {
                progressDialog.dismiss();
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(getString(R.string.fetch_information_failed) + (uiError == null ? "" : uiError.errorMessage))
                        .setTitle(getString(R.string.app_name)).setPositiveButton(R.string.ok, null).show();
            }

            @Override
            public void onCancel() {
                // A cancel is reported through onError with a null UiError, so the message gets an
                // empty suffix.
                onError(null);
            }
        });
    }


    /**
     * Starts QQ login, or restarts it when a session already exists. The answer arrives through
     * onActivityResult, which passes it to tencentCallback.
     */
    private void onQQLoginClicked() {

        progressDialog.setMessage(getResources().getString(R.string.request_third_party_wait_message));
        progressDialog.show();

        if (mTencent == null) {
            try {
                // If creation throws, the message is shown as a toast and the method returns while
                // mTencent is still null.
                mTencent = Tencent.createInstance(ApplicationStates.QQ_APP_ID, getApplicationContext());
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                if (mTencent == null) {
                    return;
                }
            }
        }

        // Built once and reused, both for later logins and by onActivityResult.
        if (tencentCallback == null) {
            tencentCallback = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    // Dismissed before parsing; onRequestQQUserInformation shows the dialog again
                    // with its own message.
                    progressDialog.dismiss();
                    if (!(o instanceof JSONObject)) {
                        new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.qq_login_failed))
                                .setTitle(getString(R.string.app_name)).show();
                    } else {
                        JSONObject j = (JSONObject) o;
                        try {
                            // getString throws JSONException when openid, access_token or
                            // expires_in is missing, and that exception's message is then appended
                            // to the qq_login_failed text.
                            onRequestQQUserInformation(j.getString("openid"),
                                    j.getString("access_token"), j.getString("expires_in"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.qq_login_failed) + e.getMessage())
                                    .setTitle(getString(R.string.app_name)).show();
                        }
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    progressDialog.dismiss();
                    ApplicationStates.writeLog("*** LoginActivity.onQQLoginClicked: " + uiError.errorMessage);
                    Toast.makeText(LoginActivity.this, uiError.errorMessage, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    progressDialog.dismiss();
                }
            };
        }

        // Either branch ends in a fresh login with the same scope and callback.
        if (!mTencent.isSessionValid()) {
            mTencent.login(this, ApplicationStates.QQ_SCOPE, tencentCallback);
        } else {
            // The session of an earlier attempt is dropped, so this login runs to the end too.
            mTencent.logout(this);
            mTencent.login(this, ApplicationStates.QQ_SCOPE, tencentCallback);
        }
    }

    /**
     * Starts Weibo SSO. The result returns through onActivityResult, which hands it to
     * weiboSsoHandler, and from there to the listener below.
     */
    private void onWeiboLoginClicked() {
        progressDialog.setMessage(getResources().getString(R.string.request_third_party_wait_message));
        progressDialog.show();

        // 创建微博实例
        AuthInfo weiboAuthInfo = new AuthInfo(this, ApplicationStates.WEIBO_APP_KEY,
                ApplicationStates.WEIBO_CALLBACK_URL, ApplicationStates.WEIBO_CALLBACK_URL);
        // Created once and kept, because onActivityResult must pass the result to the same handler
        // that started authorize.
        if (weiboSsoHandler == null) {
            weiboSsoHandler = new SsoHandler(this, weiboAuthInfo);
        }

        // SSO 授权, ALL IN ONE
        weiboSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // The token is parsed from the returned bundle. Only a non-null token with a valid
                // session goes on to the profile request. The uid serves as both union id and open
                // id, with platform 2.
                final Oauth2AccessToken accessToken = Oauth2AccessToken
                        .parseAccessToken(values);

                ApplicationStates.writeLog("*** LoginActivity.onWeiboLoginClicked.authorize ");
                if (accessToken != null && accessToken.isSessionValid()) {
                    ApplicationStates.writeLog("*** LoginActivity.onWeiboLoginClicked.authorize token" +
                            accessToken.getUid());


                    ThirdPartyInterface.sendWeiboUserInformationRequest(requestQueue, QUEUE_TAG, accessToken.getUid(),
                            accessToken.getToken(), new ThirdPartyInterface.UserInformationListener() {
                                @Override
                                public void onSuccess(UserInformationItem user) {
                                    onThirdPartyLoginSuccess(2, accessToken.getUid(), accessToken.getUid(), accessToken.getToken(), null,
                                            user);
                                }

                                @Override
                                public void onError(String message) {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.weibo_login_failed) + message)
                                            .setTitle(getString(R.string.app_name)).show();
                                }
                            });

                } else {
                    // On an invalid token, the bundle's "code" value (default "") is appended to
                    // the weibo_login_failed text.
                    String code = values.getString("code", "");
                    progressDialog.dismiss();
                    new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.weibo_login_failed) + code)
                            .setTitle(getString(R.string.app_name)).show();
                }
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // SDK exceptions show only their own message, with no title.
                progressDialog.dismiss();
                new AlertDialog.Builder(LoginActivity.this).setMessage(e.getMessage())
                        .show();
            }
        });

    }

}
