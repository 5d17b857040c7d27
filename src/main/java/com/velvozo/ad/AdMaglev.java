/*
 * Fetches one floating image ad for a zone, shows it in a draggable popup with a bobbing hand icon
 * and a close button, and reports impressions, clicks and errors to tracking URLs. Callers must
 * run init with an Activity before getAdMaglev, and call show only after the listener reports
 * success. getAdMaglev first reads the advertising ID on a background task, then requests the ad
 * JSON, parses it into rdo and, for banner type 18, downloads the image. show builds the view
 * tree, opens the popup, sends the impression trackers and loads the third-party list, whose click
 * URLs are kept for onClickAd. The shared fields Andid, Zone and rdo feed every tracking URL.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdMaglevListener;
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
 * AdMaglev is a WebServer-driven Android Floating Sticker Ad.
 *
 */
public class AdMaglev extends RelativeLayout {

    // debug
    private static final String TAG = "AdMaglev";
    /**
     * Public flag for debug logs; init resets it to false, so set it only after init.
     */
    public boolean outputDebugInfo;
    /**
     * Compared in setFeebackTrack with a fixed string; on a match, each tracking type and its URL
     * are logged as warnings, but only when outputDebugInfo is off.
     */
    private String egModeDebugInfo; // engineer mode

    private Context mContext;
    private Activity mActivity;
    /**
     * Decoded static image from the download task; show reads entry 0, so this is only valid after
     * a non-GIF success.
     */
    private List<Bitmap> imgBitmapList;
    /**
     * Advertising ID read in getWebAd, null when unavailable; the error-report paths overwrite
     * null or empty with "0", which later tracking URLs then carry.
     */
    private String Andid;
    /**
     * Parsed ad from the server, set in setAd and read by show, the click handler and every
     * tracker, so all of those need a loaded ad.
     */
    private WebServiceDO.ResultDO rdo;
    /**
     * Zone ID passed to getAdMaglev and sent in the ad request, error reports and tracker tasks.
     */
    private int Zone;

    /**
     * Receives success, failure, click and close events; every callback site checks it for null,
     * so it may stay unset.
     */
    private AdMaglevListener madMaglevListener;

    /**
     * Set by each move event: true when that move shifted the popup, false otherwise; returned on
     * a long gesture's release to decide whether the release is consumed.
     */
    private boolean ckisClick = true;
    /**
     * Counts move events in the current gesture; more than five marks it as a drag rather than a
     * tap, and each release resets it to 0.
     */
    private int ckisClickCount;
    private ImageView imageP;
    /**
     * Hand icon built in setAdMaglev and animated below the ad.
     */
    private ImageView imageH;
    private RelativeLayout mainContentView;
    /**
     * Container holding the ad, the hand and the close button; it is added to this layout.
     */
    private RelativeLayout rlContent;
    /**
     * Close button; its click removes the views and dismisses the popup.
     */
    private ImageView ivCancel;

    public AdMaglev(Context context) {
        super(context);
    }

    public AdMaglev(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For instantiation usage.
     * @param context Context
     */
    public void init(Context context) {
        // Must run before getAdMaglev and show: it stores the context, which must be an Activity
        // because of the cast below, and fills dism, whose density the layout code reads, plus the
        // screen size used to clamp dragging.
        mContext = context;
        mActivity = (Activity)mContext;
        dism = new DisplayMetrics();

        // Screen size in pixels from the default display; windowW and windowH bound the drag in
        // setAdViewTouch.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dism);
        windowH = dism.heightPixels;
        windowW = dism.widthPixels;

        // enable debug log
        outputDebugInfo = false;
    }

    /**
     * The request to getADMaglev is an entrance to this SDK
     * @param paramZone velvozo zone id
     */
    public void getAdMaglev(final int paramZone) {
        // Entry point: stores the zone, then the chain getWebAd, requestAd, setAd and
        // imgDownloadTask ends in a success or failure callback.
        Zone = paramZone;
        getWebAd();
    }

    public void setOnAdMaglevListener(AdMaglevListener listener) {
        this.madMaglevListener = listener;
    }

    /**
     * Builds the query tail appended after the zone: fifteen values, each prefixed by "&",
     * starting with adid (for example "adid=0" when Andid is null); the other fields are inserted
     * exactly as DeviceInfo returns them.
     */
    private String getConnParameter(Context mContext){
        DeviceInfo deviceInfo = new DeviceInfo();
        String p_adid;
        if(Andid == null){
            p_adid = String.format("adid=%s", "0");
        }else{
            p_adid = String.format("adid=%s", Andid);
        }
        String p_lat = deviceInfo.getConnectionPara(mContext).lat;
        String p_lng = deviceInfo.getConnectionPara(mContext).lng;
        String p_net = deviceInfo.getConnectionPara(mContext).net;
        String p_app_id = deviceInfo.getConnectionPara(mContext).appID;
        String p_os = deviceInfo.getConnectionPara(mContext).osID;
        String p_device_id = deviceInfo.getConnectionPara(mContext).deviceID;
        String p_ips_id = deviceInfo.getConnectionPara(mContext).ipsID;
        String p_ver = deviceInfo.getConnectionPara(mContext).versionNum;
        String p_brand = deviceInfo.getConnectionPara(mContext).deviceBrand;
        String p_w = deviceInfo.getConnectionPara(mContext).screenWidth;
        String p_h = deviceInfo.getConnectionPara(mContext).screenHigh;
        String dpi = deviceInfo.getConnectionPara(mContext).dpi;
        String cn = deviceInfo.getConnectionPara(mContext).strTcn;
        String osver = deviceInfo.getConnectionPara(mContext).osVer;

        String[] strArray = {p_adid, p_lat, p_lng, p_net, p_app_id, p_os,
                p_device_id, p_ips_id, p_ver, p_brand, p_w, p_h, dpi, cn, osver};
        String sout = String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", strArray[0], strArray[1], strArray[2], strArray[3], strArray[4],
                strArray[5], strArray[6], strArray[7], strArray[8], strArray[9], strArray[10], strArray[11], strArray[12], strArray[13],
                strArray[14]);
        return sout;
    }

    /**
     * Reads the advertising ID in the background, since the Play services call must not run on the
     * main thread, then continues with requestAd on the main thread so the request carries the ID.
     */
    private void getWebAd() {

        AsyncTask<Void, Void, String> adIdTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String androidID = null;
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Any of the four caught exceptions leaves adInfo null; the getId call below
                    // then throws NullPointerException, which is caught, so the task returns null
                    // and Andid stays null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                try {
                    androidID = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return androidID;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs on the main thread after doInBackground; the ad request starts only once
                // Andid is set.
                Andid = s;
                requestAd();
            }
        };
        adIdTask.execute();
    }

    /**
     * Sends the ad request through AdManage.webserviceConnect; its listener turns the "error" and
     * "error1" replies and request errors into a failure callback, and passes any other reply,
     * parsed, to setAd.
     */
    private void requestAd(){

        AdManage.webserviceConnect connect = new AdManage.webserviceConnect(getContext());
        connect.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String jsonObj) {
                if(jsonObj.equals("error") || jsonObj.equals("error1")){
                    if (madMaglevListener != null) {
                        madMaglevListener.onFailToAdMaglev();
                    }
                } else{
                    setAd(AdManage.parserAd(jsonObj));
                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {
                // Error type 7 sends the failing URL, to which setFeebackTrack appends zone, ID,
                // app and OS fields.
                int error_type = 7;
                setFeebackTrack(error_type, url);

                if(madMaglevListener != null) {
                    madMaglevListener.onFailToAdMaglev();
                }
            }
        });

        connect.setZoneId(String.valueOf(Zone));
        // String.valueOf gives the text "null" when no advertising ID was read.
        connect.setAdid(String.valueOf(Andid));
        String conn_parameter = getConnParameter(getContext());
        // Example: zone 123 gives the base URL ending in "?z=123", followed by the tail from
        // getConnParameter, such as "&adid=0&...".
        String AndMaglevURL = "https://ad.adnet.example/adserver/app.json?z=" + String.valueOf(Zone) + conn_parameter;

        if(AndMaglevURL.length() >= 1 && AndMaglevURL.length() != 0) {
            connect.execute(AndMaglevURL);
        }else {
            //error_type 7
            int error_type = 7;
            // Fixed error URL with p=0 and errorType=1, sent as type 7 before the failure
            // callback.
            String AD_SDK_ERROR = MessageFormat.format("https://t.adnet.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(error_type, AD_SDK_ERROR);

            if(madMaglevListener != null) {
                madMaglevListener.onFailToAdMaglev();
            }
        }
    }

    /**
     * Routes a parsed ad: a null result reports a type-7 error and fails, result "0" fails, banner
     * type 18 starts the image download, and any other banner type fails.
     */
    private void setAd(WebServiceDO.ResultDO rdo) {

        if(rdo != null) {
            this.rdo = rdo;

            if(outputDebugInfo) {
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }

            if(this.rdo.result.equals("0")) {
                if (madMaglevListener != null) {
                    madMaglevListener.onFailToAdMaglev();
                }
            } else if (this.rdo.item.bannerType == 18) {
                // Only bannerImage is passed, so the download task loops over a single URL.
                new imgDownloadTask().execute(this.rdo.item.bannerImage);
            } else {
                // The logged message is empty unless outputDebugInfo is set.
                Log.d("Velvozo-debug", outputDebugInfo ? "Can't find effective bannertype" : "");
                if ( madMaglevListener != null ){
                    madMaglevListener.onFailToAdMaglev();
                }
            }
        } else {
            //error_type 7
            int error_type = 7;
            String AD_SDK_ERROR = MessageFormat.format("https://t.adnet.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(error_type, AD_SDK_ERROR);

            if(madMaglevListener != null) {
                madMaglevListener.onFailToAdMaglev();
            }
        }
    }

    /**
     * Downloads and decodes each given URL in the background, keeping the last HTTP status and any
     * error-report URL for onPostExecute.
     */
    private class imgDownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

        String errorURL;
        /**
         * Stays -1 until a download completes; a GIF counts as loaded only when this ends as HTTP
         * 200.
         */
        int statusCode; //HTTP 狀態碼

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Bitmap> doInBackground(String... params) {

            HttpURLConnection conn = null;
            statusCode = -1;
            List<Bitmap> result = new ArrayList<>();

            // Any failure stops the loop with break, so the list holds only images decoded before
            // it; a null or empty URL stops it with an error URL but no exception report.
            for (String param : params) {

                try {
                    if (param == null || param.length() < 1) {
                        // The ad's p value with colons turned to commas, for example "1:2" becomes
                        // "1,2", plus errorType 2.
                        errorURL = MessageFormat.format("https://t.adnet.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                        break;
                    }

                    URL url = new URL(param);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    // decodeStream returns null when the bytes aren't a decodable image; for
                    // static images, onPostExecute treats that null entry as a failure.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    result.add(bitmap);
                    // Read after the body, so an exception before this point leaves statusCode at
                    // -1.
                    statusCode = conn.getResponseCode();

                } catch (IOException ex) {
                    // Builds an exception report: a header with ID, p, SDK version, device and OS,
                    // then the stack trace captured through a PrintWriter into a CharArrayWriter,
                    // sent by AdManage.sendException under the exception's label.
                    errorURL = MessageFormat.format("https://t.adnet.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                    AdManage adManage = new AdManage();

                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }

                    // Writes "0" into the shared Andid, which later trackers and requests then
                    // carry.
                    if (Andid == null || Andid.length() < 1) {
                        Andid = "0";
                    }

                    String Device = DeviceInfo.getDeviceName();
                    if ( Device == null || Device.length() < 0 ) Device = "No Data";

                    String OS = Build.VERSION.RELEASE;
                    if ( OS == null || OS.length() < 0 ) OS = "No Data";
                    String EXINFO = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", Device, OS);

                    CharArrayWriter mCharArrayWriter = new CharArrayWriter();
                    PrintWriter mPrintWriter = new PrintWriter(mCharArrayWriter);
                    ex.printStackTrace(mPrintWriter);
                    mPrintWriter.close();
                    String stacktrace = mCharArrayWriter.toString();
                    String final_stacktrace = String.format("%s\n%s", EXINFO, stacktrace);

                    adManage.sendException(String.valueOf(Zone), Andid, final_stacktrace, "IOException");
                    break;

                } catch (Exception ex){

                    // Same report as the IOException branch, labeled "Exception".
                    errorURL = MessageFormat.format("https://t.adnet.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                    AdManage adManage = new AdManage();

                    if (String.valueOf(Zone).length() < 1) {
                        Zone = 0;
                    }

                    if (Andid == null || Andid.length() < 1) {
                        Andid = "0";
                    }

                    String Device = DeviceInfo.getDeviceName();
                    if ( Device == null || Device.length() < 0 ) Device = "No Data";

                    String OS = Build.VERSION.RELEASE;
                    if ( OS == null || OS.length() < 0 ) OS = "No Data";
                    String EXINFO = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.3.0", Device, OS);

                    CharArrayWriter mCharArrayWriter = new CharArrayWriter();
                    PrintWriter mPrintWriter = new PrintWriter(mCharArrayWriter);
                    ex.printStackTrace(mPrintWriter);
                    mPrintWriter.close();
                    String stacktrace = mCharArrayWriter.toString();
                    String final_stacktrace = String.format("%s\n%s", EXINFO, stacktrace);

                    adManage.sendException(String.valueOf(Zone), Andid, final_stacktrace, "Exception");
                    break;

                } finally {
                    // Runs on success and failure alike, closing the connection opened in this
                    // pass.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            return result;

        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            // A GIF is downloaded again by GifImageView in show, so here only the HTTP status
            // decides success. A static image needs a decoded first entry in the list, which
            // show then reads. A failed download sends its error report.
            if (!rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                if (result == null || result.size() < 1 || result.get(0) == null) {
                    Log.e(TAG, "result = " + result + "\n" + "result.size = " + result.size() + "\n");
                    if (errorURL != null) {
                        setFeebackTrack(7, errorURL);
                    }

                    if (madMaglevListener != null) {
                        madMaglevListener.onFailToAdMaglev();
                    }

                } else {
                    imgBitmapList = result;

                    if (madMaglevListener != null) {
                        madMaglevListener.onSuccessToAdMaglev();
                    }
                }
            }else {
                if (statusCode == HttpURLConnection.HTTP_OK){
                        if (madMaglevListener != null) {
                            madMaglevListener.onSuccessToAdMaglev();
                        }
                } else {
                    if (errorURL != null) {
                        setFeebackTrack(7, errorURL);
                    }
                    if (madMaglevListener != null) {
                        madMaglevListener.onFailToAdMaglev();
                    }
                }
            }
        }
    }

    // 正式顯示廣告*****************
    public void show() {

        // Needs a loaded ad: rdo is read first, and a non-GIF image uses imgBitmapList entry 0, so
        // call this only after onSuccessToAdMaglev. A GIF is detected by ".gif" anywhere in the
        // lowercased URL, so "AD.GIF?x=1" also counts.
        if (rdo.item.bannerType == 18) {
            View gifImage;

            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                gifImage = buildTypeGifView(rdo.item.bannerImage);
            } else {
                gifImage = buildTypeImageView(imgBitmapList.get(0));
            }
            // Wraps the ad view in the layout and popup, which also sends the impression trackers.
            setAdMaglev(gifImage);

        }else {
            Log.e("Velvozo-debug", "BannerType is fail NB!");
        }
    }

    /**
     * ID 2 lets setClose align the close button to this view's top-right corner.
     */
    private View buildTypeImageView(Bitmap bitmap) {
        ImageView imageH = new ImageView(getContext());
        imageH.setImageBitmap(bitmap);
        //Id
        imageH.setId(2);
        return imageH;
    }

    /**
     * Returns at once while GifDataDownloader fetches the bytes again; the animation starts only
     * when the download's onPostExecute sets them.
     */
    private View buildTypeGifView(String Url) {
        final GifImageView gifImageView = new GifImageView(getContext());
        gifImageView.hideUntilStart = true;
        GifDataDownloader mTask = new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] result) {
                gifImageView.setBytes(result);
                gifImageView.startAnimation();
            }
        };
        mTask.execute(Url);
        // Same ID 2 as the static image, so setClose aligns to either kind.
        gifImageView.setId(2);
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return gifImageView;
    }

    // bannerUrl
    private void onClickAd(String clickURL) {
        // Opens the click URL in a viewer; the click trackers 4 and 5, the stored third-party
        // click URLs and the listener run only after startActivity returns, so a failed launch
        // sends an exception report instead and no click is counted.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            //DMP click
            int type = 4;
            String URL_clear = "";
            setFeebackTrack(type, URL_clear);
            //DMP receiver click
            int type_clickDMP = 5;
            String URL_clear_DMP = "";
            setFeebackTrack(type_clickDMP, URL_clear_DMP);
            //Thirdparty click
            setThirdPatryClickTrackUrl();

            if (madMaglevListener != null) {
                madMaglevListener.onClickToAdMaglev();
            }
        } catch (ActivityNotFoundException e) {
            // Report labeled ActivityNotFoundException, raised when no app can handle the click
            // URL; the header and stack trace are built as in the download task.
            AdManage adManage = new AdManage();
            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }

            if(Andid == null || Andid.length() < 1){
                Andid = "0";
            }

            String Device = DeviceInfo.getDeviceName();
            if ( Device == null || Device.length() < 0 ) Device = "No Data";

            String OS = Build.VERSION.RELEASE;
            if ( OS == null || OS.length() < 0 ) OS = "No Data";
            String EXINFO = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
                    Andid, rdo.item.p, "3.3.0", Device, OS);

            CharArrayWriter mCharArrayWriter = new CharArrayWriter();
            PrintWriter mPrintWriter = new PrintWriter(mCharArrayWriter);
            e.printStackTrace(mPrintWriter);
            mPrintWriter.close();
            String stacktrace = mCharArrayWriter.toString();
            String final_stacktrace = String.format("%s\n%s", EXINFO, stacktrace);

            adManage.sendException(String.valueOf(Zone), Andid, final_stacktrace, "ActivityNotFoundException");

        } catch (Exception e) {
            // Any other failure is reported under the "Exception" label.
            AdManage adManage = new AdManage();

            if (String.valueOf(Zone).length() < 1) {
                Zone = 0;
            }

            if (Andid == null || Andid.length() < 1) {
                Andid = "0";
            }

            String Device = DeviceInfo.getDeviceName();
            if ( Device == null || Device.length() < 0 ) Device = "No Data";

            String OS = Build.VERSION.RELEASE;
            if ( OS == null || OS.length() < 0 ) OS = "No Data";
            String EXINFO = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
                    Andid, rdo.item.p, "3.3.0", Device, OS);

            CharArrayWriter mCharArrayWriter = new CharArrayWriter();
            PrintWriter mPrintWriter = new PrintWriter(mCharArrayWriter);
            e.printStackTrace(mPrintWriter);
            mPrintWriter.close();
            String stacktrace = mCharArrayWriter.toString();
            String final_stacktrace = String.format("%s\n%s", EXINFO, stacktrace);

            adManage.sendException(String.valueOf(Zone), Andid, final_stacktrace, "Exception");
        }
    }

    /**
     * Builds the hand icon with ID 1 from AdImage.up and passes it, with the ad view, to the popup
     * builder.
     */
    private void setAdMaglev(View gifImage) {
        //ImageH
        imageH = new ImageView(getContext());
        //Id
        imageH.setId(1);
        //size
        imageH.setScaleType(ImageView.ScaleType.FIT_XY);

        imageH.setImageBitmap(AdImage.up());
        //content
        combinationAdViewtoPopContent(gifImage, imageH);
    }
    //結合
    private void combinationAdViewtoPopContent(View gifImage, ImageView imageH){
        //content
        rlContent = new RelativeLayout(getContext());
        //content size
        RelativeLayout.LayoutParams RelLay = new RelativeLayout.LayoutParams((int) (100 * dism.density), (int) (150 * dism.density) );
        // Sizes scale dp by density: content 100x150 dp, ad 100x100 dp at the top, hand 50x50 dp.
        // At density 2 that is 200x300, 200x200 and 100x100 pixels.
        rlContent.setLayoutParams(RelLay);
        //ad
        RelativeLayout.LayoutParams RelLay_adImage = new RelativeLayout.LayoutParams((int) (100 * dism.density), (int) (100 * dism.density));
        rlContent.addView(gifImage, RelLay_adImage);
        //hand
        RelativeLayout.LayoutParams RelLay_Hand = new RelativeLayout.LayoutParams((int) (50 * dism.density), (int) (50 * dism.density));
        rlContent.addView(imageH,RelLay_Hand);
        // Centers the hand under the ad: x = 100d/2 - 50d/2 = 25d and y = 100d, so at density 2 it
        // sits at (50, 200) inside the 200x300 content.
        imageH.setX(100* dism.density / 2 - 50* dism.density / 2);
        imageH.setY(100 * dism.density);
        setHandUpDown(imageH);
        //set close
        setClose(rlContent, gifImage);
        rlContent.bringToFront();
        // The content goes into this layout, which the popup below uses as its whole content view.
        addView(rlContent);
        bringToFront();

        //setPopupWindow
        popupWindowX = 0;
        popupWindowY = 0;
        // WRAP_CONTENT sizes the popup to this layout, the 100x150 dp content.
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // place the popup below the status bar
        statusBarHeight = 0;
        // Looks up the system status bar height; if the resource is absent, 0 is kept and the
        // popup starts at the very top.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // Opens at the left edge just below the status bar; setAdViewTouch later moves it with
        // update.
        popupWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, popupWindowX, statusBarHeight);
        //touch
        setAdViewTouch(this, true,gifImage);

        //FeebackTrack impression
        int type = 1;
        // Impression tracker from the ad's URL, sent as type 1 with "&d=2" added; the DMP,
        // receiver and type-8 trackers follow, then the third-party list load and the one-second
        // active-view report.
        String URL = rdo.item.impTarck;
        setFeebackTrack(type, URL);
        //DMP impression
        int type_impDMP = 2;
        String URL_clear_DMP = "";
        setFeebackTrack(type_impDMP, URL_clear_DMP);
        //DMP receiver impression
        int type_impDMP_3rd = 3;
        String URL_clear_DMP_3rd = "";
        setFeebackTrack(type_impDMP_3rd, URL_clear_DMP_3rd);
        //pixel
        int type_nielsen = 8;
        String URL_clear_nielsen = "";
        setFeebackTrack(type_nielsen, URL_clear_nielsen);
        setThirdPartyTrackUrl();
        //active-view impression
        setActiveViewLog();
    }

    private void setHandUpDown(ImageView imageP) {
        // Moves the hand from 0 to -50 pixels on Y over one second and back, repeating forever, so
        // it bobs 50 pixels up and down every two seconds.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -50.0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        imageP.setAnimation(translateAnimation);
        translateAnimation.start();
    }

    /**
     * Created in combinationAdViewtoPopContent; the drag handler, the close button and releaseAd
     * all use it, so releaseAd needs show to have run.
     */
    private PopupWindow popupWindow;
    private int popupWindowX;
    private int popupWindowY;
    /**
     * Top limit for dragging; the popup is never placed above it.
     */
    private int statusBarHeight;
    /**
     * Screen width and height in pixels from init, used as drag bounds.
     */
    private float windowW;
    private float windowH;
    /**
     * The touch listener drags the popup and decides whether a gesture also counts as a click; the
     * click listener opens the ad URL. With stg false the touch listener consumes nothing and only
     * click handling remains.
     */
    private void setAdViewTouch(ViewGroup Rel_mainContentView, boolean stg, View gifImage){
        final boolean sw = stg;
        dwnX = 0;
        dwnY = 0;

        Rel_mainContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (sw) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            // Finger offset inside the view; subtracting it from raw screen
                            // coordinates keeps the same point of the ad under the finger.
                            dwnX = (int) event.getX();
                            dwnY = (int) event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            ckisClickCount = ckisClickCount + 1;

                            // Example: a finger that went down 40 px into the view and is now at
                            // raw x 300 gives a popup left edge of 260.
                            int moveX = (int) (event.getRawX() - dwnX);
                            int moveY = (int) (event.getRawY() - dwnY);

                            // A move with either axis at exactly 0 doesn't move the popup and
                            // marks the gesture as not dragged.
                            if (moveX != 0 && moveY != 0) {
                                popupWindowX = moveX;
                                popupWindowY = moveY;

                                // Clamp: x at or below 0 becomes 0, and x at or beyond the screen
                                // width becomes width minus this view's width, for example 1080 -
                                // 200 = 880. Y is clamped the same way, with the status bar height
                                // as the top.
                                if (popupWindowX <= 0) {
                                    popupWindowX = 0;
                                }else if (popupWindowX >= windowW) {
                                    popupWindowX = (int) (windowW - getWidth());
                                }

                                if (popupWindowY <= statusBarHeight) {
                                    popupWindowY = statusBarHeight;
                                }else if (popupWindowY >= windowH) {
                                    popupWindowY = (int) (windowH - getHeight());
                                }

                                // -1 for width and height keeps the popup's current size.
                                popupWindow.update(popupWindowX, popupWindowY, -1, -1);
                                ckisClick = true;
                            } else {
                                ckisClick = false;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // Five or fewer moves count as a tap: the method returns false, so the
                            // view goes on to handle the release as a click. After more moves, a
                            // true ckisClick consumes the release, so a real drag doesn't open the
                            // ad.
                            if (ckisClickCount <= 5) {
                                ckisClickCount = 0;
                            } else {
                                ckisClickCount = 0;
                                return ckisClick;
                            }
                            break;

                        default:
                            // Other actions, such as a cancel, are consumed.
                            return true;
                    }
                }
                return false;
            }

        });
        Rel_mainContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only when bannerUrlType is "2" and bannerUrl isn't the text "null".
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2") && !rdo.item.bannerUrl.equals("null")) {
                    onClickAd(rdo.item.bannerUrl);
                }
            }
        });
    }

    // sent 1secs active-view impression
    private void setActiveViewLog() {
        // Schedules the active-view report one second after the popup opens; nothing is scheduled
        // if the popup isn't showing, and once scheduled the report fires whether or not the popup
        // was closed in the meantime.
        if (popupWindow != null && popupWindow.isShowing()) {
            // Handler() binds to the calling thread's Looper, here the thread that ran show.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    //活動可視
                    int type = 6;
                    String URL_clear = "";
                    setFeebackTrack(type, URL_clear);
                }
            }, 1000);//活動可視
        }
    }

    private int dwnX;
    private int dwnY;
    /**
     * Screen metrics from init; their density scales every dp size in the layout.
     */
    private DisplayMetrics dism;
    private void setClose(RelativeLayout Rel,View iv_adView){
        // The close button is 12% of the content size, 12x18 dp, so 24x36 pixels at density 2, and
        // is aligned by ID to the ad view's top and right edges.
        RelativeLayout.LayoutParams RelLay = new RelativeLayout.LayoutParams((int)(100*dism.density*0.12), (int)(150*dism.density*0.12) );
        RelLay.addRule(ALIGN_RIGHT, iv_adView.getId());
        RelLay.addRule(ALIGN_TOP, iv_adView.getId());

        Context context = getContext();
        ivCancel = new ImageView(context);
        Bitmap DialogClose_Bitmap = AdImage.dialogClose();
        ivCancel.setImageBitmap(DialogClose_Bitmap);
        Rel.addView(ivCancel, RelLay);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the content from this layout and closes the popup before telling the
                // listener.
                removeAllViews();
                popupWindow.dismiss();
                if (madMaglevListener!=null){
                    madMaglevListener.onCloseToAdMaglev();
                }
            }
        });
    }
    //feebackurl
    private void setFeebackTrack(int return_type, String URL_clear){

        // Builds and sends one tracking request by type: 1 impression, 2 and 4 through
        // velvozoDMP_URL, 3 and 5 receiver impression and click, 6 active view, 7 error, 8 pixel.
        // Any other type sends URL_clear unchanged, and onTrackurl drops it if it is empty.
        DeviceInfo deviceInfo = new DeviceInfo();

        String OS = Build.VERSION.RELEASE;
        String Device = Build.BRAND;
        //DMP
        String DMP_param = null;
        //feeback
        String Feeback_param = URL_clear;
        //DMP receiver
        String TC_param = null;

        if (return_type == 1) {
            //impression
            DMP_param = URL_clear + "&d=2";
            Feeback_param = DMP_param;
        } else if (return_type == 2) {
            //DMP impression
            velvozoDMP_URL(1);
        } else if (return_type == 3) {
            //DMP receiver impression
            TC_param = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    rdo.item.p.replace(":", ","), Andid, "0,0", Device, OS, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
            // The receiver URL carries p with colons as commas, the advertising ID, the fixed
            // location "0,0", brand, OS version, network type and the strTcn field.
            DMP_param = TC_param;
            Feeback_param = DMP_param;

        }else if (return_type == 4) {
            //DMP click
            velvozoDMP_URL(2);
        }else if (return_type == 5) {
            //DMP receiver click
            TC_param = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    rdo.item.p.replace(":", ","), Andid, "0,0", Device, OS, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
            DMP_param = TC_param;
            Feeback_param = DMP_param;
        } else if (return_type == 6) {
            //活動可視
            Feeback_param = MessageFormat.format("https://ad.adnet.example/adserver/av?p={0}&type=1", rdo.item.p);
        } else if (return_type == 7) {
            //ERROR type 7
            Feeback_param = URL_clear + "&z=" + Zone + "&anid=" + Andid + "&" + deviceInfo.getConnectionPara(getContext()).appID + "&sdk=3.3.0&" + deviceInfo.getConnectionPara(getContext()).osVer;
        } else if (return_type == 8) {

            // Type 8 puts Andid both in the host name and in the bd parameter; with a null ID,
            // MessageFormat writes the text "null" in both places.
            Feeback_param = MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}", Andid,Andid,"cfapp");
        }

        // Types 2 and 4 were already sent by velvozoDMP_URL; their Feeback_param is only the
        // empty URL_clear.
        if(return_type==2 || return_type==4){
            // no any action
        }else{
            // By now Feeback_param holds this type's URL; types 6 and 8 build it from rdo or Andid
            // alone and ignore URL_clear.
            onTrackurl(Feeback_param);
        }
        // outputDebugInfo takes precedence; the engineer-mode warning, which includes the URL, is
        // written only when it is off.
        if (outputDebugInfo) {
            Log.d(TAG,"FeebackTrack_Type(" + return_type + ")");
        } else if ("1688clickforce1688".equals(egModeDebugInfo)) {
            Log.w("Velvozo_ENGMode", "FeebackTrack_Type(" + return_type + ")" + Feeback_param);
        }
    }

    // feeback DMP
    private void velvozoDMP_URL(int return_what) {
        // Builds a DMP tracking URL from the imp base for 1 or the click base for any other value,
        // followed by eleven "&"-joined fields in fixed order, and sends it.
        DeviceInfo deviceInfo = new DeviceInfo();

        String DMP_TYPE_FeebackTrack_param = "&DMP_TYPE=APP";
        //p
        String FeebackTrack_p_param = "&p=" + rdo.item.p.replace(":", ",");
        //adid
        String ADID_param = "&adid=" + Andid;
        //Lat,Lng
        String LatLng_param = null;
        // Location is sent as gl only when lat and lng both have at least five characters; the
        // first four characters of each are then dropped, so a nine-character value keeps its last
        // five. Otherwise gl is "0,0".
        if ( deviceInfo.getConnectionPara(getContext()).lat != null && deviceInfo.getConnectionPara(getContext()).lng != null){
            if ( deviceInfo.getConnectionPara(getContext()).lat.length() >= 5 && deviceInfo.getConnectionPara(getContext()).lng.length() >= 5) {
                LatLng_param = "&gl=" + deviceInfo.getConnectionPara(getContext()).lat.substring(4) + "," + deviceInfo.getConnectionPara(getContext()).lng.substring(4);
            } else {
                LatLng_param = "&gl=" + "0,0";
            }
        } else {
            LatLng_param = "&gl=" + "0,0";
        }
        //OS
        String OS_param = "&os=Android";
        //app_id
        String APP_ID_param = "&" + deviceInfo.getConnectionPara(getContext()).appID;
        //SDK version
        String SDK_ver_param = "&sdk=3.3.0";
        //Device
        String Device_param = "&brand=" + Build.BRAND;
        //OS version
        String OS_ver_param = "&release=" + Build.VERSION.RELEASE;
        //net
        String Net_param = "&nt=" + deviceInfo.getNetWork(getContext());
        //CN
        String CN_param = "&" + deviceInfo.getConnectionPara(getContext()).strTcn;

        String[] strArray = {DMP_TYPE_FeebackTrack_param, FeebackTrack_p_param, ADID_param, LatLng_param, OS_param, APP_ID_param,
                SDK_ver_param, Device_param, OS_ver_param, Net_param, CN_param};
        String para_connect = String.format("%s%s%s%s%s%s%s%s%s%s%s", strArray[0], strArray[1], strArray[2], strArray[3], strArray[4],
                strArray[5], strArray[6], strArray[7], strArray[8], strArray[9],
                strArray[10]);
        String DMP_config = null;

        if (return_what == 1) {
            DMP_config = "https://cft.adnet.example/dmp/sdk?track_type=imp";
            DMP_config = DMP_config + para_connect;

        } else {
            DMP_config = "https://cft.adnet.example/dmp/sdk?track_type=click";
            DMP_config = DMP_config + para_connect;
        }

        onTrackurl(DMP_config);
    }

    //Nielsen
    private String nielsenParameter(){
        // Builds the parameter tail appended to accepted third-party impression URLs: OS group,
        // device group (TAB or PHN from AdManage.isTabletDevice), device ID, platform, SDK
        // version, OS version, a uoo flag and a timestamp in seconds.
        final String fcn = "&c7=osgrp,ANDROID";

        String fc8 = null;
        String fc9 = null;
        String ft1 = null;
        String fc12 = null;
        String fc14 = null;
        String fuoo = null;

        boolean isTabletDevice = AdManage.isTabletDevice(getContext());

        if(isTabletDevice) {
            fc8 = "&c8=devgrp,TAB";
        }else {
            fc8 = "&c8=devgrp,PHN";
        }

        ft1 = "&c10=plt,MBL";
        fc12 = "&c12=apv," + "3.3.0";

        fc14 = "&c14=osver," + Build.VERSION.RELEASE;

        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Without an advertising ID, ANDROID_ID is sent as devid with uoo=1; with one, the
        // advertising ID is sent instead with uoo=0.
        if(Andid == null){
            fc9 = "&c9=devid,"+android_id;
            fuoo = "&uoo=1";
        }else{
            fc9 = "&c9=devid,"+Andid;
            fuoo = "&uoo=0";
        }
        // Whole seconds since the epoch; for example, 12345 ms gives "12".
        String rParam = String.valueOf(System.currentTimeMillis() / 1000);
        final String frr = "&r=" + rParam;

        String[] nielsenArray = {fcn, fc8, fc9, ft1, fc12, fc14, fuoo, frr};
        String nielsenOut = String.format("%s%s%s%s%s%s%s%s", nielsenArray[0], nielsenArray[1], nielsenArray[2], nielsenArray[3], nielsenArray[4],
                nielsenArray[5], nielsenArray[6], nielsenArray[7]);

        return nielsenOut;
    }

    //onTrackurl
    private void onTrackurl(String notify_final) {
        // Sends one URL through AdManage.feebackURL tagged with the current ID and zone; an empty
        // string is dropped without a request.
        AdManage.feebackURL sendTrackTask = new AdManage.feebackURL();
        sendTrackTask.setAdid(Andid);
        sendTrackTask.setZoneId(String.valueOf(Zone));
        if (notify_final.length() >= 1 && notify_final.length() != 0) {
            sendTrackTask.execute(notify_final);
        }
    }

    //ThirdParty
    private void setThirdPartyTrackUrl(){
        // Fetches the third-party tracking list only when thirdPartyTrack is "1" and its URL is
        // non-empty; on load, impression URLs are sent at once and click URLs are stored for
        // onClickAd. Load errors are ignored.
        AdManage.webserviceConnect connect = new AdManage.webserviceConnect(getContext());
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(Zone));
        connect.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String obj) {
                WebServiceDO.thirdPartyItem tPI = manage.parserThirdParty(obj);
                getThirdPartyImp(tPI);
                getThirdPartyClick(tPI);
            }

            @Override
            public void getOnRequestErrorURL(String url) {
            }
        });
        if (rdo.item.thirdPartyTrack.equals("1")) {
            String thirdPartyString = rdo.item.thirdPartyTrackUrl;
            if (thirdPartyString.length() >= 1 && thirdPartyString.length() != 0) {
                connect.execute(thirdPartyString);
            }
        }
    }
     /**
      * Sends each non-empty impression URL. A URL containing the checked domain suffix is kept
      * only when the text before the suffix exactly matches one of the two accepted prefixes, and
      * then gets nielsenParameter appended; with any other prefix it is blanked and skipped. A
      * null item sends nothing.
      */
     private void getThirdPartyImp(WebServiceDO.thirdPartyItem impTPI){

         if(impTPI != null){

             String thirdParty_impTplTrack_String = null;

             for(int i = 0 ; i < impTPI.getImp().size() ; i++)
             {
                 if(impTPI.getImp().get(i).length() >= 1 && impTPI.getImp().get(i).length() != 0)
                 {
                     thirdParty_impTplTrack_String = impTPI.getImp().get(i);

                     int nielsenIndex = thirdParty_impTplTrack_String.indexOf(".imrworldwide.com");

                     if(!(nielsenIndex == -1)){
                         String nielsenStr = thirdParty_impTplTrack_String.substring(0,nielsenIndex);
                         if(nielsenStr.equals("https://secure-cert")){
                             thirdParty_impTplTrack_String = thirdParty_impTplTrack_String + nielsenParameter();
                         }else if(nielsenStr.equals("https://secure-gl")) {
                             thirdParty_impTplTrack_String = thirdParty_impTplTrack_String + nielsenParameter();
                         } else {
                             thirdParty_impTplTrack_String = "";
                         }

                     }

                     if(thirdParty_impTplTrack_String.length() >= 1 && thirdParty_impTplTrack_String.length() != 0){
                         onTrackurl(thirdParty_impTplTrack_String);
                     }
                 }
             }
         }
    }

    /**
     * Filled anew when the third-party list loads, so a click fires the latest list's click URLs.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<>();
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem clickTPI){
        clickTrackUrlArray.clear();

        // A null item leaves the list empty, so later clicks send no third-party URLs.
        if(clickTPI != null){

            String thirdParty_clickTplTrack_String = null;

            for(int i = 0 ; i < clickTPI.getClick().size() ; i++)
            {
                if(clickTPI.getClick().get(i).length() >= 1 && clickTPI.getClick().get(i).length() != 0)
                {
                    thirdParty_clickTplTrack_String = clickTPI.getClick().get(i);

                    clickTrackUrlArray.add(thirdParty_clickTplTrack_String);
                }
            }
        }
    }

    /**
     * Called on each successful click, so every stored URL is sent once per click; the list stays
     * empty until the third-party list loads.
     */
    private void setThirdPatryClickTrackUrl(){
        if(clickTrackUrlArray != null){

            for(int i=0; i < clickTrackUrlArray.size() ; i++){
                if(clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1){

                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    /**
     * Removes the views and dismisses the popup; popupWindow exists only after show has run.
     */
    public void releaseAd() {
        removeAllViews();
        popupWindow.dismiss();

        Log.d(TAG, outputDebugInfo ? "AdMagle_RELEASEAD" : "");
    }

    /**
     * Stores the engineer-mode string that setFeebackTrack compares before logging tracker URLs.
     */
    public void setEgModeDebugInfo(String mode) {
        this.egModeDebugInfo = mode;
    }
}
