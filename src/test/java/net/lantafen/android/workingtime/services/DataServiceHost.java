package net.lantafen.android.workingtime.services;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of the host that Robolectric leaves out: its JobScheduler keeps a job but drops the work
 * and never runs the service. The work is captured here and run through DataService.
 */
public final class DataServiceHost {

    private static final List<Intent> work = new ArrayList<>();

    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    public static void clear() {
        work.clear();
    }

    /**
     * Runs the enqueued work through DataService and delivers its results, until no work is left.
     */
    public static void run() {
        ShadowLooper.idleMainLooper();
        while (!work.isEmpty()) {
            ServiceController<DataService> service = Robolectric.buildService(DataService.class).create();
            while (!work.isEmpty()) {
                service.get().onHandleWork(work.remove(0));
                ShadowLooper.idleMainLooper();
            }
            service.destroy();
        }
    }
}
