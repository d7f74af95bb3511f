/*
 * Fetches the category list from the given URL and marks its first entry as the default selection.
 */
package jp.co.albelio.android.coupon.service;

import java.io.IOException;
import java.util.List;

import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.parser.ApiParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * カテゴリリスト取得を行うAPIクラス
 *
 */
public class ApiCategoryService extends ApiService {

	/**
	 * カテゴリリスト取得
	 * @return List<ApiCategoryDto>
	 */
	public static List<ApiCategoryDto> getCategoryList(String url)
		throws
			ClientProtocolException, IOException, IllegalStateException,
			XmlPullParserException, IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException
	{
		// API通信
		HttpResponse response = ApiService.getApiResponse(url,"Android/HISCoupon 1.0");

		// return値を初期化
		List<ApiCategoryDto> cDtoList = null;

		// Unlike the area list, the result stays null if this test fails. Callers must handle a
		// null list as well as exceptions from getApiResponse and the parser.
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// successならパースして返す
			cDtoList = ApiParser.parseCategory(response);
			// １つ目をデフォルト選択する
			if (!cDtoList.isEmpty()) {
				// Only the first entry is set here. Other entries keep whatever checked value the
				// parser gave them, and an empty list is returned unchanged.
				cDtoList.get(0).checked = true;
			}

		}

		return(cDtoList);
	}

}
