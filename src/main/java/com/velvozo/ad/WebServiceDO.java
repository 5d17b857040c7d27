package com.velvozo.ad;

import java.util.ArrayList;

/**
 * Model of the ad server's answers, filled by AdManage.parserAd and AdManage.parserThirdParty.
 */
public class WebServiceDO {

    public class ResultDO {
        public String result;
        public String error_msg;
        public String p;
        public ItemDO item;
    }

    public class ItemDO {
        public String bannerUrlType;
        public String bannerUrl;
        public String mediaType;
        public String impTarck;
        public String icon;
        public String iconDisplay;
        public String iconUrl;
        public int bannerType;
        public String interstitial_ad;

        // bannerContent of type 6 (video) and of every type that keeps it as the image
        public String bannerImage;
        public String videoUrl;
        public String leftImage;
        public String rightImage;
        public String leftUrl;
        public String rightUrl;
        public String topUrl;
        public String vTrack;

        // type 8
        public String bannerFBContent;

        // type 9
        public String title;
        public String body;
        public String advertiser;
        public String buttonText;
        public String imageURL;

        // types 11 and 12
        public String v_videoUrl;
        public String v_imageUrl;

        // type 15
        public String fv_videoUrl;
        public String fv_imageUrl;
        public String fv_topBtnUrl;
        public String fv_bottomBtnUrl;
        public String fv_vTrack;

        public String hasTrack;
        public String trackUrl;
        public String thirdPartyTrack;
        public String thirdPartyTrackUrl;
        public String bluekaiValue;
        public String clickMarco;
        public String hasAction;
        public String p;
        public String bannerCode;
    }

    /**
     * Third-party impression and click URLs. Both lists start empty: the views iterate them
     * without a null check, also when parserThirdParty could not read the list.
     */
    public class thirdPartyItem {
        private ArrayList<String> imp = new ArrayList<String>();
        private ArrayList<String> click = new ArrayList<String>();

        public ArrayList<String> getImp() {
            return imp;
        }

        public void setImp(ArrayList<String> imp) {
            this.imp = imp;
        }

        public ArrayList<String> getClick() {
            return click;
        }

        public void setClick(ArrayList<String> click) {
            this.click = click;
        }
    }
}
