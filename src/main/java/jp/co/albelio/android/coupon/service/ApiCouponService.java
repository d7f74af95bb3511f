/*
 * Calls the coupon API to fetch coupon lists or a single shop's coupon, to register or release a
 * coupon, and to send a shop-detail log. The status-returning calls build a query URL with shop
 * and coupon parameters and pass it to execute, which reads the response body as an integer. Any
 * throwable in those calls becomes SC_ERROR. List fetches pass through resetCouponTime, which
 * fills local start and expiry dates on each DTO. getCoupon skips that step, so its single result
 * keeps the dates the parser set. Every request goes through ApiService.getApiResponse, which
 * appends the lang parameter and throws on a non-200 status.
 */
package jp.co.albelio.android.coupon.service;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.parser.ApiParser;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.LogUtil;
import jp.co.albelio.android.coupon.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クーポンリスト・クーポンの登録・解除・クーポン詳細表示をする為のAPI呼び出しサービスクラス
 *
 */
public class ApiCouponService extends ApiService{

    /**
     * Any type other than REGIST_TYPE_RELEASE, this one included, sends a plain registration with
     * no release parameter.
     */
    public static int REGIST_TYPE_GET = 1;
    public static int REGIST_TYPE_RELEASE = 2;

    /**
     * クーポンリスト取得
     *
     * @return List<CouponInfoDto>
     */
    public static List<CouponInfoDto> getCouponList(String url) throws ClientProtocolException, IOException,
            IllegalStateException, XmlPullParserException, IllegalArgumentException, IllegalAccessException,
            SecurityException, NoSuchFieldException {
        // return値を初期化
        List<CouponInfoDto> cDtoList = null;

        // API通信
        HttpResponse response = ApiService.getApiResponse(url, "Android/HISCoupon 1.0");

        // getApiResponse has thrown on a non-200 status. On success, local start and expiry dates
        // are recomputed before the list is returned.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // successならパースして返す
            cDtoList =resetCouponTime(ApiParser.parseCoupon(response));
        }

        return (cDtoList);
    }

    /**
     * APIを実行し、1つの整数ステータス値を返却する.
     *
     * @param url API URL
     * @return APIステータス値
     * @throws Throwable 例外
     */
    public static int execute(String url) throws Throwable {
        // 返却値(初期値はSC_ERROR)
        int status = SC_ERROR;

        // API通信
        HttpResponse response = getApiResponse(url, "Android/HISCoupon 1.0");

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // レスポンス本文を整数として解釈
            byte[] bArray = EntityUtils.toByteArray(response.getEntity());
            // new String decodes with the platform default charset. Integer.parseInt accepts only
            // an optional sign and digits, so a body "0" yields 0, while whitespace or text around
            // the number throws NumberFormatException to the caller.
            String rStatus = new String(bArray);
            status = Integer.parseInt(rStatus);
        }

        return status;
    }

    /**
     * クーポンの登録・解除をする。
     *
     * @param nCouponInfo 店舗情報・クーポン情報DTO
     * @param nRegistType 登録種別
     * @return APIステータス値
     */
    public static int registCoupon(CouponInfoDto nCouponInfo, int nRegistType) {
        // 返却値(初期値はSC_ERROR)
        int status = SC_ERROR;

        // Example: shop id 5 and coupon id 7 give "<regist url>?shop=5&coupon=7". getApiResponse
        // then appends "&lang=<code>" because the URL already holds a question mark.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ApplicationConfig.getCouponRegistUrl());
        urlBuilder.append("?");
        // 店舗ID
        urlBuilder.append(PRM_SHOP + "=" + nCouponInfo.id);
        // クーポンID
        urlBuilder.append("&" + PRM_COUPON + "=" + nCouponInfo.couponId);
        // Release adds one more parameter, so the example becomes "...&coupon=7&release=1" before
        // lang is appended.
        if (nRegistType == REGIST_TYPE_RELEASE) {
            // 登録解除
            urlBuilder.append("&release=1");
        }

        // API実行
        try {
            status = execute(urlBuilder.toString());

        } catch (Throwable e) {
            // Network errors, HTTP errors and a non-numeric body all end here, so callers see
            // SC_ERROR and never an exception.
            status = SC_ERROR;
        }

        return status;
    }

    /**クーポン取得
     * @param shopId 店舗Id
     *
     */
    public static CouponInfoDto getCoupon(String shopId) {
        // Uri.Builder percent-encodes the shop ID. The lang parameter is still added later by
        // getApiResponse.
        String query = Uri.parse(ApplicationConfig.getCouponApiUrl())//
                .buildUpon()//
                .appendQueryParameter("shopid", shopId)//
                .build()//
                .toString();

        try {
            HttpResponse response = ApiService.getApiResponse(query, "Android/HISCoupon 1.0");
            // getApiResponse has checked the HTTP status; the body goes to the parser.
            List<CouponInfoDto> couponList = ApiParser.parseCoupon(response);
            // 1件だけ取得できた場合のみ返す
            if (couponList == null || couponList.size() != 1) {
                // Zero coupons and several coupons are both treated as a failure and return null.
                return null;
            }
            return couponList.get(0);
        } catch (Exception e) {
            // Any exception, including a non-200 status thrown by getApiResponse, is logged, and
            // the method falls through to return null.
            LogUtil.e(e);
        }
        return null;
    }

    /**
     * 店舗詳細表示のログを送信する。
     *
     * @param nCouponInfo 店舗情報・クーポン情報DTO
     * @return APIステータス値
     */
    public static int logShopDetail(CouponInfoDto nCouponInfo) {
        // 返却値(初期値はSC_ERROR)
        int status = SC_ERROR;

        // Uses the same URL shape as registCoupon, without a release option, and sends it to the
        // shop log endpoint.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ApplicationConfig.getShopLogApiUrl());
        urlBuilder.append("?");
        // 店舗ID
        urlBuilder.append(PRM_SHOP + "=" + nCouponInfo.id);
        // クーポンID
        urlBuilder.append("&" + PRM_COUPON + "=" + nCouponInfo.couponId);

        // API実行
        try {
            status = execute(urlBuilder.toString());

        } catch (Throwable e) {
            status = SC_ERROR;
        }

        return status;
    }

    /**
     * Works in place on the parsed DTOs and returns the same list object.
     */
    private static List<CouponInfoDto> resetCouponTime(List<CouponInfoDto> couponList){
        for (CouponInfoDto bean : couponList) {
            // Each local date is derived from a relative time plus receivedTime through
            // CouponUtils.getCalculatedDate. A null or empty relative time leaves the matching
            // local date as the parser set it.
            if(StringUtils.isNotEmpty(bean.couponRemainTime)){
                bean.localExpireDate = CouponUtils.getCalculatedDate(bean.couponRemainTime,bean.receivedTime);
            }
            if(StringUtils.isNotEmpty(bean.couponPrepareTime)){
                bean.localStartDate = CouponUtils.getCalculatedDate(bean.couponPrepareTime,bean.receivedTime);
            }
        }

        return couponList;
    }


}
