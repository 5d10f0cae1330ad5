/*
 * Shows a date picker dialog that opens on today's date. It keeps the chosen date in static,
 * process-wide state, which formatSelectedDate later turns into a string.
 */
package app.billing;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** @noinspection CanBeFinal*/
public class DatePickerHelper {
	public static Calendar selectedDate;
	public static boolean enabled  = true;
	public static boolean dateChosen = false;

	public static String formatSelectedDate() {
		// Stays null until a date has been picked, so callers get null instead of a formatted
		// string.
		if (selectedDate == null) {
			return null;
		}

		return DateUtils.formatCalendarDate(selectedDate);
	}

	public static void showDatePicker(Context context, final Runnable onChosen) {
		Calendar calendar = Calendar.getInstance();
		int currYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, the same convention the dialog and GregorianCalendar use,
		// so it passes through unchanged.
		int currMonth = calendar.get(Calendar.MONTH);
		int currDay = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				selectedDate = new GregorianCalendar(year, month, day);
				// Runs after selectedDate is assigned, so the callback can read the new date; a
				// null onChosen would throw here.
				onChosen.run();
			}
		};

		DatePickerDialog dialog = new DatePickerDialog(context, listener, currYear, currMonth, currDay);
		dialog.show();
	}

}
