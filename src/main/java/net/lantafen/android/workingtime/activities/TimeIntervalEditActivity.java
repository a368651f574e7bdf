/*
 * Runs the time interval screen unchanged under its own activity class.
 */
package net.lantafen.android.workingtime.activities;

public class TimeIntervalEditActivity extends TimeIntervalActivity {
}
