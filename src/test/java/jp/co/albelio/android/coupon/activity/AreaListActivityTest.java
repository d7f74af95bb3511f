/*
 * Drives AreaListActivity through its fragment's ListView, telling each shown level apart by the
 * ids of its ApiAreaDto rows and by the title and header button text. setUp resets StandIn, so
 * area data comes fresh from the server and failure is off unless a test turns it on. The header
 * button's text differs between a section's top level and deeper levels; both it and the back key
 * climb one level, or finish the screen at the top.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Area browse: sections, drill-down, the header button, the back key, a level "2" area, a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaListActivityTest {

  /**
   * Set by each test before the helpers run; every helper reads it.
   */
  AreaListActivity screen;

  @Before
  public void setUp() {
    StandIn.reset();
  }

  ListView list() {
    // The list lives in AreaListFragment, reached through the framework FragmentManager by its
    // layout id.
    return ((AreaListFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_area_list)).listView;
  }

  /** Waits for the list to show these area ids; gives "title/header button". */
  String shows(String ids) {
    // Builds a string with a leading space before each id, so "A01 A02" matches only when the
    // whole list is exactly those ids in that order; a null adapter counts as an empty list.
    StandIn.idleUntil(() -> {
      String shown = "";
      for (int i = 0; list().getAdapter() != null && i < list().getCount(); i++) {
        shown += " " + ((ApiAreaDto) list().getItemAtPosition(i)).id;
      }
      return shown.equals(" " + ids);
    });
    return ((TextView) screen.findViewById(R.id.CurrentAreaTitle)).getText() + "/"
        + ((TextView) screen.findViewById(R.id.HeaderPlainButton)).getText();
  }

  void click(int id) {
    screen.findViewById(id).performClick();
  }

  void back() {
    // Sends the back key straight to onKeyDown, the handler that climbs a level or finishes.
    screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void sectionsDrillDownBackAndALevelTwoAreaOpensTheMap() {
    screen = Robolectric.buildActivity(AreaListActivity.class).setup().get();
    assertEquals("日本国内/閉じる", shows("A01 A02"));
    click(R.id.area_button_foreign);
    assertEquals("海外/閉じる", shows("B01 B02"));
    shadowOf(list()).performItemClick(0);
    assertEquals("アジア/戻る", shows("B0101 B0102"));
    shadowOf(list()).performItemClick(1);
    assertEquals("台湾/戻る", shows("B010201"));
    click(R.id.HeaderPlainButton);
    assertEquals("アジア/戻る", shows("B0101 B0102"));
    back();
    assertEquals("海外/閉じる", shows("B01 B02"));

    click(R.id.area_button_airport);
    assertEquals("空港/閉じる", shows("C01 C02"));
    shadowOf(list()).performItemClick(0);
    shows("C0101");
    shadowOf(list()).performItemClick(0);
    shows("C010101 C010102");
    shadowOf(list()).performItemClick(0);
    // Tapping a level-two airport area starts CouponMapActivity with the area's center and zoom 21
    // stored in the map settings, and the list finishes.
    assertEquals(".activity.CouponMapActivity", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
    assertEquals(new GeoPoint(35549392, 139779840), screen.appBean.getMapSettings().centerPoint);
    assertEquals(21, screen.appBean.getMapSettings().zoom);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aFailureShowsTheMessageAndCloseOrBackAtTheTopFinish() {
    StandIn.fail(true);
    screen = Robolectric.buildActivity(AreaListActivity.class).setup().get();
    // With every API call failing, the first load ends in a toast; the wait ends as soon as any
    // toast has been shown.
    StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("サーバーに接続できませんでした。通信環境をご確認ください。", ShadowToast.getTextOfLatestToast());
    StandIn.fail(false);
    // Once failure is off, tapping the section loads it again, so the screen recovers without
    // being reopened.
    click(R.id.area_button_japan);
    shows("A01 A02");
    click(R.id.HeaderPlainButton);
    assertTrue(screen.isFinishing());

    screen = Robolectric.buildActivity(AreaListActivity.class).setup().get();
    back();
    assertTrue(screen.isFinishing());
  }
}
