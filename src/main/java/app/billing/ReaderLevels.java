package app.billing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;

import analytics.SessionManager;
import app.core.AppContext;
import app.library.GradeStyle;

/**
 * The reading levels: A-Z letters grouped into five grade bands, each with its own colour. The
 * grade names the level's guide page, faz/<slug>.html: A-C "GRADE P" (grade-p), D-I "GRADE 1",
 * J-M "GRADE 2", N-P "GRADE 3", Q-Z "GRADE 4". '<' is the guide's start page "INTRO" (intro), and
 * any other code ('?') keeps GradeStyle's defaults ("GRADE ?").
 */
public final class ReaderLevels {

	private static final String INTRO_SEEN = "faz_intro_seen";

	private static final char[] BAND_START = { 'A', 'D', 'J', 'N', 'Q' };
	private static final String[] BAND_GRADE = { "GRADE P", "GRADE 1", "GRADE 2", "GRADE 3", "GRADE 4" };
	private static final int[] BAND_COLOR = { 0xFFE53935, 0xFFF57C00, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA };

	private ReaderLevels() {
	}

	public static GradeStyle levelFor(char level) {
		GradeStyle style = new GradeStyle();
		if (level == '<') {
			style.setGrade("INTRO");
		} else if (level >= 'A' && level <= 'Z') {
			int band = BAND_START.length - 1;
			while (level < BAND_START[band]) {
				band--;
			}
			style.setGrade(BAND_GRADE[band]);
			style.setPrimaryColor(BAND_COLOR[band]);
			// An opaque highlight selects the letter badge (see StoryInfoPopup).
			style.setHighlightColor(BAND_COLOR[band]);
			style.setSecondaryColor((BAND_COLOR[band] & 0x00FFFFFF) | 0x80000000);
			style.setTextColor(0xFFFFFFFF);
		}
		return style;
	}

	/** The badge text: the level letter itself. */
	public static CharSequence labelFor(char level) {
		return String.valueOf(level);
	}

	/** The first letter of an A-Z level, upper case; '?' when there is none. */
	public static char parseLevelCode(String azLevel) {
		if (azLevel.length() > 0) {
			char code = Character.toUpperCase(azLevel.charAt(0));
			if (code >= 'A' && code <= 'Z') {
				return code;
			}
		}
		return '?';
	}

	/** True until the reading-level intro has been seen. */
	public static boolean isUnlocked(AppContext app) {
		return !SessionManager.getPreferences(app).getBoolean(INTRO_SEEN, false);
	}

	public static void markIntroSeen(Context context) {
		SessionManager.getPreferences(context).edit().putBoolean(INTRO_SEEN, true).apply();
	}

	/**
	 * Fills a cover badge (cover_badge, cover_level and cover_badge_image inside badgeLayout) for
	 * the level, the way StoryInfoPopup fills its own.
	 */
	public static void bindBadge(View badgeLayout, char level, Resources resources) {
		GradeStyle style = levelFor(level);
		ImageView badge = (ImageView) badgeLayout.findViewById(R.id.cover_badge);
		TextView label = (TextView) badgeLayout.findViewById(R.id.cover_level);
		ImageView image = (ImageView) badgeLayout.findViewById(R.id.cover_badge_image);

		badge.setColorFilter(style.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
		if (style.getHighlightColor() < 0) {
			image.setVisibility(View.GONE);
			label.setText(labelFor(level));
			float letterSize = resources.getDimension(R.dimen.cover_badge_bookshelf_letter_size);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize * style.getScale());
			label.setTextColor(style.getTextColor());
		} else {
			label.setVisibility(View.GONE);
			image.setColorFilter(style.getTextColor(), PorterDuff.Mode.MULTIPLY);
		}
	}
}
