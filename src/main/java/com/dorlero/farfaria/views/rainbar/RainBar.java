package com.dorlero.farfaria.views.rainbar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.farfaria.R;

import app.billing.ReaderLevels;
import app.library.GradeStyle;
import app.webview.PageListener;

/**
 * A row of tabs, one per reading level, each in its level's colours. Tapping a tab selects it and
 * asks the listener to load that level's page.
 */
public class RainBar extends LinearLayout implements View.OnClickListener {

  /**
   * The default page, then the level letters in order. Neighbouring letters of the same grade
   * share one tab.
   */
  private static final String LEVELS = "<ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final float SELECTED_WEIGHT = 1.5f;

  private PageListener listener;

  public RainBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);

    LayoutInflater inflater = LayoutInflater.from(context);
    String previous = null;
    for (int i = 0; i < LEVELS.length(); i++) {
      GradeStyle grade = ReaderLevels.levelFor(LEVELS.charAt(i));
      if (grade.getGrade().equals(previous)) {
        continue;
      }
      previous = grade.getGrade();

      TextView tab = (TextView) inflater.inflate(R.layout.rainbar_tab, this, false);
      tab.setText(grade.getGrade());
      tab.setTextColor(grade.getTextColor());
      tab.setBackgroundColor(grade.getPrimaryColor());
      tab.setTag(grade);
      tab.setOnClickListener(this);
      addView(tab);
    }
  }

  public void setTabListener(final PageListener listener) {
    this.listener = listener;
  }

  /**
   * Marks the tab of the given grade: it gets more room and larger text.
   */
  public void setGrade(final GradeStyle grade) {
    Resources resources = getResources();
    for (int i = 0; i < getChildCount(); i++) {
      TextView tab = (TextView) getChildAt(i);
      boolean selected = ((GradeStyle) tab.getTag()).getGrade().equals(grade.getGrade());
      tab.setSelected(selected);
      ((LayoutParams) tab.getLayoutParams()).weight = selected ? SELECTED_WEIGHT : 1;
      tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(selected
        ? R.dimen.rainbar_tab_text_size_selected : R.dimen.rainbar_tab_text_size_unselected));
    }
    requestLayout();
  }

  @Override
  public void onClick(final View v) {
    GradeStyle grade = (GradeStyle) v.getTag();
    setGrade(grade);
    listener.loadPage(grade);
  }
}
