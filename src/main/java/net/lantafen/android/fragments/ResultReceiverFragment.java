package net.lantafen.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A headless fragment that survives activity recreation and owns a ResultReceiver. Results sent to
 * it arrive at onReceiveResult on the main thread, and sendUpdate reaches onUpdate of every live
 * instance.
 */
public abstract class ResultReceiverFragment extends Fragment {

    /**
     * The live instances, from onCreate to onDestroy. Only touched on the main thread.
     */
    private static final List<ResultReceiverFragment> fragments = new ArrayList<>();

    private final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            ResultReceiverFragment.this.onReceiveResult(resultCode, resultData);
        }
    };

    /**
     * Tells every live fragment that data changed. Safe to call from any thread: onUpdate runs on
     * the main thread.
     */
    public static void sendUpdate(Context context, int type) {
        new Handler(context.getMainLooper()).post(() -> {
            for (ResultReceiverFragment fragment : new ArrayList<>(fragments)) {
                fragment.onUpdate(type);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        fragments.add(this);
    }

    @Override
    public void onDestroy() {
        fragments.remove(this);
        super.onDestroy();
    }

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    protected abstract void onReceiveResult(int resultCode, Bundle resultData);

    protected abstract void onUpdate(int type);
}
