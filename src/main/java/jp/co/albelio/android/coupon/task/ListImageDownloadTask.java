/*
 * Loads a coupon's thumbnail into a list-row ImageView, hiding the view and showing a progress bar
 * during the download. The view's tag is recorded when the task is constructed. The bitmap is
 * applied only if the view still carries that same tag when the download ends, so a row whose view
 * now shows another coupon is not overwritten. A null thumbnail is replaced by the no_image_s
 * drawable.
 */
package jp.co.albelio.android.coupon.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ImageService;

/**
 * クーポン一覧画面_サムネイル画像API呼出し
 */
public class ListImageDownloadTask extends AsyncTask<CouponInfoDto, Integer, Bitmap> {
    private String tag = null;
    private ImageView imageView = null;
    private ProgressBar progressBar = null;

    public ListImageDownloadTask(ImageView view, ProgressBar progressBar) {
        imageView = view;
        this.progressBar = progressBar;
        // The ImageView must already have a non-null tag, because getTag().toString() is called
        // here and again in onPostExecute.
        tag = imageView.getTag().toString();
    }

    @Override
    protected void onPreExecute() {
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Bitmap doInBackground(CouponInfoDto... params) {
        CouponInfoDto coupon = params[0];
        return ImageService.getSmallImage(coupon);
    }

    @Override
    protected void onPostExecute(Bitmap thumbnail) {

        // タグが一致した時のみ画像を表示
        if(tag.equals(imageView.getTag().toString())){

            // Reached only when the tags still match. A missing thumbnail is replaced by the
            // bundled placeholder, decoded on each such call.
            if(thumbnail == null){
                Resources res = imageView.getContext().getResources();
                thumbnail = BitmapFactory.decodeResource(res, R.drawable.no_image_s);
            }
            imageView.setImageBitmap(thumbnail);

            imageView.setVisibility(View.VISIBLE);
            imageView.requestLayout();
            // The progress bar is hidden only in this matching branch.
            progressBar.setVisibility(View.GONE);
        }
    }
}
