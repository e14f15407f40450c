/*
 * Full-width popup that offers four share targets over a dimmed background. Each target button
 * passes its ITEM_ constant to the listener and then dismisses the popup. A tap that ends above
 * the inner content layout also dismisses it, without notifying the listener.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nortavan.paifanandroid.R;

public class PopupShare extends PopupWindow {
    /**
     * One constant per share button; it is the value passed to onItemClicked.
     */
    public final static int ITEM_WEIXIN = 1;
    public final static int ITEM_FRIEND_CIRCLE = 2;
    public final static int ITEM_QQ = 3;
    public final static int ITEM_WEIBO = 4;

    /**
     * Must be non-null, since each button calls it without a check.
     */
    private PopupShareClickListener listener;

    public interface PopupShareClickListener{
        void onItemClicked(int itemId);
    }

    public PopupShare(Context context, PopupShareClickListener listener){
        super(context);

        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the popup's size comes from the setWidth and setHeight
        // calls below.
        final View shareView = inflater.inflate(R.layout.popup_share, null);
        setContentView(shareView);

        // ARGB black with alpha 0xb0 (176 of 255), which dims the content behind the popup.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // Focusable so the popup takes key events; on Android this lets the back key close it.
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体动画效果
        setAnimationStyle(R.style.PopupWindowAnimation);

        shareView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both values are relative to shareView. For example, if the content layout's top
                // is at 800 px, lifting a finger at y = 500 dismisses the popup, while lifting at
                // y = 900 does not.
                int height = shareView.findViewById(R.id.popup_share_layout).getTop();
                int y=(int) event.getY();
                // Only the release is acted on, so one tap dismisses once.
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y < height){
                        dismiss();
                    }
                }
                // Returning true for ACTION_DOWN is what makes the later ACTION_UP of the same
                // gesture reach this listener.
                return true;
            }
        });

        shareView.findViewById(R.id.popup_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the popup closes.
                PopupShare.this.listener.onItemClicked(ITEM_WEIXIN);
                PopupShare.this.dismiss();
            }
        });

        shareView.findViewById(R.id.popup_share_friend_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupShare.this.listener.onItemClicked(ITEM_FRIEND_CIRCLE);
                PopupShare.this.dismiss();
            }
        });

        shareView.findViewById(R.id.popup_share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupShare.this.listener.onItemClicked(ITEM_QQ);
                PopupShare.this.dismiss();
            }
        });

        shareView.findViewById(R.id.popup_share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupShare.this.listener.onItemClicked(ITEM_WEIBO);
                PopupShare.this.dismiss();
            }
        });
    }
}
