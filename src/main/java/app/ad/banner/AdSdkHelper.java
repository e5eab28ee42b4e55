/*
 * Holds process-wide setup for the ad SDK. initSdk configures and starts TTAdSdk and records this
 * in the static initialized flag. getAdManager refuses to return the manager until that flag is
 * set, so initSdk must run before any ad is loaded. getCacheFile picks a storage root for a named
 * file: app-specific external storage when it is mounted, internal storage otherwise.
 */
package app.ad.banner;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.selritec.R;

import java.io.File;

/***
 * 关于广告的帮助类
 */
public class AdSdkHelper {
	/** 是否已经初始化穿山甲sdk */
	public static boolean initialized = false;

	public static File getCacheFile(Context context, String fileName) {
		File parent;
		boolean externalStorageAvailable = Environment.getExternalStorageState() != null
				&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (externalStorageAvailable) {
			parent = context.getExternalFilesDir("");
		} else {
			// getNoBackupFilesDir exists only from API 21, so older devices fall back to the
			// regular files directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				parent = context.getNoBackupFilesDir();
			} else {
				parent = context.getFilesDir();
			}
		}
		// Joins the parent's path text, the separator and the name; parent directory D and name
		// a.tmp give D/a.tmp.
		return new File(String.format("%s%s%s", parent, File.separator, fileName));
	}

	/**
	 * 初始化穿山甲SDK
	 */
	public static void initSdk(Context context) {
		// Later calls return here while the flag stays true, so the SDK is set up at most once per
		// process.
		if (initialized) {
			return;
		}
		TTAdSdk.init(context, new TTAdConfig.Builder()
				.appId(context.getString(R.string.toutiao_ad_application_id))
				.useTextureView(true)// 使用TextureView控件播放视频
				.appName("APP测试媒体")
				.titleBarTheme(TTAdConstant.TITLE_BAR_THEME_DARK)// 用于设置落地页的title的theme
				.allowShowNotify(true)
				.allowShowPageWhenScreenLock(true)
				.debug(true)// 打开debug log
				.directDownloadNetworkType(TTAdConstant.NETWORK_STATE_WIFI,
						TTAdConstant.NETWORK_STATE_3G)
				.supportMultiProcess(false)
				.build());
		// Set only after init returns, so if init throws, the flag stays false and getAdManager
		// keeps throwing.
		initialized = true;
	}

	public static TTAdManager getAdManager() {
		if (!initialized) {
			throw new RuntimeException("TTAdSdk is not init, please check.");
		}
		return TTAdSdk.getAdManager();
	}
}
