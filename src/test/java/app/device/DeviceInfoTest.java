package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void carrierFromImsiThenAssetElseOther() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(DeviceInfo.hasPermission(app, Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460011234567890");
        assertEquals("中国联通", DeviceInfo.getCarrierName(app));
        assertEquals("T-Mobile", DeviceInfo.lookupCarrierName(app, "310260123456789"));
        assertEquals("香港 CSL", DeviceInfo.lookupCarrierName(app, "454001234567890"));
        assertEquals("其他", DeviceInfo.lookupCarrierName(app, "999991234567890"));
    }

    @Test
    public void networkTypeIsWifiFirstThenCellular() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("4G", DeviceInfo.getNetworkType(app));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceInfo.isWifi(app));
    }

    @Test
    public void ipv4Check() {
        assertTrue(DeviceInfo.isValidIpv4("192.168.0.1"));
        assertFalse(DeviceInfo.isValidIpv4("1.2.3.4."));
        assertFalse(DeviceInfo.isValidIpv4("256.1.1.1"));
        assertFalse(DeviceInfo.isValidIpv4("1..2.3"));
    }
}
