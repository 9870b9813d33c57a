/*
 * Sets up the Flutter host. It initialises the player library with the application context and
 * caches the engine under a fixed id so other code can look it up. It then registers the factory
 * that builds a PlayerView for each platform view of type hkPlayerView.
 */
package com.cynolio.wuxia_key_vehicle_management

import android.content.Context

import com.talvanor.player.PlayerConfig

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        PlayerConfig.init(applicationContext)
        FlutterEngineCache.getInstance().put("flutter_engine_id", flutterEngine)
        flutterEngine.platformViewsController.registry.registerViewFactory(VIEW_TYPE,
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                @Suppress("UNCHECKED_CAST")
                override fun create(context: Context?, viewId: Int, args: Any?): PlatformView =
                    PlayerView(context, viewId, args as Map<String?, Any?>?)
            })
    }

    companion object {
        const val VIEW_TYPE = "hkPlayerView"
    }
}
