/*
 * Stand-in for the SafeJobIntentService library, which no reachable registry serves. DataService
 * uses only what androidx.core's JobIntentService offers, so this adds nothing to it.
 */
package androidx.core.app;

public abstract class SafeJobIntentService extends JobIntentService {
}
