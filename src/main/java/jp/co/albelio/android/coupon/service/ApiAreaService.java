/*
 * Fetches the area list from the given URL and returns the entries parsed by ApiParser.parseArea.
 */
package jp.co.albelio.android.coupon.service;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.parser.ApiParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * エリアリスト取得を行うAPI呼び出しサービスクラス
 *
 */
public class ApiAreaService extends ApiService {

    /**
     * エリアリスト取得
     *
     * @return List<ApiAreaDto>
     * @throws Throwable
     */
    public static List<ApiAreaDto> getAreaList(String url) throws Throwable {
        // return値を初期化
        List<ApiAreaDto> aDtoList = new ArrayList<ApiAreaDto>();

        // API通信
        HttpResponse response = getApiResponse(url, "Android/HISCoupon 1.0");

        // getApiResponse already throws HttpResponseException on any non-200 status. Failures
        // therefore reach the caller as exceptions, not as the empty list set up above.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // successならパースして返す
            aDtoList = ApiParser.parseArea(response);
        }

        return (aDtoList);
    }
}
