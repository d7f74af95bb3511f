/*
 * Loads a coupon's small image for a popup dialog. onPreExecute hides the image view and shows the
 * progress bar while ImageService.getSmallImage runs. onPostExecute then shows the downloaded
 * bitmap, or the noImage bitmap supplied by the caller if none came back, hides the progress bar
 * and shows the image view again.
 */
package jp.co.albelio.android.coupon.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ImageService;

/**
 * ポップアップ画面_ポップアップ画面表示
 */
public class DialogImageDwonloadTask extends AsyncTask<CouponInfoDto, Integer, Bitmap> {
	/**
	 * Package-private fields set once in the constructor. All of them are touched only from the
	 * UI-thread callbacks.
	 */
	ImageView vSmallImage;
	ProgressBar progress;
	Bitmap noImage;

    public DialogImageDwonloadTask(ImageView vSmallImage, ProgressBar progress,
          Bitmap noImage) {
    	this.vSmallImage = vSmallImage;
    	this.progress = progress;
    	this.noImage = noImage;
    }

	@Override
    protected void onPreExecute() {
		// 画像非表示
		vSmallImage.setVisibility(View.GONE);
		// プログレス表示
		progress.setVisibility(View.VISIBLE);
    }

	@Override
    protected Bitmap doInBackground(CouponInfoDto... arg) {
		CouponInfoDto coupon = arg[0];
    	return ImageService.getSmallImage(coupon);
    }

	@Override
    protected void onPostExecute(Bitmap smallImage) {
		// 画像がない場合はno_image
		if(smallImage != null) {
			vSmallImage.setImageBitmap(smallImage);
		} else {
			// A null bitmap from the image service falls back to the placeholder, so the view
			// never stays blank.
			vSmallImage.setImageBitmap(noImage);
		}
		// プログレス非表示
		progress.setVisibility(View.GONE);
		// 画像表示
		vSmallImage.setVisibility(View.VISIBLE);
    }
}
