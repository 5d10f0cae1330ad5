package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.R;

import java.util.Calendar;

/**
 * The parental gate: an adult enters a year of birth before the app opens grown-up screens,
 * e-mail or the browser. A wrong answer keeps the gate open and runs nothing.
 */
public class ModalPrompts {

  private static final int ADULT_AGE = 18;
  private static final int MAX_AGE = 120;

  /**
   * The gate before the parents' menu.
   */
  public static void runAfterPrompt(final Activity activity, final Runnable onPassed) {
    showParentalGate(activity, onPassed);
  }

  /**
   * The gate before a link leaves the app for the browser.
   */
  public static void confirmLeave(final Activity activity, final Runnable onPassed) {
    showParentalGate(activity, onPassed);
  }

  public static void showParentalGate(final Activity activity, final Runnable onPassed) {
    final View gate = activity.getLayoutInflater()
      .inflate(R.layout.modal_content_view_parental_gate, null);
    final ModalDialog dialog = new ModalDialog.Builder(activity).setContentView(gate).build();

    gate.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dialog.dismiss();
      }
    });
    gate.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        String year = ((TextView) gate.findViewById(R.id.edittext_year)).getText().toString();
        if (isAdult(year)) {
          dialog.dismiss();
          onPassed.run();
        } else {
          gate.findViewById(R.id.modal_content_error).setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * For example, in 2025 the year 2007 passes (18) and 2008 does not (17).
   */
  private static boolean isAdult(final String yearOfBirth) {
    int age;
    try {
      age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(yearOfBirth);
    } catch (NumberFormatException e) {
      return false;
    }
    return age >= ADULT_AGE && age <= MAX_AGE;
  }
}
