/*
 * Looks up coordinates for a place name or address through the Google Maps geocoding service and
 * returns them as a GeoPoint, or null on any failure. The name is URL-encoded as UTF-8 and sent
 * with the key and a JSON output request. The first Placemark's coordinates become the point.
 */
package jp.co.albelio.android.coupon.service;

import com.google.android.maps.GeoPoint;

import java.net.URLEncoder;

import jp.co.albelio.android.coupon.util.CommonUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地名から緯度経度を取得するサービスクラス
 *
 */
public class ApiGeoService extends ApiService {

    private static String CHARSET = "UTF-8";

    /**
     * 地名や住所から緯度経度を取得する.
     *
     * @param geo 地名や住所
     * @param key googleが付与したapiKey
     * @return GeoPoint 形式の 座標情報
     */
    public static GeoPoint getGeoPointByName(String geo, String key) {
        GeoPoint point = null;
        HttpResponse response = null;
        try {
            // URLEncoder.encode turns spaces into + and encodes non-ASCII characters as UTF-8
            // bytes, so names in any script fit in the q parameter.
            String encodedGeoName = URLEncoder.encode(geo, CHARSET);
            String encodeStr = "?ie=" + CHARSET;
            String keyStr = "&key=" + key;
            String formatStr = "&output=json";
            String geoNameStr = "&q=" + encodedGeoName;
            // Google 位置情報APIを呼び出す
            response = ApiService.getApiResponse("http://maps.google.com/maps/geo" + encodeStr + keyStr + formatStr + geoNameStr);

            // Non-200 responses already throw inside getApiResponse. Both paths end in the catch
            // below and give null.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception();
            }
            // レスポンスを文字列で取得する
            String rBody = EntityUtils.toString(response.getEntity());
            // JSONOBJECTに解析　：　Status.code　==200
            JSONObject jsonObject = new JSONObject(rBody);
            // The service reports its own status in the body. Any code other than "200" leaves
            // point null without an exception.
            if (jsonObject.getJSONObject("Status").getString("code").equals("200")) {
                // 　経度　：　Placemark.0.Point.coordinates.0 　緯度　：　Placemark.0.Point.coordinates.1
                JSONArray coordinates = jsonObject.getJSONArray("Placemark").getJSONObject(0).getJSONObject("Point").getJSONArray("coordinates");

                int lon = CommonUtils.StrToE6(coordinates.getString(0));
                int lat = CommonUtils.StrToE6(coordinates.getString(1));

                // The coordinates array lists longitude first, while GeoPoint takes latitude
                // first; that is why the indexes above are swapped.
                point = new GeoPoint(lat, lon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return point;
    }

}
