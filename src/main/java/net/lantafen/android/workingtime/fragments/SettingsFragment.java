/*
 * Builds the settings screen from R.xml.settings and wires three of its entries: a change of the
 * theme preference applies the matching night mode at once, and clicks on the backup and restore
 * entries are handed to the hosting SettingsActivity. Between onStart and onStop the fragment is
 * registered as that activity's backup listener, and each onBackup call rewrites the backup
 * summary and enables or disables both entries. The host must be a SettingsActivity, since every
 * hook casts requireActivity() to it.
 */
package net.lantafen.android.workingtime.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Date;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.activities.SettingsActivity;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.services.DataService;

/**
 * Shows the settings of R.xml.settings in SettingsActivity, with its backup and restore entries.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SettingsActivity.OnBackupListener {

    /**
     * Kept from onCreatePreferences so that onBackup can update them, which means onBackup relies
     * on onCreatePreferences having run first.
     */
    private Preference backupPreference;
    private Preference restorePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        // The new value arrives as the preference's String, and returning true lets the preference
        // save it.
        findPreference("theme").setOnPreferenceChangeListener((preference, newValue) -> {
            AppCompatDelegate.setDefaultNightMode(Tools.getNightMode((String) newValue));
            return true;
        });

        backupPreference = findPreference("backup");
        backupPreference.setOnPreferenceClickListener(preference -> {
            ((SettingsActivity) requireActivity()).createBackup();
            return true;
        });

        restorePreference = findPreference("restore");
        restorePreference.setOnPreferenceClickListener(preference -> {
            ((SettingsActivity) requireActivity()).restoreBackup();
            return true;
        });
    }

    /**
     * Registration here is paired with removal in onStop, so the activity reaches onBackup only
     * while the fragment is started and both preferences are set.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((SettingsActivity) requireActivity()).addOnBackupListener(this);
    }

    @Override
    public void onStop() {
        ((SettingsActivity) requireActivity()).removeOnBackupListener(this);
        super.onStop();
    }

    @Override
    public void onBackup(long time, @Nullable String directory, boolean directoryAvailable) {
        Date date = new Date(time);
        // A time equal to DataService.NO_TIME means no backup was made; otherwise the summary
        // shows the backup's date and time in the app's own formats, with the folder on a second
        // line when one is given.
        String summary = time != DataService.NO_TIME
                ? getString(R.string.last_backup, Tools.getDateFormat(getContext()).format(date) + " " + Tools.getTimeFormat(getContext()).format(date))
                : getString(R.string.no_backup);
        if (directory != null) {
            summary += "\n" + getString(R.string.backup_folder, directory);
        }
        backupPreference.setSummary(summary);
        // Both entries are turned off together when the backup directory isn't available.
        backupPreference.setEnabled(directoryAvailable);
        restorePreference.setEnabled(directoryAvailable);
    }
}
