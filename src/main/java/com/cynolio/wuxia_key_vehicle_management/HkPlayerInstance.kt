/*
 * Hands out one player per view id, made on the first request and kept, so later calls with that
 * id get the same player.
 */
package com.cynolio.wuxia_key_vehicle_management

import com.talvanor.player.HatPlayer

/**
 * 每个视图 id 一个播放器，首次获取时创建并保留
 */
object HkPlayerInstance {
    private val players = HashMap<Int, HatPlayer>()

    @Synchronized
    fun getInstance(id: Int): HatPlayer = players.getOrPut(id) { HatPlayer() }
}
