/*
 * Groups the SDK's callback interfaces as five nested members of Listener, so a caller implements
 * only the one it needs. Every nested method is void and takes no arguments except the two on
 * AdManageListener, which receive a String.
 */
package com.velvozo.ad;

/**
 * The SDK's callbacks, one interface per caller.
 */
public interface Listener {

    /**
     * Results of AdManage.webserviceConnect: the response body, or an error-tracking URL.
     */
    interface AdManageListener {
        void getJsonObj(String jsonObj);

        void getOnRequestErrorURL(String url);
    }

    interface AdViewListener {
        void OnAdViewLoadSuccess();

        void OnAdViewLoadFail();

        void OnAdViewClickToAd();
    }

    interface AdMaglevListener {
        void onSuccessToAdMaglev();

        void onFailToAdMaglev();

        void onClickToAdMaglev();

        void onCloseToAdMaglev();
    }

    /**
     * Interstitial results include a close callback, which AdInnerInterstitalViewListener lacks.
     */
    interface AdInterstitialListener {
        void onSuccessToFullAd();

        void onFailToFullAd();

        void onClickToFullAd();

        void onCloseFullAd();
    }

    interface AdInnerInterstitalViewListener {
        void onSuccessToInnerFullAd();

        void onFailToInnerFullAd();

        void onClickToInnerFullAd();
    }
}
