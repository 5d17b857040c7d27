package com.velvozo.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Device and app facts sent with every ad request and tracking call.
 */
public class DeviceInfo {

    /**
     * The advertising ID once the lookup has delivered it; until then, or when Play services are
     * absent, the device's ANDROID_ID is sent as device_id.
     */
    private static volatile String advertisingId;
    private static boolean advertisingIdAsked;

    /**
     * Each field is a ready "key=value" query part.
     */
    public class ConnectionPara {
        public String lat;
        public String lng;
        public String net;
        public String appID;
        public String osID;
        public String deviceID;
        public String ipsID;
        public String versionNum;
        public String deviceBrand;
        public String screenWidth;
        public String screenHigh;
        public String dpi;
        public String strTcn;
        public String osVer;
    }

    /**
     * Manufacturer and model, e.g. "Sony G8341"; the model alone when it already starts with the
     * manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The active network's type: "wifi", "mobile", "other", or "none" when there is no connection.
     */
    public String getNetWork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        return "other";
    }

    public ConnectionPara getConnectionPara(Context context) {
        ConnectionPara para = new ConnectionPara();

        // Without a location permission or a known fix, lat and lng carry no value ("lat=").
        String lat = "";
        String lng = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lng = String.valueOf(location.getLongitude());
            }
        }

        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        para.lat = "lat=" + encode(lat);
        para.lng = "lng=" + encode(lng);
        para.net = "net=" + encode(getNetWork(context));
        para.appID = "app_id=" + encode(context.getPackageName());
        para.osID = "os=Android";
        para.deviceID = "device_id=" + encode(getDeviceId(context));
        para.ipsID = "ips_id=" + encode(tm == null ? "" : tm.getNetworkOperator());
        para.versionNum = "ver=" + encode(version);
        para.deviceBrand = "brand=" + encode(Build.BRAND);
        para.screenWidth = "w=" + dm.widthPixels;
        para.screenHigh = "h=" + dm.heightPixels;
        para.dpi = "dpi=" + dm.densityDpi;
        para.strTcn = "cn=" + encode(tm == null ? "" : tm.getNetworkOperatorName());
        para.osVer = "osver=" + encode(Build.VERSION.RELEASE);
        return para;
    }

    /**
     * The lookup blocks and must not run on the main thread, so it is started once on its own
     * thread; calls made before it delivers (or after it failed) get ANDROID_ID.
     */
    private static String getDeviceId(Context context) {
        synchronized (DeviceInfo.class) {
            if (!advertisingIdAsked) {
                advertisingIdAsked = true;
                final Context appContext = context.getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        if (advertisingId != null) {
            return advertisingId;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
