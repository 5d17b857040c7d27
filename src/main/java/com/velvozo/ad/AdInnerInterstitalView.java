/*
 * Loads a full-screen interstitial ad and shows it inside a host app's scrolling content, where it
 * appears pinned to the screen while the host scrolls past it. After init(Activity),
 * getInnerFullScreenAd reads the advertising ID on a background task and requests the ad JSON with
 * device parameters. setAd then preloads what the banner type needs (type 6: banner, side images
 * and video; 13: one image or GIF; 14: inline HTML) and tells the listener whether that worked.
 * show() builds views from the shared rdo and bitmapList fields; setInnerInterstitalView places
 * them in a container three screens tall, fires impression trackers and looks for the enclosing
 * ScrollView or ListView, whose listeners keep this view's scroll offset in step with its screen
 * position, start or pause the video and log an active view. Clicks open the target URL, then fire
 * click trackers, including third-party click URLs saved at impression time.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInnerInterstitalViewListener;
import com.velvozo.ad.Listener.AdManageListener;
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
import java.util.List;

/**
 * The ScrollView itself is one screen tall while its single child is three screens tall, so its
 * own scroll offset picks which band of the ad container shows through; the host never scrolls it
 * by touch.
 */
public class AdInnerInterstitalView extends ScrollView {

    private static final String TAG = "AdInnerInterstitalView";

    /**
     * Needed only by the HTML (type 14) ad, whose link handler resets the activity's requested
     * orientation after a click.
     */
    private Activity mActivity;
    /**
     * Set by init; show() checks it through check_init on the HTML path.
     */
    private boolean isInit = false;
    /**
     * Ad zone sent with the ad request and with every tracker and exception report.
     */
    private int Zone;
    /**
     * Advertising ID from getWebAd, or "0" when it can't be read; null only before the first
     * lookup finishes.
     */
    private String Andid;
    /**
     * Parsed ad response stored by setAd; show(), the view builders, the click handlers and the
     * trackers all read its item, so none of them may run before a successful load.
     */
    private WebServiceDO.ResultDO rdo;
    private AsyncTask mMyTask;
    /**
     * Decoded images in request order: banner, left, right for type 6, or just the banner for type
     * 13; replaced only when every requested download produced a bitmap.
     */
    private List<Bitmap> bitmapList;
    /**
     * Banner URL kept for GIF banners, which are fetched again at show time as raw bytes for
     * animation.
     */
    private String adGifImageUrl;
    /**
     * Screen metrics captured in setInnerInterstitalView; the scroll listeners and the active-view
     * check read heightPixels from it, so they must not run earlier.
     */
    private DisplayMetrics metrics;
    private float density;
    /**
     * Video player for type 6 ads, created in setFullVideoAd and started or paused by the scroll
     * listeners.
     */
    private VideoView ivVideo;

    /**
     * Nearest enclosing ScrollView or ListView found by ckAdParentStep2; the search returns at the
     * first match, so only one of the two is set.
     */
    private ScrollView userscrollView;
    private ListView userlistView;
    /**
     * True while an active-view check may still start; cleared when a one-second check is started
     * or has logged, and set again when a check fails.
     */
    private boolean checkActiveView;

    private AdInnerInterstitalViewListener madinnerinterstitalviewlistener;

    /**
     * Two-int buffer reused for getLocationOnScreen; allocated by getInnerFullScreenAd, so the
     * scroll listeners depend on that call having run.
     */
    private int[] localpoint;
    /**
     * Public pixel offset added once to the inner container's Y when the ad is laid out; it has to
     * be set before show() to take effect.
     */
    public float AbsoluteErrorValueY;

    /**
     * Third-party click URLs from the latest third-party response, all fired on each ad click.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

    /**
     * When true, logs the raw response and tracker URLs and turns on WebView content debugging.
     */
    public boolean outputDebugInfo;

    /**
     * Scroll offset last computed for this view: its top (on screen, or within its parent for a
     * ListView host) plus one screen height.
     */
    private int viewsite;
    /**
     * Last position a scroll listener acted on, compared on the next event to decide whether to
     * act again.
     */
    private int tempint;

    /**
     * None of the constructors sets the activity; init(Activity) supplies it.
     */
    public AdInnerInterstitalView(Context context) {
        super(context);
    }

    public AdInnerInterstitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdInnerInterstitalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before show() for HTML ads; it also re-arms the active-view check for a new ad.
     */
    public void init(Activity a) {
        mActivity = a;
        isInit = true;
        checkActiveView = true;
    }

    /**
     * Throws NoInitException when init was never called; show() does not declare it, so it reaches
     * show()'s caller unchecked.
     */
    private void check_init() throws NoInitException {
        if (!isInit) {
            throw new NoInitException();
        }
    }

    // 取全螢幕廣告
    public void getInnerFullScreenAd(int zone) {
        // Clears any previous ad and allocates the location buffer before the ID lookup, which
        // chains into the ad request; call from the main thread, where AsyncTask execution has to
        // start.
        this.removeAllViews();
        Zone = zone;
        localpoint = new int[2];
        this.getWebAd();

    }

    public void setOnAdInnerInterstitalViewListener(AdInnerInterstitalViewListener listener) {
        madinnerinterstitalviewlistener = listener;
    }

    private void getWebAd() {
        this.removeAllViews();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... p) {
                // Defaults to "0" so the ad request still goes out when no advertising ID is
                // available.
                String str = "0";
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // A blocking Play services call, which is why the lookup runs on a background
                    // thread; any of the caught failures leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AdInnerInterstitalView.this.getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try{
                    // A null adInfo throws here and the NullPointerException is caught, keeping
                    // "0".
                    str = adInfo.getId();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                // If getId returns null the result is also "0", so Andid is never null once this
                // task completes.
                return str != null ? str : "0";

            }

            @Override
            protected void onPostExecute(String id) {
                // Runs on the main thread, so Andid is set before requestAd reads it.
                Andid = id;
                requestAd();
            }
        }.execute();
    }

    /**
     * Builds the device part of the ad query: 15 pieces, each prefixed by "&", in a fixed order
     * starting with adid=<id> and ending with the OS version piece; the other 14 come as-is from
     * DeviceInfo.getConnectionPara. For ID "0" the string starts "&adid=0&".
     */
    private String getConnParameter(Context context) {
        String newAdid;

        // The fallback to "0" covers a call made before the ID lookup has finished.
        if (Andid == null) {
            newAdid = String.format("adid=%s", "0");
        } else {
            newAdid = String.format("adid=%s", Andid);
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        String lat = deviceInfo.getConnectionPara(context).lat;
        String lng = deviceInfo.getConnectionPara(context).lng;
        String net = deviceInfo.getConnectionPara(context).net;
        String ipsID = deviceInfo.getConnectionPara(context).ipsID;
        String strTcn = deviceInfo.getConnectionPara(context).strTcn;
        String appID = deviceInfo.getConnectionPara(context).appID;
        String osID = deviceInfo.getConnectionPara(context).osID;
        String deviceID = deviceInfo.getConnectionPara(context).deviceID;
        String versionNum = deviceInfo.getConnectionPara(context).versionNum;
        String osVer = deviceInfo.getConnectionPara(context).osVer;
        String deviceBrand = deviceInfo.getConnectionPara(context).deviceBrand;
        String screenWidth = deviceInfo.getConnectionPara(context).screenWidth;
        String screenHigh = deviceInfo.getConnectionPara(context).screenHigh;
        String dpi = deviceInfo.getConnectionPara(context).dpi;

        // The order of the arguments is the order on the server query; 15 placeholders match 15
        // values.
        String connParameter = String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", newAdid, lat, lng, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dpi, strTcn, osVer);

        return connParameter;
    }

    /**
     * Sends the ad request and routes the reply: the exact strings "error" and "error1" mean
     * failure, anything else is parsed and passed to setAd.
     */
    private void requestAd() {

        AdManage.webserviceConnect webserviceConnect = new AdManage.webserviceConnect(getContext());
        webserviceConnect.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getJsonObj(String json) {
                if (json.equals("error") || json.equals("error1")) {
                    if (madinnerinterstitalviewlistener != null) {
                        madinnerinterstitalviewlistener.onFailToInnerFullAd();
                    }
                } else {
                    setAd(AdManage.parserAd(json));
                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {
                // The connector supplies an error-report URL; it goes out as a type 5 tracker,
                // which appends zone, ID, app and OS pieces, before the listener hears of the
                // failure.
                setFeebackTrack(5, url);
                if (madinnerinterstitalviewlistener != null) {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
            }
        });

        webserviceConnect.setZoneId(String.valueOf(Zone));
        webserviceConnect.setAdid(String.valueOf(Andid));

        String connParameter = getConnParameter(getContext());

        // Zone comes first and connParameter already starts with "&", so zone 12 gives a query of
        // z=12&adid=… followed by the remaining pieces.
        String webUrl = "https://ad.adserver.example/adserver/app.json?z=" + String.valueOf(Zone) + connParameter;

        if (webUrl.length() != 0 && webUrl.length() >= 1) {
            webserviceConnect.execute(webUrl);
        } else {
            // The p=0, errorType 1 report used here is also what setAd sends for a null parse
            // result.
            String errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);
            if (madinnerinterstitalviewlistener != null) {
                madinnerinterstitalviewlistener.onFailToInnerFullAd();
            }
        }
    }

    /**
     * Picks the assets to preload from bannerType; success is reported only once they are ready,
     * so show() can build its views synchronously afterwards.
     */
    private void setAd(WebServiceDO.ResultDO value) {

        if (value != null) {
            this.rdo = value;

            // jsonValue is read through the connector class, so it shows the last response stored
            // there.
            if (outputDebugInfo) Log.d(TAG, AdManage.webserviceConnect.jsonValue);

            // A result of "0" is treated as no ad and ends in failure.
            if (this.rdo.result.equals("0")) {
                if (madinnerinterstitalviewlistener != null) {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
            } else {
                switch (this.rdo.item.bannerType) {
                    // Type 6 needs banner, left and right images, downloaded in that order so
                    // bitmapList indexes 0, 1 and 2 match selectbuildTypeImageView's slots.
                    case 6:
                        // For a GIF banner the same three URLs are still decoded, but the URL is
                        // also kept because show() animates the banner from raw GIF bytes instead
                        // of using bitmap 0.
                        if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                            this.adGifImageUrl = this.rdo.item.bannerImage;
                            String[] urlList = new String[]{this.rdo.item.bannerImage, this.rdo.item.leftImage, this.rdo.item.rightImage};
                            mMyTask = new DownloadTask().execute(urlList);
                        } else {
                            String[] urlList = new String[]{this.rdo.item.bannerImage, this.rdo.item.leftImage, this.rdo.item.rightImage};
                            mMyTask = new DownloadTask().execute(urlList);
                        }
                        break;
                    // Type 13 is a single image; only mediaType "Image" is handled.
                    case 13:
                        if (this.rdo.item.mediaType.equals("Image")) {
                            // A GIF is not decoded here; the task only checks that its URL answers
                            // HTTP 200, and the bytes are fetched when the view is built.
                            if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                this.adGifImageUrl = this.rdo.item.bannerImage;
                                String[] urlList = new String[]{this.adGifImageUrl};
                                mMyTask = new httpStatusCode().execute(urlList);
                            } else {
                                // A still image is decoded now and becomes bitmapList[0].
                                String[] urlList = new String[]{this.rdo.item.bannerImage};
                                mMyTask = new DownloadTask().execute(urlList);
                            }
                        }
                        break;
                    // Type 14 carries its HTML inline in bannerImage, so nothing is preloaded and
                    // success is reported at once.
                    case 14:
                        if (madinnerinterstitalviewlistener != null) {
                            madinnerinterstitalviewlistener.onSuccessToInnerFullAd();
                        }
                        break;
                    // Any other banner type is reported as a failure.
                    default:
                        if (madinnerinterstitalviewlistener != null) {
                            madinnerinterstitalviewlistener.onFailToInnerFullAd();
                        }
                }
            }
        } else {
            // A null parse result sends the p=0, errorType 1 report as a type 5 tracker.
            String errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);
            if (madinnerinterstitalviewlistener != null) {
                madinnerinterstitalviewlistener.onFailToInnerFullAd();
            }
        }
    }

    /**
     * Builds and attaches the ad from the last successful load; call it only after
     * onSuccessToInnerFullAd, because it reads rdo and, for types 6 and 13, bitmapList. Types
     * other than 6, 13 and 14 add nothing here.
     */
    public void show() {

        View bannerView;
        View leftView;
        View rightView;

        if (this.rdo.item.bannerType == 14) {
            // The HTML view is attached first and init is checked afterwards, throwing if
            // init(Activity) was never called.
            setInnerInterstitalView(buildFullWebViewAd());
            check_init();
        } else if (this.rdo.item.bannerType == 13) {
            // The ".gif" test matches setAd's, so a GIF banner gets the animated view and anything
            // else the decoded bitmap at index 0.
            bannerView = this.rdo.item.bannerImage.toLowerCase().contains(".gif") ? buildTypeGifView(adGifImageUrl) : selectbuildTypeImageView(0);
            setInnerInterstitalView(bannerView);
        } else if (rdo.item.bannerType == 6) {

            // Left and right always come from bitmaps 1 and 2; only the banner switches to the
            // animated view for GIFs.
            if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                bannerView = buildTypeGifView(adGifImageUrl);
                leftView = selectbuildTypeImageView(1);
                rightView = selectbuildTypeImageView(2);
            } else {
                bannerView = selectbuildTypeImageView(0);
                leftView = selectbuildTypeImageView(1);
                rightView = selectbuildTypeImageView(2);
            }
            // The three views are arranged around the video by setFullVideoAd, and the returned
            // RelativeLayout becomes the ad view.
            setInnerInterstitalView(setFullVideoAd(bannerView, leftView, rightView));

        }
    }

    /**
     * Makes the small icon placed at the ad's bottom-right corner; it only gets an image when
     * iconDisplay is "1". setInnerInterstitalView adds it only in that case, while setFullVideoAd
     * adds it for every type 6 ad, then as an empty ImageView if no image was set.
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO item, View view) {

        ImageView iconView = new ImageView(getContext());

        if (item.iconDisplay.equals("1")) {

            // An empty icon field selects the built-in logo bitmap; any other value is treated as
            // an image URL and loaded asynchronously.
            if (item.icon.equals("")) {
                loadBitmapFromSrc(iconView, AdImage.mfLogo());

            } else {
                String iconUrl = item.icon;
                downloadAndDisplayImage(iconUrl, iconView);

            }
        }

        iconView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The icon opens a fixed web page rather than an ad-supplied URL; NEW_TASK is
                    // needed because the view's context need not be an Activity.
                    Intent iconIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adnetwork.example"));

                    iconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(iconIntent);
                } catch (ActivityNotFoundException e) {
                    // With no app to open the link, the stack trace is reported with zone and ID
                    // instead of letting the click handler crash.
                    AdManage manage = new AdManage();

                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    // An empty ID is replaced by "0" so the report still carries a value.
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }

                    // CharArrayWriter plus PrintWriter turns the stack trace into text for the
                    // report.
                    CharArrayWriter charArrayWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charArrayWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String info = charArrayWriter.toString();

                    manage.sendException(String.valueOf(Zone), Andid, info, "ActivityNotFoundException");
                } catch (Exception e) {
                    AdManage manage = new AdManage();

                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }

                    CharArrayWriter charArrayWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charArrayWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String info = charArrayWriter.toString();

                    manage.sendException(String.valueOf(Zone), Andid, info, "Exception");
                }
            }
        });

        return iconView;
    }

    /**
     * Returns the GIF view at once and fills it later: the downloader fetches the raw bytes off
     * the main thread and its onPostExecute hands them over and starts the animation.
     */
    private View buildTypeGifView(final String imageUrl) {

        final GifImageView imageView = new GifImageView(getContext());
        GifDataDownloader gifDownloader = new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                imageView.setBytes(bytes);
                imageView.startAnimation();
            }
        };
        gifDownloader.execute(imageUrl);
        // Id 1 matches the still-image banner, so the icon's ALIGN_BOTTOM and ALIGN_RIGHT rules
        // can refer to the banner either way.
        imageView.setId(1);
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clicks open the banner URL only when bannerUrlType is "2" and the URL is not the
                // literal text "null"; otherwise a tap does nothing.
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !rdo.item.bannerUrl.equals("null")) {
                    onClickAd(rdo.item.bannerUrl);
                }
            }
        });
        // FIT_XY stretches the image to the box size set by the layout, ignoring its own aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return imageView;
    }

    /**
     * Maps a slot to its bitmap, view id and click URL: 0 is the banner (id 1), 1 the left image
     * (id 2), 2 the right image (id 3); any other slot gives null. bitmapList must hold at least
     * slot + 1 entries.
     */
    private View selectbuildTypeImageView(int imageSite) {
        View view = null;
        switch (imageSite) {
            case 0:
                view = buildTypeImageView(bitmapList.get(imageSite), 1, rdo.item.bannerUrl);
                break;
            case 1:
                view = buildTypeImageView(bitmapList.get(imageSite), 2, rdo.item.leftUrl);
                break;
            case 2:
                view = buildTypeImageView(bitmapList.get(imageSite), 3, rdo.item.rightUrl);
                break;
        }
        return view;
    }

    /**
     * Wraps a decoded bitmap in a stretched ImageView whose click opens clickurl under the same
     * bannerUrlType "2" rule as the GIF banner.
     */
    private View buildTypeImageView(Bitmap bitmap, int id, final String clickurl) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        imageView.setId(id);
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The URL type check reads the shared item, while the URL itself is the one bound
                // for this slot.
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")
                        && !clickurl.equals("null")) {
                    onClickAd(clickurl);
                }
            }
        });
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return imageView;
    }

    // 以WebView載入HTML廣告，點擊時由WebViewClient攔截處理
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private View buildFullWebViewAd() {
        // Builds the HTML ad's WebView; every navigation the page attempts is routed to onClickAd
        // instead of loading in place.
        WebView fullwebview = new WebView(getContext());

        // A transparent background lets the container show through around the HTML content.
        fullwebview.setBackgroundColor(Color.TRANSPARENT);
        fullwebview.setVerticalScrollBarEnabled(false);
        fullwebview.setHorizontalScrollBarEnabled(false);
        fullwebview.getSettings().setJavaScriptEnabled(true);//必須開啟的
        fullwebview.getSettings().setDomStorageEnabled(true);
        fullwebview.getSettings().setDisplayZoomControls(false);
        // Remote content debugging is a process-wide switch on WebView, turned on only when debug
        // output is on.
        if (outputDebugInfo) WebView.setWebContentsDebuggingEnabled(true);
        // Wide viewport with overview mode honours the page's viewport tag and fits its width to
        // the view.
        fullwebview.getSettings().setUseWideViewPort(true);
        fullwebview.getSettings().setLoadWithOverviewMode(true);

        fullwebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //點列媒體監測url
                //呼叫跳頁須要處理是橫向或是直向。
                if (rdo.item.bannerType == 14) {

                    // clickMarco "0" sends every click to the configured bannerUrl; any other
                    // value opens the URL the page tried to load. Either way the activity's
                    // requested orientation is reset to unspecified afterwards.
                    if (rdo.item.clickMarco.equals("0")) {
                        onClickAd(rdo.item.bannerUrl);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    } else {
                        onClickAd(url);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
                // Returning true stops the WebView from navigating, so the ad page stays in place
                // after a click, and a type other than 14 makes links do nothing.
                return true;
            }
        });

        if (rdo.item.bannerType == 14) {
            // The HTML fragment from bannerImage is wrapped in a page with zero margins and a
            // device-width viewport.
            String data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; }  </style></head><body>" + rdo.item.bannerImage + "</body></html>";
            // loadData with an explicit UTF-8 charset keeps non-ASCII text in the fragment intact.
            fullwebview.loadData(data, "text/html; charset=utf-8", "UTF-8");
        }
        // Id 1 lets the icon align to the bottom-right of the web view.
        fullwebview.setId(1);

        return fullwebview;
    }

    //全屏影片廣告
    private View setFullVideoAd(View bannerView, View leftView, View rightView) {
        // Lays out a type 6 ad in screen pixels: a centered 2:3 banner box, a video inside it
        // starting 20% below the box top, a mute button at the video's corner, the icon at the
        // box's bottom-right and the left and right images side by side under the video. Any other
        // type gets null.
        RelativeLayout fullvideoad = null;

        if (rdo.item.bannerType == 6) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int w = 0;
            int h = 0;

            // The box is 80% of the shorter screen side in its short direction with a 320:480
            // ratio. Portrait 1080x1920: w = 864, h = 864 * 480 / 320 = 1296. Landscape 1920x1080:
            // h = 864, w = 864 * 320 / 480 = 576. A square screen matches neither branch and
            // leaves both at 0.
            if (dm.widthPixels > dm.heightPixels) {

                w = (int) (dm.heightPixels * 0.8) * 320 / 480;
                h = (int) (dm.heightPixels * 0.8);
            } else if (dm.widthPixels < dm.heightPixels) {

                w = (int) (dm.widthPixels * 0.8);
                h = (int) (dm.widthPixels * 0.8) * 480 / 320;
            }

            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(w, h);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            fullvideoad = new RelativeLayout(getContext());
            // CENTER_IN_PARENT centers the banner; the other children are placed by margins
            // computed as if this layout's top-left corner were the screen's.
            fullvideoad.addView(bannerView, rl);

            ivVideo = new VideoView(getContext());
            // The video is 40% of the box height.
            int videoH = (int) (h * 0.4);
            RelativeLayout.LayoutParams rlvv = new RelativeLayout.LayoutParams(w, videoH);
            // adBottom is the box's bottom edge on screen and videoTop sits 0.8h above it, that is
            // 0.2h below the box top. With a 1920 screen height and h = 1296: adBottom = 1920 -
            // 312 = 1608, videoTop = 1608 - 1036 = 572, video height 518.
            int adBottom = dm.heightPixels - ((dm.heightPixels - h) / 2);
            int videoTop = adBottom - (int) (h * 0.8);
            // Equal side margins keep the video the box's width and centered; for a 1080 screen
            // width and w = 864 each is 108.
            int marginLeft = (dm.widthPixels - w) / 2;
            int marginRight = (dm.widthPixels - w) / 2;
            rlvv.setMargins(marginLeft, videoTop, marginRight, 0);
            fullvideoad.addView(ivVideo, rlvv);

            // Only the URI is set here; the scroll listeners, not this method, call start and
            // pause on ivVideo.
            Uri uri = Uri.parse(rdo.item.videoUrl);
            ivVideo.setVideoURI(uri);

            AdVideoView videoView = new AdVideoView(getContext());
            videoView.setPlayVideoURL(ivVideo, rdo);

            // The mute button is 13% by 13.5% of w, inset 3% of w from the video's top-left; for w
            // = 864 that is 112 by 116 pixels at an inset of 25.
            int butW = (int) (w * 0.13);
            int butH = (int) (w * 0.135);
            int butMargin = (int) (w * 0.03);
            RelativeLayout.LayoutParams videoButMar = new RelativeLayout.LayoutParams(butW, butH);
            videoButMar.setMargins(marginLeft + butMargin, videoTop + butMargin, marginRight, 0);
            fullvideoad.addView(videoView.setMutButton(), videoButMar);


            // The icon is 6% of w square, aligned by id to the banner's bottom and right edges; 51
            // pixels for w = 864.
            View iconView = getFactoryIcon(this.rdo.item, bannerView);
            if (iconView != null) {

                int viconWH = (int) (w * 0.06);
                RelativeLayout.LayoutParams iconMar = new RelativeLayout.LayoutParams(viconWH, viconWH);
                iconMar.addRule(RelativeLayout.ALIGN_BOTTOM, bannerView.getId());
                iconMar.addRule(RelativeLayout.ALIGN_RIGHT, bannerView.getId());
                fullvideoad.addView(iconView, iconMar);
            }

            if (leftView != null) {
                int leftW = (int) (w * 0.4);
                int leftH = (int) (h * 0.12);
                RelativeLayout.LayoutParams leftMar = new RelativeLayout.LayoutParams(leftW, leftH);
                // topMar equals the video's bottom edge (adBottom - 0.4h), so the image row starts
                // right under the video: 1608 - 518 = 1090 in the example. Each side image is 0.4w
                // by 0.12h, 345 by 155 there.
                int topMar = (dm.heightPixels - ((dm.heightPixels - h) / 2)) - videoH;
                // The box's right edge minus 0.93w puts the left image 0.07w inside the box: 972 -
                // 803 = 169 in the example.
                int lvlMar = (dm.widthPixels - ((dm.widthPixels - w) / 2)) - (int) (w * 0.93);
                leftMar.setMargins(lvlMar, topMar, 0, 0);
                fullvideoad.addView(leftView, leftMar);
            }

            if (rightView != null) {
                int rightW = (int) (w * 0.4);
                int rightH = (int) (h * 0.12);
                RelativeLayout.LayoutParams rightMar = new RelativeLayout.LayoutParams(rightW, rightH);
                int topMar = (dm.heightPixels - ((dm.heightPixels - h) / 2)) - videoH;
                // The right image starts at the box's right edge minus 0.46w: 972 - 397 = 575,
                // leaving 61 pixels after the left image (169 + 345 = 514) and 52 before the box
                // edge.
                int lvlMar = (dm.widthPixels - ((dm.widthPixels - w) / 2)) - (int) (w * 0.46);
                rightMar.setMargins(lvlMar, topMar, 0, 0);
                fullvideoad.addView(rightView, rightMar);
            }

        }
        return fullvideoad;
    }

    private void loadBitmapFromSrc(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Loads an image URL into the given view without blocking the UI; an empty URL or a failed
     * download leaves the view as it was.
     */
    private void downloadAndDisplayImage(final String url, final ImageView imageView) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... p) {
                Bitmap myBitmap = null;

                if (url.length() != 0 && url.length() >= 1) {
                    myBitmap = loadImage(url);
                }

                return myBitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                if (bitmap == null) return;
                imageView.setImageBitmap(bitmap);
            }
        }.execute();
    }

    /**
     * Fetches and decodes one image over HTTP; returns null on empty input or any exception, and
     * disconnects in finally whenever a connection was opened.
     */
    private static Bitmap loadImage(String input) {

        HttpURLConnection connection = null;
        Bitmap myBitmap = null;

        try {

            if (input.length() != 0 && input.length() >= 1) {
                URL url = new URL(input);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input2 = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which
                // downloadAndDisplayImage treats like a failed download.
                myBitmap = BitmapFactory.decodeStream(input2);
                input2.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return myBitmap;
    }

    /**
     * Opens url in whichever app handles ACTION_VIEW and, only if that succeeds, fires the click
     * trackers (DMP click, click ping, stored third-party click URLs) and then the listener.
     */
    private void onClickAd(String url) {

        try {
            Intent popup = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(popup);

            // Type 3 ignores the passed URL and builds its own, so an empty string is enough here.
            setFeebackTrack(3, "");
            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();

            if (madinnerinterstitalviewlistener != null) {
                madinnerinterstitalviewlistener.onClickToInnerFullAd();
            }
        } catch (ActivityNotFoundException e) {
            // A missing handler app is reported with a header of ID, p value, SDK version, device
            // name and OS release, followed by the stack trace.
            AdManage manage = new AdManage();

            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }

            String phone = DeviceInfo.getDeviceName();
            if (phone == null || phone.length() < 0) {
                phone = "No Data";
            }

            String androidOSVersion = Build.VERSION.RELEASE;
            if (androidOSVersion == null || androidOSVersion.length() < 0) {
                androidOSVersion = "No Data";
            }

            String infoText = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", phone, androidOSVersion);

            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charArrayWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            // The report text is the header, a newline, then the trace.
            String info = String.format("%s\n%s", infoText, charArrayWriter.toString());

            manage.sendException(String.valueOf(Zone), Andid, info, "ActivityNotFoundException");
        } catch (Exception e) {
            AdManage manage = new AdManage();

            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }

            String phone = DeviceInfo.getDeviceName();
            if (phone == null || phone.length() < 0) {
                phone = "No Data";
            }

            String androidOSVersion = Build.VERSION.RELEASE;
            if (androidOSVersion == null || androidOSVersion.length() < 0) {
                androidOSVersion = "No Data";
            }

            String infoText = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", phone, androidOSVersion);

            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charArrayWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            String info = String.format("%s\n%s", infoText, charArrayWriter.toString());

            manage.sendException(String.valueOf(Zone), Andid, info, "Exception");
        }
    }

    /**
     * Sizes the built ad view by type, wraps it in a container three screens tall inside this
     * one-screen-tall ScrollView, then starts the parent search and fires the impression trackers.
     */
    private void setInnerInterstitalView(View view) {
        // metrics is kept in the field because the scroll listeners set up later read heightPixels
        // from it.
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        View iconLayout = null;

        if (rdo.item.bannerType == 13) {
            int w = 0;
            int h = 0;

            // Same 2:3 box as setFullVideoAd: 80% of the shorter side, e.g. 864 by 1296 on a
            // 1080x1920 portrait screen.
            if (metrics.widthPixels > metrics.heightPixels) {
                w = (int) (metrics.heightPixels * 0.8) * 320 / 480;
                h = (int) (metrics.heightPixels * 0.8);
            } else if (metrics.widthPixels < metrics.heightPixels) {
                w = (int) (metrics.widthPixels * 0.8);
                h = (int) (metrics.widthPixels * 0.8) * 480 / 320;
            }
            // Plain ViewGroup params carry the size; the RelativeLayout container converts them
            // when the view is added.
            ViewGroup.LayoutParams imagebanner = new ViewGroup.LayoutParams(w, h);
            view.setLayoutParams(imagebanner);
            iconLayout = getFactoryIcon(rdo.item, view);

            if (iconLayout != null) {
                // The icon is 6% of the box width square, aligned to the ad's bottom-right by its
                // id.
                int iconW = (int) (w * 0.06);
                int iconH = (int) (w * 0.06);
                RelativeLayout.LayoutParams rlpic = new RelativeLayout.LayoutParams(iconW, iconH);
                rlpic.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());
                rlpic.addRule(RelativeLayout.ALIGN_RIGHT, view.getId());
                iconLayout.setLayoutParams(rlpic);
            }
        } else if (rdo.item.bannerType == 14) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm1 = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm1.getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            // The HTML ad keeps a fixed 320 by 480 dp size in either orientation; at density 3.0
            // that is 960 by 1440 pixels.
            int Width = (int) (320 * density);
            int Height = (int) (480 * density);
            RelativeLayout.LayoutParams imagebanner = new RelativeLayout.LayoutParams(Width, Height);
            ViewGroup.LayoutParams fullview = new ViewGroup.LayoutParams(Width, Height);

            view.setLayoutParams(fullview);

            if (rdo.item.clickMarco.equals("1")) {
                View imageTop = new View(getContext());
                imageTop.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                            onClickAd(rdo.item.bannerUrl);
                        }
                    }
                });
                imagebanner.setMargins(0, 0, 0, 0);
                imageTop.setLayoutParams(imagebanner);
            }

            iconLayout = getFactoryIcon(rdo.item, view);

            if (iconLayout != null) {
                // Same icon rule, sized from the pixel width: 57 pixels at density 3.0.
                int iconW = (int) (Width * 0.06);
                int iconH = (int) (Width * 0.06);
                RelativeLayout.LayoutParams rlpic = new RelativeLayout.LayoutParams(iconW, iconH);
                rlpic.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());
                rlpic.addRule(RelativeLayout.ALIGN_RIGHT, view.getId());
                iconLayout.setLayoutParams(rlpic);
            }
        } else if (rdo.item.bannerType == 6) {
            //設定影片墊片可透性及清除焦點
            ivVideo.setFocusable(false);
            ivVideo.setFocusableInTouchMode(false);
            ivVideo.clearFocus();
        } else {
            view = null;
        }

        Log.e("Density", "" + metrics.density);
        density = metrics.density;

        LinearLayout.LayoutParams viewLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This ScrollView is exactly one screen tall, so it acts as a window onto the taller
        // container.
        viewLayParams.height = metrics.heightPixels;
        this.setLayoutParams(viewLayParams);

        RelativeLayout all_layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams fullwebview1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The container is three screens tall and centers its content, so the ad lies in the
        // middle third; with H = 1920 it is 5760 tall and the largest scroll offset is 3840.
        fullwebview1.height = metrics.heightPixels * 3;
        all_layout.setLayoutParams(fullwebview1);
        all_layout.setGravity(Gravity.CENTER);

        all_layout.addView(view);
        // The icon is added only when iconDisplay is "1", and after the ad so it draws on top.
        if (iconLayout != null && "1".equals(rdo.item.iconDisplay)) {
            iconLayout.bringToFront();
            all_layout.addView(iconLayout);
        }

        this.setVerticalScrollBarEnabled(false);
        this.addView(all_layout);

        // AbsoluteErrorValueY shifts the whole container once, here, so later changes to it have
        // no effect on this ad.
        all_layout.setY(all_layout.getY() + AbsoluteErrorValueY);

        // The parent search waits for the first scroll event, when this view is attached inside
        // the host's hierarchy.
        ckAdParentStep1(this);
        // Impressions fire when the ad is shown, not when it finished loading: the server's
        // impression URL (type 1), the DMP view URL (type 2), the DMP impression ping, the
        // third-party pixel (type 6) and the third-party list request.
        setFeebackTrack(1, rdo.item.impTarck);
        setFeebackTrack(2, "");
        velvozoDMP_URL(1);
        setFeebackTrack(6, "");
        setThirdPartyTrackUrl();
    }

    /**
     * Pins the ad while the host ScrollView scrolls: each event recomputes this view's scroll
     * offset from its on-screen top, so the container's middle third stays lined up with the
     * screen. mainView is not used.
     */
    private void onScrollviewChange(View mainView) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                userscrollView.setOnScrollChangeListener(new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // viewsite = on-screen top + H. With H = 1920 and the top at 500,
                        // scrollTo(0, 2420) draws the container from 500 - 2420 = -1920, so its
                        // middle third covers the screen exactly.
                        getLocationOnScreen(localpoint);
                        viewsite = localpoint[1] + metrics.heightPixels;

                        // The range check keeps viewsite inside 0..2H, the scroll range of the
                        // three-screen container; outside it the view is off screen and nothing
                        // moves. The first test skips events where the top has not moved since the
                        // last one handled.
                        if (localpoint[1] != tempint && -metrics.heightPixels < localpoint[1] && localpoint[1] < metrics.heightPixels) {
                            scrollTo(0, viewsite);
                            tempint = localpoint[1];

                            // ScrollY between H/2 and 1.5H means the view's top is within half a
                            // screen of the screen top, so more than half of the one-screen view
                            // is visible; for H = 1920 that is 960 < scrollY < 2880.
                            if ((AdInnerInterstitalView.this.getScrollY())< (metrics.heightPixels + (metrics.heightPixels / 2)) &&(AdInnerInterstitalView.this.getScrollY())> (metrics.heightPixels / 2) ) {
                                // Video ads skip the active-view check, and clearing the flag
                                // keeps at most one delayed check pending.
                                if (checkActiveView && rdo.item.bannerType != 6) {
                                    setActiveViewLog();
                                    checkActiveView = false;
                                }

                                // Video ads play only while more than half visible and pause
                                // otherwise.
                                if (rdo.item.bannerType == 6) {
                                    ivVideo.start();
                                }
                            } else {
                                if (rdo.item.bannerType == 6) {
                                    ivVideo.pause();
                                }
                            }
                        }
                    }
                });
            } else {
                // Before API 23 there is no per-view scroll listener, so the host ScrollView's
                // ViewTreeObserver is used; it hears scroll changes from the whole window, and
                // comparing viewsite with tempint skips events that would leave this view where it
                // is.
                this.userscrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        getLocationOnScreen(localpoint);
                        viewsite = localpoint[1] + metrics.heightPixels;

                        // Inclusive bounds here: at exactly -H or H, viewsite is 0 or 2H, the two
                        // ends of the scroll range.
                        if (-metrics.heightPixels <= localpoint[1] && localpoint[1] <= metrics.heightPixels && tempint != viewsite) {

                            tempint = viewsite;
                            scrollTo(0, viewsite);

                            if ((AdInnerInterstitalView.this.getScrollY())< (metrics.heightPixels + (metrics.heightPixels / 2)) &&(AdInnerInterstitalView.this.getScrollY())> (metrics.heightPixels / 2)) {
                                if (checkActiveView && rdo.item.bannerType != 6) {
                                    setActiveViewLog();
                                    checkActiveView = false;
                                }

                                if (rdo.item.bannerType == 6) {
                                    ivVideo.start();
                                }
                            } else {
                                if (rdo.item.bannerType == 6) {
                                    ivVideo.pause();
                                }
                            }
                        }
                    }
                });
            }
            // Touches that reach this ScrollView itself are consumed, so dragging never scrolls it
            // by hand; only the scrollTo calls above move it.
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
    }

    /**
     * Same pinning for a host ListView, but the position comes from getY(), this view's top within
     * its direct parent, instead of its screen location; localpoint is filled but only logged.
     */
    private void onListviewChange(View mainView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            userlistView.setOnScrollChangeListener(new OnScrollChangeListener() {
                int thisY;

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {


                    Log.e("Inner", "" + getY());

                    //getY()控制全屏灰底緃向距離
                    getLocationOnScreen(localpoint);
                    // thisY is truncated to whole pixels before it feeds viewsite.
                    thisY = (int) getY();
                    Log.i("thisY", "" + localpoint[1]);

                    viewsite = thisY + metrics.heightPixels;
                    // As with a ScrollView host, thisY must lie strictly within one screen height
                    // either way, keeping viewsite in 0..2H.
                    if (viewsite != tempint && -metrics.heightPixels < thisY && thisY < metrics.heightPixels) {
                        scrollTo(0, viewsite);
                        tempint = thisY;
                        if ((AdInnerInterstitalView.this.getScrollY())< (metrics.heightPixels + (metrics.heightPixels / 2)) &&(AdInnerInterstitalView.this.getScrollY())> (metrics.heightPixels / 2) ) {
                            if (checkActiveView && rdo.item.bannerType != 6) {
                                setActiveViewLog();
                                checkActiveView = false;
                            }

                            if (rdo.item.bannerType == 6) {
                                ivVideo.start();
                            }
                        } else {
                            if (rdo.item.bannerType == 6) {
                                ivVideo.pause();
                            }
                        }
                    }
                }
            });
        } else {
            // Pre-API-23 fallback through the ListView's ViewTreeObserver, with inclusive bounds
            // and tempint holding the last viewsite.
            this.userlistView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                int thisY;

                @Override
                public void onScrollChanged() {

                    //getY()控制全屏灰底緃向距離
                    getLocationOnScreen(localpoint);
                    thisY = (int) getY();

                    viewsite = thisY + metrics.heightPixels;
                    if (-metrics.heightPixels <= thisY && thisY <= metrics.heightPixels && tempint != viewsite) {

                        tempint = viewsite;
                        scrollTo(0, viewsite);

                        if ((AdInnerInterstitalView.this.getScrollY())< (metrics.heightPixels + (metrics.heightPixels / 2)) &&(AdInnerInterstitalView.this.getScrollY())> (metrics.heightPixels / 2)) {
                            if (checkActiveView && rdo.item.bannerType != 6) {
                                setActiveViewLog();
                                checkActiveView = false;
                            }

                            if (rdo.item.bannerType == 6) {
                                ivVideo.start();
                            }
                        } else {
                            if (rdo.item.bannerType == 6) {
                                ivVideo.pause();
                            }
                        }


                    }
                }
            });
        }
    }

    /**
     * Builds one tracking URL by type and sends it through onTrackurl: 1 appends "&d=2" to the
     * given impression URL, 2 and 3 build DMP view and click URLs, 4 the active-view URL, 5
     * appends zone, ID, app and OS pieces to the given error URL, 6 a pixel URL built from the ID;
     * other types send url unchanged.
     */
    private void setFeebackTrack(int type, String url) {

        String ad_url = url;

        DeviceInfo deviceInfo = new DeviceInfo();
        String OSVersion = Build.VERSION.RELEASE;
        String deviceBrandMod = Build.BRAND;
        // Before an ad is parsed (a failed request, or only "no ad" answers) rdo or its item is
        // null; error reports then carry p=0.
        String pData = rdo == null || rdo.item == null ? "0" : rdo.item.p;

        switch (type) {
            case 1: //impurl
                ad_url += "&d=2";
                break;
            case 2: //DMP_SR
                // Colons in p become commas before it enters the query, and gl is always 0,0 in
                // these two URLs.
                ad_url = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", pData.replace(":", ","), Andid,"0,0", deviceBrandMod, OSVersion, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
                break;
            case 3: //DMP_CLICK
                ad_url = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", pData.replace(":", ","), Andid,"0,0", deviceBrandMod, OSVersion, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
                break;
            case 4: //Active View
                ad_url = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", pData);
                break;
            case 5: //Error info
                // With zone 12 and ID "0" this adds &z=12&anid=0, then the app piece, the SDK
                // version and the OS piece.
                ad_url += "&z=" + Zone + "&anid=" + Andid + "&" + deviceInfo.getConnectionPara(getContext()).appID + "&sdk=3.3.0&" + deviceInfo.getConnectionPara(getContext()).osVer;
                break;
            case 6: //第3方曝光監測
                ad_url = MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}", Andid, Andid, "cfapp");
                break;
            default:
                break;
        }
        // onTrackurl drops an empty result, which can only happen when an unlisted type is passed
        // an empty url.
        onTrackurl(ad_url);

        if (outputDebugInfo) Log.d("VelvoZoAd", "FeebackTrack_Type(" + type + ")" + ad_url);
    }

    //To find out the scrollview or ListView at its parent
    private void ckAdParentStep1(final View cv) {
        // The observer belongs to the whole window tree, so any scroll there triggers it; the
        // first one after this view has a parent runs the search and removes the listener, so the
        // search happens once.
        cv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (cv.getParent() != null) {
                    Log.d("VelvoZo", " GetParent");
                    ckAdParentStep2(cv);
                    cv.getViewTreeObserver().removeOnScrollChangedListener(this);
                }
            }
        });
    }

    /**
     * Walks up from this view's parent, so this ScrollView itself never matches; the nearest
     * ScrollView or ListView wins and gets the pinning listeners. The walk ends at the first
     * parent that is not a View.
     */
    private void ckAdParentStep2(View cv) {
        int level = 1;

        View tempView = cv;
        do {
            // level only numbers the log lines.
            Log.d("Parent" + level, " ---> " + tempView.getParent());
            level++;
            if (tempView.getParent() instanceof View) {
                tempView = (View) tempView.getParent();
            } else break;

            if (tempView instanceof ScrollView) {
                userscrollView = (ScrollView) tempView;
                Log.d("VelvoZo", " Find parent is Scrollview ---> " + tempView);
                onScrollviewChange(null);
                return;
            }

            if (tempView instanceof ListView) {
                userlistView = (ListView) tempView;
                Log.d("VelvoZo", " Find parent is ListView ---> " + tempView);
                onListviewChange(null);
                return;
            }
        } while (tempView != null && tempView.getParent() != null);

        // Without a scrolling parent no listeners are added, so the ad neither stays pinned nor
        // logs an active view.
        Log.e("VelvoZo", "Can't find out parent is scrollview or listview!");
    }

    /**
     * Sends one tracker URL through the feedback task, tagged with ID and zone; empty URLs are
     * skipped.
     */
    private void onTrackurl(String url) {
        AdManage.feebackURL feedbackUrl = new AdManage.feebackURL();

        feedbackUrl.setAdid(Andid);
        feedbackUrl.setZoneId(String.valueOf(Zone));

        if (url.length() != 0 && url.length() >= 1) {
            feedbackUrl.execute(url);
        }
    }

    /**
     * When the ad enables third-party tracking, fetches its list of extra impression and click
     * URLs; impressions fire as soon as the list arrives and click URLs are stored for onClickAd.
     */
    private void setThirdPartyTrackUrl() {
        AdManage.webserviceConnect webserviceConnect = new AdManage.webserviceConnect(getContext());

        final AdManage manage = new AdManage();

        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));

        webserviceConnect.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getJsonObj(String json) {

                WebServiceDO.thirdPartyItem thirdPartyItem = manage.parserThirdParty(json);

                if (thirdPartyItem != null) {
                    getThirdPartyImp(thirdPartyItem);
                    getThirdPartyClick(thirdPartyItem);
                }
            }

            // Failures of this fetch are ignored; the ad still shows and no third-party URLs fire.
            @Override
            public void getOnRequestErrorURL(String url) {
            }
        });

        // thirdPartyTrack must be exactly "1"; otherwise no fetch happens and clickTrackUrlArray
        // keeps whatever it held before.
        if (rdo.item.thirdPartyTrack.equals("1")) {

            String trackUrl = rdo.item.thirdPartyTrackUrl;

            if (trackUrl.length() != 0 && trackUrl.length() >= 1) {
                webserviceConnect.execute(trackUrl);
            }
        }
    }

    /**
     * Fires each non-empty impression URL; URLs on one particular measurement domain are kept only
     * when the part before that domain is one of two accepted https host prefixes, and those get
     * nielsenParameter appended.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem thirdPartyItem) {
        if (thirdPartyItem != null) {
            for (int i = 0; i < thirdPartyItem.getImp().size(); i++) {
                if (thirdPartyItem.getImp().get(i).length() != 0 && thirdPartyItem.getImp().get(i).length() >= 1) {
                    String thirdPartyUrl = thirdPartyItem.getImp().get(i);

                    int index = thirdPartyUrl.indexOf(".imrworldwide.com");
                    if(index != -1){
                        //imrworldwide監測只接受secure-cert及secure-gl，其餘捨棄
                        if (thirdPartyUrl.substring(0, index).equals("https://secure-cert")) {
                            thirdPartyUrl = thirdPartyUrl + nielsenParameter();
                        } else if (thirdPartyUrl.substring(0, index).equals("https://secure-gl") ) {
                            thirdPartyUrl = thirdPartyUrl + nielsenParameter();
                        }else {
                            thirdPartyUrl = "";
                        }

                    }

                    // An emptied URL is never sent.
                    if (thirdPartyUrl.length() != 0 && thirdPartyUrl.length() >= 1) {
                        onTrackurl(thirdPartyUrl);
                    }
                }
            }
        }
    }

    private void getThirdPartyClick(WebServiceDO.thirdPartyItem thirdPartyItem) {
        // Only the latest list's URLs fire on a click.
        clickTrackUrlArray.clear();
        if (thirdPartyItem != null) {
            // Empty strings are not stored, so every stored URL is one that will be sent on a
            // click.
            for (int i = 0; i < thirdPartyItem.getClick().size(); i++) {
                if (thirdPartyItem.getClick().get(i).length() != 0 && thirdPartyItem.getClick().get(i).length() >= 1) {
                    String thirdPartyUrl = thirdPartyItem.getClick().get(i);

                    //儲存第3方點擊數據的連結做準備使用
                    clickTrackUrlArray.add(thirdPartyUrl);
                }
            }
        }
    }

    /**
     * Fires each stored third-party click URL; the list is empty until a third-party response has
     * arrived.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null) {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {

                if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
                    //執行第3方點擊數據監測
                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    /**
     * Sends the DMP ping for an impression (type 1) or a click (any other type), with a query of
     * type, p, ID, location, OS, app, SDK, brand, release, network and tcn pieces in that order.
     */
    private void velvozoDMP_URL(int type) {

        DeviceInfo deviceInfo = new DeviceInfo();
        String DMP_Type = "&DMP_TYPE=APP";
        String DMP_P = "&p=" + rdo.item.p.replace(":", ",");
        String DMP_ADID = "&adid=" + Andid;
        String DMP_GL;

        // Each location value drops its first four characters, and both must be at least five long
        // so something remains; otherwise gl falls back to 0,0. A nine-character value keeps its
        // last five.
        if (deviceInfo.getConnectionPara(getContext()).lat != null && deviceInfo.getConnectionPara(getContext()).lng != null) {

            if (deviceInfo.getConnectionPara(getContext()).lat.length() >= 5 && deviceInfo.getConnectionPara(getContext()).lng.length() >= 5) {
                DMP_GL = "&gl=" + deviceInfo.getConnectionPara(getContext()).lat.substring(4) + "," + deviceInfo.getConnectionPara(getContext()).lng.substring(4);
            } else {
                DMP_GL = "&gl=" + "0,0";
            }
        } else {
            DMP_GL = "&gl=" + "0,0";
        }

        String DMP_OS = "&os=Android";
        String DMP_APPID = "&" + deviceInfo.getConnectionPara(getContext()).appID;
        String DMP_SDK = "&sdk=3.3.0";
        String DMP_BRAND = "&brand=" + Build.BRAND;
        String DMP_RELEASE = "&release=" + Build.VERSION.RELEASE;
        String DMP_NT = "&nt=" + deviceInfo.getNetWork(getContext());
        String DMP_TCN = "&" + deviceInfo.getConnectionPara(getContext()).strTcn;

        // Eleven pieces, each already starting with "&", are joined and appended to the base URL.
        String headParam = String.format("%s%s%s%s%s%s%s%s%s%s%s", DMP_Type, DMP_P, DMP_ADID, DMP_GL, DMP_OS, DMP_APPID, DMP_SDK, DMP_BRAND, DMP_RELEASE, DMP_NT, DMP_TCN);
        if (type == 1) {
            onTrackurl("https://cft.adserver.example/dmp/sdk?track_type=imp" + headParam);
        } else {
            onTrackurl("https://cft.adserver.example/dmp/sdk?track_type=click" + headParam);
        }
    }

    //Active View 規則為露出連續一秒，且需露出50%以上
    private void setActiveViewLog() {
        // The Handler uses the calling thread's looper, the main thread for scroll callbacks, and
        // runs the check one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Same more-than-half-visible band as the scroll listeners; the view must still be
                // in it after the delay for the type 4 tracker to fire. Outside it the flag is
                // re-armed so a later scroll can try again.
                if ((getScrollY()) < (metrics.heightPixels + (metrics.heightPixels / 2)) && (getScrollY()) > (metrics.heightPixels / 2)) {
                    if(outputDebugInfo) Log.d("ActiveViewLog", "ActiveView sent");
                    setFeebackTrack(4, "");
                    checkActiveView = false;
                } else {
                    checkActiveView = true;
                }
            }
        }, 1000);
    }

    /**
     * Builds the extra query for accepted impression URLs: fixed osgrp, devgrp TAB or PHN, devid,
     * plt, apv, osver, a uoo flag and the request time.
     */
    private String nielsenParameter() {

      String devGrp =AdManage.isTabletDevice(getContext()) ? "&c8=devgrp,TAB" : "&c8=devgrp,PHN";
      // ANDROID_ID and uoo=1 are used only while Andid is null; once getWebAd has finished Andid
      // is never null, so the ad ID goes in with uoo=0.
      String andID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      String cAndID = Andid == null ? "&c9=devid,"+andID :"&c9=devid,"+Andid;
      String uoo = Andid == null? "&uoo=1" :  "&uoo=0";
      // Get the Android version
      String DMP_OSVERSION = "&c14=osver," + Build.VERSION.RELEASE ;
      // Dividing milliseconds by 1000 gives whole seconds.
      String requestTimeStamp = "&r=" + Long.valueOf(System.currentTimeMillis()/1000).toString();

      String headParam = String.format("%s%s%s%s%s%s%s%s", "&c7=osgrp,ANDROID",devGrp,cAndID,"&c10=plt,MBL", "&c12=apv,3.3.0" ,DMP_OSVERSION,uoo,requestTimeStamp);

      return headParam;
    }

    /**
     * Downloads and decodes each URL in order on a background thread; the ad succeeds only if one
     * bitmap comes back per URL.
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

        /**
         * Error report URL sent on failure; set whenever a URL is empty or a download throws.
         */
        String errorURL;
        /**
         * Number of URLs asked for, compared with the result size in onPostExecute.
         */
        int requested;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Bitmap> doInBackground(String... p) {
            requested = p.length;
            HttpURLConnection connection = null;
            // This local list shadows the field; the field is only replaced in onPostExecute, on
            // the main thread.
            List<Bitmap> bitmapList = new ArrayList<Bitmap>();

            for (String url : p) {
                try {
                    // An empty URL stops the batch at once and returns what was loaded so far,
                    // which is then fewer than requested.
                    if (url.length() == 0 || url.length() < 1) {
                        errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                        return bitmapList;
                    }
                    URL u = new URL(url);
                    connection = (HttpURLConnection) u.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream istream = connection.getInputStream();
                    Bitmap b = BitmapFactory.decodeStream(istream);
                    bitmapList.add(b);
                } catch (IOException ie) {
                    // A failed download is reported and skipped; the loop moves on, so the list
                    // ends up one short.
                    errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");

                    AdManage manage = new AdManage();

                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }

                    String phone = DeviceInfo.getDeviceName();
                    if (phone == null || phone.length() < 0) {
                        phone = "No Data";
                    }

                    String androidOSVersion = Build.VERSION.RELEASE;
                    if (androidOSVersion == null || androidOSVersion.length() < 0) {
                        androidOSVersion = "No Data";
                    }

                    String infoText = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", phone, androidOSVersion);

                    CharArrayWriter charArrayWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charArrayWriter);
                    ie.printStackTrace(printWriter);
                    printWriter.close();
                    String info = String.format("%s\n%s", infoText, charArrayWriter.toString());

                    manage.sendException(String.valueOf(Zone), Andid, info, "IOException");
                } catch (Exception e) {
                    errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");

                    AdManage manage = new AdManage();

                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }
                    if (Andid.length() < 1) {
                        Andid = "0";
                    }

                    String phone = DeviceInfo.getDeviceName();
                    if (phone == null || phone.length() < 0) {
                        phone = "No Data";
                    }

                    String androidOSVersion = Build.VERSION.RELEASE;
                    if (androidOSVersion == null || androidOSVersion.length() < 0) {
                        androidOSVersion = "No Data";
                    }

                    String infoText = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", phone, androidOSVersion);

                    CharArrayWriter charArrayWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charArrayWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String info = String.format("%s\n%s", infoText, charArrayWriter.toString());

                    manage.sendException(String.valueOf(Zone), Andid, info, "Exception");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return bitmapList;
        }

        @Override
        protected void onPostExecute(final List<Bitmap> bitmaps) {
            // show() reads a bitmap for every URL in the batch, by position.
            if (bitmaps.size() == 0 || bitmaps.size() < requested) {
                // A short list fails the whole ad: 3 URLs with the left image failing give 2
                // bitmaps, so errorURL is sent as a type 5 tracker and onFailToInnerFullAd fires.
                setFeebackTrack(5, errorURL);
                if (madinnerinterstitalviewlistener != null) {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
            } else {
                // Only a complete list is published for show().
                bitmapList = bitmaps;
                if (madinnerinterstitalviewlistener != null) {
                    madinnerinterstitalviewlistener.onSuccessToInnerFullAd();
                }
            }
        }
    }

    /**
     * Checks a GIF URL by its HTTP status without downloading the image; only 200 counts as
     * success.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... p) {

            HttpURLConnection con = null;
            // -1 stays as the result when connecting throws and an empty URL returns 0; both, like
            // a 404, end in failure.
            int responseCode = -1;

            try {
                if (p[0].length() == 0 || p[0].length() < 1) {
                    return 0;
                }
                URL url = new URL(p[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.connect();

                //取得http返回狀態碼，交由onPostExecute()判斷是否為200
                responseCode = con.getResponseCode();

            } catch (IOException ie) {
                AdManage manage = new AdManage();

                if (String.valueOf(Zone).length() < 1) {
                    Zone = 0;
                }
                if (Andid.length() < 1) {
                    Andid = "0";
                }

                String phone = DeviceInfo.getDeviceName();
                if (phone == null || phone.length() < 0) {
                    phone = "No Data";
                }

                String androidOSVersion = Build.VERSION.RELEASE;
                if (androidOSVersion == null || androidOSVersion.length() < 0) {
                    androidOSVersion = "No Data";
                }

                String infoText = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", phone, androidOSVersion);

                CharArrayWriter charArrayWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                ie.printStackTrace(printWriter);
                printWriter.close();
                String info = String.format("%s\n%s", infoText, charArrayWriter.toString());

                manage.sendException(String.valueOf(Zone), Andid, info, "IOException");
            } catch (Exception e) {
                AdManage manage = new AdManage();

                if (String.valueOf(Zone).length() < 1) {
                    Zone = 0;
                }
                if (Andid.length() < 1) {
                    Andid = "0";
                }

                String phone = DeviceInfo.getDeviceName();
                if (phone == null || phone.length() < 0) {
                    phone = "No Data";
                }

                String androidOSVersion = Build.VERSION.RELEASE;
                if (androidOSVersion == null || androidOSVersion.length() < 0) {
                    androidOSVersion = "No Data";
                }

                String infoText = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", phone, androidOSVersion);

                CharArrayWriter charArrayWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String info = String.format("%s\n%s", infoText, charArrayWriter.toString());

                manage.sendException(String.valueOf(Zone), Andid, info, "Exception");
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == HttpURLConnection.HTTP_OK) {
                if (madinnerinterstitalviewlistener != null) {
                    madinnerinterstitalviewlistener.onSuccessToInnerFullAd();
                }
            } else {
                if (madinnerinterstitalviewlistener != null) {
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
                }
            }
        }
    }
}
