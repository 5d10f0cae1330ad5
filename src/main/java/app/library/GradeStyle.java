/*
 * Holds display settings for a grade: colors, a text scale and a grade label, each with a default
 * and a plain getter and setter. getGradeSlug derives a lowercase, hyphenated form of the label.
 */
package app.library;

import java.util.Locale;

public class GradeStyle
{
    /**
     * Colors are 32-bit ARGB ints. The defaults are opaque: white primary and highlight, black
     * text, and gray secondary and hint.
     */
    private int primaryColor = 0xFFFFFFFF;
    private int highlightColor = 0xFFFFFFFF;
    private int textColor = 0xFF000000;
    private int secondaryColor = 0xFFBBBBBB;
    private float scale = 1;
    private String grade = "GRADE ?";
    private int hintColor = 0xFF888888;

    public int getPrimaryColor()
    {
        return primaryColor;
    }

    public int getHintColor()
    {
        return hintColor;
    }

    public void setTextColor(int textColor)
    {
        this.textColor = textColor;
    }

    public void setHighlightColor(int highlightColor)
    {
        this.highlightColor = highlightColor;
    }

    public int getHighlightColor()
    {
        return highlightColor;
    }

    public float getScale()
    {
        return scale;
    }

    public int getSecondaryColor()
    {
        return secondaryColor;
    }

    public String getGradeSlug()
    {
        // Locale.US keeps the lowercasing independent of the device locale. For example, "GRADE ?"
        // becomes "grade-?" and "Grade 2" becomes "grade-2".
        return grade.toLowerCase(Locale.US).replace(' ', '-');
    }

    public void setPrimaryColor(int primaryColor)
    {
        this.primaryColor = primaryColor;
    }

    public void setHintColor(int hintColor)
    {
        this.hintColor = hintColor;
    }

    public String getGrade()
    {
        return grade;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public void setSecondaryColor(int secondaryColor)
    {
        this.secondaryColor = secondaryColor;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public void setGrade(String grade)
    {
        this.grade = grade;
    }
}
