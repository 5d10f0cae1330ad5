/*
 * Receives a request to load the page for a GradeStyle.
 */
package app.webview;

import app.library.GradeStyle;

public interface PageListener {
	void loadPage(GradeStyle style);
}
