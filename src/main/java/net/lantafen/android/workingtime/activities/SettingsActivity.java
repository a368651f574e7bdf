/*
 * Hosts the settings screen and runs backup and restore through DataService, sharing the backup
 * state with registered listeners. DataFragment receives the service results, keeps the latest
 * backup time, directory and availability, and calls onBackup to pass them to every listener in
 * backupListeners. createBackup and restoreBackup are the entry points for callers. A restore
 * first asks for confirmation in RestoreDialogFragment, whose OK button calls back with confirmed
 * set. The loading flag on the data fragment keeps a new request from starting while one is marked
 * as running.
 */
package net.lantafen.android.workingtime.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashSet;
import java.util.Set;

import net.lantafen.android.fragments.ResultReceiverFragment;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.fragments.BaseDataFragment;
import net.lantafen.android.workingtime.services.DataService;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Filled by addOnBackupListener and emptied in onStop, so listeners must add themselves again
     * after a restart to keep getting the backup state.
     */
    private Set<OnBackupListener> backupListeners;
    private DataFragment dataFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // false keeps the defaults from the settings file from being applied again once they have
        // been set.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        backupListeners = new HashSet<>();
        FragmentManager fragmentManager = getSupportFragmentManager();
        dataFragment = (DataFragment)fragmentManager.findFragmentByTag("ResultReceiverFragment");
        if( dataFragment == null ) {
            dataFragment = new DataFragment();
            fragmentManager.beginTransaction().add(dataFragment, "ResultReceiverFragment").commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Tools.setElevation(this, actionBar);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Loads the backup state when the data fragment reports that an update is needed.
        if( dataFragment != null && dataFragment.updateNeeded() )
            loadBackup();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The update with UPDATE_CODE_DAYS is sent only when the activity is finishing, not on a
        // stop that belongs to recreation such as a rotation.
        if( isFinishing() )
            ResultReceiverFragment.sendUpdate(this, DataService.UPDATE_CODE_DAYS);
        backupListeners.clear();
    }

    private void loadBackup()
    {
        // Skipped while another request is marked as loading, so at most one backup-state request
        // runs at a time.
        if( dataFragment != null && !dataFragment.loading ) {
            dataFragment.loading = true;
            DataService.startActionGetBackup(this, dataFragment.getResultReceiver());
        }
    }

    private void onBackup()
    {
        if( dataFragment != null ) {
            // Passes the state last stored in the data fragment to each registered listener.
            for( OnBackupListener listener : backupListeners )
                listener.onBackup(dataFragment.time, dataFragment.directory, dataFragment.directoryAvailable);
        }
    }

    public void createBackup()
    {
        if( dataFragment != null && !dataFragment.loading ) {
            dataFragment.loading = true;
            DataService.startActionBackup(this, dataFragment.getResultReceiver());
        }
    }

    public void restoreBackup()
    {
        restoreBackup(false);
    }

    /**
     * Without confirmation only the dialog is shown. The loading check runs again when OK comes
     * back, so a request started in the meantime blocks the restore.
     */
    private void restoreBackup(boolean confirmed)
    {
        if( dataFragment != null && !dataFragment.loading ) {
            if( !confirmed )
                RestoreDialogFragment.newInstance().show(getSupportFragmentManager(), "restoreDialog");
            else {
                dataFragment.loading = true;
                DataService.startActionRestore(this, dataFragment.getResultReceiver());
            }
        }
    }

    public void addOnBackupListener(OnBackupListener listener)
    {
        backupListeners.add(listener);
        // A new listener gets the current state at once. time is NO_TIME until the service has reported
        // a state.
        if( dataFragment != null )
            listener.onBackup(dataFragment.time, dataFragment.directory, dataFragment.directoryAvailable);
    }

    public void removeOnBackupListener(OnBackupListener listener)
    {
        backupListeners.remove(listener);
    }

    public interface OnBackupListener
    {
        void onBackup(long time, @Nullable String directory, boolean directoryAvailable);
    }

    public static class RestoreDialogFragment extends AppCompatDialogFragment
    {
        public static RestoreDialogFragment newInstance()
        {
            return new RestoreDialogFragment();
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(R.string.restore_backup)
                   .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        SettingsActivity activity = (SettingsActivity)getActivity();
                        if( activity != null ) activity.restoreBackup(true);
                   })
                   .setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }
    }

    public static class DataFragment extends BaseDataFragment
    {
        /**
         * Holds NO_TIME until a backup result arrives; these three fields are what the listeners
         * receive.
         */
        private long time = DataService.NO_TIME;
        private String directory = null;
        private boolean directoryAvailable;

        @Override
        protected void onUpdate(int type) {}

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            SettingsActivity activity = (SettingsActivity)getActivity();
            if( activity != null ) {
                @Nullable View layout = activity.findViewById(R.id.layout);
                // Handles the backup state, a created backup, a restore and an error message.
                // Other codes are ignored here.
                switch( resultCode ) {
                    case DataService.RESULT_CODE_BACKUP_CREATED:
                        if( layout != null )
                            Snackbar.make(layout, R.string.backup_created, Snackbar.LENGTH_LONG).show();
                        // a created backup also updates the backup state
                    case DataService.RESULT_CODE_BACKUP:
                        // A missing time falls back to NO_TIME, and a missing directory becomes
                        // null.
                        time = resultData.getLong(DataService.RESULT_DATA_TIME, DataService.NO_TIME);
                        directory = resultData.getString(DataService.RESULT_DATA_DIRECTORY);
                        directoryAvailable = resultData.getBoolean(DataService.RESULT_DATA_DIRECTORY_AVAILABLE);
                        activity.onBackup();
                        break;
                    case DataService.RESULT_CODE_ERROR:
                        String message = resultData.getString(DataService.RESULT_DATA_MESSAGE);
                        if( layout != null && message != null )
                            Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
                        break;
                    case DataService.RESULT_CODE_RESTORE:
                        if( layout != null )
                            Snackbar.make(layout, R.string.backup_restored, Snackbar.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
