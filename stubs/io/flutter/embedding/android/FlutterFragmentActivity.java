/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity: an activity that
 * shows a Flutter UI. On create it builds a FlutterEngine, lets configureFlutterEngine set it up
 * (the base version registers the app's plugins through GeneratedPluginRegistrant, as Flutter
 * does) and shows a FlutterView with id FlutterFragment.FLUTTER_VIEW_ID as its content. On destroy
 * it detaches the view, lets cleanUpFlutterEngine undo the setup and destroys the engine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        flutterView = new FlutterView(this);
        flutterView.setId(FlutterFragment.FLUTTER_VIEW_ID);
        flutterView.attachToFlutterEngine(flutterEngine);
        setContentView(flutterView);
    }

    @Override
    protected void onDestroy() {
        flutterView.detachFromFlutterEngine();
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.destroy();
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
