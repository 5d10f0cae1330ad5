// Stand-in for the Titanium SDK's org.appcelerator.titanium.TiRootActivity (used only as a type).
package org.appcelerator.titanium;

import android.app.Activity;

public class TiRootActivity extends Activity {
}
