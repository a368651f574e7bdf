/*
 * Application subclass that, when the process starts, reads the saved theme choice from the
 * default shared preferences and applies it as the app-wide night mode.
 */
package net.lantafen.android.workingtime.application

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

import net.lantafen.android.workingtime.content.Tools

class WorkingTime : Application() {

    override fun onCreate() {
        super.onCreate()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        AppCompatDelegate.setDefaultNightMode(Tools.getNightMode(prefs))
    }

}
