/*
 * Runs a five-question survey and saves the answers. Country and area are picked from list
 * dialogs, and gender, age and motivation from radio groups. Every handler writes a 1-based code
 * into the shared mAnswer array, which starts out with preset defaults. The submit button copies
 * mAnswer into the default SharedPreferences as decimal strings, together with a "survey_answered"
 * flag. It then finishes with RESULT_OK and no data, so any reader must take the answers from
 * those preferences rather than from the result intent.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.R;

/**
 *
 * アンケートを行うActivity
 *
 */

public class SurveyActivity extends Activity {

	private Bundle mExtra;
	private Context mContext;
	private SharedPreferences mSharedPref;
	/**
	 * Fixes the size of mAnswer: one slot each for country, area, gender, age and motivation, in
	 * that order.
	 */
	private final int QUESTION_COUNTS = 5;
	/**
	 * Shared by all listeners and read only by the submit button, so whatever is here at submit
	 * time is what gets saved.
	 */
	private int[] mAnswer = new int[QUESTION_COUNTS];
	/**
	 * Built once in onCreate and handed to a new adapter each time the country dialog opens.
	 */
	private ArrayList<Item> mItemCountryList;
	/**
	 * Kept as a field so the item-click listener, created before the dialog exists, can dismiss
	 * whichever dialog was shown last.
	 */
	private AlertDialog mCountrySelectDialog;
	private ArrayList<Item> mItemAreaList;
	/**
	 * Same role as mCountrySelectDialog, for the area dialog.
	 */
	private AlertDialog mAreaSelectDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);

		// 1つ目のボタンを押すと国を選択するダイアログを表示
		// 2つ目のボタンを押すとエリアを選択するダイアログを表示

		// 変数の初期化
		mExtra = savedInstanceState;
		mContext = this;
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mItemCountryList = createCountryList();
		mItemAreaList = createAreaList();

		// 回答の初期値
		mAnswer[0] = 0;
		// Country and area start at 0, which a dialog pick can never produce because picks store
		// index + 1. The values 3, 8 and 4 equal the last option of gender, age and motivation,
		// matching the fallback in each radio listener.
		mAnswer[1] = 0;
		mAnswer[2] = 3;
		mAnswer[3] = 8;
		mAnswer[4] = 4;

		// ViewオブジェクトはすべてXMLに定義済み
		final Button lButtonCountry = (Button) findViewById(R.id.survey_button_country);
		final Button lButtonArea = (Button) findViewById(R.id.survey_button_area);
		final EditText lEditTextCountry = (EditText) findViewById(R.id.survey_edit_country);
		final EditText lEditTextArea = (EditText) findViewById(R.id.survey_edit_area);
		final RadioGroup lRadioGroupGender = (RadioGroup) findViewById(R.id.survey_radio_group_gender);
		final RadioGroup lRadioGroupAge = (RadioGroup) findViewById(R.id.survey_radio_group_age);
		final RadioGroup lRadioGroupMotivation = (RadioGroup) findViewById(R.id.survey_radio_group_motivation);
		final Button lButtonSubmit = (Button) findViewById(R.id.survey_button_submit);

		// 国選択ボタン
		lButtonCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 選択肢を作成し表示するadapterを生成
				final CustomAdapter adapter = new CustomAdapter(getApplicationContext(), 0, mItemCountryList);

				// 選択肢を表示するListViewを生成
				final ListView listView = new ListView(mContext);


				// ダイアログを表示
				listView.setAdapter(adapter);
				// Registered before the dialog is created, but it only runs after show(), by which
				// time mCountrySelectDialog holds this click's dialog.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ListView listView = (ListView)parent;
						Item lItem = (Item) listView.getItemAtPosition(position);
						lEditTextCountry.setText(lItem.getStringItem());
						// The position equals intItem because createCountryList stores each item
						// at its own index; the first entry (intItem 0) is saved as 1, and the
						// ninth as 9.
						mAnswer[0] = lItem.getIntItem() + 1;
						mCountrySelectDialog.dismiss();
					}
				});

				// Every click builds a new adapter, ListView and dialog and overwrites the field;
				// the previous dialog is not reused.
				mCountrySelectDialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.survey_country_q)
						.setView(listView)
						.create();
				mCountrySelectDialog.show();
			}
		});

		// エリア選択ボタン
		lButtonArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 選択肢を作成し表示するadapterを生成
				final CustomAdapter adapter = new CustomAdapter(getApplicationContext(), 0, mItemAreaList);

				// 選択肢を表示するListViewを生成
				final ListView listView = new ListView(mContext);


				// ダイアログを表示
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ListView listView = (ListView)parent;
						Item lItem = (Item) listView.getItemAtPosition(position);
						lEditTextArea.setText(lItem.getStringItem());
						// Area codes run from 1 to 47, since intItem runs from 0 to 46.
						mAnswer[1] = lItem.getIntItem() + 1;
						mAreaSelectDialog.dismiss();
					}
				});

				mAreaSelectDialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.survey_area_q)
						.setView(listView)
						.create();
				mAreaSelectDialog.show();
			}
		});

		lRadioGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The fallback 3 applies when checkedId matches no case, such as -1 when the group
				// is cleared, and it equals the initial mAnswer[2].
				int lAnswerInt = 3;
				switch (checkedId) {
					case R.id.survey_gender_a1:
						lAnswerInt = 1;
						break;
					case R.id.survey_gender_a2:
						lAnswerInt = 2;
						break;
					case R.id.survey_gender_a3:
						lAnswerInt = 3;
						break;
				}
				mAnswer[2] = lAnswerInt;
			}
		});

		lRadioGroupAge.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Fallback 8 for an unmatched id, equal to the initial mAnswer[3].
				int lAnswerInt = 8;
				switch (checkedId) {
					case R.id.survey_age_a1:
						lAnswerInt = 1;
						break;
					case R.id.survey_age_a2:
						lAnswerInt = 2;
						break;
					case R.id.survey_age_a3:
						lAnswerInt = 3;
						break;
					case R.id.survey_age_a4:
						lAnswerInt = 4;
						break;
					case R.id.survey_age_a5:
						lAnswerInt = 5;
						break;
					case R.id.survey_age_a6:
						lAnswerInt = 6;
						break;
					case R.id.survey_age_a7:
						lAnswerInt = 7;
						break;
					case R.id.survey_age_a8:
						lAnswerInt = 8;
						break;
				}
				mAnswer[3] = lAnswerInt;
			}
		});

		lRadioGroupMotivation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Fallback 4 for an unmatched id, equal to the initial mAnswer[4].
				int lAnswerInt = 4;
				switch (checkedId) {
					case R.id.survey_motivation_a1:
						lAnswerInt = 1;
						break;
					case R.id.survey_motivation_a2:
						lAnswerInt = 2;
						break;
					case R.id.survey_motivation_a3:
						lAnswerInt = 3;
						break;
					case R.id.survey_motivation_a4:
						lAnswerInt = 4;
						break;
				}
				mAnswer[4] = lAnswerInt;
			}
		});

		// アンケート回答完了ボタン
		lButtonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// データを保存
				SharedPreferences.Editor editor = mSharedPref.edit();
				// Every value is written as a string, so readers must parse it; for example, an
				// area pick at position 12 is saved under "survey_answer2" as "13".
				editor.putString("survey_answered", "1");
				editor.putString("survey_answer1", String.format("%d", mAnswer[0]));
				editor.putString("survey_answer2", String.format("%d", mAnswer[1]));
				editor.putString("survey_answer3", String.format("%d", mAnswer[2]));
				editor.putString("survey_answer4", String.format("%d", mAnswer[3]));
				editor.putString("survey_answer5", String.format("%d", mAnswer[4]));
				// commit() writes synchronously, so the preferences are on disk before finish()
				// hands control back to the caller.
				editor.commit();

				// 結果を返して終了
				// No data is returned; the caller reads the answers from the default
				// SharedPreferences.
				SurveyActivity.this.setResult(RESULT_OK, null);
				finish();
			}
		});

	}

	// 国取得
	ArrayList<Item> createCountryList() {
		// Returns nine items whose intItem equals their list position (0 to 8), each labelled from
		// a string resource. The position-to-code mapping in the country click listener depends on
		// this ordering.
		ArrayList<Item> lItemCountryList = new ArrayList<Item>();
		Item[] item = new Item[9];
		for(int i = 0; i < 9; i++)
		{
			item[i] = new Item();
			item[i].setIntItem(i);
		}
		item[0].setStringItem(getString(R.string.survey_country_japan));
		item[1].setStringItem(getString(R.string.survey_country_asia));
		item[2].setStringItem(getString(R.string.survey_country_oceania));
		item[3].setStringItem(getString(R.string.survey_country_north_america));
		item[4].setStringItem(getString(R.string.survey_country_south_america));
		item[5].setStringItem(getString(R.string.survey_country_europe));
		item[6].setStringItem(getString(R.string.survey_country_middle_east));
		item[7].setStringItem(getString(R.string.survey_country_africa));
		item[8].setStringItem(getString(R.string.survey_country_other));
		for(int i = 0; i < 9; i++){
			lItemCountryList.add(i, item[i]);
		}
		return lItemCountryList;
	}

	// エリア取得
	ArrayList<Item> createAreaList() {
		// Returns forty-seven items in the same form, with intItem 0 to 46 at matching positions
		// and labels from survey_area01 to survey_area47.
		ArrayList<Item> lItemAreaList = new ArrayList<Item>();
		Item[] item = new Item[47];
		for(int i = 0; i < 47; i++)
		{
			item[i] = new Item();
			item[i].setIntItem(i);
		}
		item[0].setStringItem(getString(R.string.survey_area01));
		item[1].setStringItem(getString(R.string.survey_area02));
		item[2].setStringItem(getString(R.string.survey_area03));
		item[3].setStringItem(getString(R.string.survey_area04));
		item[4].setStringItem(getString(R.string.survey_area05));
		item[5].setStringItem(getString(R.string.survey_area06));
		item[6].setStringItem(getString(R.string.survey_area07));
		item[7].setStringItem(getString(R.string.survey_area08));
		item[8].setStringItem(getString(R.string.survey_area09));
		item[9].setStringItem(getString(R.string.survey_area10));
		item[10].setStringItem(getString(R.string.survey_area11));
		item[11].setStringItem(getString(R.string.survey_area12));
		item[12].setStringItem(getString(R.string.survey_area13));
		item[13].setStringItem(getString(R.string.survey_area14));
		item[14].setStringItem(getString(R.string.survey_area15));
		item[15].setStringItem(getString(R.string.survey_area16));
		item[16].setStringItem(getString(R.string.survey_area17));
		item[17].setStringItem(getString(R.string.survey_area18));
		item[18].setStringItem(getString(R.string.survey_area19));
		item[19].setStringItem(getString(R.string.survey_area20));
		item[20].setStringItem(getString(R.string.survey_area21));
		item[21].setStringItem(getString(R.string.survey_area22));
		item[22].setStringItem(getString(R.string.survey_area23));
		item[23].setStringItem(getString(R.string.survey_area24));
		item[24].setStringItem(getString(R.string.survey_area25));
		item[25].setStringItem(getString(R.string.survey_area26));
		item[26].setStringItem(getString(R.string.survey_area27));
		item[27].setStringItem(getString(R.string.survey_area28));
		item[28].setStringItem(getString(R.string.survey_area29));
		item[29].setStringItem(getString(R.string.survey_area30));
		item[30].setStringItem(getString(R.string.survey_area31));
		item[31].setStringItem(getString(R.string.survey_area32));
		item[32].setStringItem(getString(R.string.survey_area33));
		item[33].setStringItem(getString(R.string.survey_area34));
		item[34].setStringItem(getString(R.string.survey_area35));
		item[35].setStringItem(getString(R.string.survey_area36));
		item[36].setStringItem(getString(R.string.survey_area37));
		item[37].setStringItem(getString(R.string.survey_area38));
		item[38].setStringItem(getString(R.string.survey_area39));
		item[39].setStringItem(getString(R.string.survey_area40));
		item[40].setStringItem(getString(R.string.survey_area41));
		item[41].setStringItem(getString(R.string.survey_area42));
		item[42].setStringItem(getString(R.string.survey_area43));
		item[43].setStringItem(getString(R.string.survey_area44));
		item[44].setStringItem(getString(R.string.survey_area45));
		item[45].setStringItem(getString(R.string.survey_area46));
		item[46].setStringItem(getString(R.string.survey_area47));

		for(int i = 0; i < 47; i++){
			lItemAreaList.add(i, item[i]);
		}
		return lItemAreaList;
	}

	/**
	 * Renders each Item as a single label. getView inflates survey_custom_list itself, so the
	 * resource id given to the constructor plays no part in building these rows.
	 */
	public class CustomAdapter extends ArrayAdapter<Item>{

	    private LayoutInflater inflater;

		public CustomAdapter(Context context, int resource, List<Item> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

		@Override
		public View getView(int position, View v, ViewGroup parent){
			Item item = this.getItem(position);
			// A recycled row is reused as is and only its label is reset, so the row layout must
			// need nothing beyond the string_item text.
			if(v == null) v = inflater.inflate(R.layout.survey_custom_list, null);
			TextView stringTextView = (TextView) v.findViewById(R.id.string_item);
			stringTextView.setText(item.getStringItem());
			return v;
		}
	}

	/**
	 * Pairs a display label with a zero-based code. It is an inner class, so instances are created
	 * from this activity, as both list builders do.
	 */
	public class Item{
		private String stringItem;
		private int intItem;

		public void setStringItem(String stringItem) {
			this.stringItem = stringItem;
		}

		public String getStringItem() {
			return this.stringItem;
		}

		public void setIntItem(int intItem) {
			this.intItem = intItem;
		}

		public int getIntItem() {
			return this.intItem;
		}

	}

}
