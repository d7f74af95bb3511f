package jp.co.albelio.android.coupon.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * エリア一覧. AreaListActivity fills listView with the areas of the current level.
 */
public class AreaListFragment extends Fragment {

  public ListView listView;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    listView = new ListView(getActivity());
    return listView;
  }
}
