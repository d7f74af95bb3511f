/*
 * Supplies shop-detail gallery cells, one per GalleryItem in the list given to the constructor.
 * Each cell is a recycled or newly inflated shop_detail_gallery_item whose ImageView Picasso loads
 * from the item's URL and whose TextView shows the caption.
 */
package jp.co.albelio.android.coupon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.co.albelio.android.coupon.R;

public class ShopDetailGalleryAdapter extends BaseAdapter{

	/**
	 * コンテキスト．
	 */
	private final Context context;
	
	/**
	 * インフレータ．
	 */
	private final LayoutInflater inflater;
	
	/**
	 * Adapterが保持するデータの集合．
	 */
	private final ArrayList<GalleryItem> itemList;
	
	/**
	 * Mutable pair of an image URL and its caption; getView reads both on every bind.
	 */
	public static class GalleryItem {
		public String url;
		public String caption;
		public GalleryItem(String url, String caption) {
			this.url = url;
			this.caption = caption;
		}
	}
	
	/**
	 * コンストラクタ．
	 * 
	 * @param context Context
	 * @param itemList ArrayList&lt;GalleryItem&gt;
	 */
	public ShopDetailGalleryAdapter(Context context, ArrayList<GalleryItem> itemList) {
		super();
		
		this.context = context;
		this.itemList = itemList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// 格納データ数を返す
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// positionで指定されたIndexのアイテムを返す。
		return itemList.get(position);
	}

	/**
	 * The position itself is the id, so ids follow positions and change if the list is reordered.
	 */
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is kept, so both child views are looked up on every call. Picasso loads into
		// the ImageView asynchronously, and a new request for a reused ImageView replaces the
		// earlier one.
		View view = convertView;
		
		// ビューがNULLの場合
		if(view == null){
			// レイアウトをインフレータから生成する
			view = inflater.inflate(R.layout.shop_detail_gallery_item, null);
		}
		
		//ImageViewをビューから取得
		ImageView imageView = (ImageView) view.findViewById(R.id.ImageView);

		//CaptionTextViewをビューから取得
		TextView captionTextView = (TextView) view.findViewById(R.id.CaptionTextView);

		//詳細データに表示するアイテムの組(画像URLとそのキャプション)
		GalleryItem item = (GalleryItem) getItem(position);
		
		//Picasso で画像をimageViewにロードする.
		Picasso.with(context).load(item.url).into(imageView);
		
		//CaptionTextViewに値をセットしていく
		captionTextView.setText(item.caption);

		return view;
	}
}
