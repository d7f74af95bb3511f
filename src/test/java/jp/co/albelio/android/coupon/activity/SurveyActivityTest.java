/*
 * Fills in SurveyActivity through its two picker dialogs and three radio groups, submits it, and
 * checks the five answers saved to the default SharedPreferences along with the OK result. The
 * pick helper reads the label of the row it is about to tap from the dialog's adapter, so each
 * pick can be checked by its visible text.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.albelio.android.coupon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The survey: its two pickers, three radio groups and the answers submit saves.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

  /** Opens a picker, checks its size and picks one row; returns the picked row's text. */
  private static String pick(Activity survey, int button, int rows, int position) {
    survey.findViewById(button).performClick();
    // Idling runs anything the click posted before the latest dialog is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    ListView list = (ListView) shadowOf(dialog).getView();
    assertEquals(rows, list.getCount());
    // The label comes from a freshly built row view, so it can be read for rows that are far down
    // the list, such as row 46 of 47.
    String label = ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.string_item))
        .getText().toString();
    // Tapping a row must close the dialog, which is checked after the looper idles.
    list.performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    return label;
  }

  @Test
  public void pickersAndRadiosFillTheAnswersSubmitSaves() {
    SurveyActivity survey = Robolectric.setupActivity(SurveyActivity.class);
    // The country picker has 9 rows, and row index 2 is saved below as answer "3".
    assertEquals("オセアニア", pick(survey, R.id.survey_button_country, 9, 2));
    assertEquals("オセアニア", ((TextView) survey.findViewById(R.id.survey_edit_country)).getText().toString());
    // The area picker is opened three times, and only the last pick (index 12) survives, as the
    // text field and answer "13" confirm.
    assertEquals("北海道", pick(survey, R.id.survey_button_area, 47, 0));
    assertEquals("沖縄県", pick(survey, R.id.survey_button_area, 47, 46));
    assertEquals("東京都", pick(survey, R.id.survey_button_area, 47, 12));
    assertEquals("東京都", ((TextView) survey.findViewById(R.id.survey_edit_area)).getText().toString());
    survey.findViewById(R.id.survey_gender_a2).performClick();
    survey.findViewById(R.id.survey_age_a8).performClick();
    // Two clicks in the age group: the saved answer is "3", so the later click replaces a8.
    survey.findViewById(R.id.survey_age_a3).performClick();
    survey.findViewById(R.id.survey_motivation_a1).performClick();

    survey.findViewById(R.id.survey_button_submit).performClick();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(survey);
    assertEquals("1", prefs.getString("survey_answered", null));
    // Saved values are one-based. Country index 2 becomes "3" and area index 12 becomes "13",
    // while gender a2, age a3 and motivation a1 become "2", "3" and "1".
    String[] expected = {"3", "13", "2", "3", "1"};
    for (int i = 0; i < 5; i++) {
      assertEquals(expected[i], prefs.getString("survey_answer" + (i + 1), null));
    }
    // registration is left to SplashActivity's upload
    assertFalse(prefs.contains("survey_resisted"));
    // Submitting sets RESULT_OK and finishes the activity; SplashSurveyTest passes this result
    // code on to the splash.
    assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
    assertTrue(survey.isFinishing());
  }
}
