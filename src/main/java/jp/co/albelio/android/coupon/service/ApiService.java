package jp.co.albelio.android.coupon.service;

import java.io.IOException;

import jp.co.albelio.android.coupon.util.LocaleUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * APIPROXY呼び出しに関する共通処理を行う抽象クラス
 *
 */
public abstract class ApiService {

    /** ApiStatus：正常.*/
    public static final int SC_OK = 0;
    /** ApiStatus：データなし.*/
    public static final int SC_EMPTY = -1;
    /** ApiStatus：エラー.*/
    public static final int SC_ERROR = -2;

    /** パラメータ名：店舗ID.*/
    public static final String PRM_SHOP = "shop";
    /** パラメータ名：クーポンID.*/
    public static final String PRM_COUPON = "coupon";

    /** 接続のタイムアウト時間. */
    private static int connectionTimeout = 5000;

    /** データ取得のタイムアウト時間. */
    private static int soTimeout = 5000;

    /**
     * サーバからレスポンスを取得.
     *
     * @param url アクセス先URL
     * @param pUserAgent User-Agent(nullの場合は設定しない)
     * @return アクセスしたURLからのレスポンス
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     */
    protected static HttpResponse getApiResponse(String url, String pUserAgent) throws ClientProtocolException, IOException {
        // HttpClientを作成
        HttpClient httpClient = new DefaultHttpClient();// Httpリクエストを構築
        // Connect and read each time out after 5000 ms, so a stalled server fails a call within
        // about 5 s per phase.
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        // With null, the client keeps its default User-Agent.
        if (pUserAgent != null) {
            params.setParameter(CoreProtocolPNames.USER_AGENT, pUserAgent);
        }
        // ロケールコードを付与
        String tmpUrl = addLocaleParam(url);
        // URLを付与する
        HttpUriRequest httpGet = new HttpGet(tmpUrl);
        // Http実行
        // A new client is created for each call. The response body is left for the caller to read.
        HttpResponse response = httpClient.execute(httpGet);
        // An error status is a failed call too, so the download tasks show the connection message.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), url);
        }

        return response;
    }

    /**
     * サーバからレスポンスを取得.
     *
     * @param url アクセス先URL
     * @return アクセスしたURLからのレスポンス
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     */
    protected static HttpResponse getApiResponse(String url) throws ClientProtocolException, IOException {
        return getApiResponse(url, null);
    }

    /**
     * URLに言語パラメータを付与する.
     *
     * @param url アクセス先URL
     * @return 言語パラメータ付きURL
     */
    private static String addLocaleParam(String url) {
        String tmpUrl = url;
        String sep = "";

        // Examples: "a" becomes "a?lang=xx", "a?x=1" becomes "a?x=1&lang=xx", and "a?x=1&" becomes
        // "a?x=1&lang=xx".
        if (url.indexOf("?") == -1) {
            sep = "?";
        } else if (!url.endsWith("&")) {
            sep = "&";
        }
        tmpUrl += sep + "lang=" + LocaleUtil.getApiLocaleCode();

        return tmpUrl;
    }
}
