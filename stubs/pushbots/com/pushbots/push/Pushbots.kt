/*
 * Stand-in for the Pushbots push SDK (com.pushbots.push.Pushbots), written for this app: no push
 * server is reached and no notification ever arrives; the calls only keep the app's start-up as
 * written.
 */
@file:Suppress("UNUSED_PARAMETER")

package com.pushbots.push

import android.content.Context

class Pushbots private constructor() {

    fun init(context: Context) {}

    fun registerForRemoteNotifications() {}

    companion object {
        private val instance = Pushbots()

        @JvmStatic fun sharedInstance(): Pushbots = instance
    }
}
