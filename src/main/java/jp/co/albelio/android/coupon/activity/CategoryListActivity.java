/*
 * Downloads the category list, shows it as a multiple-choice list and keeps the all-categories
 * entry 000 exclusive of the specific ones. Rows are pre-checked from AppBean.categoryCodeList.
 * When the header button is pressed after any tap, the checked ids are written back there and
 * RESULT_OK is set before finishing.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.task.CategoryListDownloadTask;

public class CategoryListActivity extends Activity implements AdapterView.OnItemClickListener {

  public AppBean appBean;

  public ArrayAdapter<String> adapter;

  private CategoryListDownloadTask downloadTask = null;

  private List<ApiCategoryDto> categoryList;

  private ListView listView;

  /**
   * Set by any tap on a row, even one that restores the earlier choice; it decides whether the
   * selection is saved.
   */
  private boolean categoryChanged = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.category_list);
    appBean = (AppBean) this.getApplication();

    downloadTask = new CategoryListDownloadTask(this);
    downloadTask.execute(ApplicationConfig.getCategoryApiUrl());

    this.setUpNavigation();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Only a pending or running download is cancelled, with its progress dialog closed.
    if (downloadTask != null
        && (downloadTask.getStatus() == AsyncTask.Status.RUNNING
        || downloadTask.getStatus() == AsyncTask.Status.PENDING)) {
      downloadTask.cancel(true);
      downloadTask.dialog.dismiss();
    }
    super.onPause();
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ApiCategoryDto item = categoryList.get(position);
    // Checking 000 unchecks every row from position 1 on; checking any other row unchecks the
    // first 000 row. Unchecking a row changes no other row.
    if (item.id.equals("000")) {
      if (listView.getCheckedItemPositions().get(position)) {
        for (int i = 1; i < adapter.getCount(); i++) {
          listView.setItemChecked(i, false);
        }
      }
    } else {
      if (listView.getCheckedItemPositions().get(position)) {
        for (int i = 0; i < categoryList.size(); i++) {
          if (categoryList.get(i).id.equals("000")) {
            listView.setItemChecked(i, false);
            break;
          }
        }
      }
    }
    categoryChanged = true;
  }

  public void applyResults(List<ApiCategoryDto> result) {
    if (result != null) {
      categoryList = result;
      ArrayList<String> list = new ArrayList<String>();
      for (ApiCategoryDto cat : categoryList) {
        list.add(cat.name);
      }
      // Rows show names only; positions stay aligned with categoryList, which onItemClick and
      // saveSelectedCategory rely on.
      adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_checked, list);
      listView = (ListView) findViewById(R.id.CategoryListView);
      listView.setCacheColorHint(0);
      listView.setAdapter(adapter);
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      listView.setOnItemClickListener(this);

      // With no saved selection the 000 row is checked.
      if (appBean.categoryCodeList == null || appBean.categoryCodeList.isEmpty()) {
        for (int i = 0; i < categoryList.size(); i++) {
          if (categoryList.get(i).id.equals("000")) {
            listView.setItemChecked(i, true);
            break;
          }
        }
      } else {
        // Each saved code checks its matching row; codes missing from the downloaded list are
        // ignored.
        for (String code : appBean.categoryCodeList) {
          for (int i = 0; i < categoryList.size(); i++) {
            if (code.equals(categoryList.get(i).id)) {
              listView.setItemChecked(i, true);
              break;
            }
          }
        }
      }
    }
  }

  private void setUpNavigation() {
    Button bCouponSearch = (Button) findViewById(R.id.ButtonHeader01);
    bCouponSearch.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Without a change, neither the result nor the saved codes are touched.
        if (categoryChanged) {
          CategoryListActivity.this.setResult(RESULT_OK);
          CategoryListActivity.this.saveSelectedCategory();
        }
        CategoryListActivity.this.finish();
      }
    });
  }

  private void saveSelectedCategory() {
    SparseBooleanArray positions = listView.getCheckedItemPositions();
    ArrayList<String> categoryCodeList = new ArrayList<String>();
    for (int i = 0; i < positions.size(); i++) {
      // The array can hold false entries for rows unchecked earlier, so only true values are
      // taken; ids come out in position order.
      if (positions.valueAt(i)) {
        categoryCodeList.add(categoryList.get(positions.keyAt(i)).id);
      }
    }

    appBean.categoryCodeList = categoryCodeList;
  }

}
