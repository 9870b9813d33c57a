/*
 * Stand-in for Flutter's PlatformView: a native view that the host shows.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
