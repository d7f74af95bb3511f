package jp.co.albelio.android.coupon.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.util.ImageCacheMap;
import jp.co.albelio.android.coupon.util.StringUtils;

/**
 * クーポン・店舗画像の取得・削除を行うサービスクラス
 *
 */
public class ImageService {

    /**
     * These caches are shared by every caller of the static methods. Thumbnails and middle images
     * are held apart, so the same key can exist in both.
     */
    public static ImageCacheMap smallImages = new ImageCacheMap(30);
    public static ImageCacheMap middleImages = new ImageCacheMap(2);

    /**
     * 小画像取得(メモリ非利用)
     *
     * @param couponInfo
     * @return Bitmap 画像
     */
    public static Bitmap getSmallImage(CouponInfoDto couponInfo) {
        Bitmap image = null;

        // 小画像が設定されている場合のみ
        if (!StringUtils.isEmpty(couponInfo.couponImageThumb) || !StringUtils.isEmpty(couponInfo.shopImageThumb)) {

            // クーポン画像がなければ店舗画像を
            String path = StringUtils.isEmpty(couponInfo.couponImageThumb) ? couponInfo.shopImageThumb : couponInfo.couponImageThumb;
            // The id prefix keeps two DTOs that share one image path apart in the cache.
            String fileName = couponInfo.id + "_" + StringUtils.pathToFilename(path);

            try {
                // The bitmap is cached right after the download, so getSmallImageCache can return
                // it later without a network call.
                image = getImageBitmap(path);
                smallImages.put(fileName, image);

            } catch (IOException e) {
                // Clearing the coupon thumbnail makes later calls on this DTO fall back to
                // shopImageThumb. If that field is also empty, the guard above skips the download
                // entirely.
                couponInfo.couponImageThumb = null;
                e.printStackTrace();
            }
        }

        return image;
    }

    /**
     * 小画像取得　(メモリ使用)
     *
     * @param couponInfo
     * @return
     */
    public static Bitmap getSmallImageCache(CouponInfoDto couponInfo) {
        Bitmap image = null;

        // 小画像が設定されている場合のみ
        if (!StringUtils.isEmpty(couponInfo.couponImageThumb) || !StringUtils.isEmpty(couponInfo.shopImageThumb)) {
            // The key is rebuilt exactly as getSmallImage builds it. A miss returns null and never
            // starts a download.
            String fileName = couponInfo.id + "_" + getSmallImageFileName(couponInfo);

            // mapにあれば取得
            if (smallImages.containsKey(fileName)) {
                image = smallImages.get(fileName);
            }
        }

        return image;
    }

    /**
     * 小画像取得 (ファイル使用)
     *
     * @param ctx
     * @param couponInfo
     * @return Bitmap
     */
    public static Bitmap getSmallImageFile(Context ctx, CouponInfoDto couponInfo) {
        Bitmap image = null;
        // 小画像が設定されている場合のみ
        if (!StringUtils.isEmpty(couponInfo.couponImageThumb) || !StringUtils.isEmpty(couponInfo.shopImageThumb)) {
            // クーポン画像がなければ店舗画像を
            String fileName = StringUtils.isEmpty(couponInfo.couponImageThumb) ? couponInfo.shopImageThumb : couponInfo.couponImageThumb;
            // The raw field value, not its pathToFilename form, is appended to the files
            // directory. These are the same names deleteSmallImage removes.
            String path = ctx.getFilesDir().getPath() + "/" + fileName;
            // decodeFile returns null both when the file is missing and when it cannot be decoded,
            // so a null result does not tell these cases apart.
            image = BitmapFactory.decodeFile(path);
        }
        return image;
    }

    /**
     * 小画像のファイル名を取得
     *
     * @param couponInfo
     * @return String ファイル名
     */
    public static String getSmallImageFileName(CouponInfoDto couponInfo) {
        // This choice must stay in step with the path choice in getSmallImage; otherwise cache
        // keys differ and every lookup misses.
        String path = StringUtils.isEmpty(couponInfo.couponImageThumb) ? couponInfo.shopImageThumb : couponInfo.couponImageThumb;
        return StringUtils.pathToFilename(path);
    }

    /**
     * 中画像取得(メモリ非利用)
     *
     * @param couponInfo クーポン・店舗情報
     * @return 中画像
     */
    public static Bitmap getMiddleImage(CouponInfoDto couponInfo) {
        Bitmap image = null;

        // 中画像が設定されている場合のみ
        if (!StringUtils.isEmpty(couponInfo.couponImageMiddle) || !StringUtils.isEmpty(couponInfo.shopImageMiddle)) {
            // クーポン画像がなければ店舗画像を
            String path = StringUtils.isEmpty(couponInfo.couponImageMiddle) ? couponInfo.shopImageMiddle : couponInfo.couponImageMiddle;
            String fileName = couponInfo.id + "_" + StringUtils.pathToFilename(path);

            try {
                // 中画像取得
                image = getImageBitmap(path);
                middleImages.put(fileName, image);

            } catch (IOException e) {
                // Unlike the thumbnail case, a failed middle download leaves the DTO fields
                // unchanged, so the next call tries the same URL again.
                e.printStackTrace();
            }
        }

        return image;
    }

    /**
     * 中画像取得　(メモリ使用)
     *
     * @param couponInfo クーポン・店舗情報
     * @return 中画像
     */
    public static Bitmap getMiddleImageCache(CouponInfoDto couponInfo) {
        Bitmap image = null;
        // 中画像が設定されている場合のみ
        if (!StringUtils.isEmpty(couponInfo.couponImageMiddle) || !StringUtils.isEmpty(couponInfo.shopImageMiddle)) {
            // Uses the same key scheme as getMiddleImage, so only its earlier downloads can be
            // found here.
            String fileName = couponInfo.id + "_" + getMiddleImageFileName(couponInfo);

            if (middleImages.containsKey(fileName)) {
                image = middleImages.get(fileName);
            }
        }
        return image;
    }

    /**
     * 中画像取得 (ファイル使用)
     *
     * @param ctx
     * @param couponInfo クーポン・店舗情報
     * @return 中画像
     */
    public static Bitmap getMiddleImageFile(Context ctx, CouponInfoDto couponInfo) {
        Bitmap image = null;
        // 中画像が設定されている場合のみ
        if (!StringUtils.isEmpty(couponInfo.couponImageMiddle) || !StringUtils.isEmpty(couponInfo.shopImageMiddle)) {
            // クーポン画像がなければ店舗画像を
            String fileName = StringUtils.isEmpty(couponInfo.couponImageMiddle) ? couponInfo.shopImageMiddle : couponInfo.couponImageMiddle;
            // Follows the same raw-name rule as getSmallImageFile, matching the names
            // deleteMiddleImage removes.
            String path = ctx.getFilesDir().getPath() + "/" + fileName;

            image = BitmapFactory.decodeFile(path);
        }

        return image;
    }

    /**
     * 中画像のファイル名を取得
     *
     * @param couponInfo
     * @return String ファイル名
     */
    public static String getMiddleImageFileName(CouponInfoDto couponInfo) {
        String path = StringUtils.isEmpty(couponInfo.couponImageMiddle) ? couponInfo.shopImageMiddle : couponInfo.couponImageMiddle;
        return StringUtils.pathToFilename(path);
    }

    /**
     * URLから画像を取得.
     *
     * @param urlString
     * @return Bitmap Bitmap画像
     * @throws IOException
     */
    private static Bitmap getImageBitmap(String urlString) throws IOException {
        Bitmap image = null;
        URL imageUrl = new URL(urlString);
        // openStream performs the request. The finally block closes the stream even if decoding
        // throws. decodeStream returns null rather than throwing for data it cannot decode, so the
        // network getters can return null without an exception.
        InputStream in = imageUrl.openStream();
        try {
            image = BitmapFactory.decodeStream(in); // 画像取得
        } finally {
            in.close();
        }
        return image;
    }

    /**
     * クーポン画像ファイルを削除
     *
     * @param ctx
     * @param couponInfo
     * @return boolean
     */
    public static boolean deleteCouponImageSet(Context ctx, CouponInfoDto couponInfo) {
        // Both sets are deleted, also when no small file was saved (as after the coupon_id link).
        return deleteSmallImage(ctx, couponInfo) & deleteMiddleImage(ctx, couponInfo);
    }

    /**
     * クーポン小画像ファイルを削除
     *
     * @param ctx
     * @param couponInfo
     * @return boolean
     */
    private static boolean deleteSmallImage(Context ctx, CouponInfoDto couponInfo) {
        // Both the coupon and the shop thumbnail are tried, since either may have been saved. The
        // result is true when at least one file was removed.
        boolean result = false;
        if (StringUtils.isNotEmpty(couponInfo.couponImageThumb) && ctx.deleteFile(couponInfo.couponImageThumb)) {
            result = true;
        }

        if (StringUtils.isNotEmpty(couponInfo.shopImageThumb) && ctx.deleteFile(couponInfo.shopImageThumb)) {
            result = true;
        }

        return result;
    }

    /**
     * クーポン中画像ファイルを削除
     *
     * @param ctx
     * @param couponInfo
     * @return boolean
     */
    private static boolean deleteMiddleImage(Context ctx, CouponInfoDto couponInfo) {
        // As with thumbnails, the result is true when at least one middle file was deleted, and
        // false when both fields are empty or no file existed.
        boolean result = false;
        if (StringUtils.isNotEmpty(couponInfo.couponImageMiddle) && ctx.deleteFile(couponInfo.couponImageMiddle)) {
            result = true;
        }

        if (StringUtils.isNotEmpty(couponInfo.shopImageMiddle) && ctx.deleteFile(couponInfo.shopImageMiddle)) {
            result = true;
        }

        return result;
    }
}
