/*
 * Loads and shows one banner ad through a chain of asynchronous steps. getAd starts an advertising
 * ID lookup on a background task, and its result (Andid) drives the ad request. The JSON reply is
 * parsed into rdo, and setAd downloads the banner image into gifBytes or bannerBitmap before the
 * listener hears OnAdViewLoadSuccess. A failed step ends in OnAdViewLoadFail, most of them after
 * an error report. show() reads rdo, mAdSize and the loaded image, so it belongs after success: it
 * adds the banner, sends the impression and fetches the third-party trackers whose click URLs
 * onClickAd sends later.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * AdView is a WebServer-driven Android banner ad. It stays hidden until show(), which the caller
 * runs once OnAdViewLoadSuccess has come.
 */
public class AdView extends RelativeLayout {

    private static final String TAG = "AdView";
    /**
     * When true, the raw JSON and each tracking call are logged.
     */
    public boolean outputDebugInfo;
    private AdViewListener mAdViewListener;
    /**
     * The advertising ID, or "0". It is set only when the lookup finishes and is sent with the
     * request and with every tracking call.
     */
    private String Andid;
    private int Zone;
    private AdSize mAdSize;
    private WebServiceDO.ResultDO rdo;
    private Bitmap bannerBitmap;
    private byte[] gifBytes;
    /**
     * Click tracking URLs from the third-party list. They are filled after show() and sent on each
     * click that opens a page.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

    public AdView(Context context) {
        super(context);
        // The view takes no layout space until show() makes it visible.
        setVisibility(GONE);
    }

    /**
     * Requests a banner for the zone, shown at adSize once show() is called. The third argument
     * is kept for the callers and has no effect.
     */
    public void getAd(int zone, AdSize adSize, boolean b) {
        // Drops any banner added by an earlier show().
        removeAllViews();
        Zone = zone;
        mAdSize = adSize;
        getWebAd();
    }

    public void setOnAdViewLoaded(AdViewListener listener) {
        mAdViewListener = listener;
    }

    private void getWebAd() {
        // The advertising ID lookup blocks, so it runs off the main thread; "0" is sent when
        // Play services cannot supply it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "0";
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // When the lookup threw, adInfo is still null, so getId throws
                    // NullPointerException and result keeps "0".
                    if (adInfo.getId() != null) {
                        result = adInfo.getId();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // This runs on the main thread, so requestAd always starts with Andid already set.
                Andid = result;
                requestAd();
            }
        }.execute();
    }

    private String getConnParameter(Context context) {
        // Builds the query tail: adid and the 14 ready "key=value" parts, each after "&". For
        // example "&adid=0&lat=&lng=&net=wifi&app_id=...". It is appended to a URL that already
        // carries z=.
        String adid = String.format("adid=%s", Andid);
        DeviceInfo.ConnectionPara para = new DeviceInfo().getConnectionPara(context);
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adid,
                para.lat, para.lng, para.net, para.appID, para.osID, para.deviceID, para.ipsID,
                para.versionNum, para.deviceBrand, para.screenWidth, para.screenHigh, para.dpi,
                para.strTcn, para.osVer);
    }

    private void requestAd() {
        AdManage.webserviceConnect connect = new AdManage.webserviceConnect(getContext());
        connect.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String jsonObj) {
                // The connect task reports a failed request as the string "error" or "error1"
                // instead of JSON.
                if (jsonObj.equals("error") || jsonObj.equals("error1")) {
                    loadFail();
                } else {
                    setAd(AdManage.parserAd(jsonObj));
                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {
                // The task hands back the URL it failed on. That URL goes out as a type 5 error
                // report before the failure callback.
                setFeebackTrack(5, url);
                loadFail();
            }
        });
        connect.setZoneId(String.valueOf(Zone));
        connect.setAdid(Andid);
        connect.execute("https://ad.adserver.example/adserver/app.json?z=" + Zone + getConnParameter(getContext()));
    }

    /**
     * Result "0" means no ad. Otherwise the banner image (bannerContent) is fetched now: a GIF as
     * bytes for GifImageView, any other image as a bitmap.
     */
    private void setAd(WebServiceDO.ResultDO vdo) {
        if (vdo == null) {
            // Parsing gave no result, so an error report goes out with p "0" and errorType 1,
            // followed by the failure callback.
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));
            loadFail();
            return;
        }
        rdo = vdo;
        if (outputDebugInfo) {
            Log.d(TAG, AdManage.webserviceConnect.jsonValue);
        }
        // The match ignores case and can sit anywhere in the URL, so "Banner.GIF?x=1" also takes
        // the GIF path.
        if (rdo.result.equals("0")) {
            loadFail();
        } else if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
            new GifDataDownloader() {
                @Override
                protected void onPostExecute(byte[] bytes) {
                    if (bytes == null) {
                        imageFail();
                    } else {
                        gifBytes = bytes;
                        loadSuccess();
                    }
                }
            }.execute(rdo.item.bannerImage);
        } else {
            new DownloadTask().execute(rdo.item.bannerImage);
        }
    }

    private class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                // An empty banner URL yields null, which onPostExecute turns into imageFail.
                if (params[0].length() < 1) {
                    return null;
                }
                conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // The return value is computed before finally runs, so the stream is fully decoded
                // before disconnect.
                return BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                // Any download or decode error is reported with its stack trace and then treated
                // as a missing image.
                reportException(e, "Exception");
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                imageFail();
            } else {
                bannerBitmap = bitmap;
                loadSuccess();
            }
        }
    }

    private void loadSuccess() {
        // Without a listener the result is dropped silently.
        if (mAdViewListener != null) {
            mAdViewListener.OnAdViewLoadSuccess();
        }
    }

    private void loadFail() {
        if (mAdViewListener != null) {
            mAdViewListener.OnAdViewLoadFail();
        }
    }

    private void imageFail() {
        // Each ":" in the item's p becomes ",", so "12:34" is sent as "12,34". errorType 2 marks
        // an image failure.
        setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2"));
        loadFail();
    }

    /**
     * Puts the loaded banner on screen at its AdSize and sends the impression. Call only after
     * OnAdViewLoadSuccess.
     */
    public void show() {
        View banner;
        // Downloaded GIF bytes take precedence; otherwise the bitmap from DownloadTask is used.
        if (gifBytes != null) {
            GifImageView gifImageView = new GifImageView(getContext());
            gifImageView.setBytes(gifBytes);
            gifImageView.startAnimation();
            banner = gifImageView;
        } else {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(bannerBitmap);
            banner = imageView;
        }
        ((ImageView) banner).setScaleType(ImageView.ScaleType.FIT_XY);
        banner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a bannerUrlType of "2" together with a bannerUrl other than the text "null"
                // opens a page. Any other click does nothing.
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !rdo.item.bannerUrl.equals("null")) {
                    onClickAd(rdo.item.bannerUrl);
                }
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        removeAllViews();
        // AdSize is in dp. For example, MA320X50 at density 2.0 gives a 640 by 100 pixel box and
        // at 1.5 a 480 by 75 box, with fractions cut off by the int cast.
        addView(banner, new RelativeLayout.LayoutParams((int) (mAdSize.width * dm.density), (int) (mAdSize.height * dm.density)));
        setVisibility(VISIBLE);

        // The impression is sent when the banner is shown, not when it is loaded.
        setFeebackTrack(1, rdo.item.impTarck);
        setThirdPartyTrackUrl();
    }

    private void onClickAd(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The context need not be an Activity, and starting an activity from a non-Activity
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Click trackers and the listener run only after startActivity returned. When no app
            // can open the URL, the exception is reported instead.
            setThirdPartyClickTrackUrl();
            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewClickToAd();
            }
        } catch (ActivityNotFoundException e) {
            reportException(e, "ActivityNotFoundException");
        }
    }

    private void reportException(Exception e, String name) {
        String device = DeviceInfo.getDeviceName();
        // The report is a header of ADID, P, SDK tag, device and OS, then a separator, then the
        // stack trace captured through the PrintWriter.
        String info = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
                Andid, rdo.item.p, "3.3.0", device, Build.VERSION.RELEASE);
        CharArrayWriter writer = new CharArrayWriter();
        PrintWriter printer = new PrintWriter(writer);
        e.printStackTrace(printer);
        printer.close();
        new AdManage().sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", info, writer.toString()), name);
    }

    /**
     * Type 1 is the impression (impTarck with "&d=2"), type 5 an error report with the zone,
     * ad ID, app and OS appended.
     */
    private void setFeebackTrack(int type, String trackUrl) {
        if (type == 1) {
            // For example, an impTarck of "imp?id=7" becomes "imp?id=7&d=2".
            trackUrl += "&d=2";
        } else if (type == 5) {
            DeviceInfo.ConnectionPara para = new DeviceInfo().getConnectionPara(getContext());
            // With Zone 3 and Andid "0" this appends
            // "&z=3&anid=0&app_id=<package>&sdk=...&osver=<release>".
            trackUrl += "&z=" + Zone + "&anid=" + Andid + "&" + para.appID + "&sdk=3.3.0&" + para.osVer;
        }
        onTrackurl(trackUrl);
        if (outputDebugInfo) {
            Log.d(TAG, "FeebackTrack_Type(" + type + ")" + trackUrl);
        }
    }

    private void onTrackurl(String url) {
        AdManage.feebackURL track = new AdManage.feebackURL();
        track.setAdid(Andid);
        track.setZoneId(String.valueOf(Zone));
        // Empty URLs are skipped. The Andid and zone are handed to the task along with the URL.
        if (url.length() >= 1) {
            track.execute(url);
        }
    }

    /**
     * With thirdPartyTrack "1" the list at thirdPartyTrackUrl is fetched: its impression URLs are
     * sent at once, its click URLs are kept for clicks.
     */
    private void setThirdPartyTrackUrl() {
        // Nothing is fetched unless thirdPartyTrack is exactly "1" and the list URL is not empty.
        if (!rdo.item.thirdPartyTrack.equals("1") || rdo.item.thirdPartyTrackUrl.length() < 1) {
            return;
        }
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));
        AdManage.webserviceConnect connect = new AdManage.webserviceConnect(getContext());
        connect.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String jsonObj) {
                WebServiceDO.thirdPartyItem item = manage.parserThirdParty(jsonObj);
                // Impression URLs are sent at once, and onTrackurl drops any empty ones.
                for (String url : item.getImp()) {
                    onTrackurl(url);
                }
                // only the latest list's URLs fire on a click
                clickTrackUrlArray.clear();
                for (String url : item.getClick()) {
                    if (url.length() >= 1) {
                        clickTrackUrlArray.add(url);
                    }
                }
            }

            // A failed list fetch reports nothing and leaves clickTrackUrlArray as it was.
            @Override
            public void getOnRequestErrorURL(String url) {
            }
        });
        connect.execute(rdo.item.thirdPartyTrackUrl);
    }

    private void setThirdPartyClickTrackUrl() {
        // The list is empty when no third-party list has arrived, and then no click tracking is
        // sent.
        for (String url : clickTrackUrlArray) {
            onTrackurl(url);
        }
    }
}
