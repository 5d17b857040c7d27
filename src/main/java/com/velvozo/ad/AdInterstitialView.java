/*
 * Requests a full-screen ad for a zone, preloads its creative and shows it either inside this
 * RelativeLayout or in a translucent full-screen Dialog, reporting impressions, clicks and errors
 * to tracking endpoints. The flow runs getFullScreenAd, then getWebAd (advertising ID lookup off
 * the main thread), then requestAd, then setAd, which parses the reply and preloads images through
 * DownloadTask or httpStatusCode before calling onSuccessToFullAd or onFailToFullAd on the
 * listener. After success the caller invokes show(), which builds views by bannerType (4 HTML in a
 * WebView, 5 still image or GIF, 6 banner with video and two side images) and fires the trackers.
 * State shared across these steps lives in rdo, Andid, Zone, bitmapList, customDialog and
 * clickTrackUrlArray, so show() only works once a request has succeeded, and type 4 also needs
 * init(activity) first.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 *
 *         AdInterstitialView facilitate advertising requests and showing
 */
public class AdInterstitialView extends RelativeLayout {

    private static final String TAG = "AdInterstitialView";
    /**
     * Set only by init; used to lock and release screen orientation for type 4 ads, so those paths
     * depend on init having run.
     */
    private Activity mActivity;
    private AdInterstitialListener mAdInterstitialListener;
    private AsyncTask mMyTask;
    /**
     * Advertising ID from getWebAd, or "0" when the lookup fails; null only until the first lookup
     * finishes. It goes into the ad request, exception reports and, through onTrackurl, every
     * tracking request.
     */
    private String Andid;
    /**
     * Zone ID given to getFullScreenAd; sent as z in the ad request and with every tracking and
     * exception report.
     */
    private int Zone;
    /**
     * Parsed result of the last request, read by setAd, show, the view builders, click handlers
     * and every tracker; its item fields choose banner type, inline or dialog placement
     * (interstitial_ad), click handling (clickMarco, bannerUrlType) and third-party tracking.
     */
    private WebServiceDO.ResultDO rdo;
    /**
     * When true, the raw JSON and each tracking URL are logged, and WebView content debugging is
     * switched on, which is a process-wide WebView setting.
     */
    public boolean outputDebugInfo;
    /**
     * Bitmaps from the last full DownloadTask batch in request order: index 0 only for type 5;
     * banner, left and right at 0, 1 and 2 for type 6.
     */
    private List<Bitmap> bitmapList;
    private int Width = LayoutParams.WRAP_CONTENT;
    private int Height = LayoutParams.WRAP_CONTENT;
    private List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();
    private String zone;
    /**
     * Cleared when the close button of the video dialog is tapped.
     */
    boolean running = false;
    /**
     * Dialog for any interstitial_ad value other than "0"; rebuilt on each show and dismissed by
     * close buttons, ad clicks and pauseAd.
     */
    private Dialog customDialog;
    /**
     * Torn down by pauseAd when non-null.
     */
    private WebView wvDialog;
    /**
     * GIF creative URL saved by setAd so show() can stream the same file again into a
     * GifImageView.
     */
    private String adGifImageUrl;
    private VideoView ivVideo;
    /**
     * Click URLs from the latest third-party response; each ad click sends all of them through
     * setThirdPatryClickTrackUrl.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
    /**
     * Flag checked by check_init; set once init has stored the Activity.
     */
    private boolean isInit = false;

    public AdInterstitialView(Context context) {
        super(context);

    }

    public AdInterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before show() for type 4 ads, whose portrait lock and click handlers call into
     * mActivity.
     */
    public void init(Activity activity){
        isInit = true;
        mActivity = activity;
    }

    /**
     * Throws NoInitException when init has not run; since show() neither declares nor catches it,
     * NoInitException must be an unchecked exception and reaches show()'s caller.
     */
    private void check_init() throws NoInitException{
        if(isInit==false)
            throw new NoInitException();
    }

    /**
     * full banner
     */
    public void getFullScreenAd(int videoAdZone) {
        // Clears any views left from an earlier ad and stores the zone; the request itself is sent
        // later, from getWebAd's callback, once the advertising ID is known.
        removeAllViews();
        Zone = videoAdZone;
        Width = LayoutParams.WRAP_CONTENT;
        Height = LayoutParams.WRAP_CONTENT;

        getWebAd();
    }

    private void getWebAd() {
        // The lookup runs in an AsyncTask because AdvertisingIdClient.getAdvertisingIdInfo blocks
        // and is not allowed on the main thread.
        removeAllViews();

        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                // Defaults to "0" so a failed lookup still yields an ID: missing Play services,
                // I/O errors, and a null adInfo (its NullPointerException is caught below) all
                // leave this value.
                String result = "0";
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }

                try {
                    if (adInfo.getId() != null) {
                        result = adInfo.getId();
                    }
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread; Andid is stored before requestAd because the request
                // URL, the task's adid and later trackers all read it.
                Andid = result;
                requestAd();
            }
        }.execute();
    }

    /**
     * Builds the query suffix appended after z= in requestAd: fifteen '&'-joined fields, the first
     * being adid=<Andid, or 0 when null>, and the other fourteen copied unchanged from
     * DeviceInfo.getConnectionPara in the listed order. For example Andid "abc" gives "&adid=abc&"
     * followed by the device fields, starting with lat.
     */
    private String getConnParameter(Context context) {
        String adid;
        if (Andid == null) {
            adid = String.format("adid=%s", "0");
        } else {
            adid = String.format("adid=%s", Andid);
        }

        // getConnectionPara(context) is called once for each field, so each value comes from its
        // own call on this DeviceInfo.
        DeviceInfo deviceInfo = new DeviceInfo();

        String lat = deviceInfo.getConnectionPara(context).lat;
        String lng = deviceInfo.getConnectionPara(context).lng;
        String nt = deviceInfo.getConnectionPara(context).net;
        String appid = deviceInfo.getConnectionPara(context).appID;

        String osid = deviceInfo.getConnectionPara(context).osID;
        String deviceID = deviceInfo.getConnectionPara(context).deviceID;
        String ipsID = deviceInfo.getConnectionPara(context).ipsID;
        String versionNum = deviceInfo.getConnectionPara(context).versionNum;
        String deviceBrand = deviceInfo.getConnectionPara(context).deviceBrand;
        String screenWidth = deviceInfo.getConnectionPara(context).screenWidth;
        String screenHigh = deviceInfo.getConnectionPara(context).screenHigh;
        String Dpi = deviceInfo.getConnectionPara(context).dpi;
        String sdkVer = deviceInfo.getConnectionPara(context).strTcn;
        String osVer = deviceInfo.getConnectionPara(context).osVer;

        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adid,
                lat, lng, nt, appid, osid, deviceID, ipsID, versionNum, deviceBrand,
                screenWidth, screenHigh, Dpi, sdkVer, osVer);
    }


    private void requestAd() {


        // Callbacks are attached before execute: a transport error reports the error URL the task
        // supplies as type 5 and fails, a body of "error" or "error1" fails, and any other body is
        // parsed and handed to setAd.
        AdManage.webserviceConnect ad = new AdManage.webserviceConnect(getContext());//AsyncTask
        ad.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getOnRequestErrorURL(String p) {
                setFeebackTrack(5, p);
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            }

            @Override
            public void getJsonObj(String jsonvalue) {
                if (jsonvalue.equals("error") || jsonvalue.equals("error1")) {
                    if (mAdInterstitialListener != null) {
                        mAdInterstitialListener.onFailToFullAd();
                    }
                } else {
                    setAd(AdManage.parserAd(jsonvalue));
                }
            }
        });
        // Zone and ID are also set on the task itself, separately from the query string built
        // next.
        ad.setZoneId(String.valueOf(Zone));
        ad.setAdid(String.valueOf(Andid));
        String connparameter = getConnParameter(getContext());
        // Example: Zone 12 gives a URL ending in app.json?z=12&adid=... followed by the device
        // fields from getConnParameter.
        String url = String.format("https://ad.adserver.example/adserver/app.json?z=%s%s",
                String.valueOf(Zone), connparameter);
        if (url.length() != 0 && url.length() >= 1) {
            ad.execute(url);
        } else {
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));
            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onFailToFullAd();
            }
        }
    }

    /**
     * Turns a parsed reply into a preload step or a result: a null parse reports errorType 1 as
     * type 5 and fails, a result of "0" means no ad and fails, and otherwise bannerType picks how
     * the creative is prepared before the listener hears of success.
     */
    private void setAd(WebServiceDO.ResultDO vdo) {
        if (vdo != null) {
            rdo = vdo;
            // Logs the static jsonValue kept by AdManage.webserviceConnect, the raw reply of the
            // latest request.
            if (outputDebugInfo) {
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }

            if (rdo.result.equals("0")) {

                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            } else {

                // Type 4 carries its HTML in bannerImage, so there is nothing to preload and
                // success is reported at once.
                switch (rdo.item.bannerType) {
                    case 4:
                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onSuccessToFullAd();
                        }
                        break;
                    // Type 5 proceeds only when mediaType is "Image"; any other media type
                    // triggers neither success nor failure.
                    case 5:
                        if (rdo.item.mediaType.equals("Image")) {
                            // A GIF is only probed here: httpStatusCode reports success on status
                            // 200, and show() downloads the bytes again through GifDataDownloader.
                            // Still images go through DownloadTask so show() can read
                            // bitmapList.get(0).
                            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                adGifImageUrl = rdo.item.bannerImage;
                                mMyTask = new httpStatusCode().execute(adGifImageUrl);
                            } else {
                                mMyTask = new DownloadTask().execute(rdo.item.bannerImage);
                            }
                        }
                        break;
                    case 6:
                        // Both branches download banner, left and right so bitmapList holds them
                        // at 0, 1 and 2; the GIF branch also saves the URL so show() can animate
                        // the banner instead of using index 0.
                        if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                            adGifImageUrl = rdo.item.bannerImage;
                            mMyTask = new DownloadTask().execute(rdo.item.bannerImage, rdo.item.leftImage, rdo.item.rightImage);
                        } else {
                            mMyTask = new DownloadTask().execute(rdo.item.bannerImage, rdo.item.leftImage, rdo.item.rightImage);
                        }
                        break;
                    // Any other banner type fails.
                    default:
                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onFailToFullAd();
                        }
                }
            }

        } else {
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));
            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onFailToFullAd();
            }
        }
    }

    /**
     * show banner
     */
    private void setFullBannerAd(final View v) {

        // Places v and its icon, click overlay and close button for types 4 and 5 and fires the
        // impression trackers. A BadTokenException, which Dialog.show throws when the window token
        // is no longer valid, is reported through AdManage instead of propagating.
        try {
            if (rdo.item.bannerType == 4) {//type 4 web
                int width = 0;
                int height = 0;
                DisplayMetrics dm = new DisplayMetrics();
                // 取得WindowManager
                WindowManager wm =
                        (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
                // 取得螢幕大小
                wm.getDefaultDisplay().getMetrics(dm);

                // A fixed 320x480 dp box converted to pixels; at density 2.0 it is 640x960, giving
                // a 38 px icon (640*0.06) and, in the dialog, a 76 px close button (640*0.12).
                width = (int) (320 * dm.density);
                height = (int) (480 * dm.density);
                RelativeLayout.LayoutParams rlParams;
                // interstitial_ad "0" puts the ad inline in this layout; any other value shows it
                // in a full-screen Dialog with the ad centred.
                if (rdo.item.interstitial_ad.equals("0")) {
                    rlParams = new RelativeLayout.LayoutParams(width, height);
                    addView(v, rlParams);
                    // The icon is pinned to v's right and bottom edges through v.getId(), which
                    // the builders set to 1; such RelativeLayout rules only work when v and the
                    // icon share a parent.
                    View vLogo = getFactoryIcon(rdo.item, v);
                    if (vLogo != null) {
                        int iconSize = (int) (width * 0.06);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                        iconParams.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                        addView(vLogo, iconParams);
                    }
                    // With clickMarco "1" a blank View added after the ad covers it with the same
                    // params, so taps land on this overlay and not on the HTML; it opens bannerUrl
                    // only when bannerUrlType is "2".
                    if (rdo.item.clickMarco.equals("1")) {

                        View clickV = new View(getContext());
                        clickV.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                                    onClickAd(rdo.item.bannerUrl);
                                }
                            }
                        });
                        rlParams.setMargins(0, 0, 0, 0);
                        addView(clickV, rlParams);
                    }
                    // Impression sequence used by every placement: the server impression URL with
                    // d=2, the view receiver (type 2), the DMP impression, the pixel (type 6) and
                    // the third-party fetch, which also loads the click URLs used by later clicks.
                    setFeebackTrack(1, rdo.item.impTarck);
                    setFeebackTrack(2, "");
                    velvozoDMP_URL(1);
                    setFeebackTrack(6, "");
                    setThirdPartyTrackUrl();

                } else {
                    RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(width, height);
                    rlParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                    // rlDialog becomes the whole dialog content; the ad sits centred in it, and
                    // every other piece is added to it so alignment rules can refer to v.
                    final RelativeLayout rlDialog = new RelativeLayout(getContext());
                    rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                    rlDialog.addView(v, rlParams2);

                    View vLogo = getFactoryIcon(rdo.item, v);
                    if (vLogo != null) {
                        int iconSize = (int) (width * 0.06);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                        iconParams.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                        rlDialog.addView(vLogo, iconParams);
                    }
                    if (rdo.item.clickMarco.equals("1")) {
                        View clickV = new View(getContext());
                        clickV.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                                    onClickAd(rdo.item.bannerUrl);
                                }
                                // An overlay tap both leaves the ad and closes it: the dialog is
                                // dismissed and rlDialog is removed from the dialog's content
                                // frame.
                                customDialog.dismiss();
                                ((ViewGroup) rlDialog.getParent()).removeView(rlDialog);

                            }
                        });
                        rlParams2.setMargins(0, 0, 0, 0);
                        rlDialog.addView(clickV, rlParams2);
                    }

                        // Close button at v's top-left, 12% of the ad width, added after the
                        // overlay so it is drawn above it and gets its own taps.
                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) (width * 0.12), (int) (width * 0.12));
                        imageParams.addRule(RelativeLayout.ALIGN_LEFT, v.getId());
                        imageParams.addRule(RelativeLayout.ALIGN_TOP, v.getId());
                        final ImageView iv = new ImageView(getContext());
                        loadBitmapFromSrc(iv, AdImage.dialogClose());
                        rlDialog.addView(iv, imageParams);

                        customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                        iv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Releases the portrait lock that show() set for type 4 before
                                // notifying the listener and closing.
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                if (mAdInterstitialListener != null) {
                                    mAdInterstitialListener.onCloseFullAd();
                                }
                                customDialog.dismiss();
                                ((ViewGroup) rlDialog.getParent()).removeView(rlDialog);

                            }
                        });
                        customDialog.setContentView(rlDialog);
                        // Dialog.show needs a live Activity, and the cast means this view must be
                        // built with an Activity context. Impressions are tracked only when the
                        // dialog is actually shown, so a finishing Activity leaves no impression
                        // and no callback.
                        if (getContext() != null && !((Activity) getContext()).isFinishing()) {
                            customDialog.show();
                            setFeebackTrack(1, rdo.item.impTarck);
                            setFeebackTrack(2, "");
                            velvozoDMP_URL(1);
                            setFeebackTrack(6, "");
                            setThirdPartyTrackUrl();
                        }
                }

            }

            if (rdo.item.bannerType == 5) {

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                int width = 0;
                int height = 0;
                // Keeps the 320:480 ratio at 80% of the shorter screen side. Portrait 1080x1920
                // gives width 864 and height 480*864/320 = 1296; landscape 1920x1080 gives height
                // 864 and width 320*864/480 = 576; a square screen gives 0x0.
                if (metrics.widthPixels > metrics.heightPixels) {
                    height = (int) (metrics.heightPixels * 0.8);
                    width = 320 * height / 480;
                } else if (metrics.widthPixels < metrics.heightPixels) {
                    width = (int) (metrics.widthPixels * 0.8);
                    height = 480 * width / 320;
                } else {
                    width = 0;
                    height = 0;
                }

                // Inline type 5 has no click overlay, so taps reach the image view's own listener
                // set by its builder.
                if (rdo.item.interstitial_ad.equals("0")) {
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
                    addView(v, rlParams);

                    View vLogo = getFactoryIcon(rdo.item, v);
                    if (vLogo != null) {
                        int iconSize = (int) (width * 0.06);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                        iconParams.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                        addView(vLogo, iconParams);
                    }
                    setFeebackTrack(1, rdo.item.impTarck);
                    setFeebackTrack(2, "");
                    velvozoDMP_URL(1);
                    setFeebackTrack(6, "");
                    setThirdPartyTrackUrl();

                } else {
                    // Dialog type 5 mirrors type 4 except that there is no overlay and closing
                    // leaves the screen orientation as it is.
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);

                    rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    final RelativeLayout rlDialog = new RelativeLayout(getContext());
                    rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                    rlDialog.addView(v, rlParams);

                    View vLogo = getFactoryIcon(rdo.item, v);
                    if (vLogo != null) {
                        int iconSize = (int) (width * 0.06);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                        iconParams.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                        rlDialog.addView(vLogo, iconParams);
                    }

                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) (width * 0.12), (int) (width * 0.12));
                    imageParams.addRule(RelativeLayout.ALIGN_LEFT, v.getId());
                    imageParams.addRule(RelativeLayout.ALIGN_TOP, v.getId());
                    final ImageView iv = new ImageView(getContext());
                    loadBitmapFromSrc(iv, AdImage.dialogClose());
                    rlDialog.addView(iv, imageParams);

                    customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                    iv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAdInterstitialListener != null) {
                                mAdInterstitialListener.onCloseFullAd();
                            }
                            customDialog.dismiss();
                            ((ViewGroup) rlDialog.getParent()).removeView(rlDialog);

                        }
                    });
                    customDialog.setContentView(rlDialog);
                    if (getContext() != null && !((Activity) getContext()).isFinishing()) {
                        customDialog.show();
                        setFeebackTrack(1, rdo.item.impTarck);
                        setFeebackTrack(2, "");
                        velvozoDMP_URL(1);
                        setFeebackTrack(6, "");
                        setThirdPartyTrackUrl();
                    }
                }
            }

        } catch (WindowManager.BadTokenException e) {
            // The stack trace is written into a string for AdManage.sendException; the errorType 8
            // report carries lineNum 1 so it can be told apart from setFullVideoAd's handler,
            // which sends lineNum 2.
            AdManage ad = new AdManage();
            CharArrayWriter ch = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(ch);
            e.printStackTrace(printWriter);
            printWriter.close();
            String stackTrace = String.format(ch.toString());
            ad.sendException(String.valueOf(Zone), Andid, stackTrace, "BadTokenException");
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "8") + "&lineNum=1&exception=BadTokenException");
        }
    }

    private void setFullVideoAd(View v, View left, View right) {
        try {
            // Type 6 layout: the banner image at full box size, a VideoView across its middle, a
            // mute button on the video's corner, the icon, and left and right images below the
            // video; it sends the same impression sequence but no active-view report.
            if (rdo.item.bannerType == 6) {//full video

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                int width = 0;
                int height = 0;
                // Same sizing as type 5; the examples below use a 1080x1920 portrait screen, which
                // gives an 864x1296 box.
                if (metrics.widthPixels > metrics.heightPixels) {
                    height = (int) (metrics.heightPixels * 0.8);
                    width = 320 * height / 480;
                } else if (metrics.widthPixels < metrics.heightPixels) {
                    width = (int) (metrics.widthPixels * 0.8);
                    height = 480 * width / 320;
                } else {
                    width = 0;
                    height = 0;
                }

                if (rdo.item.interstitial_ad.equals("0")) {
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
                    // rlBanner wraps v so the icon can be aligned to v inside it; rlBanner itself
                    // is added to this layout with the same params.
                    RelativeLayout rlBanner = new RelativeLayout(getContext());
                    rlBanner.setBackgroundColor(Color.parseColor("#ff0000"));
                    rlBanner.addView(v, rlParams);
                    addView(rlBanner, rlParams);

                    ivVideo = new VideoView(getContext());
                    // Video top at 3/7 of the box height and 40% of it tall: 1296*3/7 = 555 and
                    // 1296*0.4 = 518 in the example.
                    int videoTop = height * 3 / 7;
                    RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(width, (int) (height * 0.4));
                    videoParams.setMargins(0, videoTop, 0, 0);
                    addView(ivVideo, videoParams);

                    // Playback starts as soon as the URI is set; AdVideoView receives the
                    // VideoView and rdo and supplies the mute button added next.
                    Uri uri = Uri.parse(rdo.item.videoUrl);
                    ivVideo.setVideoURI(uri);
                    ivVideo.start();
                    final AdVideoView mAdVideoView = new AdVideoView(getContext());
                    mAdVideoView.setPlayVideoURL(ivVideo, rdo);

                    // Mute button is 13% of the width, inset 3% from the video's top-left corner:
                    // 112 px at (25, 580) in the example.
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) (width * 0.13), (int) (width * 0.13));
                    imageParams.setMargins((int) (width * 0.03), videoTop + (int) (width * 0.03), 0, 0);
                    addView(mAdVideoView.setMutButton(), imageParams);

                    View vLogo = getFactoryIcon(rdo.item, v);
                    if (vLogo != null) {
                        int iconSize = (int) (width * 0.06);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                        iconParams.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                        rlBanner.addView(vLogo, iconParams);
                    }

                    // Side images are 40% of the width by 12% of the height, both at videoTop +
                    // 42% of the height: 345x155 at y = 555+544 = 1099, left at x = 864-803 = 61
                    // and right at x = 864-406 = 458.
                    if (left != null) {
                        RelativeLayout.LayoutParams sideImgParams = new RelativeLayout.LayoutParams((int) (width * 0.4), (int) (height * 0.12));
                        sideImgParams.setMargins(width - (int) (width * 0.93),
                                videoTop + (int) (height * 0.42),
                                0,
                                0);
                        addView(left, sideImgParams);
                    }
                    if (right != null) {
                        RelativeLayout.LayoutParams sideImgParams = new RelativeLayout.LayoutParams((int) (width * 0.4), (int) (height * 0.12));
                        sideImgParams.setMargins(width - (int) (width * 0.47),
                                videoTop + (int) (height * 0.42),
                                0,
                                0);
                        addView(right, sideImgParams);
                    }

                    setFeebackTrack(1, rdo.item.impTarck);
                    setFeebackTrack(2, "");
                    velvozoDMP_URL(1);
                    setFeebackTrack(6, "");
                    setThirdPartyTrackUrl();
                } else {
                    // In the dialog rlDialog fills the screen while v is centred, so the video,
                    // mute button and side images are placed with absolute margins computed from
                    // the screen size.
                    RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(width, height);
                    rlParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                    RelativeLayout rlDialog = new RelativeLayout(getContext());
                    rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                    rlDialog.addView(v, rlParams2);

                    ivVideo = new VideoView(getContext());
                    RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(width, (int) (height * 0.4));
                    // The side margins centre the video: (1080-864)/2 = 108. Top = screen height
                    // minus the bottom gap minus 60% of the box: 1920-312-777 = 831, i.e. 519 px
                    // below the box's top edge at 312.
                    videoParams.setMargins((metrics.widthPixels - width) / 2, metrics.heightPixels - ((metrics.heightPixels - height) / 2) - (int) (height * 0.6), (metrics.widthPixels - width) / 2, 0);
                    rlDialog.addView(ivVideo, videoParams);

                    Uri uri = Uri.parse(rdo.item.videoUrl);
                    ivVideo.setVideoURI(uri);
                    ivVideo.start();
                    final AdVideoView mAdVideoView = new AdVideoView(getContext());
                    mAdVideoView.setPlayVideoURL(ivVideo, rdo);

                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) (width * 0.13), (int) (width * 0.13));
                    // Same 3% inset from the video's corner as inline, shifted by the centring: x
                    // = 25+108 = 133, y = 831+25 = 856.
                    imageParams.setMargins((int) (width * 0.03) + (metrics.widthPixels - width) / 2, metrics.heightPixels - ((metrics.heightPixels - height) / 2) - (int) (height * 0.6) + (int) (width * 0.03), (metrics.widthPixels - width) / 2, 0);
                    rlDialog.addView(mAdVideoView.setMutButton(), imageParams);

                    View vLogo = getFactoryIcon(rdo.item, v);
                    if (vLogo != null) {
                        int iconSize = (int) (width * 0.06);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                        iconParams.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                        rlDialog.addView(vLogo, iconParams);
                    }

                    if (left != null) {
                        RelativeLayout.LayoutParams sideImgParams = new RelativeLayout.LayoutParams((int) (width * 0.4), (int) (height * 0.12));
                        // Left image x = 1080-108-803 = 169; y = box bottom minus 20% of the
                        // height = 1608-259 = 1349, which is the video's bottom edge (831+518).
                        sideImgParams.setMargins(metrics.widthPixels - (metrics.widthPixels - width) / 2 - (int) (width * 0.93),
                                metrics.heightPixels - (metrics.heightPixels - height) / 2 - (int) (height * 0.2),
                                0,
                                0);
                        rlDialog.addView(left, sideImgParams);
                    }
                    if (right != null) {
                        RelativeLayout.LayoutParams sideImgParams = new RelativeLayout.LayoutParams((int) (width * 0.4), (int) (height * 0.12));
                        // Right image x = 1080-108-397 = 575, on the same row as the left image.
                        sideImgParams.setMargins(metrics.widthPixels - (metrics.widthPixels - width) / 2 - (int) (width * 0.46),
                                metrics.heightPixels - (metrics.heightPixels - height) / 2 - (int) (height * 0.2),
                                0,
                                0);
                        rlDialog.addView(right, sideImgParams);
                    }

                    RelativeLayout.LayoutParams imageParams2 = new RelativeLayout.LayoutParams((int) (width * 0.12), (int) (width * 0.12));
                    imageParams2.addRule(RelativeLayout.ALIGN_LEFT, v.getId());
                    imageParams2.addRule(RelativeLayout.ALIGN_TOP, v.getId());
                    final ImageView iv = new ImageView(getContext());
                    loadBitmapFromSrc(iv, AdImage.dialogClose());
                    rlDialog.addView(iv, imageParams2);
                    customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                    iv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing the video dialog clears running and dismisses it; unlike the
                            // type 4 and 5 close buttons it neither removes rlDialog from its
                            // parent nor changes orientation.
                            if (mAdInterstitialListener != null) {
                                mAdInterstitialListener.onCloseFullAd();
                            }
                            running = false;
                            customDialog.dismiss();
                        }
                    });

                    customDialog.setContentView(rlDialog);
                    if (getContext() != null && !((Activity) getContext()).isFinishing()) {
                        customDialog.show();
                        setFeebackTrack(1, rdo.item.impTarck);
                        setFeebackTrack(2, "");
                        velvozoDMP_URL(1);
                        setFeebackTrack(6, "");
                        setThirdPartyTrackUrl();
                    }

                    return;

                }
            }
        } catch (WindowManager.BadTokenException e) {
            AdManage ad = new AdManage();
            CharArrayWriter ch = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(ch);
            e.printStackTrace(printWriter);
            printWriter.close();
            String stackTrace = String.format(ch.toString());
            ad.sendException(String.valueOf(Zone), Andid, stackTrace, "BadTokenException");
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "8") + "&lineNum=2&exception=BadTokenException");
        }
    }


    private View buildFullWebViewAd() {
        final WebView vwWebViewLayout = new WebView(getContext());
        vwWebViewLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        vwWebViewLayout.setVerticalScrollBarEnabled(false);
        vwWebViewLayout.setHorizontalScrollBarEnabled(false);
        // JavaScript and DOM storage are on so the HTML creative can run its scripts; the wide
        // viewport with overview mode fits the page to the WebView's width.
        vwWebViewLayout.getSettings().setJavaScriptEnabled(true);
        vwWebViewLayout.getSettings().setDomStorageEnabled(true);
        vwWebViewLayout.getSettings().setDisplayZoomControls(false);
        WebView.setWebContentsDebuggingEnabled(outputDebugInfo);
        vwWebViewLayout.getSettings().setUseWideViewPort(true);
        vwWebViewLayout.getSettings().setLoadWithOverviewMode(true);
        // Returning true for every navigation keeps the WebView on the creative. For type 4 the
        // link opens outside instead, bannerUrl when clickMarco is "0" and otherwise the URL the
        // creative navigated to; the portrait lock is released and the dialog, if any, dismissed.
        vwWebViewLayout.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (rdo.item.bannerType == 4) {
                    if (rdo.item.clickMarco.equals("0")) {
                        onClickAd(rdo.item.bannerUrl);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (rdo.item.interstitial_ad.equals("1")) {
                            customDialog.dismiss();
                        }
                    } else {
                        onClickAd(url);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (rdo.item.interstitial_ad.equals("1")) {
                            customDialog.dismiss();
                        }
                    }
                    return true;
                }
                return true;
            }
        });
        if (rdo.item.bannerType == 4) {
            // Wraps the creative markup from bannerImage in a page with a zero-margin body and a
            // device-width viewport; other banner types load nothing here.
            vwWebViewLayout.loadData("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />" +
                    "  <style> body{ padding: 0; margin: 0; }" +
                    "  </style></head><body>" + rdo.item.bannerImage
                    + "</body></html>", "text/html; charset=utf-8", "UTF-8");
        }
        // ID 1 is the one the icon and close button align to.
        vwWebViewLayout.setId(1);
        return vwWebViewLayout;
    }

    public void show() {
        // Call only after onSuccessToFullAd: this reads rdo and, for types 5 and 6, bitmapList. A
        // NullPointerException anywhere while building is reported as errorType 7 and nothing
        // further happens.
        try {
            if (rdo.item.bannerType == 4) {//web
                setFullBannerAd(buildFullWebViewAd());
                // The active-view report is scheduled for types 4 and 5 only; check_init runs
                // before mActivity is used, so an uninitialised view throws before the orientation
                // call.
                setActiveViewLog();
                check_init();
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (rdo.item.bannerType == 5) {//image
                View v;
                if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                    v = buildTypeGifView(adGifImageUrl);
                } else {
                    v = buildTypeImageView(bitmapList.get(0));
                }
                setFullBannerAd(v);
                setActiveViewLog();
            } else if (rdo.item.bannerType == 6) {//video
                View vBannerImage;
                View vLeft;
                View vRight;
                if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                    vBannerImage = buildTypeGifView(adGifImageUrl);
                    // Even with a GIF banner the side images come from indices 1 and 2, since
                    // DownloadTask fetched all three URLs.
                    vLeft = buildLeftImageView(bitmapList.get(1));
                    vRight = buildRightImageView(bitmapList.get(2));
                } else {
                    vBannerImage = buildTypeImageView(bitmapList.get(0));
                    vLeft = buildLeftImageView(bitmapList.get(1));
                    vRight = buildRightImageView(bitmapList.get(2));
                }
                setFullVideoAd(vBannerImage, vLeft, vRight);
            }
        } catch (NullPointerException e) {
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "7")
                    + "&lineNum=" + 1 + "&exception=NullPointerException");
        }

    }


    private View buildTypeGifView(String adImageUrl) {
        // The GifImageView is returned empty; the bytes are downloaded again in the background and
        // animation starts once onPostExecute delivers them.
        final GifImageView gifImageView = new GifImageView(getContext());
        GifDataDownloader downloader = new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] result) {
                gifImageView.setBytes(result);
                gifImageView.startAnimation();
            }
        };
        downloader.execute(adImageUrl);
        gifImageView.setId(1);
        gifImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens bannerUrl only for bannerUrlType "2" and a bannerUrl other than the
                // literal text "null"; in dialog placement the dialog is then dismissed.
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !rdo.item.bannerUrl.equals("null")) {
                    onClickAd(rdo.item.bannerUrl);
                    if (rdo.item.interstitial_ad.equals("1")) {
                        customDialog.dismiss();
                    }
                }

            }
        });
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return gifImageView;
    }

    private View buildTypeImageView(Bitmap bitmap) {
        final ImageView img = new ImageView(getContext());
        img.setImageBitmap(bitmap);
        // ID 1 matches the WebView and GIF builders so the same alignment rules work for every
        // banner kind.
        img.setId(1);
        img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !rdo.item.bannerUrl.equals("null")) {
                    onClickAd(rdo.item.bannerUrl);
                    if (rdo.item.interstitial_ad.equals("1")) {
                        customDialog.dismiss();
                    }
                }

            }
        });
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        return img;
    }


    private View buildLeftImageView(Bitmap bitmap) {
        final ImageView img = new ImageView(getContext());
        img.setImageBitmap(bitmap);
        // ID 2 keeps the left image distinct from the banner (1) and right image (3); its click
        // opens leftUrl under the same "2" and "null" checks as the banner.
        img.setId(2);
        img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !rdo.item.leftUrl.equals("null")) {
                    onClickAd(rdo.item.leftUrl);
                    if (rdo.item.interstitial_ad.equals("1")) {
                        customDialog.dismiss();
                    }

                }

            }
        });
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        return img;
    }

    private View buildRightImageView(Bitmap bitmap) {
        final ImageView img = new ImageView(getContext());
        img.setImageBitmap(bitmap);
        // ID 3; its click opens rightUrl under the same checks.
        img.setId(3);
        img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !rdo.item.rightUrl.equals("null")) {
                    onClickAd(rdo.item.rightUrl);
                    if (rdo.item.interstitial_ad.equals("1")) {
                        customDialog.dismiss();
                    }
                }

            }
        });
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        return img;
    }

    /**
     * Always returns an ImageView: with iconDisplay "1" it shows the built-in logo when icon is
     * empty or the downloaded icon otherwise, and with any other value it stays blank. A tap opens
     * a fixed site in a new task, and launch failures are sent to AdManage.sendException.
     */
    private View getFactoryIcon(WebServiceDO.ItemDO item, View v) {
        final ImageView img = new ImageView(getContext());
        if (item.iconDisplay.equals("1")) {
            if (item.icon.equals("")) {
                loadBitmapFromSrc(img, AdImage.mfLogo());
            } else {
                downloadAndDisplayImage(item.icon, img);
            }
        }
        img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent it = new Intent("android.intent.action.VIEW");
                Uri uri = Uri.parse("http://www.adnetwork.example");
                it.setData(uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    getContext().startActivity(it);
                } catch (android.content.ActivityNotFoundException ex) {
                    AdManage ad = new AdManage();
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    CharArrayWriter ch = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(ch);
                    ex.printStackTrace(printWriter);
                    printWriter.close();
                    String stackTrace = ch.toString();
                    ad.sendException(String.valueOf(Zone), Andid, stackTrace,
                            "ActivityNotFoundException");
                } catch (Exception ex) {
                    AdManage ad = new AdManage();
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    CharArrayWriter ch = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(ch);
                    ex.printStackTrace(printWriter);
                    printWriter.close();
                    String stackTrace = ch.toString();
                    ad.sendException(String.valueOf(Zone), Andid, stackTrace,
                            "Exception");
                }

            }
        });
        return img;

    }


    /**
     * Downloads the ad images.
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
        /**
         * Error URL (errorType 2) written by the last failing fetch; onPostExecute reports it when
         * the batch comes up short.
         */
        String errorURL;
        /**
         * Number of URLs given to this run, compared with the result size in onPostExecute.
         */
        int requested;

        @Override
        protected List<Bitmap> doInBackground(String... aurl) {
            // URLs are fetched in order so list positions match argument positions; a failed fetch
            // is skipped and the loop goes on, so later bitmaps shift down and the size check
            // rejects the batch. BitmapFactory.decodeStream returns null for data it cannot
            // decode, and that null is still added and counted.
            requested = aurl.length;
            HttpURLConnection conn = null;
            List<Bitmap> image = new ArrayList<Bitmap>();
            for (String url : aurl) {
                try {
                    if (url.length() != 0 && url.length() >= 1) {
                        URL url1 = new URL(url);
                        conn = (HttpURLConnection) url1.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        image.add(BitmapFactory.decodeStream(is));
                    } else {
                        // An empty URL ends the batch at once with errorType 2; ':' in rdo.item.p
                        // becomes ',' for the query.
                        errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                        return image;
                    }
                } catch (IOException e) {
                    // The report starts with a header of ID, p, SDK version, device and OS,
                    // followed by the stack trace.
                    errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                    AdManage ad = new AdManage();
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    String device = DeviceInfo.getDeviceName();
                    if (device == null || device.length() < 0) {
                        device = "No Data";
                    }
                    String osVersion = android.os.Build.VERSION.RELEASE;
                    if (osVersion == null || osVersion.length() < 0) {
                        osVersion = "No Data";
                    }
                    String deviceAndOSInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", device, osVersion);
                    CharArrayWriter ch = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(ch);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String stackTrace = ch.toString();
                    ad.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", deviceAndOSInfo, stackTrace), "IOException");
                } catch (Exception e) {
                    errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                    AdManage ad = new AdManage();
                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }
                    String device = DeviceInfo.getDeviceName();
                    if (device == null || device.length() < 0) {
                        device = "No Data";
                    }
                    String osVersion = android.os.Build.VERSION.RELEASE;
                    if (osVersion == null || osVersion.length() < 0) {
                        osVersion = "No Data";
                    }
                    String deviceAndOSInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", device, osVersion);
                    CharArrayWriter ch = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(ch);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String stackTrace = ch.toString();
                    ad.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", deviceAndOSInfo, stackTrace), "Exception");
                } finally {
                    // Runs after every URL, failures included, so each connection is released
                    // before the next one opens.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            return image;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            // Success needs a bitmap for every URL in the batch, as show() reads them by position.
            if (result.size() != 0 && result.size() == requested) {
                // bitmapList is replaced only on a full batch, so a failed batch leaves the
                // previous bitmaps in place.
                bitmapList = result;
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onSuccessToFullAd();
                }
            } else {
                // The recorded error URL goes out as type 5, with zone, ID, app, SDK and OS fields
                // appended.
                setFeebackTrack(5, errorURL);
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Checks the HTTP status code of the ad image url.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {

            // Returns 0 for an empty URL, -1 when connecting throws and the server status code
            // otherwise; onPostExecute counts only 200 as success.
            int responseCode = -1;
            HttpURLConnection conn = null;
            String aURL = params[0];
            try {
                if (aURL.length() == 0 || aURL.length() < 1) {

                    return 0;
                }
                URL url = new URL(aURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                responseCode = conn.getResponseCode();

            } catch (IOException e) {
                // Same report format as DownloadTask: device and OS header followed by the stack
                // trace.
                AdManage ad = new AdManage();
                if(String.valueOf(Zone).length()<1){
                    Zone=0;
                }
                if(Andid.length()<1){
                    Andid="0";
                }
                String device = DeviceInfo.getDeviceName();
                if (device == null || device.length() < 0) {
                    device = "No Data";
                }
                String osVersion = android.os.Build.VERSION.RELEASE;
                if (osVersion == null || osVersion.length() < 0) {
                    osVersion = "No Data";
                }
                String deviceAndOSInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", device, osVersion);
                CharArrayWriter ch = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(ch);
                e.printStackTrace(printWriter);
                printWriter.close();
                String stackTrace = ch.toString();
                ad.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s",deviceAndOSInfo, stackTrace), "IOException");
            } catch (Exception e) {
                AdManage ad = new AdManage();
                if(String.valueOf(Zone).length()<1){
                    Zone=0;
                }
                if(Andid.length()<1){
                    Andid="0";
                }
                String device = DeviceInfo.getDeviceName();
                if (device == null || device.length() < 0) {
                    device = "No Data";
                }
                String osVersion = android.os.Build.VERSION.RELEASE;
                if (osVersion == null || osVersion.length() < 0) {
                    osVersion = "No Data";
                }
                String deviceAndOSInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", device, osVersion);
                CharArrayWriter ch = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(ch);
                e.printStackTrace(printWriter);
                printWriter.close();
                String stackTrace = ch.toString();
                ad.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s",deviceAndOSInfo, stackTrace), "Exception");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == HttpURLConnection.HTTP_OK) {
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onSuccessToFullAd();
                }
            } else {
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            }

        }

        @Override
        protected void onPreExecute() {
        }

    }


    /**
     * Every tracker ends here: a feebackURL task carries the ID and zone, and empty URLs are
     * dropped without a request.
     */
    private void onTrackurl(String trackURL) {
        AdManage.feebackURL backURL = new AdManage.feebackURL();
        backURL.setAdid(Andid);
        backURL.setZoneId(String.valueOf(Zone));
        if (trackURL.length() != 0 && trackURL.length() >= 1) {
            backURL.execute(trackURL);
        }
    }

    /**
     * Builds the URL for a tracking type and sends it through onTrackurl: 1 appends d=2 to the
     * given impression URL; 2 and 3 build view and click receiver URLs from p, ID, brand, OS
     * release, network and the tcn field; 4 the active-view URL from p; 5 appends zone, ID, app,
     * SDK and OS fields to a given error URL; 6 a pixel URL. Other types send trackUrl unchanged.
     */
    private void setFeebackTrack(int type, String trackUrl) {
        DeviceInfo devicePara = new DeviceInfo();
        String osVer = Build.VERSION.RELEASE;
        String deviceBrand = Build.BRAND;

        if (type == 1) {//impTrack
            trackUrl += "&d=2";
        }
        if (type == 2) {
            // gl is always 0,0 here, and ':' in p becomes ',' as in the other trackers.
            trackUrl = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    rdo.item.p.replace(":", ","), Andid, "0,0", deviceBrand, osVer, devicePara.getNetWork(getContext()),devicePara.getConnectionPara(getContext()).strTcn);
        }
        if (type == 3) {
            trackUrl = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    rdo.item.p.replace(":", ","), Andid, "0,0", deviceBrand, osVer, devicePara.getNetWork(getContext()),devicePara.getConnectionPara(getContext()).strTcn);
        }
        if (type == 4) {
            trackUrl = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", rdo.item.p);
        }
        if (type == 5) {
            trackUrl += "&z=" + Zone + "&anid=" + Andid + "&" + devicePara.getConnectionPara(getContext()).appID +
                    "&sdk=" + "3.3.0" + "&" + devicePara.getConnectionPara(getContext()).osVer;
        }
        if (type == 6) {
            // The ID is placed both in the host name and in the bd parameter.
            trackUrl = MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}",Andid,Andid,"cfapp");
        }

        onTrackurl(trackUrl);

        if (outputDebugInfo) {
            Log.d("VelvoZoAd", "FeebackTrack_Type(" + type + ")" + trackUrl);
        }


    }

    private void downloadAndDisplayImage(String urlString, final ImageView img) {
        // Loads the icon off the main thread through loadImage and sets it on img only when a
        // bitmap arrives, so a failure leaves img as it was.
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                if (urlString.length() != 0 && urlString.length() >= 1) {
                    bitmap = loadImage(urlString);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result == null) {

                    return;
                } else {
                    img.setImageBitmap(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Returns null for an empty URL or any failure, which downloadAndDisplayImage ignores; static
     * since it reads no view state.
     */
    private static Bitmap loadImage(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;

        try{
            if (url.length() == 0 || url.length() < 1) {
                return bitmap;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    private void loadBitmapFromSrc(ImageView img, Bitmap bitmap) {
        img.setImageBitmap(bitmap);
    }

    /**
     * set event listener
     *
     * @param adListener
     */
    public void setOnAdInterstitialListener(
            AdInterstitialListener adListener) {
        mAdInterstitialListener = adListener;
    }

    /**
     * Acts only while the dialog is showing: a set wvDialog is blanked and detached from its
     * client before it is paused, stopped and destroyed, then the dialog is dismissed. Inline ads
     * are left in place.
     */
    public void pauseAd() {
        if (customDialog != null && customDialog.isShowing()) {
            if (wvDialog != null) {
                wvDialog.loadUrl("about:blank");
                wvDialog.setWebViewClient(null);
                wvDialog.onPause();
                wvDialog.stopLoading();
                wvDialog.destroy();
            }
            customDialog.dismiss();
        }
    }

    /**
     * Keeps the first 35 characters of url and appends id, duration and an empty track parameter;
     * a url shorter than 35 characters throws StringIndexOutOfBoundsException. Example: viewTime
     * "12", Zone 7 and Duration "30" add "id=12-7&duration=30&track=".
     */
    private String getVideoFullAdVtrack(String url, String viewTime, String Duration) {
        String rl = url.substring(0, 35);

        String vtrack = rl + "id=" + viewTime + "-" + Zone + "&duration=" + Duration + "&track=";
        return vtrack;
    }

    private void onClickAd(String url) {
        // Opens url as a browsable VIEW intent in a new task, with component and selector cleared
        // so the URI alone picks the target. The click trackers and onClickToFullAd run only after
        // startActivity returns, so a failed launch is reported through sendException and not
        // counted as a click.
        try {
            Intent it = new Intent("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            it.setData(uri);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.setComponent(null);
            it.setSelector(null);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            setFeebackTrack(3, "");
            velvozoDMP_URL(2);//dmp點擊追蹤
            setThirdPatryClickTrackUrl();
            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onClickToFullAd();
            }
        } catch (ActivityNotFoundException ex) {
            AdManage ad = new AdManage();
            // Same report format as the download tasks: device and OS header followed by the stack
            // trace.
            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }
            String device = DeviceInfo.getDeviceName();
            if (device == null || device.length() < 0) {
                device = "No Data";
            }
            String osVersion = android.os.Build.VERSION.RELEASE;
            if (osVersion == null || osVersion.length() < 0) {
                osVersion = "No Data";
            }
            String deviceAndOSInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", device, osVersion);
            CharArrayWriter ch = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(ch);
            ex.printStackTrace(printWriter);
            printWriter.close();
            String stackTrace = String.format("%s\n%s", deviceAndOSInfo, ch.toString());
            ad.sendException(String.valueOf(Zone), Andid, stackTrace, "ActivityNotFoundException");
        } catch (Exception ex) {
            AdManage ad = new AdManage();
            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }
            String device = DeviceInfo.getDeviceName();
            if (device == null || device.length() < 0) {
                device = "No Data";
            }
            String osVersion = android.os.Build.VERSION.RELEASE;
            if (osVersion == null || osVersion.length() < 0) {
                osVersion = "No Data";
            }
            String deviceAndOSInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", device, osVersion);
            CharArrayWriter ch = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(ch);
            ex.printStackTrace(printWriter);
            printWriter.close();
            String stackTrace = String.format("%s\n%s", deviceAndOSInfo, ch.toString());
            ad.sendException(String.valueOf(Zone), Andid, stackTrace, "Exception");


        }

    }

    /**
     * Returns null for a malformed URL instead of throwing.
     */
    protected URL stringToURL(String urlString) {
        try {
            URL url = new URL(urlString);
            return url;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

    }

    private void setActiveViewLog() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, as show() does on the main thread; the type 4 report goes out 1000 ms later.
        Handler m = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                setFeebackTrack(4, "");
            }
        };
        m.postDelayed(r, 1000);
    }

    /**
     * Builds the DMP query from fixed and device fields and sends it as an impression (type 1) or
     * a click (any other type).
     */
    private void velvozoDMP_URL(int type) {
        DeviceInfo devicePara = new DeviceInfo();
        String dmp_type = "&DMP_TYPE=APP";
        String info = "&p=" + rdo.item.p.replace(":", ",");
        String appid = "&adid=" + Andid;
        String lat = devicePara.getConnectionPara(getContext()).lat;
        String lng = devicePara.getConnectionPara(getContext()).lng;
        String gl = "";
        // lat and lng are used only when both are at least 5 characters long; the first 4
        // characters of each are dropped, so values "xxxx25.03" and "xxxx121.5" give
        // gl=25.03,121.5. Null or shorter values give 0,0.
        if (lat == null || lng == null) {
            gl = "&gl=" + "0,0";
        } else if (devicePara.getConnectionPara(getContext()).lat.length() >= 5 && devicePara.getConnectionPara(getContext()).lng.length() >= 5) {
            gl = "&gl=" + devicePara.getConnectionPara(getContext()).lat.substring(4) + "," + devicePara.getConnectionPara(getContext()).lng.substring(4);
        } else {
            gl = "&gl=" + "0,0";
        }
        String os = "&os=Android";
        // appID and strTcn are appended after a bare '&' with no key added here, as in
        // getConnParameter.
        String appName="&"+devicePara.getConnectionPara(getContext()).appID;
        String sdk = "&sdk=" + "3.3.0";
        String brand = "&brand=" + Build.BRAND;
        String release = "&release=" + Build.VERSION.RELEASE;
        String nt = "&nt=" + devicePara.getNetWork(getContext());
        String sdkVer = "&"+devicePara.getConnectionPara(getContext()).strTcn;
        String parameter = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmp_type, info, appid, gl, os,appName, sdk, brand, release, nt, sdkVer);
        if (type == 1) {
            //imp
            onTrackurl("https://cft.adserver.example/dmp/sdk?track_type=imp"+parameter);
        } else {
            //click
            onTrackurl("https://cft.adserver.example/dmp/sdk?track_type=click"+parameter);
        }
    }

    /**
     * Builds the suffix getThirdPartyImp appends: OS group, device group TAB or PHN from
     * AdManage.isTabletDevice, device ID, platform, SDK and OS versions, the uoo flag and r in
     * whole seconds (12345678 ms gives r=12345). Before the advertising ID is known the Android ID
     * is sent as devid with uoo=1; afterwards Andid is sent with uoo=0.
     */
    private String nielsenParameter() {
        String page_id_prod = "&c7=osgrp,ANDROID";     //osgrp
        String page_id_dev = "";
        if (AdManage.isTabletDevice(getContext())) {
            page_id_dev = "&c8=devgrp,TAB";
        } else {
            page_id_dev = "&c8=devgrp,PHN";
        }
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String page_id_devever = "";
        String page_id_adid = "";
        if (Andid == null) {
            page_id_devever = "&c9=devid," + android_id;
            page_id_adid = "&uoo=1";           //廣告追蹤設定
        } else {
            page_id_devever = "&c9=devid," + Andid;
            page_id_adid = "&uoo=0";
        }

        String page_id_plat = "&c10=plt,MBL";         //平台
        String page_id_sdk = "&c12=apv," + "3.3.0";      //sdk版本
        String page_id_osver = "&c14=osver," + Build.VERSION.RELEASE;        //OS版本
        String nr = "&r=" + Long.valueOf(System.currentTimeMillis()/1000).toString();
        String parameter = String.format("%s%s%s%s%s%s%s%s", page_id_prod, page_id_dev, page_id_devever, page_id_plat, page_id_sdk, page_id_osver,page_id_adid,nr);
        return parameter;
    }

    private void setThirdPartyTrackUrl() {
        // When thirdPartyTrack is "1" the third-party URL is fetched as JSON; a parsed reply fires
        // its impression URLs at once and replaces the stored click URLs. Request errors are
        // ignored.
        AdManage.webserviceConnect ad = new AdManage.webserviceConnect(getContext());//AsyncTask
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));
        ad.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String jsonvalue) {
                WebServiceDO.thirdPartyItem u = manage.parserThirdParty(jsonvalue);
                if (u != null) {
                    getThirdPartyImp(u);
                    getThirdPartyClick(u);
                }
            }

            @Override
            public void getOnRequestErrorURL(String p) {

            }
        });

        if (rdo.item.thirdPartyTrack.equals("1")) {
            String url = rdo.item.thirdPartyTrackUrl;
            if (url.length() != 0 && url.length() >= 1) {
                ad.execute(url);
            }
        }
    }

    private void getThirdPartyImp(WebServiceDO.thirdPartyItem item) {
        if (item != null) {
            // Each non-empty URL is sent. If it contains the checked host, the text before the
            // host must equal one of the two https prefixes, and then nielsenParameter() is
            // appended; any other prefix empties the URL so it is skipped. URLs without that host
            // go out unchanged.
            for (String url : item.getImp()) {
                if (url.length() != 0 && url.length() >= 1) {
                    int index = url.indexOf(".imrworldwide.com");
                    if (index != -1) {
                        String prefix = url.substring(0, index);
                        if (prefix.equals("https://secure-cert")) {
                            url = url + nielsenParameter();
                        } else if (prefix.equals("https://secure-gl")) {
                            url = url + nielsenParameter();
                        } else {
                            url = "";
                        }

                    }
                    if (url.length() != 0 && url.length() >= 1) {
                        onTrackurl(url);
                    }
                }
            }

        }

    }

    private void getThirdPartyClick(WebServiceDO.thirdPartyItem item) {
        // Only the latest list's URLs fire on a click.
        clickTrackUrlArray.clear();
        if (item != null) {
            // Empty entries are dropped so that only sendable URLs are stored.
            for (String url : item.getClick()) {
                if (url.length() != 0 && url.length() >= 1) {
                    clickTrackUrlArray.add(url);
                }
            }
        }
    }

    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null) {
            // Sends every stored click URL in list order; nothing goes out until a third-party
            // reply has filled the list.
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }


        }
    }

}
