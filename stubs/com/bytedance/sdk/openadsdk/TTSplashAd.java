// Stand-in for the ad SDK (no real ads, no network): a full-screen plain "广告" page with a
// "跳过 N" button that counts down 3 seconds.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd {
	// 倒计时秒数
	private static final int COUNT_DOWN = 3;

	private final Handler handler;
	private final FrameLayout splashView;
	private final TextView skipView;
	private AdInteractionListener listener;
	private int secondsLeft = COUNT_DOWN;
	private boolean finished = false;

	private final Runnable showTask = this::show;
	private final Runnable tickTask = this::tick;

	TTSplashAd(Context context, Handler handler) {
		this.handler = handler;
		float density = context.getResources().getDisplayMetrics().density;
		splashView = new FrameLayout(context);
		splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		splashView.setBackgroundColor(Color.parseColor("#263238"));

		TextView label = new TextView(context);
		label.setText("广告");
		label.setTextColor(Color.WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		splashView.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		skipView = new TextView(context);
		skipView.setText("跳过 " + secondsLeft);
		skipView.setTextColor(Color.WHITE);
		skipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		skipView.setBackgroundColor(Color.parseColor("#99000000"));
		int pad = (int) (8 * density);
		skipView.setPadding(pad * 2, pad, pad * 2, pad);
		FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
		skipParams.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
		splashView.addView(skipView, skipParams);
		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(true);
			}
		});

		splashView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAdClicked(splashView, getInteractionType());
				}
			}
		});
		// Shown once in a window (posted: the listener is set after the view is added);
		// taken out of it, the count-down stops.
		splashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				handler.post(showTask);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				handler.removeCallbacks(showTask);
				handler.removeCallbacks(tickTask);
			}
		});
	}

	public View getSplashView() {
		return splashView;
	}

	public void setSplashInteractionListener(AdInteractionListener listener) {
		this.listener = listener;
	}

	/**
	 * Always the browser type here, while the SDK reports the interaction type that comes with
	 * each loaded splash ad.
	 */
	public int getInteractionType() {
		return TTAdConstant.INTERACTION_TYPE_BROWSER;
	}

	// Not a download ad: the listener is never called.
	public void setDownloadListener(TTAppDownloadListener listener) {
	}

	private void show() {
		if (listener != null) {
			listener.onAdShow(splashView, getInteractionType());
		}
		handler.postDelayed(tickTask, 1000);
	}

	private void tick() {
		secondsLeft--;
		if (secondsLeft > 0) {
			skipView.setText("跳过 " + secondsLeft);
			handler.postDelayed(tickTask, 1000);
		} else {
			finish(false);
		}
	}

	// 跳过或倒计时结束，只回调一次
	private void finish(boolean skipped) {
		handler.removeCallbacks(tickTask);
		if (finished) {
			return;
		}
		finished = true;
		if (listener == null) {
			return;
		}
		if (skipped) {
			listener.onAdSkip();
		} else {
			listener.onAdTimeOver();
		}
	}

	public interface AdInteractionListener {
		void onAdClicked(View view, int type);

		void onAdShow(View view, int type);

		void onAdSkip();

		void onAdTimeOver();
	}
}
