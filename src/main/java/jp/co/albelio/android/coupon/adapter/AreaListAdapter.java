/*
 * Shows each area candidate of an area search as one text row, filled from the ApiAreaDto at that
 * position.
 */
package jp.co.albelio.android.coupon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;

/**
 * 地域検索の地域候補を表示するAdapter
 */
public class AreaListAdapter extends ArrayAdapter<ApiAreaDto>{
	
	/**
	 * インフレータ．
	 */
	private final LayoutInflater inflater;
	
	/**
	 * コンストラクタ．
	 * 
	 * @param context Context
	 * @param textViewResourceId layoutID
	 * @param areaList List<ApiAreaDto>
	 */
	public AreaListAdapter(Context context, int textViewResourceId, List<ApiAreaDto> areaList) {
		super(context, textViewResourceId, areaList);		
		
		this.inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. The row layout must have a TextView as its root,
		// because the whole row view is cast to TextView and only its text is replaced with the
		// area's name.
		View view = convertView;
		ApiAreaDto area = getItem(position);
		
		//ビューがNULLの場合
		if(view == null){
			//レイアウトをインフレータから生成する
			view = inflater.inflate(R.layout.area_row, null);
		}
		
		//TextViewをビューから取得
		TextView text_row = (TextView)view;
		// データをセットしていく
		text_row.setText(area.name);
		
		return view;
	}
}
