/*
 * Shows the Japan, airport and foreign section buttons; a click maps the button to section 0, 3 or
 * 2 and has the host AreaListActivity load that section's root list.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.albelio.android.coupon.R;

public class AreaSectionFragment extends Fragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View lView = inflater.inflate(R.layout.fragment_area_section, container, false);

    InitSectionButton(lView.findViewById(R.id.area_button_japan));
    InitSectionButton(lView.findViewById(R.id.area_button_airport));
    InitSectionButton(lView.findViewById(R.id.area_button_foreign));

    return lView;
  }

  /**
   * Attaches the same kind of listener to each button; the clicked view's id picks the section.
   */
  private void InitSectionButton(View nView) {
    nView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        int lSectionId = 0;
        switch (v.getId()) {
          case R.id.area_button_airport: {
            lSectionId = 3;
            break;
          }
          case R.id.area_button_foreign: {
            lSectionId = 2;
            break;
          }
          case R.id.area_button_japan: {
            lSectionId = 0;
            break;
          }
          // Any other view id loads nothing.
          default: {
            return;
          }
        }

        // The host activity must be an AreaListActivity, or this cast fails.
        AreaListActivity lActivity = (AreaListActivity) AreaSectionFragment.this.getActivity();
        lActivity.updateAreaList(lSectionId, null, null);
      }
    });
  }
}
