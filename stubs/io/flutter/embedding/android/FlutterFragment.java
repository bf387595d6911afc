/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterFragment, as far as the app uses it:
 * the id that the FlutterView of a Flutter activity carries.
 */
package io.flutter.embedding.android;

import android.view.View;

public class FlutterFragment {
    public static final int FLUTTER_VIEW_ID = View.generateViewId();
}
