/*
 * Turns ad-server JSON replies into WebServiceDO objects, runs ad and tracking HTTP requests on
 * AsyncTasks, and uploads exception stack traces as plain-text POST bodies. webserviceConnect
 * downloads one URL and hands the body to an AdManageListener through getJsonObj. When the status
 * is 4xx or 5xx, when a catch block runs, or when the result is empty, it instead builds an
 * error-report URL and passes it to getOnRequestErrorURL. feebackURL sends one request and keeps
 * only the status code. Most failures in the tasks and in parserThirdParty end in sendException,
 * which tags each report with z and adID values that default to "0".
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velvozo.ad.Listener.AdManageListener;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds z, adID and p_Value for parserThirdParty and sendException; parserAd,
 * isTabletDevice and the nested task classes need no instance.
 */
public class AdManage {

    /**
     * z and adID become folder segments of the report filename whenever parserThirdParty calls
     * sendException, and adID is also written into its report header.
     */
    private String z ="0";
    private String adID ="0";
    /**
     * p_Value feeds only the P= line of parserThirdParty's report header.
     */
    private String p_Value ="0";

    /**
     * 將外部傳來的z設定至該物件內
     * @param z
     */
    public void setZoneId(String z) {
        this.z = z;
    }

    /**
     * 將外部傳來的adID設定至該物件內
     * @param adID
     */
    public void setAdid(String adID) {
        this.adID = adID;
    }

    /**
     * 將外部傳來的p_value設定至該物件內（確認是否為空值）
     * @param p_Value
     */
    public void setP_Value(String p_Value) {

        // A null argument is ignored, so the field keeps its earlier value, which starts as "0".
        if (p_Value == null){
            return;
        }
        this.p_Value = p_Value;
    }

    /**
     * 將CF廣告json轉成模型物件內容（transfer Json to Model）
     * @param jsonValue
     * @return
     */
    public static WebServiceDO.ResultDO parserAd(String jsonValue){
        // Returns null only when jsonValue cannot be parsed. Otherwise it returns a ResultDO whose
        // item stays unset when "item" is missing or is not an object.
        WebServiceDO wsDO = new WebServiceDO();
        WebServiceDO.ResultDO result = wsDO.new ResultDO();
        WebServiceDO.ItemDO iDO;
        JSONObject jsonRoot = null;
        JSONObject jsonValues = null;
        JSONObject bannerContent = null;

        try{
            // A parse failure is only printed; jsonRoot stays null, and the branch below then
            // turns the result into null.
            jsonRoot = new JSONObject(jsonValue);
        }catch(JSONException e){
            e.printStackTrace();
        }

        if (jsonRoot == null){
            result = null;
        }else{
            // optString falls back to "" for absent keys, so result, error_msg and p are empty
            // strings rather than null when the server omits them.
            result.result = jsonRoot.optString("result");
            result.error_msg = jsonRoot.optString("error_msg");
            result.p = jsonRoot.optString("p");
            jsonValues = jsonRoot.optJSONObject("item");
            if (jsonValues!=null){
                iDO = wsDO.new ItemDO();
                iDO.bannerUrlType = jsonValues.optString("bannerUrlType");
                iDO.bannerUrl = jsonValues.optString("bannerUrl");
                iDO.mediaType = jsonValues.optString("mediaType");
                iDO.impTarck = jsonValues.optString("impTarck");
                iDO.icon = jsonValues.optString("icon");
                iDO.iconDisplay = jsonValues.optString("iconDisplay");
                iDO.iconUrl = jsonValues.optString("iconUrl");
                // optInt gives 0 when bannerType is absent or not numeric, and 0 falls through to
                // the final else branch below.
                iDO.bannerType = jsonValues.optInt("bannerType");

                // Types 4, 5 and 6 take interstitial_ad from a nested "zone" object inside the
                // item; without one it is "".
                if (iDO.bannerType == 4 || iDO.bannerType == 5 || iDO.bannerType == 6){
                    JSONObject zone = jsonValues.optJSONObject("zone");
                    iDO.interstitial_ad = zone == null ? "" : zone.optString("interstitial_ad");
                }

                // Type 6 reads its fields from a nested bannerContent object. If that object is
                // absent or not an object, an empty one takes its place, so every field becomes
                // "".
                if (iDO.bannerType == 6){
                    bannerContent = jsonValues.optJSONObject("bannerContent");
                    if (bannerContent == null) bannerContent = new JSONObject();
                    iDO.bannerImage = bannerContent.optString("background");
                    iDO.videoUrl = bannerContent.optString("video");
                    iDO.leftImage = bannerContent.optString("lBtnImg");
                    iDO.rightImage = bannerContent.optString("rBtnImg");
                    iDO.leftUrl = bannerContent.optString("lBtnUrl");
                    iDO.rightUrl = bannerContent.optString("rBtnUrl");
                    iDO.topUrl = bannerContent.optString("topUrl");
                    iDO.vTrack = bannerContent.optString("vTrack");

                    // For type 6, bannerUrl is replaced by topUrl, overriding the item-level
                    // bannerUrl read above.
                    iDO.bannerUrl = iDO.topUrl;
                } else if (iDO.bannerType == 8) {
                    // Type 8 keeps bannerContent as text; optString returns a nested object or
                    // array as its JSON string.
                    iDO.bannerFBContent = jsonValues.optString("bannerContent");
                } else if (iDO.bannerType == 9) {
                    // Type 9 maps the nested keys content and button_text to body and buttonText.
                    // A missing bannerContent yields "" for all five fields.
                    bannerContent = jsonValues.optJSONObject("bannerContent");
                    if (bannerContent == null) bannerContent = new JSONObject();
                    iDO.title = bannerContent.optString("title");
                    iDO.body = bannerContent.optString("content");
                    iDO.advertiser = bannerContent.optString("advertiser");
                    iDO.buttonText = bannerContent.optString("button_text");
                    iDO.imageURL = bannerContent.optString("image");
                } else if (iDO.bannerType == 11 || iDO.bannerType == 12) {
                    // Types 11 and 12 share one branch and fill the same two v_ fields.
                    bannerContent = jsonValues.optJSONObject("bannerContent");
                    if (bannerContent == null) bannerContent = new JSONObject();
                    iDO.v_videoUrl = bannerContent.optString("video");
                    iDO.v_imageUrl = bannerContent.optString("image");
                } else if (iDO.bannerType == 15) {
                    // Type 15 uses its own fv_ fields, so its video, image and vTrack values never
                    // overwrite those of type 6 or types 11 and 12.
                    bannerContent = jsonValues.optJSONObject("bannerContent");
                    if (bannerContent == null) bannerContent = new JSONObject();
                    iDO.fv_videoUrl = bannerContent.optString("video");
                    iDO.fv_imageUrl = bannerContent.optString("image");
                    iDO.fv_topBtnUrl = bannerContent.optString("topUrl");
                    iDO.fv_bottomBtnUrl = bannerContent.optString("bottomUrl");
                    iDO.fv_vTrack = bannerContent.optString("vTrack");

                } else {
                    // Every other type, including 0 from a missing bannerType, stores
                    // bannerContent as plain text in bannerImage.
                    iDO.bannerImage = jsonValues.optString("bannerContent");
                }


                // These tracking fields are read for every banner type, after the type-specific
                // branch.
                iDO.hasTrack = jsonValues.optString("hasTrack");
                iDO.trackUrl = jsonValues.optString("trackUrl");
                iDO.thirdPartyTrack = jsonValues.optString("thirdPartyTrack");
                iDO.thirdPartyTrackUrl = jsonValues.optString("thirdPartyTrackUrl");
                iDO.bluekaiValue = jsonValues.optString("bluekaiValue");

                iDO.clickMarco = jsonValues.optString("clickMarco");
                // hasAction is set to "0" whatever the JSON holds.
                iDO.hasAction = "0";
                // The key here is uppercase "P", unlike the root-level "p" read into result.p.
                // optString never returns null, so an absent "P" gives p "" and then bannerCode
                // "".
                iDO.p= jsonValues.optString("P");
                // bannerCode is the text of "P" before its first colon; a value of "12:34" gives
                // "12", and one without a colon gives the whole value.
                iDO.bannerCode = iDO.p.split(":", -1)[0];
                result.item = iDO;
            }
        }
        return result;
    }

    /**
     * 判斷是平板或非平板裝置（check The Device Whether is Tablet or Not）
     * @param context
     * @return
     */
    public static boolean isTabletDevice(Context context) {
        // Verifies if the Generalized Size of the device is at least LARGE to be
        // considered a Tablet
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Metrics come from the default display. A screen below LARGE returns false whatever its
        // density; a large one returns true only for the densities listed below.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        // If at least Large, checks if the Generalized Density is one of the
        // listed densities
        if (xlarge) {

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
                    metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                return true;
            }
            // After the first group, 280, 320 (XHIGH), 400, 560, 480 (XXHIGH) and 640 (XXXHIGH)
            // dpi also count. A density outside the list, such as 120 (LOW) or 420, makes even a
            // large screen return false.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_280) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_400) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_560) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                return true;
            }
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                return true;
            }
        }
        // Reached when the layout is below LARGE or when densityDpi matched none of the listed
        // constants.
        return false;
    }

    /**
     * 結fail例外資料丟至webService（send fail info to webService）
     * @param zone
     * @param adid
     * @param body
     * @param exceptionName
     */
    public void sendException(final String zone, final String adid, final String body, final String exceptionName){
        // The upload runs on an AsyncTask, so the caller returns at once. execute() passes no
        // arguments, so strings is empty and the task uses the captured final parameters instead.
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {

                HttpURLConnection conn = null;
                try {

                    // One Date feeds both patterns, so the day folder always lies inside the
                    // matching month folder.
                    SimpleDateFormat currentDate = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    String currDate = currentDate.format(date);
                    String currTime = new SimpleDateFormat("yyyy-MM").format(date);

                    UUID uid = UUID.randomUUID();

                    // Seconds since the epoch plus a random UUID keep filenames distinct, even for
                    // several reports from one zone in the same second.
                    String timestamp = System.currentTimeMillis() / 1000 + "-" + uid;

                    // Eleven %s slots join the values with "%2F", the URL-encoded slash, so the
                    // single filename parameter forms a
                    // month/day/zone/exceptionName/adid/timestamp path.
                    String filename = String.format("%s%s%s%s%s%s%s%s%s%s%s", currTime, "%2F", currDate, "%2F", zone, "%2F", exceptionName, "%2F", adid, "%2F", timestamp);
                    String targets = "https://sdk-reports.example/sdk_exception?bucket=cf-sdk-exception&filename=" + filename;

                    URL url = new URL(targets);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    // POST together with setDoOutput(true) lets getOutputStream carry body as the
                    // request payload.
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();

                    DataOutputStream stream = new DataOutputStream(out);
                    // writeBytes writes one byte per char and keeps only the low eight bits of
                    // each.
                    stream.writeBytes(body);

                    // Reading the status code completes the request. Any exception on the way,
                    // including a failed write, makes the task return null instead.
                    int responseCode = conn.getResponseCode();
                    return responseCode;
                } catch (Exception e) {
                    return null;
                } finally {
                    // The finally block disconnects on the success path and on the failure path
                    // alike.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }

            protected void onPreExecute() {
            }

            protected void onPostExecute(int responseCode) {

            }
        }.execute();

    }

    public static class webserviceConnect extends AsyncTask<String, Void, String> {
        /**
         * These z and adID values tag the exception uploads made by the catch blocks; a catch
         * block turns an empty value into "0" before use.
         */
        private String z = "0";
        private String adID = "0";
        AdManageListener mAdManageListener;
        /**
         * jsonValue is static, so each finished request of any instance overwrites the value seen
         * through the class.
         */
        public static String jsonValue;
        public Context context;
        private AsyncTask mMyTask;

        /**
         * 拿來設定context用的 （set Context）
         * @param context
         */
        public webserviceConnect(Context context) {
            // context is only stored here.
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection conn = null;
            // 目前執行到的步驟，錯誤回報時當作lineNum（current step, reported as lineNum）
            int connCheck = 0;

            // Both stay -1 unless assigned, so an error URL built before a status arrives carries
            // statusCode=-1.
            int lineNum = -1;
            int responseCode = -1;

            try {
                String requestUrl = strings[0];
                // A null or empty URL returns "" before any connection is made, and onPostExecute
                // then reports it as errorType 1.
                if (requestUrl == null || strings[0].length() < 1) {
                    return "";
                }
                URL url = new URL(strings[0]);
                connCheck = 1;
                conn = (HttpURLConnection) url.openConnection();
                connCheck = 2;

                // The connect and the read each give up after 3000 ms by throwing
                // SocketTimeoutException, which the matching catch below handles.
                int timeoutMills = 3000;
                conn.setDoInput(true);
                conn.setConnectTimeout(timeoutMills);
                conn.setReadTimeout(timeoutMills);
                connCheck = 3;
                conn.connect();
                connCheck = 4;
                responseCode = conn.getResponseCode();
                connCheck = 5;
                // 表示请求得到完整的回应，这时才可以进行接下来的工作
                // 如果是正常回应
                if ((responseCode == HttpURLConnection.HTTP_OK)) {
                    // 取得服务器回应
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader bufferedReader = new BufferedReader(isr);
                    String line;
                    // 將結果轉成字串
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine drops line terminators, so a multi-line body reaches the
                        // listener joined without newlines.
                        sb.append(line);
                    }
                } else if (responseCode >= 400 && responseCode < 500) {

                    // Only a 200 status reads a body. For 4xx and 5xx the listener gets this error
                    // URL while sb stays empty, so onPostExecute sends a second, errorType 1 URL.
                    // Other codes, such as 204 or 3xx, return "" with only that second report.
                    StringBuilder builder = new StringBuilder();

                    // errorType 4 marks a 4xx status, 5 a 5xx status, 6 a caught exception and 1
                    // an empty result. A 404 reply, for example, ends the URL with
                    // errorType=4&statusCode=404.
                    String errorUrl = builder.append(MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "4")).append("&statusCode=").append(responseCode).toString();

                    if (mAdManageListener != null) {
                        // Listener calls made inside doInBackground run on the worker thread, not
                        // the main thread.
                        mAdManageListener.getOnRequestErrorURL(errorUrl);
                    }

                } else if (responseCode >= 500) {

                    // server 500
                    String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "5") + "&statusCode=" + responseCode;

                    if (mAdManageListener != null) {
                        mAdManageListener.getOnRequestErrorURL(errorUrl);
                    }

                }

            }catch (SSLHandshakeException ssl) {
                // Each catch follows one pattern. It stores the step in lineNum and sets sb to
                // "error", or to "error1" if part of a body was already read. It builds an
                // errorType 6 URL naming the exception, turns empty z or adID into "0", turns the
                // stack trace into text and passes the URL to the listener.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "SSLHandshake";
                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                ssl.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                // SSLHandshakeException extends IOException, so this catch must stay above the
                // IOException one to be reported under its own name.
                setSendException(z, adID, message, "SSLHandshake");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (IllegalStateException ill) {

                // IllegalStateException is a RuntimeException, so it is matched here before the
                // general RuntimeException catch. It is also printed to the log.
                ill.printStackTrace();
                lineNum = connCheck;
                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "IllegalState";
                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                ill.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                setSendException(z, adID, message, "IllegalState");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (SocketTimeoutException se) {

                // SocketTimeoutException is an IOException subclass caught earlier. The trace is
                // formatted, but only the listener hears about it; no exception upload is made.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=" + "SocketTimeout";

                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                se.printStackTrace(printer);
                printer.close();

                String message = writer.toString();

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (SecurityException sc) {
                // SecurityException is unchecked and must precede the RuntimeException catch to
                // keep its own "Security" label.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "Security";
                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                sc.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                setSendException(z, adID, message, "Security");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (ProtocolException pe) {
                // ProtocolException is an IOException subclass. Like the timeout case, it goes
                // only to the listener, with no upload.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "Protocol";

                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                pe.printStackTrace(printer);
                printer.close();

                String message = writer.toString();

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (HttpRetryException he){
                // HttpRetryException is also an IOException subclass, and it is uploaded under the
                // label "HttpRetry".
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "HttpRetry";

                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                he.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                setSendException(z, adID, message, "HttpRetry");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (RuntimeException re){
                // Catches the remaining unchecked exceptions, such as an empty strings array. They
                // are reported to the listener only.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "Runtime";

                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                re.printStackTrace(printer);
                printer.close();

                String message = writer.toString();

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }

            }catch (IOException e) {
                // Handles IOExceptions not matched above, such as a MalformedURLException from new
                // URL or a failed read of the body.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "IO";

                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                e.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                setSendException(z, adID, message, "IO");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }
                // Only this block returns "end", and onPostExecute treats "end" as a silent stop.
                // The finally block still disconnects before the return takes effect.
                return "end";

            } catch (Exception ex) {
                // Catches checked exceptions that are not IOExceptions. Its "error" or "error1"
                // marker falls through to the final return.
                lineNum = connCheck;

                if(sb.length() == 0){
                    sb.append("error");
                }else{
                    sb.setLength(0);
                    sb.append("error1");
                }
                String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "6") + "&statusCode=" + responseCode + "&catch=" + sb.toString() + "&lineNum=" + lineNum +"&exception=" + "Exception";

                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                ex.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                setSendException(z, adID, message, "Exception");

                if (mAdManageListener != null) {
                    mAdManageListener.getOnRequestErrorURL(errorUrl);
                }
            } finally {
                // 断开连线
                if (conn != null) {
                    // Runs on every exit, including the early "" and "end" returns.
                    conn.disconnect();
                }
            }
            // Yields the joined body after a 200, "" after other statuses, or "error" or "error1"
            // after a catch other than IOException. onPostExecute passes those markers to
            // getJsonObj because they are neither "" nor "end".
            return  sb.toString();
        }

        protected void onPostExecute(String jsonValue) {
            // this.jsonValue resolves to the static field, so the result is shared across
            // instances.
            this.jsonValue = jsonValue;
            // An empty result gets an errorType 1 URL, "end" does nothing, and any other value
            // goes to getJsonObj. onPostExecute runs on the main thread.
            if ((jsonValue.equals("") || jsonValue == null)) {
                if(mAdManageListener!=null) {
                    String errorUrl = MessageFormat.format("https://t.adtrack.example/e?p={0}&errorType={1}", "0", "1");

                    if (mAdManageListener != null) {
                        mAdManageListener.getOnRequestErrorURL(errorUrl);
                    }
                }
            } else {
                if(jsonValue.equals("end")){
                    return;
                }
                if(mAdManageListener!=null) {
                    mAdManageListener.getJsonObj(jsonValue);
                }

            }
        }


        /**
         * 事件被註冊時，呼叫該方法
         */
        public void setOnAdManageLoaded(AdManageListener mAdManageListener) {
            // Call this before execute. doInBackground reads the field on the worker thread, and a
            // null listener drops both the error URLs and the body.
            this.mAdManageListener = mAdManageListener;
        }

        public void setZoneId(String z) {
            this.z = z;
        }

        public void setAdid(String adID) {
            this.adID = adID;
        }

        public void setSendException(String zone, String adid, String body, String exceptionName){

            // Each report creates a fresh AdManage only to reach its instance sendException, which
            // starts a further AsyncTask.
            AdManage am = new AdManage();
            am.sendException(zone, adid, body, exceptionName);
        }
    }

    /***
     * 送clickURL的服務
     *
     */
    public static class feebackURL extends AsyncTask<String, Integer, Integer> {
        /**
         * These values only tag exception uploads; without setZoneId or setAdid the reports use
         * "0".
         */
        private String z = "0";
        private String adID = "0";

        @Override
        protected Integer doInBackground(String... strings) {
            HttpURLConnection conn = null;
            try {
                // A null or empty URL returns 0 without opening a connection.
                if(strings[0] == null || strings[0].length() < 1){
                    return 0;
                }

                URL url = new URL(strings[0]);
                conn = (HttpURLConnection) url.openConnection();
                // No method is set, so HttpURLConnection sends a GET; only the status is used and
                // the body is never read.
                conn.setDoInput(true);
                // The User-Agent header is copied from the system property http.agent.
                conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                conn.connect();
                // getResponseCode sends the request and waits for the status line.
                int responseCode = conn.getResponseCode();
                return responseCode;
            } catch (IOException ioe) {
                // IOException covers failures such as a malformed URL or an unreachable host. Its
                // label "IOException" differs from webserviceConnect's "IO", so these reports land
                // in a separate folder.
                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                ioe.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                // The trace goes out through a new AdManage, in the same way as
                // webserviceConnect's reports.
                setSendException(z, adID, message, "IOException");

            } catch (Exception ex) {
                if(z.length() < 1){
                    z = "0";
                }
                if(adID.length() < 1){
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printer = new PrintWriter(writer);
                ex.printStackTrace(printer);
                printer.close();

                String message = writer.toString();
                setSendException(z, adID, message, "Exception");

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached after either catch, so a failure returns 0, just as an empty URL does.
            return 0;
        }

        protected void onPostExecute(final Integer statusCode) {
            if (statusCode == HttpURLConnection.HTTP_OK || (statusCode >= 400 && statusCode < 500)) {
            } else if(statusCode >= 500){
            }
        }

        protected void onPreExecute() {
        }

        public void setZoneId(String z) {
            this.z = z;
        }

        public void setAdid(String adID) {
            this.adID = adID;
        }

        public void setSendException(String zone, String adid, String body, String exceptionName){
            AdManage am = new AdManage();
            am.sendException(zone, adid, body, exceptionName);
        }
    }

    /**
     * 將第三方追蹤json轉成模型物件內容（parse third party track json to model）
     * @param jsonValue
     * @return third party imp and click lists
     */
    public WebServiceDO.thirdPartyItem parserThirdParty(String jsonValue){
        // Builds a report header first, then parses the "imp" and "click" arrays into string
        // lists. tItem is returned in every case. If the parse fails partway, the lists already
        // set stay; for example, a valid imp with a missing click sets only imp.
        WebServiceDO wDO = new WebServiceDO();
        WebServiceDO.thirdPartyItem tItem = wDO.new thirdPartyItem();
        JSONObject jsonRoot = null;

        String bluekaiPvalue = null;
        String additionalInfo = "";

        //Device
        String device = DeviceInfo.getDeviceName();

        if (device == null || device.length() < 0){
            device = "No Data";
        }

        //OS
        String osVersion = Build.VERSION.RELEASE;

        // Build.VERSION.RELEASE is the user-visible Android version string and goes into the OS=
        // line.
        if (osVersion == null || osVersion.length() < 0){
            osVersion = "No Data";
        }

        bluekaiPvalue = p_Value;
        // With adID and p_Value both "0", the header starts "ADID=0\nP=0\nSDK=" and ends with a
        // separator line before the stack trace.
        additionalInfo = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",adID, bluekaiPvalue, "3.3.0",device, osVersion);

        try {
            jsonRoot = new JSONObject(jsonValue);
            // getJSONArray throws JSONException when the key is missing or not an array, unlike
            // the opt calls in parserAd.
            JSONArray jsonImpArray = jsonRoot.getJSONArray("imp");
            ArrayList<String> thirdPartyImp = new ArrayList<String>();
            for (int i = 0; i <jsonImpArray.length() ; i++) {
                // Each element is taken as a string, keeping the order of the JSON array.
                thirdPartyImp.add(jsonImpArray.getString(i));
            }
            tItem.setImp(thirdPartyImp);

            JSONArray jsonClickArray = jsonRoot.getJSONArray("click");
            ArrayList<String> thirdPartyClick = new ArrayList<String>();
            for (int i = 0; i <jsonClickArray.length() ; i++) {
                thirdPartyClick.add(jsonClickArray.getString(i));
            }
            tItem.setClick(thirdPartyClick);

        } catch (JSONException e) {

            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter printer = new PrintWriter(writer);
            e.printStackTrace(printer);
            printer.close();

            String message = String.format("%s\n%s", additionalInfo,writer.toString());
            // This path uses this instance's z and adID through its own sendException, not a new
            // AdManage.
            sendException(z, adID, message, "JSONException");

        } catch (Exception e){

            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter printer = new PrintWriter(writer);
            e.printStackTrace(printer);
            printer.close();

            String message = String.format("%s\n%s", additionalInfo,writer.toString());
            // Any non-JSON exception is reported under the label "JSONException-01", with the same
            // header.
            sendException(z, adID, message, "JSONException-01");
        }

        // Never null; on failure the caller still receives an item whose lists may be unset.
        return tItem;
    }
}
