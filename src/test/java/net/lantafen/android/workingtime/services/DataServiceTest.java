/*
 * Sends requests to DataService and records every result code and message it delivers. It checks
 * the 24-hour limit on saves, that an update with no stop fails and leaves the row as it was, and
 * that a request with no receiver produces no result without blocking the requests after it.
 */
package net.lantafen.android.workingtime.services;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.ResultReceiver;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.content.TimeInterval;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DataServiceTest extends AppTest {

    /**
     * Each delivered result is kept as its code, followed by a space and the message when result
     * data is present.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * With a null handler, ResultReceiver calls onReceiveResult on the thread that sends the
     * result, so results are recorded as DataServiceHost.run works through the queue.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(resultCode + (resultData != null ? " " + resultData.getString(DataService.RESULT_DATA_MESSAGE) : ""));
        }
    };

    /**
     * An id of -1 is used for new intervals; any other id refers to a stored row.
     */
    private void save(long id, long start, Long stop) {
        TimeInterval timeInterval = new TimeInterval();
        timeInterval.setId(id);
        timeInterval.setStart(new Date(start));
        timeInterval.setStop(stop != null ? new Date(stop) : null);
        DataService.startActionSave(context, receiver, timeInterval);
        DataServiceHost.run();
    }

    @Test
    public void saveTakesAtMostADayAndAnUpdateNeedsAStop() {
        long start = time(2026, 3, 2, 8, 0);
        // Exactly 24 hours is accepted; one more minute is rejected with the length message.
        save(-1, start, start + 24 * 3600000L);
        save(-1, start, start + 24 * 3600000L + 60000);
        long id = insert(start, null, null);
        // Updating the open row with no stop fails with the general error, and the row keeps its
        // original start, as the stored list shows.
        save(id, start + 60000, null);

        assertEquals(Arrays.asList(
                DataService.RESULT_CODE_SAVE + "",
                DataService.RESULT_CODE_ERROR + " A time interval can be at most 24 hours long.",
                DataService.RESULT_CODE_ERROR + " Unexpected error."),
                results);
        // Only the 24-hour interval was saved, listed first; the open row follows with no stop and
        // no comment.
        assertEquals(Arrays.asList(start + " " + (start + 24 * 3600000L) + " null", start + " - null"), stored());
    }

    @Test
    public void requestWithoutReceiverIsDropped() {
        // This request has no receiver, so it yields no result, yet the request queued after it is
        // still answered.
        DataService.startActionSave(context, null, new TimeInterval());
        DataService.startActionGetDays(context, receiver, DataService.NO_TIME);
        DataServiceHost.run();
        // A days request with NO_TIME answers with the days code and no message string.
        assertEquals(Collections.singletonList(DataService.RESULT_CODE_DAYS + " null"), results);
    }
}
