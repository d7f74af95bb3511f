/*
 * Lets the user drill down through areas until one of level 2 is chosen, then centers the map on
 * it and opens CouponMapActivity. An AreaListDownloadTask fetches each level from the area API
 * using a section id and a parent area id, and applyResults fills the list. A stack of SectionData
 * holds the shown levels: updateAreaList pushes one, and going back pops the current and previous
 * entries before reloading the previous one. onPause cancels a running download and onResume
 * reloads the level on top.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.adapter.AreaListAdapter;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.task.AreaListDownloadTask;

public class AreaListActivity extends Activity {

  public AppBean appBean;

  private AreaListAdapter adapter;

  private AreaListDownloadTask task = null;

  private Button mButtonHeaderButton;

  private TextView mTextHeaderTitle;

  /**
   * One shown level: its section id, the parent area id (null at a section's root) and the name
   * shown in the header.
   */
  private class SectionData {

    private int mSectionId;

    private String mAreaId;

    private String mAreaName;

    public SectionData(int nSectionId, String nAreaId, String nAreaName) {
      mSectionId = nSectionId;
      mAreaId = nAreaId;
      mAreaName = nAreaName;
    }
  }

  // セクション遷移管理用のスタック
  private Stack<SectionData> mStackSection = new Stack<SectionData>();

  private ListView listView;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.area_list);

    AreaListFragment lAreaListFragment =
        (AreaListFragment) getFragmentManager().findFragmentById(R.id.fragment_area_list);
    // The list is the ListView held by the AreaListFragment in this layout.
    listView = lAreaListFragment.listView;

    ((TextView) findViewById(R.id.HeaderPlainTitle)).setText(R.string.label_area);
    mTextHeaderTitle = (TextView) findViewById(R.id.CurrentAreaTitle);
    mButtonHeaderButton = (Button) findViewById(R.id.HeaderPlainButton);

    // Opens the root of section 0, which also pushes the first stack entry.
    updateAreaList(0, null, null);
    listView.setCacheColorHint(0);
  }

  @Override
  public void onPause() {
    // Only a pending or running download is cancelled, and its progress dialog is closed with it.
    if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
      task.cancel(true);
      task.dialog.dismiss();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A download cancelled by onPause is started again for the level on top of the stack.
    if (task != null && task.isCancelled()) {
      // The popped entry is pushed again by updateAreaList, so the level is not stored twice.
      SectionData sd = mStackSection.pop();
      updateAreaList(sd.mSectionId, sd.mAreaId, sd.mAreaName);
    }
  }

  public void applyResults(List<ApiAreaDto> nAreaList) {
    if (nAreaList != null) {
      adapter = new AreaListAdapter(this, 0, nAreaList);
      listView.setAdapter(adapter);
      final Intent intent = new Intent(this, CouponMapActivity.class);
      // CLEAR_TOP brings an existing CouponMapActivity in the task forward and closes the
      // activities above it.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          ApiAreaDto area = (ApiAreaDto) listView.getItemAtPosition(position);
          if (area.id != null) {
            if (area.level.equals("2")) {
              // Degrees become microdegrees for GeoPoint, e.g. a lat of 35.5 gives 35500000.
              int lat = Math.round(Float.parseFloat(area.lat) * 1E6f);
              int lon = Math.round(Float.parseFloat(area.lon) * 1E6f);
              GeoPoint point = new GeoPoint(lat, lon);
              int zoom = ApplicationConfig.reviseZoom(Integer.parseInt(area.zoom));

              appBean.setMapSettings(point, zoom);
              startActivity(intent);
              AreaListActivity.this.finish();

            } else {
              // Any other level opens its children, with this area as the parent id and its own
              // section id.
              updateAreaList(Integer.parseInt(area.sectionId), area.id, area.name);
            }
          }
        }
      });
    }
  }

  public void updateAreaList(
      final int nSectionId, final String nAreaId, final String nAreaName) {

    // セクション遷移用のスタックに積む
    mStackSection.push(new SectionData(nSectionId, nAreaId, nAreaName));

    String lAreaTitleString = "";
    int lAreaTitleColor = 0;
    // Section ids 2 and 3 are foreign and airport; every other id, including 0, is shown as Japan.
    switch (nSectionId) {
      case 2: {
        // 海外
        lAreaTitleString = this.getString(R.string.area_section_foreign);
        lAreaTitleColor = Color.rgb(0x9C, 0xCD, 0xE7);
        break;
      }
      case 3: {
        // 空港
        lAreaTitleString = this.getString(R.string.area_section_airport);
        lAreaTitleColor = Color.rgb(0xF8, 0x84, 0x75);
        break;
      }
      default: {
        // 日本国内
        lAreaTitleString = this.getString(R.string.area_section_japan);
        lAreaTitleColor = Color.rgb(0xF7, 0xAA, 0x00);
        break;
      }
    }

    // E.g. section 2 with area id a1 gives ?section=2&id=a1, and section 2 at its root gives
    // ?section=2&id=root.
    String lApiQueryString = "?section=" + String.format("%d", nSectionId);

    String lAreaButtonString;
    if (nAreaId != null) {
      // Inside an area the header shows its name instead of the section label, and the button goes
      // back instead of closing.
      lAreaTitleString = nAreaName;
      lApiQueryString += "&id=" + nAreaId;
      lAreaButtonString = this.getString(R.string.label_back);
    } else {
      lApiQueryString += "&id=root";
      lAreaButtonString = this.getString(R.string.label_close);
    }
    mButtonHeaderButton.setText(lAreaButtonString);
    mButtonHeaderButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (nAreaId == null) {
          AreaListActivity.this.finish();
        } else {
          try {
            // The first pop drops the current level and the second gives the previous one; when
            // none is left the section 0 root is loaded.
            mStackSection.pop();
            SectionData sd = mStackSection.pop();
            updateAreaList(sd.mSectionId, sd.mAreaId, sd.mAreaName);
          } catch (EmptyStackException e) {
            updateAreaList(0, null, null);
          }
        }
      }
    });

    mTextHeaderTitle.setText(lAreaTitleString);
    mTextHeaderTitle.setBackgroundColor(lAreaTitleColor);
    // appBean is assigned here, and the click handler set in applyResults uses it to store the map
    // settings.
    appBean = (AppBean) this.getApplication();
    if (appBean.getAreaList() != null) {
    }
    // A new task is made for each level, so onPause and onResume act on the latest download.
    task = new AreaListDownloadTask(this);

    String apiUrl = ApplicationConfig.getAreaApiUrl() + lApiQueryString;
    task.execute(apiUrl);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK: {
        // セクション遷移用スタックから一つ前のデータを読み込む
        try {
          // Same two pops as the header button; when the current level is the only entry the
          // activity finishes.
          mStackSection.pop();
          SectionData sd = mStackSection.pop();
          updateAreaList(sd.mSectionId, sd.mAreaId, sd.mAreaName);
        } catch (EmptyStackException e) {
          finish();
        }
        result = true;
        break;
      }
    }
    return result;
  }
}
