/*
 * Saves a coupon for the shop-detail screen in a fixed order. The steps are: re-fetch the coupon
 * to get its current coupon code, register the acquisition with the server, insert a row into the
 * local "coupons" table, record it in appBean.myCoupon, then write the activity's middle and small
 * bitmaps to private files as JPEG. Each step before the local record returns its status code as
 * soon as it fails and skips the rest. Image write failures are only logged, and the result stays
 * SC_OK. onPostExecute closes the progress dialog and passes the result code and coupon to
 * showAfterSaveDialog.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.ShopDetailActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.service.ApiService;

public class CouponSaveTask extends AsyncTask<Object, Integer, Integer> {

    /**
     * The images, file names and database are read from this activity in doInBackground, and its
     * dialog callback receives the result.
     */
    private final ShopDetailActivity mShopDetailActivity;
    /**
     * プログレスバーダイアログ
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Set on the worker thread and read in onPostExecute. It is assigned before any early return,
     * so the dialog always receives the coupon.
     */
    private CouponInfoDto mCoupon = null;

    public CouponSaveTask(ShopDetailActivity nShopDetailActivity){
        mShopDetailActivity = nShopDetailActivity;
    }

    @Override
    protected void onPreExecute(){
        ShopDetailActivity lShopDetailActivity = mShopDetailActivity;
        ProgressDialog lProgressDialog =  new ProgressDialog(lShopDetailActivity);
        mProgressDialog = lProgressDialog;
        lProgressDialog.setTitle(lShopDetailActivity.getString(R.string.msg_now_downloading));
        lProgressDialog.setIndeterminate(true);
        lProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Object... params) {

        CouponInfoDto lCoupon = (CouponInfoDto)params[0];
        ShopDetailActivity lShopDetailActivity = mShopDetailActivity;
        // クーポンダイアログ
        mCoupon = lCoupon;
        // Re-fetches the coupon by id. A null result counts as a failure, and nothing has been
        // registered or stored at this point.
        CouponInfoDto lUpdatedCoupon = ApiCouponService.getCoupon(lCoupon.id);
        if(lUpdatedCoupon == null) return ApiService.SC_ERROR;

        // Only couponCode is copied from the fresh copy. All other fields keep the values the
        // caller passed in.
        lCoupon.couponCode = lUpdatedCoupon.couponCode;
        int result = ApiCouponService.registCoupon(lCoupon, ApiCouponService.REGIST_TYPE_GET);
        // Any status other than SC_OK from registration is returned unchanged, and nothing is
        // written locally.
        if( result != ApiService.SC_OK) return result;

        // DBに登録
        Bitmap middleImage = lShopDetailActivity.middleImage;
        // A file is written only when both the bitmap and its file name are non-null. For example,
        // a small image with a null name is skipped.
        String middleImageName = lShopDetailActivity.middleImageFileName;
        Bitmap smallImage = lShopDetailActivity.smallImage;
        String smallImageName = lShopDetailActivity.smallImageFileName;

        ContentValues couponContent = lCoupon.toCouponSaveValues();
        SQLiteDatabase db = lShopDetailActivity.appBean.database;
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long insertedID = db.insert("coupons", null, couponContent);
        // When this return happens, server registration has already succeeded but there is no
        // local row and no myCoupon entry.
        if (insertedID == -1) return ApiService.SC_ERROR;

        // 保存したクーポンをメモリに持つ
        lShopDetailActivity.appBean.myCoupon.put(lCoupon.couponId, String.valueOf(insertedID));
        // 画像をストレージに保存
        if(middleImage != null && middleImageName != null){
            // Quality 100 is the highest JPEG quality, so the stored file keeps as much detail as
            // JPEG allows.
            byte[] mByte = convertImage(middleImage, Bitmap.CompressFormat.JPEG, 100);
            try {
                saveImage(middleImageName, mByte);
            } catch (IOException e) {
                // An I/O failure is only logged. The save is still reported as SC_OK, and the
                // small image is still attempted.
                e.printStackTrace();
            }
        }
        if(smallImage != null && smallImageName != null){
            byte[] sByte = convertImage(smallImage, Bitmap.CompressFormat.JPEG, 100);
            try {
                saveImage(smallImageName, sByte);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ApiService.SC_OK;
    }

    @Override
    protected void onPostExecute(Integer result){
        mProgressDialog.dismiss();
        mShopDetailActivity.showAfterSaveDialog(result, mCoupon);
    }

    /**
     * Compresses the bitmap into an in-memory stream and returns its bytes, so the file is written
     * in a single call.
     */
    private byte[] convertImage(Bitmap image, Bitmap.CompressFormat format, int quality){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(format, quality, stream);
        return stream.toByteArray();
    }

    private void saveImage(String fileName, byte[] b) throws IOException{
        // MODE_PRIVATE creates the file in the app's private storage and replaces any existing
        // file with the same name.
        OutputStream stream = mShopDetailActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            stream.write(b, 0, b.length);
        } finally {
            // The finally block closes the stream even when the write throws, and the exception
            // then propagates to the caller.
            stream.close();
        }
    }

}
