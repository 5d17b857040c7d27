/*
 * Tests AdManage.parserAd and parserThirdParty directly on JSON strings, with no server or views.
 * The item helper wraps a chosen bannerType, bannerContent and extra item fields in a result "1"
 * response and returns the parsed ItemDO, so each case varies only those parts. The cases cover
 * how bannerContent is read for each type, items with missing fields, bodies that cannot be parsed
 * or carry result "0", and third-party impression and click lists.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The parsing rules the four ad views rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManageTest {

    /**
     * Fixed fields are bannerUrl, hasAction "1" and P "12:34". extra is spliced before
     * bannerContent, so it must end with a comma or be empty. content is raw JSON: an object or a
     * quoted string.
     */
    private static WebServiceDO.ItemDO item(int type, String content, String extra) {
        String json = "{\"result\":\"1\",\"p\":\"5:9\",\"item\":{\"bannerType\":" + type
                + ",\"bannerUrl\":\"https://x/click\",\"hasAction\":\"1\",\"P\":\"12:34\"," + extra
                + "\"bannerContent\":" + content + "}}";
        // .item throws if parserAd returns null.
        return AdManage.parserAd(json).item;
    }

    @Test
    public void parserAdReadsBannerContentPerType() {
        // Type 6 with zone.interstitial_ad "1" and every video field set.
        WebServiceDO.ItemDO video = item(6, "{\"background\":\"bg.png\",\"video\":\"v.mp4\",\"lBtnImg\":\"l.png\","
                + "\"rBtnImg\":\"r.png\",\"lBtnUrl\":\"https://x/l\",\"rBtnUrl\":\"https://x/r\","
                + "\"topUrl\":\"https://x/top\",\"vTrack\":\"https://x/vt\"}", "\"zone\":{\"interstitial_ad\":\"1\"},");
        assertEquals(Arrays.asList("bg.png", "v.mp4", "l.png", "r.png", "https://x/l", "https://x/r", "https://x/vt", "1"),
                Arrays.asList(video.bannerImage, video.videoUrl, video.leftImage, video.rightImage,
                        video.leftUrl, video.rightUrl, video.vTrack, video.interstitial_ad));
        // type 6 opens topUrl, not bannerUrl
        assertEquals("https://x/top", video.bannerUrl);
        // bannerCode is the part of P before the colon: "12:34" gives "12".
        assertEquals("12", video.bannerCode);
        // hasAction is sent as "1" but is read as "0" for type 6.
        assertEquals("0", video.hasAction);

        // For type 8, bannerContent is a JSON string holding escaped JSON; the field gets the
        // unescaped text {"a":1}.
        assertEquals("{\"a\":1}", item(8, "\"{\\\"a\\\":1}\"", "").bannerFBContent);

        WebServiceDO.ItemDO nativeAd = item(9, "{\"title\":\"T\",\"content\":\"C\",\"advertiser\":\"A\","
                + "\"button_text\":\"B\",\"image\":\"i.png\"}", "");
        assertEquals(Arrays.asList("T", "C", "A", "B", "i.png"), Arrays.asList(nativeAd.title, nativeAd.body,
                nativeAd.advertiser, nativeAd.buttonText, nativeAd.imageURL));

        // Type 11 fills the v_ fields from its video and image.
        WebServiceDO.ItemDO inline = item(11, "{\"video\":\"v.mp4\",\"image\":\"i.png\"}", "");
        assertEquals(Arrays.asList("v.mp4", "i.png"), Arrays.asList(inline.v_videoUrl, inline.v_imageUrl));

        // Type 15 fills the fv_ fields, with topUrl and bottomUrl as the button links.
        WebServiceDO.ItemDO full = item(15, "{\"video\":\"v.mp4\",\"image\":\"i.png\",\"topUrl\":\"t\","
                + "\"bottomUrl\":\"b\",\"vTrack\":\"vt\"}", "");
        assertEquals(Arrays.asList("v.mp4", "i.png", "t", "b", "vt"), Arrays.asList(full.fv_videoUrl,
                full.fv_imageUrl, full.fv_topBtnUrl, full.fv_bottomBtnUrl, full.fv_vTrack));

        // every other type keeps bannerContent as the image, and its own bannerUrl
        WebServiceDO.ItemDO banner = item(1, "\"https://x/banner.png\"", "");
        assertEquals("https://x/banner.png", banner.bannerImage);
        assertEquals("https://x/click", banner.bannerUrl);
    }

    @Test
    public void parserAdReadsAnItemWithoutZoneBannerContentOrColonInP() {
        // A P without a colon gives the whole value as bannerCode, for each of the types with
        // their own content parsing.
        for (int type : new int[] { 6, 9, 11, 15 }) {
            WebServiceDO.ItemDO item = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":" + type
                    + ",\"P\":\"12\"}}").item;
            assertEquals("12", item.bannerCode);
        }
        // With no zone, bannerContent or P, these fields become empty strings, not null.
        WebServiceDO.ItemDO video = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":6}}").item;
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(video.interstitial_ad, video.bannerImage, video.bannerCode));
    }

    @Test
    public void parserAdGivesNullForABodyItCannotParseAndNoItemForResultZero() {
        // A non-JSON body returns null rather than throwing.
        assertNull(AdManage.parserAd("error"));

        WebServiceDO.ResultDO none = AdManage.parserAd("{\"result\":\"0\",\"error_msg\":\"no ad\",\"p\":\"\"}");
        assertEquals("0", none.result);
        assertEquals("no ad", none.error_msg);
        // A result "0" response carries no item.
        assertNull(none.item);
    }

    @Test
    public void parserThirdPartyListsImpAndClickAndStopsAtAMissingList() {
        // parserThirdParty is an instance method, unlike parserAd.
        AdManage manage = new AdManage();
        WebServiceDO.thirdPartyItem both = manage.parserThirdParty("{\"imp\":[\"https://a/i1\",\"\"],\"click\":[\"https://a/c\"]}");
        // Empty entries in the list are kept as they are.
        assertEquals(Arrays.asList("https://a/i1", ""), both.getImp());
        assertEquals(Arrays.asList("https://a/c"), both.getClick());

        WebServiceDO.thirdPartyItem impOnly = manage.parserThirdParty("{\"imp\":[\"https://a/i\"]}");
        assertEquals(Arrays.asList("https://a/i"), impOnly.getImp());
        // A missing click list gives an empty list, not null.
        assertTrue(impOnly.getClick().isEmpty());
    }
}
