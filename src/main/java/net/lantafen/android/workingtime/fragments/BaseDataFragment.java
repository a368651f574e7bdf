package net.lantafen.android.workingtime.fragments;

import android.os.Bundle;

import net.lantafen.android.fragments.ResultReceiverFragment;

/**
 * The base of each screen's DataFragment. A request sets loading, and its result clears it. A new
 * fragment needs its data until updated() is called or a result arrives.
 */
public abstract class BaseDataFragment extends ResultReceiverFragment {

    public boolean loading = false;

    private boolean updateNeeded = true;

    public boolean updateNeeded() {
        return updateNeeded;
    }

    public void updated() {
        updateNeeded = false;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        loading = false;
        updated();
    }
}
