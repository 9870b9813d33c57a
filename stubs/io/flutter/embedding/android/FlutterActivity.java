/*
 * Stand-in for Flutter's FlutterActivity (Flutter's embedding is not served by any registry, and a
 * host is not rebuilt): an Activity that makes an engine, calls configureFlutterEngine as it is
 * created, and holds the host's views in its content frame. It runs no Dart.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        configureFlutterEngine(new FlutterEngine(this));
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
