/*
 * Tests PrintActivity's printing with no real print system. The Spooler shadow keeps each
 * PrintDocumentAdapter handed to PrintManager.print, and the TextPdfDocument shadow turns the PDF
 * into plain text, one drawn string per line and "---" after each page. printRange picks a range
 * in the activity's two date dialogs and presses its button, and print() then runs the adapter's
 * layout and write steps as a print system would, returning the page count, the written ranges and
 * the document's text. The second test builds the adapter directly from days, on a paper size
 * small enough to force page breaks.
 */
package net.lantafen.android.workingtime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Day;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Both shadows stand in for the framework classes in every test of this class.
 */
@Config(shadows = {PrintActivityTest.Spooler.class, PrintActivityTest.TextPdfDocument.class})
public class PrintActivityTest extends AppTest {

    /**
     * Robolectric has no native PDF writer: pages here record their text, and the document writes
     * it a line each, with "---" after each page.
     */
    @Implements(PdfDocument.class)
    public static class TextPdfDocument {
        /**
         * The text of all pages of one document, in drawing order.
         */
        private final StringBuilder text = new StringBuilder();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws ReflectiveOperationException {
            // A real canvas of the page's size keeps other drawing calls working; only drawText is
            // caught, and x, y and paint are ignored, so lines keep drawing order whatever their
            // position.
            Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String line, float x, float y, Paint paint) {
                    text.append(line).append('\n');
                }
            };
            // Page has no public constructor, so the framework's own constructor taking a canvas
            // and page info is called by reflection.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(canvas, pageInfo);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            text.append("---\n");
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // Writes everything recorded so far as UTF-8, the charset print() uses to read it
            // back.
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * There is nothing to release, since the shadow holds only a StringBuilder.
         */
        @Implementation
        protected void close() {
        }
    }

    /**
     * The print spooler's part: takes the adapter that the app hands to the PrintManager.
     */
    @Implements(PrintManager.class)
    public static class Spooler {
        /**
         * Static, so it outlives each activity; it is cleared before every test so a test sees
         * only its own adapters.
         */
        static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapters.add(documentAdapter);
            // The tests use only the kept adapter, so no PrintJob is returned.
            return null;
        }
    }

    @Before
    public void clearSpooler() {
        Spooler.adapters.clear();
    }

    private PrintActivity printRange(int fromDay, int toDay) {
        PrintActivity activity = start(PrintActivity.class, new Intent(context, PrintActivity.class));
        pickDate(activity, R.id.button_start_date, "startDatePicker", fromDay);
        pickDate(activity, R.id.button_end_date, "endDatePicker", toDay);
        activity.findViewById(R.id.fab).performClick();
        DataServiceHost.run();
        return activity;
    }

    private static void pickDate(PrintActivity activity, int button, String tag, int dayOfMarch) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = dialog(activity, tag);
        // DatePicker months count from 0, so 2 is March.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2026, 2, dayOfMarch);
        confirm(dialog);
    }

    /**
     * Lays the adapter out on the media and writes the given pages: the written ranges and the text.
     */
    private String print(PrintDocumentAdapter adapter, PrintAttributes.MediaSize mediaSize, PageRange... pages) throws IOException {
        // Media size, resolution and margins are set, as a print system would supply them, before
        // the adapter lays out.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(mediaSize)
                .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        StringBuilder result = new StringBuilder();
        // No old attributes are passed; the callback records the page count that the layout
        // reports.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                result.append(info.getPageCount()).append(" pages, written ");
            }
        }, new Bundle());
        File pdf = new File(context.getCacheDir(), "print.pdf");
        // The file is created or emptied before each write, so what is read back belongs to this
        // print alone.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            adapter.onWrite(pages, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] written) {
                    result.append(Arrays.toString(written)).append('\n');
                }
            });
        }
        // For example, one page written whole gives a first line of "1 pages, written [PageRange[0
        // - 0]]", followed by the document's lines.
        return result + new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void printsDaysOfRangeAsPdf() throws Exception {
        preferences().edit().putString("name", "Alex Worker").commit();
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 16, 0), "Support");
        insert(time(2026, 3, 10, 9, 0), time(2026, 3, 10, 12, 0), null);
        insert(time(2026, 3, 20, 9, 0), time(2026, 3, 20, 12, 0), null);
        // The interval inserted last lies outside the picked range and is left out of the
        // printout.
        printRange(1, 14);
        assertEquals(1, Spooler.adapters.size());
        // One page: the name from the preferences heads it, then each day with its intervals and
        // day sum, each week's sum of 8:00 and 3:00, and the total of 11:00.
        assertEquals(String.join("\n", "1 pages, written [PageRange[0 - 0]]", "Alex Worker",
                "Monday, march 2, 2026", "8:00 - 16:00", "8:00", "Support", "Sum", "8:00", "Week 10", "8:00",
                "Tuesday, march 10, 2026", "9:00 - 12:00", "3:00", "Sum", "3:00", "Week 11", "3:00",
                "Sum", "11:00", "---", ""),
                print(Spooler.adapters.get(0), PrintAttributes.MediaSize.NA_LETTER, PageRange.ALL_PAGES));
    }

    @Test
    public void dayOrWeekSumThatDoesNotFitOpensPageAndOnlyChosenPagesAreWritten() throws Exception {
        List<Day> days = new ArrayList<>();
        for (int dayOfMarch : new int[]{2, 3, 9, 10}) {
            TimeInterval timeInterval = new TimeInterval();
            timeInterval.setStart(new Date(time(2026, 3, dayOfMarch, 9, 0)));
            timeInterval.setStop(new Date(time(2026, 3, dayOfMarch, 10, 0)));
            Day day = new Day(timeInterval.getStart());
            day.getTimeIntervals().add(timeInterval);
            days.add(day);
        }
        PrintActivity.PrintAdapter adapter = new PrintActivity.PrintAdapter(context, days);
        // 1500 mils below the margins: two days of one interval each, or a week sum and one day
        PrintAttributes.MediaSize small = new PrintAttributes.MediaSize("small", "small", 8500, 3056);

        // The four one-hour days need three pages on this media.
        assertTrue(print(adapter, small, PageRange.ALL_PAGES).startsWith("3 pages, written [PageRange[0 - 2]]\n"));
        // Asking for pages 0 and 2 writes only those: the first page holds two days, and the third
        // holds the last day, the second week's 2:00 and the total of 4:00. With no name saved,
        // each page is headed "Working Time".
        assertEquals(String.join("\n", "3 pages, written [PageRange[0 - 0], PageRange[2 - 2]]",
                "Working Time", "Monday, march 2, 2026", "9:00 - 10:00", "1:00", "Sum", "1:00",
                "Tuesday, march 3, 2026", "9:00 - 10:00", "1:00", "Sum", "1:00", "---",
                "Working Time", "Tuesday, march 10, 2026", "9:00 - 10:00", "1:00", "Sum", "1:00",
                "Week 11", "2:00", "Sum", "4:00", "---", ""),
                print(adapter, small, new PageRange(0, 0), new PageRange(2, 2)));
    }

    @Test
    public void emptyRangeHasNothingToPrint() {
        insert(time(2026, 3, 20, 9, 0), time(2026, 3, 20, 12, 0), null);
        PrintActivity activity = printRange(1, 14);
        // When no day falls in the range, the activity shows a Snackbar and hands nothing to the
        // print manager.
        assertEquals("Nothing to print.", snackbar(activity));
        assertTrue(Spooler.adapters.isEmpty());
    }
}
