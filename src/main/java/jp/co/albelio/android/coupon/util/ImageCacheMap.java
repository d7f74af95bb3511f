/*
 * A bounded bitmap map. Once an insertion pushes it past the constructor's limit, it drops the
 * earliest-inserted entry, since the default constructor keeps insertion order.
 */
package jp.co.albelio.android.coupon.util;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCacheMap extends LinkedHashMap<String, Bitmap> {
	private static final long serialVersionUID = 1L;
	private int limit;

	public ImageCacheMap(int nLimit) {
		super();
		limit = nLimit;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
		return size() > limit;
	}
}
