/*
 * Keeps one player options builder per view id in a map; setting the same id again replaces its
 * builder, under the object's lock.
 */
package com.cynolio.wuxia_key_vehicle_management

import com.talvanor.player.PlayerOptions

/**
 * 按视图 id 保存播放参数构建器
 */
object HKPlayerBuildInstance {
    private val builders = HashMap<Int, PlayerOptions.Builder>()

    @Synchronized
    fun setInstance(id: Int, builder: PlayerOptions.Builder) {
        builders[id] = builder
    }
}
