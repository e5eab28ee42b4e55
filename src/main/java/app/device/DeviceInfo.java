/*
 * Reads device facts for reporting: the Android ID, the carrier name behind the SIM's IMSI, and
 * the network type as WIFI, 2G, 3G, 4G or NULL, plus an IPv4 syntax check. Permission-bound
 * lookups first ask hasPermission, which answers true whenever it cannot actually check, so the
 * platform calls stay inside try/catch. Carrier lookup runs getCarrierName, then
 * lookupCarrierName, which tries the static CARRIER_MAP and then a JSON table loaded from assets
 * by readAssetText. getCarrierName, lookupCarrierName and getNetworkType catch failures and return
 * null, the fallback label or "NULL" instead of throwing.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * Raw Map that lookupCarrierName casts to Map<String, String>, so every key and value put in
     * it must be a String.
     */
    public static final Map CARRIER_MAP = new CarrierMap();

    // android id 黑名单
    public static final List BLOCK_ANDROIDID_LIST = new DeviceIdBlocklist();


    /**
     * Calls checkSelfPermission reflectively on ContextCompat, where a result of 0 means granted.
     * If the class cannot be loaded or the call fails, it returns true, and callers fall back on
     * their own exception handling.
     */
    public static boolean hasPermission(Context context, String permission) {
        Class contextCompatClass = null;
        try {
            contextCompatClass = Class.forName("androidx.core.content.ContextCompat");
        } catch (Exception localClassNotFoundException1) {
        }
        if (contextCompatClass == null) {
            try {
                contextCompatClass = Class.forName("androidx.core.content.ContextCompat");
            } catch (Exception localClassNotFoundException2) {
            }
        }
        if (contextCompatClass == null) {
            // With no ContextCompat class, permission is assumed, and READ_PHONE_STATE or
            // ACCESS_NETWORK_STATE lookups go ahead and rely on their own catch blocks.
            return true;
        }
        try {
            Method method = contextCompatClass.getMethod("checkSelfPermission", new Class[]{Context.class, String.class});
            Object result = method.invoke(null, new Object[]{context, permission});
            // Any nonzero result, such as a denial, gives false; a failing invoke falls through to
            // return true below.
            return ((Integer) result).intValue() == PackageManager.PERMISSION_GRANTED;
        } catch (Exception localException) {
        }
        return true;
    }

    public static boolean isValidIpv4(String ip) {
        // String.split drops trailing empty strings, so "1.2.3.4." would split into four parts and
        // pass; this check rejects it first.
        if ((TextUtils.isEmpty(ip)) || (ip.endsWith("."))) {
            return false;
        }
        try {
            String[] arrayOfString = ip.split("\\.");
            if (arrayOfString.length != 4) {
                return false;
            }
            for (String value : arrayOfString) {
                // An empty part, as in "1..2.3", or a non-digit part throws NumberFormatException
                // and ends in false; "-1" parses and fails the range check.
                int j = Integer.parseInt(value);
                if ((j < 0) || (j > 255)) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException localNumberFormatException) {
        }
        return false;
    }


    /**
     * No permission check is made; the empty string is returned if the read throws.
     */
    public static String getAndroidId(Context context) {
        String str = "";
        try {
            str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return str;
    }

    /**
     * Lines are joined with their line breaks removed, so a multi-line JSON file becomes one
     * string, decoded with the platform default charset. On an IOException whatever was appended
     * so far is returned, which is the empty string when the asset cannot be opened.
     */
    public static String readAssetText(String fileName, Context context) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getAssets().open(fileName));
            br = new BufferedReader(inputReader);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * 获取运营商名称
     * 必须要 Manifest.permission.READ_PHONE_STATE 权限
     *
     * @param context 上下文
     * @return 运营商名称
     */
    public static String getCarrierName(Context context) {
        // When the check answers false, TelephonyManager is never touched and null is returned.
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {


            try {

                String imsi = null;
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService
                        (Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    // getSubscriberId can throw a SecurityException when access is refused, which
                    // the catch below logs before null is returned.
                    imsi = telephonyManager.getSubscriberId();
                    if (!TextUtils.isEmpty(imsi)) {
                        return lookupCarrierName(context, imsi);
                    }
                }

            } catch (Exception e) {
                try {
                    Utils.log("appcam", e.getMessage());

                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // null covers a denied permission, no TelephonyManager, an empty IMSI and any caught
        // exception.
        return null;
    }

    /**
     * 根据imsi 判断运营商名称
     *
     * @param imsi imsi
     */
    public static String lookupCarrierName(Context context, String imsi) {
        try {
            if (TextUtils.isEmpty(imsi)) {
                return "其他";
            } else {

                // Every key is five digits, so at most one can prefix the IMSI and HashMap order
                // cannot change the result; "460011234567890" matches "46001".
                for (Map.Entry entry : ((Map<String, String>) CARRIER_MAP).entrySet()) {
                    String provider = (String) entry.getKey();

                    if (imsi.startsWith(provider)) {
                        return (String) entry.getValue();
                    }
                }
                // The asset is read and parsed again on each call that misses the static map.
                String mccMnc = readAssetText("mcc_mnc_list.json", context);
                if (TextUtils.isEmpty(mccMnc)) {
                    return "其他";
                }
                JSONObject json = new JSONObject(mccMnc);
                String carrier = null;
                // Six digits are tried first, then five: for IMSI "123456789" the keys "123456"
                // and then "12345" are looked up.
                if (imsi.length() >= 6) {
                    String sub1 = imsi.substring(0, 6);

                    if (!TextUtils.isEmpty(sub1)) {
                        // optString gives an empty string for a missing key, which the isEmpty
                        // checks treat as not found.
                        carrier = json.optString(sub1);
                    }

                }

                if (TextUtils.isEmpty(carrier) && imsi.length() >= 5) {

                    String sub1 = imsi.substring(0, 5);
                    if (!TextUtils.isEmpty(sub1)) {
                        carrier = json.optString(sub1);
                    }
                }

                if (TextUtils.isEmpty(carrier)) {
                    carrier = "其他";
                }
                return carrier;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch, for example when the asset is not valid JSON and the
        // JSONObject constructor throws.
        return "其他";
    }

    /**
     * 判断网络是否是 wifi
     *
     * @param context 上下文
     * @return 网络是否是 wifi
     */
    public static boolean isWifi(Context context) {
        // getNetworkType runs twice, once for this log and once for the answer, so the two may
        // differ if the network changes between them.
        Utils.log("appcam", "is wifi:" + getNetworkType(context));
        return "WIFI".equals(getNetworkType(context));
    }

    /**
     * 获取当前手机的网络类型
     * 必须要 Manifest.permission.ACCESS_NETWORK_STATE 权限
     *
     * @param context 上下文
     * @return "NULL", "2G", "3G", "4G", "WIFI"
     */
    public static String getNetworkType(Context context) {
        String strNetworkType = "NULL";
        try {
            // If this answers false, neither Wi-Fi nor cellular is examined and the result stays
            // "NULL".
            if (hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connectivityManager) {
                    // Wi-Fi wins: a device connected or still connecting to Wi-Fi reports "WIFI"
                    // even with cellular data up.
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo
                            (ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        strNetworkType = "WIFI";
                        return strNetworkType;
                    }
                }

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService
                        (Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    switch (telephonyManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            // 默认值
                            strNetworkType = "NULL";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            strNetworkType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            strNetworkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            strNetworkType = "4G";
                            break;
                        // Unlisted radio types, such as NETWORK_TYPE_NR or NETWORK_TYPE_GSM, leave
                        // the value at "NULL".
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // 出错时返回 "NULL"
            return "NULL";
        }
        return strNetworkType;
    }


}
