/*
 * Settings screen that wires its buttons to going back, logging out, sharing the app, feedback,
 * store rating and the about page. The Volley queue created at the end of onCreate carries the
 * logout request and is stopped in onDestroy. Sharing opens a popup over a dimmed window; each
 * target builds a message from the app name, subtitle, description and websiteUrl, and any
 * exception it throws becomes a share-failed alert. A successful logout clears the current user in
 * ApplicationStates and in the database, then closes the screen.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.UserServiceInterface;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.PopupShare;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SettingActivity extends Activity {
	/**
	 * Tag passed with the logout request so this screen's requests can be identified within the
	 * queue.
	 */
	private static final String QUEUE_TAG = "SettingActivityQueue";
	/**
	 * Created at the end of onCreate; onDestroy calls stop on it, so it must exist by then.
	 */
	private RequestQueue requestQueue;
	/**
	 * Kept as a field rather than a local so the asynchronous logout callbacks can dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Page URL sent as the link target by all three share paths.
	 */
	public static final String websiteUrl = "http://www.app-site.example/appdownload.html";
	@Override
	protected void onResume(){
		super.onResume();
		// Runs each time the screen returns to the foreground, not only on first creation.
		ApplicationStates.checkToReloadApplication(this);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the queue's dispatchers so no further requests from this screen are processed once
		// it is gone.
		requestQueue.stop();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// back
		findViewById(R.id.activity_setting_button_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackClicked(v);
			}});
		Button b = (Button)findViewById(R.id.activity_setting_logout);
		// With no logged-in user the logout button is hidden; its listener is still attached
		// below.
		if(ApplicationStates.getCurrentUser() == null){
			b.setVisibility(View.GONE);
		}
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onLogoutClicked();
			}});
		findViewById(R.id.activity_setting_recommend).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onRecommendClicked();
			}});
		findViewById(R.id.activity_setting_feedback).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}});
		findViewById(R.id.activity_setting_rate).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String appPackageName  = getPackageName(); // 要评价应用的包名  
				try {  
				     // The market scheme opens an installed store app with this package's id; if
				     // nothing handles it, the catch reopens the same id as a web page.
				     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));  
				     startActivity(intent);  
				} catch (ActivityNotFoundException anfe) {  
				     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));  
				}  	
			}});
		findViewById(R.id.activity_setting_about).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				startActivity(intent);
			}});
		
		// set up request queue
		requestQueue = Volley.newRequestQueue(this);
	}
	private void onBackClicked(View v){
		this.finish();
	}
	private void onRecommendClicked(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the whole window to half opacity while the popup is open; the dismiss listener
		// restores full opacity.
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		PopupShare shareWindow = new PopupShare(SettingActivity.this, new PopupShare.PopupShareClickListener(){
			@Override
			public void onItemClicked(int itemId) {
				// Each case wraps its share call so any exception shows share_failed plus the
				// exception message; unknown item ids do nothing.
				switch(itemId){
				case PopupShare.ITEM_WEIXIN:
					try{
						onWeixinShare(false);
					}catch(Exception e){
						new AlertDialog.Builder(SettingActivity.this).setMessage(getString(R.string.share_failed) + e.getMessage())
							.setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
					}
					break;
				case PopupShare.ITEM_FRIEND_CIRCLE:
					try{
						onWeixinShare(true);
					}catch(Exception e){
						new AlertDialog.Builder(SettingActivity.this).setMessage(getString(R.string.share_failed) + e.getMessage())
							.setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
					}
					break;
				case PopupShare.ITEM_QQ:
					try{
						onShareToQQ();
					}catch(Exception e){
						new AlertDialog.Builder(SettingActivity.this).setMessage(getString(R.string.share_failed) + e.getMessage())
							.setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
					}
					break;
				case PopupShare.ITEM_WEIBO:
					try{
						onShareToWeibo();
					}catch(Exception e){
						new AlertDialog.Builder(SettingActivity.this).setMessage(getString(R.string.share_failed) + e.getMessage())
							.setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
					}
					break;
				default:
					break;
				}
			}});
		shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}});
		// Anchors the popup to the bottom centre of the screen's root container with no offset.
		shareWindow.showAtLocation((View) findViewById(R.id.activity_setting_container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0 , 0);
	}
	private void onLogoutClicked(){
		UserData user = ApplicationStates.getCurrentUser();
		// The dialog is shown before the user check, so it is only dismissed through the request
		// callbacks.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getString(R.string.request_wait_message));
		progressDialog.show();
		if(user != null){
			// On success the in-memory user and the stored login are both cleared before the
			// screen closes; on error the dialog is dismissed, the server message shown, and the
			// screen stays open.
			UserServiceInterface.sendLogoutRequest(requestQueue, QUEUE_TAG, user.getUserId(), new EmptyResponse(){
				@Override
				public void onSuccess() {
					ApplicationStates.setCurrentUser(null);
					UserDataRepository.deleteLoginUser(ApplicationStates.getWritableDatabase());
					progressDialog.dismiss();
					SettingActivity.this.finish();
				}
				@Override
				public void onError(String errorMessage) {
					progressDialog.dismiss();
					new AlertDialog.Builder(SettingActivity.this).setTitle(getString(R.string.app_name))
						.setMessage(errorMessage).setPositiveButton(getString(R.string.ok), null).show();
					return;
				}});
		}
	}
	private void onWeixinShare(boolean isTimeline){
		// A new API instance is created and registered with the app id on every share.
		IWXAPI api = WXAPIFactory.createWXAPI(this, ApplicationStates.WEIXIN_APP_ID);
		api.registerApp(ApplicationStates.WEIXIN_APP_ID);
		
		// web page message
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = websiteUrl;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		// Title format "app name - subtitle" is shared with the QQ and Weibo messages.
		msg.title = getString(R.string.app_name) + " - " + getString(R.string.app_name_subtitle);
		msg.description = getString(R.string.share_app_description);
		
		// default bitmap
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as a string, labels this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg; 
		// true selects the timeline scene used by ITEM_FRIEND_CIRCLE; false selects a chat session
		// for ITEM_WEIXIN.
		if(isTimeline)
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		else
			req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
	private void onShareToQQ(){
		Tencent mTencent = Tencent.createInstance(ApplicationStates.QQ_APP_ID, getApplicationContext());
		
		// generate bundle
		Bundle bundle = new Bundle();
		// Keys read by the Qzone share; imageUrl must be a list, here holding one remote image.
		bundle.putInt("req_type", 1);
		bundle.putString("title", getString(R.string.app_name) + " - " + getString(R.string.app_name_subtitle));
		bundle.putString("summary", getString(R.string.share_app_description));
		bundle.putString("targetUrl", websiteUrl);    
		bundle.putString("appName", getString(R.string.app_name));
		
		ArrayList<String> pathList = new ArrayList<String>();
		pathList.add("http://www.app-site.example/index/images/main_top_right_1.png");
		bundle.putStringArrayList("imageUrl", pathList);
		// Cancel and completion are ignored; only an error produces a visible message.
		mTencent.shareToQzone(this, bundle, new IUiListener(){
			@Override
			public void onCancel() {
			}
			@Override
			public void onComplete(Object response) {
			}
			@Override
			public void onError(UiError uiError) {
				new AlertDialog.Builder(SettingActivity.this).setMessage(uiError.errorMessage).show();
			}});
	}
	private void onShareToWeibo(){
		// Created and registered with the app key on every share, like the Weixin path.
		IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(this, ApplicationStates.WEIBO_APP_KEY);
		api.registerApp();
		
		// message
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		WeiboMultiMessage message = new WeiboMultiMessage();
		
		// web page
		WebpageObject web = new WebpageObject();
		web.identify = Utility.generateGUID();
		web.title = getString(R.string.app_name) + " - " + getString(R.string.app_name_subtitle);
		web.defaultText = getString(R.string.share_app_description);
		web.actionUrl = websiteUrl;
		web.description = web.defaultText;
		// The web page thumbnail uses the logo drawable, while the attached image below uses the
		// launcher icon.
		web.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
		message.mediaObject = web;
		ImageObject image = new ImageObject();
		// The cast requires the drawable to be a BitmapDrawable; a ClassCastException would reach
		// the caller's catch as a share failure.
		image.setImageObject(((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.ic_launcher)).getBitmap());
		TextObject text = new TextObject();
		text.text = getString(R.string.share_app_description);
		message.textObject = text;
		message.imageObject = image;
		
		// request
		request.multiMessage = message;
		request.transaction = String.valueOf(System.currentTimeMillis());
		// A false return shows share_weibo_failed here; thrown exceptions are handled by the popup
		// listener instead.
		if(!api.sendRequest(this, request)){
			new AlertDialog.Builder(this).setMessage(R.string.share_weibo_failed).setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
		}
	}
}
