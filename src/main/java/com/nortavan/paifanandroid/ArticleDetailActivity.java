/*
 * Shows one article, named by the "articleServerReference" intent extra, as a RecyclerView with a
 * header and a footer view. Users can like it, share the article or one of its pictures to WeChat,
 * QQ zone or Weibo, save a long-pressed picture, and buy linked items through the Alibaba trade
 * SDK. refreshArticle loads the article through the single Volley queue and stores it in
 * articleItem, which the like and share actions then read, so they need a load to have finished.
 * The like state from the first load is the baseline that onBackPressed compares against to report
 * a change to the caller. Picture actions run from a context menu opened on long click, save may
 * first wait for a storage permission answer, and a WeChat share is counted later in onResume from
 * a code left in ApplicationStates.
 */
package com.nortavan.paifanandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.ArticleDetailItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.IArticleDetailItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.ArticleServiceInterface;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.NortavanHttpHelper;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.PopupShare;
import com.nortavan.paifanandroid.tools.ProportionalImageView;
import com.nortavan.paifanandroid.tools.RecyclerViewWithArticleDetailBaseAdapter;
import com.nortavan.paifanandroid.tools.TextImageButton;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/***
 * 文章详情页
 */
public class ArticleDetailActivity extends Activity implements RecyclerViewWithArticleDetailBaseAdapter.ArticleDetailClickListener {
    /**
     * Web item page used when the trade SDK is not loaded; onAliLoadFailedDisplay swaps the "{id}"
     * placeholder for the numeric item id and leaves the rest of the string as is.
     */
    private final static String aliUrl = "http://h5.m.taobao.com/awp/core/detail.htm?id={id}&umpChannel=1-23242000&u_channel=1-23242000&ttid=2014_0_23242000%40baichuan_android_1.9.0&exParams=%7B%22referer%22%3A%22showTaokeItemDetailByItemId.taobaoH5%22%2C%22umpChannel%22%3A%221-23242000%22%2C%22u_channel%22%3A%221-23242000%22%7D";
    /**
     * Request code for the LoginActivity launch made by onLikeButtonClicked, matched in
     * onActivityResult.
     */
    private final static int LOGIN_REQUEST_CODE = 1;
    /**
     * Request code for the storage permission request made from the save menu item, matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_SAVE_REQUEST_CODE = 2;
    /**
     * Set as the result only when the like state on leaving differs from the state at the first
     * load.
     */
    public final static int RESULT_CODE_LIKE_STATUS_CHANGED = 99;
    /**
     * Tag on the article load, like and share-upload requests, so onStop can cancel them together;
     * trade-result uploads are sent without it.
     */
    private final static String QUEUE_TAG = "ArticleDetailActivityQueue";
    /**
     * Created in onCreate only when the article reference extra is present, and stays null
     * otherwise.
     */
    private RequestQueue requestQueue;
    /**
     * Like state recorded by the first successful refreshArticle(true); later reloads leave it
     * untouched.
     */
    private boolean firstLikeStatus;

    /**
     * Server key of the shown article, read from the intent; used both to load the article and to
     * report a share.
     */
    private String articleServerReference;
    private TextImageButton likeButton;
    private RecyclerView recyclerView;
    private View headerView, footerView;
    /**
     * Null until the first successful load; after that it holds the live like flag and count,
     * which like clicks change in place.
     */
    private ArticleItem articleItem;
    /**
     * Looked up from AlibabaSDK on the first buy that gets past the checks, then reused for later
     * buys.
     */
    private TradeService itemService;
    /**
     * Header image; link shares cast its drawable to BitmapDrawable to take the thumbnail or image
     * from it.
     */
    private ProportionalImageView titleImage;
    private ProgressDialog progressDialog;
    /**
     * Deleted and reset to null by deleteTempFile whenever a QQ share reports back.
     */
    private File outputFile = null;
    /**
     * Image view from the most recent long click; save and picture share read it, so it must be
     * set by onPictureLongClicked first.
     */
    private ImageView savingImageView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity.RESULT_CODE_OK (1) is what login must return here; it is not
        // Activity.RESULT_OK, which is -1.
        // The reload passes false so the like state from the first load stays the baseline for
        // onBackPressed.
        if(requestCode == LOGIN_REQUEST_CODE && resultCode == LoginActivity.RESULT_CODE_OK) {
            //重新加载本Activity主要用来反应用户Like的状态
            refreshArticle(false);
        }
    }

    /**
     * Runs on every return to the page, including coming back from WeChat after a share.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStates.checkToReloadApplication(this);
        // onWeixinShare clears this code before each send, and it is cleared again here before the
        // upload, so one share response is counted at most once.
        if(ApplicationStates.getWeixinCode() != null && ApplicationStates.getWeixinCode().equals("SendMessageToWX.Resp")){
            ApplicationStates.setWeixinCode(null);
            uploadShareSuccess();
        }
    }

    /**
     * Sends the current user id, or null when logged out, so the server can return this user's
     * like state; every success replaces articleItem and the adapter, and any error closes the
     * page.
     */
    private void refreshArticle(final boolean first){
        Integer userId = null;
        if(ApplicationStates.getCurrentUser() != null){
            userId = ApplicationStates.getCurrentUser().getUserId();
        }
        ArticleServiceInterface.sendArticleItemRequest(requestQueue, QUEUE_TAG, userId, articleServerReference, new ArticleServiceInterface.ArticleDetailResponse() {
            @Override
            public void onSuccess(ArticleItem item, List<ArticleDetailItem> detail) {
                articleItem = item;
                likeButton.setChecked(item.isLiked());
                likeButton.setText(String.valueOf(item.getLikeCount()));
                if(first) {
                    firstLikeStatus = item.isLiked();
                }
                // A new adapter is built on each load but is handed the same header and footer
                // view instances each time, so the listeners set on them in onCreate keep working.
                RecyclerViewWithArticleDetailBaseAdapter<ArticleDetailItem, ArticleItem> adapter = new RecyclerViewWithArticleDetailBaseAdapter<>(
                        ArticleDetailActivity.this, detail, item, item.getUser(), headerView, footerView,
                        ArticleDetailActivity.this);
                recyclerView.setAdapter(adapter);
            }
            @Override
            public void onError(String message) {
                ApplicationStates.writeLog(message);
                Toast.makeText(ArticleDetailActivity.this, R.string.article_refresh_error, Toast.LENGTH_SHORT).show();
                // The error path also covers the reload after login, so a failed reload closes the
                // page instead of leaving stale data.
                ArticleDetailActivity.this.finish();
            }
        });
    }

    /**
     * Reports a purchase outcome per order. When success is false, one record is sent for the
     * viewed product with both flags true. When success is true, one request goes out per id in
     * each order list, and the last flag marks whether that order is the product opened here.
     * Example: productId 42 and paySuccessOrders [42, 7] give two requests, flags (false, true)
     * for 42 and (false, false) for 7.
     */
    private void onUploadTradeResult(TradeResult tradeResult, final int detailId, long productId, boolean success) {
        Integer userId = null;
        if(ApplicationStates.getCurrentUser() != null){
            userId = ApplicationStates.getCurrentUser().getUserId();
        }
        // Reached from the SDK's onFailure, where onBuyClicked passes a null result, so only
        // productId identifies the item.
        if(!success){
            ArticleServiceInterface.sendTradeResultRequest(requestQueue, detailId, productId, userId, true, true, new EmptyResponse() {
                @Override
                public void onSuccess() {
                    ApplicationStates.writeLog("** ArticleDetailActivity.onUploadTradeResult (failed product): ok.");
                }
                @Override
                public void onError(String message) {
                    ApplicationStates.writeLog("** ArticleDetailActivity.onUploadTradeResult (failed product): error: " + message);
                }
            });
        } else if(tradeResult != null) {
            if (tradeResult.paySuccessOrders != null) {
                for (final Long id : tradeResult.paySuccessOrders) {
                    // The Long id is unboxed against the primitive productId, so the match is by
                    // value, not by reference.
                    ArticleServiceInterface.sendTradeResultRequest(requestQueue, detailId, id, userId, false, id == productId, new EmptyResponse() {
                        @Override
                        public void onSuccess() {
                            ApplicationStates.writeLog("** ArticleDetailActivity.onUploadTradeResult (pay success product): ok." + String.valueOf(id));
                        }
                        @Override
                        public void onError(String message) {
                            ApplicationStates.writeLog("** ArticleDetailActivity.onUploadTradeResult (pay success product): failed." + message);
                        }
                    });
                }
            }
            if (tradeResult.payFailedOrders != null) {
                for (final Long id : tradeResult.payFailedOrders) {
                    ArticleServiceInterface.sendTradeResultRequest(requestQueue, detailId, id, userId, true, id == productId, new EmptyResponse() {
                        @Override
                        public void onSuccess() {
                            ApplicationStates.writeLog("** ArticleDetailActivity.onUploadTradeResult (pay failed product): ok." + String.valueOf(id));
                        }

                        @Override
                        public void onError(String message) {
                            ApplicationStates.writeLog("** ArticleDetailActivity.onUploadTradeResult (pay failed product): failed." + message);
                        }
                    });
                }
            }
        }
    }

    /*** 阿里贸易环境初始化或登录失败时, 跳转到系统默认浏览器 */
    private void onAliLoadFailedDisplay(long itemId) {
        // String.replace swaps every occurrence of the placeholder, so itemId 123 yields the page
        // URL with id=123.
        String link = aliUrl.replace("{id}", String.valueOf(itemId));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(link);
        intent.setData(uri);
        // An ACTION_VIEW intent with an http URI lets the system choose the browser or another app
        // that handles such links.
        startActivity(intent);
    }

    /**
     * Skips super and finishes directly; back in the top bar also routes here. Example: the page
     * opens liked, and the user unlikes and likes again, so the states match and no result code is
     * set.
     */
    @Override
    public void onBackPressed() {
        if(articleItem != null && firstLikeStatus != articleItem.isLiked()){
            setResult(RESULT_CODE_LIKE_STATUS_CHANGED);
        }
        finish();
    }

    /**
     * Without the reference extra the page finishes at once and nothing below is set up; Android
     * then goes straight to onDestroy, skipping onStart through onStop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("articleServerReference")) {
            articleServerReference = bundle.getString("articleServerReference");
            findViewById(R.id.activity_article_detail_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            recyclerView = (RecyclerView)findViewById(R.id.activity_article_detail_recycler);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // Inflated with the RecyclerView as layout parent but not attached, so they get its
            // layout params while the adapter places them as rows.
            headerView = getLayoutInflater().inflate(R.layout.article_detail_top, recyclerView, false);
            footerView = getLayoutInflater().inflate(R.layout.article_detail_bottom, recyclerView, false);
            titleImage = (ProportionalImageView)headerView.findViewById(R.id.article_detail_top_img);
            // Found before refreshArticle runs, because the load callback writes its checked state
            // and count.
            likeButton = (TextImageButton)findViewById(R.id.article_detail_like);

            //分享按钮
            TextImageButton sendToButton = (TextImageButton)findViewById(R.id.article_detail_send_to);
            sendToButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //显示遮盖
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Dims the whole window while the popup is open; the dismiss listener restores
                    // alpha 1 however the popup closes.
                    lp.alpha = 0.5f;
                    getWindow().setAttributes(lp);
                    //显示弹出窗口
                    PopupShare shareWindow = new PopupShare(ArticleDetailActivity.this, new PopupShare.PopupShareClickListener() {
                        @Override
                        public void onItemClicked(int menuItem) {
                            // These calls pass null, so the article link is shared rather than a
                            // picture; any exception, for example before the article has loaded,
                            // becomes an alert.
                            try {
                                switch (menuItem) {
                                    case 1:
                                        onWeixinShare(false, null);
                                        break;
                                    case 2:
                                        onWeixinShare(true, null);
                                        break;
                                    case 3:
                                        onShareToQQ(null);
                                        break;
                                    case 4:
                                        onShareToWeibo(null);
                                        break;
                                }
                            } catch (Exception ex){
                                new AlertDialog.Builder(ArticleDetailActivity.this).setMessage(getString(R.string.share_failed) + ex.getMessage())
                                        .setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
                            }
                        }
                    });
                    shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.alpha = 1f;
                            getWindow().setAttributes(lp);
                        }
                    });
                    shareWindow.showAtLocation((View) findViewById(R.id.activity_article_detail_container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            });
            // Must exist before refreshArticle below and before any like click, since both send
            // through it.
            requestQueue = Volley.newRequestQueue(this);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLikeButtonClicked();
                }
            });
            // Passing true makes this first load record the like baseline.
            refreshArticle(true);
            // Footer buttons use onShareClicked codes: 3 Weibo, 2 QQ, 0 WeChat chat, 1 Moments.
            footerView.findViewById(R.id.article_detail_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked(3, null, null);
                }
            });
            footerView.findViewById(R.id.article_detail_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked(2, null, null);
                }
            });
            footerView.findViewById(R.id.article_detail_weixin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked(0, null, null);
                }
            });
            footerView.findViewById(R.id.article_detail_friend_circle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked(1, null, null);
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Wraps one share in a progress dialog and dispatches on shareType, where unknown codes do
     * nothing. photo is used only by the WeChat and Weibo paths and imageUrl only by QQ. The share
     * calls return once the request is handed to the other app, so the finally block closes the
     * dialog right after. Any exception, such as articleItem still being null, becomes an alert.
     */
    private void onShareClicked(int shareType, @Nullable Bitmap photo, @Nullable String imageUrl){
        try {
            progressDialog = new ProgressDialog(ArticleDetailActivity.this);
            progressDialog.setMessage(getString(R.string.request_third_party_wait_message));
            progressDialog.show();
            switch (shareType){
                case 0: //微信
                    onWeixinShare(false, photo);
                    break;
                case 1: //朋友圈
                    onWeixinShare(true, photo);
                    break;
                case 2: //QQ
                    onShareToQQ(imageUrl);
                    break;
                case 3: //微博
                    onShareToWeibo(photo);
                    break;
                default:
                    break;
            }
        } catch (Exception ex){
            new AlertDialog.Builder(ArticleDetailActivity.this).setMessage(getString(R.string.fetch_information_failed) + ex.getMessage())
                    .setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
        } finally {
            progressDialog.dismiss();
        }

    }

    /**
     * Clears the stored WeChat code first, so onResume reacts only to a response to this send, and
     * registers the app id on every call. A null photo shares the article page with title, fixed
     * description and a header-image thumbnail; otherwise the photo itself is sent as the image.
     */
    private void onWeixinShare(boolean friendCircle, @Nullable Bitmap photo){
        ApplicationStates.setWeixinCode(null);
        IWXAPI api = WXAPIFactory.createWXAPI(this, ApplicationStates.WEIXIN_APP_ID);
        api.registerApp(ApplicationStates.WEIXIN_APP_ID);
        WXMediaMessage msg;
        if(photo == null) {
            //分享URL
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = articleItem.getDetailPageUrl();
            msg = new WXMediaMessage(webpage);
            msg.title = articleItem.getTitle();
            msg.description = getString(R.string.share_article_detail_title);
            // createScaledBitmap to 150 by 150 ignores the aspect ratio, so a 600 by 300 header
            // gives a squashed square thumbnail.
            Bitmap thumb = Bitmap.createScaledBitmap(((BitmapDrawable) titleImage.getDrawable()).getBitmap(), 150, 150, true);
            msg.setThumbImage(thumb);
        } else {
            //分享图片
            WXImageObject imageObject = new WXImageObject(photo);
            Bitmap thumb = Bitmap.createScaledBitmap(photo, 150, 150, true);
            msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The send time in milliseconds serves as the transaction id, so each request gets its own
        // value.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Moments (the timeline) when friendCircle is true, otherwise a chat session.
        if(friendCircle) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
    }

    /**
     * Always clears the field, even when no file was set; the delete result is ignored and
     * exceptions are only printed.
     */
    private void deleteTempFile(){
        try {
            if(outputFile != null){
                outputFile.delete();
            }
            outputFile = null;
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shares to QQ zone with a title, the fixed summary, the article page as target and a one-item
     * image URL list. The two branches differ only in that URL: the article cover when imageUrl is
     * null, otherwise the given URL. Every listener outcome, whether complete, error or cancel,
     * runs deleteTempFile.
     */
    private void onShareToQQ(@Nullable String imageUrl){
        Tencent mTencent = Tencent.createInstance(ApplicationStates.QQ_APP_ID, this.getApplicationContext());
        final Bundle bundle = new Bundle();
        bundle.putString("appName", getString(R.string.app_name));
        if(imageUrl == null) {
            bundle.putInt("req_type", 1);
            bundle.putString("title", articleItem.getTitle());
            bundle.putString("summary", getString(R.string.share_article_detail_title));
            bundle.putString("targetUrl", articleItem.getDetailPageUrl());
            ArrayList<String> images = new ArrayList<>();
            images.add(articleItem.getCover());
            bundle.putStringArrayList("imageUrl", images);
        } else {
            bundle.putInt("req_type", 1);
            bundle.putString("title", articleItem.getTitle());
            bundle.putString("summary", getString(R.string.share_article_detail_title));
            bundle.putString("targetUrl", articleItem.getDetailPageUrl());
            ArrayList<String> images = new ArrayList<>();
            images.add(imageUrl);
            bundle.putStringArrayList("imageUrl", images);
        }
        mTencent.shareToQzone(this, bundle, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                deleteTempFile();
            }

            @Override
            public void onError(UiError uiError) {
                deleteTempFile();
            }

            @Override
            public void onCancel() {
                deleteTempFile();
            }
        });
    }

    /**
     * A null photo sends a web page object (fresh GUID, title as default text and description, app
     * logo as thumbnail), the fixed share text and the header bitmap. Otherwise only the photo is
     * sent as an image. A false return from sendRequest shows an alert; true reports the share at
     * once, without waiting for Weibo to confirm.
     */
    private void onShareToWeibo(@Nullable Bitmap photo){
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, ApplicationStates.WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        WeiboMultiMessage multiMessage = new WeiboMultiMessage();
        if(photo == null) {
            WebpageObject web = new WebpageObject();
            web.identify = Utility.generateGUID();
            web.title = articleItem.getTitle();
            web.defaultText = articleItem.getTitle();
            web.actionUrl = articleItem.getDetailPageUrl();
            web.description = web.defaultText;
            web.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
            multiMessage.mediaObject = web;
            TextObject textObject = new TextObject();
            textObject.text = getString(R.string.share_article_detail_title);
            multiMessage.textObject = textObject;

            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(((BitmapDrawable)titleImage.getDrawable()).getBitmap());
            multiMessage.imageObject = imageObject;
        } else {
            //分享图片
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(photo);
            multiMessage.imageObject = imageObject;
        }
        request.multiMessage = multiMessage;
        request.transaction = String.valueOf(System.currentTimeMillis());
        if(!mWeiboShareAPI.sendRequest(this, request)){
            new AlertDialog.Builder(this).setMessage(R.string.share_weibo_failed).setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
        } else {
            uploadShareSuccess();
        }
    }

    /**
     * Reports one completed share of this article; the outcome is only logged, and a pending
     * upload is dropped by onStop's cancelAll because it carries QUEUE_TAG.
     */
    private void uploadShareSuccess(){
        ArticleServiceInterface.sendArticleShareSuccessRequest(requestQueue, QUEUE_TAG, articleServerReference, new EmptyResponse() {
            @Override
            public void onSuccess() {
                ApplicationStates.writeLog("** ArticleDetailActivity.uploadShareSuccess: OK.");
            }
            @Override
            public void onError(String message) {
                ApplicationStates.writeLog("** ArticleDetailActivity.uploadShareSuccess: failed." + message);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the tagged requests so their callbacks do not touch views once the page is
        // hidden; requestQueue is set here because onStop only follows a full onCreate.
        requestQueue.cancelAll(QUEUE_TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No queue was made when the page finished at once for lack of an article reference.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Item ids 0 (save) and 1 (share) are the values onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 0, 0, getString(R.string.save_picture));
        menu.add(Menu.NONE, 1, 1, getString(R.string.share));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so only the first result is read; an empty array, as
        // when the request is interrupted, counts as a denial.
        if(requestCode == PERMISSION_SAVE_REQUEST_CODE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePictureWithPermission();
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.no_permission_storage).setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    /**单击"喜欢"按钮, 未登录时先跳转到登录页 */
    private void onLikeButtonClicked() {
        // A logged-out user is sent to login; a successful login brings the page back through
        // onActivityResult with a reload.
        UserData userData = ApplicationStates.getCurrentUser();
        if(userData == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } else if(articleItem != null) {
            ArticleServiceInterface.sendLikeArticleRequest(requestQueue, QUEUE_TAG, ApplicationStates.getCurrentUser().getUserId(),
                    String.valueOf(articleItem.getArticleId()), !articleItem.isLiked(), new EmptyResponse() {
                @Override
                public void onSuccess() {
                    articleItem.setLiked(!articleItem.isLiked());
                    likeButton.setChecked(articleItem.isLiked());
                    if(articleItem.isLiked()) {
                        articleItem.setLikeCount(articleItem.getLikeCount() + 1);
                        Toast.makeText(ArticleDetailActivity.this, getResources().getString(R.string.like_ok), Toast.LENGTH_SHORT).show();
                    } else {
                        articleItem.setLikeCount(articleItem.getLikeCount() - 1);
                        Toast.makeText(ArticleDetailActivity.this, getResources().getString(R.string.unlike_ok), Toast.LENGTH_SHORT).show();
                    }
                    likeButton.setText(String.valueOf(articleItem.getLikeCount()));
                }

                @Override
                public void onError(String message) {
                    // Shows only the first line of the error text; a message without a newline is
                    // shown whole.
                    Toast.makeText(ArticleDetailActivity.this, getResources().getString(R.string.like_error) + message.split("\n")[0],
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Draws the app name in white bold with a grey shadow onto the given bitmap in place, so the
     * bitmap must be mutable for the Canvas. The size is 20 density units in pixels, for example
     * 60 px at density 3. The anchor is the text box width plus 20 px from the right and its
     * height plus 10 px from the bottom; for a 1080 by 720 bitmap and 200 by 50 bounds, drawText
     * gets x 860 and y 660.
     */
    private void addLogoForBitmap(Bitmap bitmap){
        String logo = getString(R.string.app_name);
        float scale = this.getResources().getDisplayMetrics().density;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize((int) (20 * scale));
        paint.setFakeBoldText(true);
        paint.setShadowLayer(1f, 0f, 1f, Color.rgb(0x3d, 0x3d, 0x3d));
        // draw text near the bottom-right corner of the Canvas
        Rect bounds = new Rect();
        paint.getTextBounds(logo, 0, logo.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width() - 20);
        int y = (bitmap.getHeight() - bounds.height() - 10);
        // drawText takes y as the baseline, so descenders reach a little below 660 in the example.
        canvas.drawText(logo, x, y, paint);
    }

    /**
     * Saves the image from the last long-clicked view, stamped with the logo. The file goes in the
     * public Pictures/Nortavan folder, named by the current time in milliseconds.
     */
    private void savePictureWithPermission(){
        try {
            progressDialog = new ProgressDialog(ArticleDetailActivity.this);
            progressDialog.setMessage(getString(R.string.processing_wait));
            // The drawing cache is the view as rendered on screen, at its displayed size, not the
            // source image.
            savingImageView.buildDrawingCache();
            Bitmap bitmap = savingImageView.getDrawingCache();
            addLogoForBitmap(bitmap);

            File dataDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Nortavan");
            if (!dataDir.exists()) {
                // If the folder cannot be created the method returns with no toast; the finally
                // block still runs.
                if (!dataDir.mkdirs()) {
                    return;
                }
            }
            File mediaFile = new File(dataDir + File.separator + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(mediaFile);
            // The inner finally closes the stream even when compress or flush throws, and that
            // exception then reaches the outer catch and the failure toast.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            Toast.makeText(this, getString(R.string.save_picture_success), Toast.LENGTH_SHORT).show();
        } catch (Exception ex){
            Toast.makeText(this, getString(R.string.save_picture_fail) + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Always returns true, so the menu event is consumed for both items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // When a rationale should be shown, only the alert appears and no request is made;
                // otherwise the request is made and the save resumes in
                // onRequestPermissionsResult. With the permission already granted, the save runs
                // at once.
                if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this).setMessage(R.string.no_permission_storage).setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_SAVE_REQUEST_CODE);
                    }
                } else {
                    savePictureWithPermission();
                }
                break;
            case 1:
                //显示遮盖
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.5f;
                getWindow().setAttributes(lp);
                //显示弹出窗口
                PopupShare shareWindow = new PopupShare(ArticleDetailActivity.this, new PopupShare.PopupShareClickListener() {
                    @Override
                    public void onItemClicked(int menuItem) {
                        try {
                            progressDialog = new ProgressDialog(ArticleDetailActivity.this);
                            progressDialog.setMessage(getString(R.string.processing_wait));
                            Bitmap bitmap = null;
                            // Item 3 (QQ) shares by URL and needs no rendered bitmap; every other
                            // item renders the view and stamps the logo onto it.
                            if(menuItem != 3) { //QQ
                                savingImageView.buildDrawingCache();
                                bitmap = savingImageView.getDrawingCache();
                                addLogoForBitmap(bitmap);
                            }

                            switch (menuItem) {
                                case 1:
                                    onWeixinShare(false, bitmap);
                                    break;
                                case 2:
                                    onWeixinShare(true, bitmap);
                                    break;
                                case 3:
                                    //在线图片分享
                                    if(savingImageView.getTag() != null) {
                                        onShareToQQ(savingImageView.getTag().toString());
                                    }
                                    break;
                                case 4:
                                    onShareToWeibo(bitmap);
                                    break;
                            }
                        } catch (Exception ex) {
                            new AlertDialog.Builder(ArticleDetailActivity.this).setMessage(getString(R.string.share_failed) + ex.getMessage())
                                    .setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                });
                shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
                shareWindow.showAtLocation((View) findViewById(R.id.activity_article_detail_container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
        }
        return true;
    }

    @Override
    public void onBuyClicked(final IArticleDetailItem detail) {
        final long itemId = NortavanHttpHelper.getAliItemIdFromUrl(detail.getBuyLink());
        if (itemId <= 0) {
            new AlertDialog.Builder(this).setMessage(R.string.product_id_invalid).setTitle(R.string.app_name).setPositiveButton(R.string.ok, null).show();
        } else if (!ApplicationStates.isAliLoaded()) {
            onAliLoadFailedDisplay(itemId);
        } else {
            try {
                TaokeParams taokeParams = new TaokeParams();
                taokeParams.pid = ApplicationStates.ALI_TAOKE_PID;
                if (itemService == null) {
                    itemService = AlibabaSDK.getService(TradeService.class);
                }
                itemService.show(new ItemDetailPage(String.valueOf(itemId), null), taokeParams, this, null, new TradeProcessCallback() {
                    @Override
                    public void onPaySuccess(TradeResult tradeResult) {
                        onUploadTradeResult(tradeResult, detail.getId(), itemId, true);
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        onUploadTradeResult(null, detail.getId(), itemId, false);
                    }
                });
            } catch (Exception ex) {
                new AlertDialog.Builder(this).setMessage(ex.getMessage()).setTitle(getString(R.string.app_name))
                        .setPositiveButton(getString(R.string.ok), null).show();
            }
        }
    }

    @Override
    public void onPictureLongClicked(ImageView imageView) {
        // Stored before the menu opens, because the save and share handlers read this field rather
        // than the menu's view; registering again on each long click is harmless.
        savingImageView = imageView;
        registerForContextMenu(imageView);
        openContextMenu(imageView);
    }
}
