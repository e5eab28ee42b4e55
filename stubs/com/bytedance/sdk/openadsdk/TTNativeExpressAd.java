// Stand-in for the ad SDK (no real ads, no network): a banner that renders as a plain "广告" strip
// with a "×" that dislikes (closes) it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTNativeExpressAd {
	// 未给高度时的广告高度 (dp)
	private static final int DEFAULT_HEIGHT_DP = 48;

	private final Context context;
	private final AdSlot adSlot;
	private final Handler handler;
	private ExpressAdInteractionListener listener;
	private TTAdDislike.DislikeInteractionCallback dislikeCallback;

	TTNativeExpressAd(Context context, AdSlot adSlot, Handler handler) {
		this.context = context;
		this.adSlot = adSlot;
		this.handler = handler;
	}

	public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
		this.listener = listener;
	}

	/**
	 * The activity is ignored and no dislike dialog is shown: the "×" built in render calls
	 * onSelected at once, whereas the SDK first opens its dislike dialog on that activity.
	 */
	public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
		this.dislikeCallback = callback;
	}

	/**
	 * Always the browser type in this stub, while in the SDK the interaction type comes with each
	 * loaded ad.
	 */
	public int getInteractionType() {
		return TTAdConstant.INTERACTION_TYPE_BROWSER;
	}

	// Not a download ad: the listener is never called.
	public void setDownloadListener(TTAppDownloadListener listener) {
	}

	public void render() {
		float heightDp = adSlot.expressViewHeight > 0 ? adSlot.expressViewHeight : DEFAULT_HEIGHT_DP;
		float density = context.getResources().getDisplayMetrics().density;
		final FrameLayout adView = new FrameLayout(context);
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (heightDp * density)));
		adView.setBackgroundColor(Color.parseColor("#37474F"));

		TextView label = new TextView(context);
		label.setText("广告");
		label.setTextColor(Color.WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		adView.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		TextView close = new TextView(context);
		close.setText("×");
		close.setTextColor(Color.WHITE);
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int pad = (int) (8 * density);
		close.setPadding(pad, 0, pad, 0);
		adView.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dislikeCallback != null) {
					dislikeCallback.onSelected(0, "不感兴趣");
				}
			}
		});

		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAdClicked(adView, getInteractionType());
				}
			}
		});
		// 展示：加进窗口之后
		adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onAdShow(adView, getInteractionType());
						}
					}
				});
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});

		if (listener != null) {
			listener.onRenderSuccess(adView, adSlot.expressViewWidth, heightDp);
		}
	}

	public interface ExpressAdInteractionListener {
		void onAdClicked(View view, int type);

		void onAdShow(View view, int type);

		void onRenderFail(View view, String msg, int code);

		void onRenderSuccess(View view, float width, float height);
	}
}
