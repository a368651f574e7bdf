/*
 * Lets the user pick a start and end date, asks DataService for the days between them and prints
 * them through the Android print framework. The two date buttons open DatePickerFragment dialogs,
 * which write the chosen dates back into startCalendar and endCalendar through setDate. The
 * floating button sends a days request, and its reply reaches DataFragment.onReceiveResult, which
 * calls print. PrintAdapter then splits the days into pages of day, week and total items in
 * onLayout and draws the requested pages into a PDF in onWrite, so onLayout must run before each
 * onWrite. The loading flag on the data fragment keeps a second request from starting while one is
 * marked as running.
 */
package net.lantafen.android.workingtime.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Day;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.content.TimePresentation;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.fragments.BaseDataFragment;
import net.lantafen.android.workingtime.services.DataService;

public class PrintActivity extends AppCompatActivity
{
    private DataFragment dataFragment;
    private DateFormat dateFormat;
    /**
     * Start and end of the range to print; the date dialogs read them to preset the picker, and
     * setDate writes the chosen day back.
     */
    private Calendar startCalendar, endCalendar;
    private Button startDateButton, endDateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks the fragment up by its tag first, so after recreation the fragment restored by the
        // fragment manager is reused instead of a second one being added.
        dataFragment = (DataFragment)fragmentManager.findFragmentByTag("ResultReceiverFragment");
        if( dataFragment == null ) {
            dataFragment = new DataFragment();
            fragmentManager.beginTransaction().add(dataFragment, "ResultReceiverFragment").commit();
        }
        dateFormat = Tools.getDateFormat(this);
        startCalendar = Tools.getCalendarInstance();
        endCalendar = Tools.getCalendarInstance();
        // Restores the dates saved in onSaveInstanceState. On a first start the end stays at the
        // current moment and the start moves to the first day of the week, keeping the current
        // time of day.
        if( savedInstanceState != null ) {
            startCalendar.setTimeInMillis(savedInstanceState.getLong("startDate"));
            endCalendar.setTimeInMillis(savedInstanceState.getLong("endDate"));
        }
        else {
            // Example with Monday as the first day: on a Wednesday the start becomes this week's
            // Monday, while on a Monday it goes back to the previous Monday, so the range covers a
            // whole week rather than a single day.
            int firstDayOfWeek = startCalendar.getFirstDayOfWeek();
            if( startCalendar.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek )
                startCalendar.add(Calendar.WEEK_OF_YEAR, -1);
            else startCalendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        }
        startDateButton = findViewById(R.id.button_start_date);
        startDateButton.setText(Tools.upperCaseFirst(dateFormat.format(startCalendar.getTime())));
        // The flag passed to newInstance tells the dialog which calendar to preset and which one
        // to update.
        startDateButton.setOnClickListener(v ->
            DatePickerFragment.newInstance(false).show(getSupportFragmentManager(), "startDatePicker"));
        endDateButton = findViewById(R.id.button_end_date);
        endDateButton.setText(Tools.upperCaseFirst(dateFormat.format(endCalendar.getTime())));
        endDateButton.setOnClickListener(v ->
            DatePickerFragment.newInstance(true).show(getSupportFragmentManager(), "endDatePicker"));
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Tools.setElevation(this, actionBar);
        }
        FloatingActionButton floatingActionButton = findViewById(R.id.fab);
        if( floatingActionButton != null ) {
            floatingActionButton.setOnClickListener(v -> {
                // The flag is set before the request, so repeated taps start no second days
                // request. The range is sent as the epoch milliseconds of both calendars,
                // including their time of day.
                if( dataFragment != null && !dataFragment.loading ) {
                    dataFragment.loading = true;
                    DataService.startActionGetDays(this, dataFragment.getResultReceiver(),
                            startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
                }
            });
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // When the data fragment reports that an update is needed, comments are requested through
        // the same result receiver, and loading is marked first as for the days request.
        if( dataFragment != null && dataFragment.updateNeeded() ) {
            dataFragment.loading = true;
            DataService.startActionGetComments(this, dataFragment.getResultReceiver());
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Stored as milliseconds and read back in onCreate, so a chosen range survives recreation
        // such as a rotation.
        outState.putLong("startDate", startCalendar.getTimeInMillis());
        outState.putLong("endDate", endCalendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    /**
     * month is zero-based, as DatePicker returns it. Only the date fields change, so the hour and
     * minute already in the calendar are kept. Nothing is set while the matching button has not
     * been found yet.
     */
    private void setDate(boolean end, int year, int month, int dayOfMonth)
    {
        Calendar calendar = (!end ? startCalendar : endCalendar);
        Button button = (!end ? startDateButton : endDateButton);
        if( button != null ) {
            calendar.set(year, month, dayOfMonth);
            button.setText(Tools.upperCaseFirst(dateFormat.format(calendar.getTime())));
        }
    }

    private void print(List<Day> days)
    {
        // The print framework exists from API 19 on; on older versions print does nothing with the
        // days.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
            // The adapter gets the days and does its own layout; null attributes let the print
            // dialog start from its defaults.
            printManager.print(getString(R.string.app_name), new PrintAdapter(this, days), null);
        }
    }

    public static class DataFragment extends BaseDataFragment
    {
        /**
         * Ignores update notifications; this screen reacts only to direct service results.
         */
        @Override
        protected void onUpdate(int type) {}

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            // getActivity is null while the fragment is detached, and a result that arrives then
            // is not shown.
            PrintActivity activity = (PrintActivity)getActivity();
            if( activity != null ) {
                @Nullable View layout = activity.findViewById(R.id.layout);
                // An error carries a message for a snackbar, and a days result carries the days. A
                // missing or empty list shows nothing_to_print instead of opening the print
                // dialog.
                if( resultCode == DataService.RESULT_CODE_ERROR ) {
                    String message = resultData.getString(DataService.RESULT_DATA_MESSAGE);
                    if( layout != null && message != null )
                        Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
                }
                else if( resultCode == DataService.RESULT_CODE_DAYS ) {
                    List<Day> days = resultData.getParcelableArrayList(DataService.RESULT_DATA_DAYS);
                    if( days != null && !days.isEmpty() )
                        activity.print(days);
                    else if( layout != null ) Snackbar.make(layout, R.string.nothing_to_print, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    public static class DatePickerFragment extends AppCompatDialogFragment
    {
        private DatePicker datePicker;

        /**
         * The flag goes into the arguments so it is still there when the fragment manager
         * recreates the dialog.
         */
        public static DatePickerFragment newInstance(boolean endDate)
        {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("end", endDate);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            PrintActivity activity = (PrintActivity)getActivity();
            if( activity != null ) {
                datePicker = new DatePicker(activity);
                // A fresh dialog starts at the stored range date. A recreated one restores the
                // date the user had scrolled to, which onSaveInstanceState below saved.
                if( savedInstanceState == null ) {
                    Calendar calendar = (getArguments().getBoolean("end") ? activity.endCalendar : activity.startCalendar);
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                else datePicker.updateDate(savedInstanceState.getInt("year"), savedInstanceState.getInt("month"), savedInstanceState.getInt("dayOfMonth"));
                return new AlertDialog.Builder(activity)
                        .setView(datePicker)
                        .setTitle(null)
                        .setIcon(null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                activity.setDate(getArguments().getBoolean("end"), datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }
            // Without an attached activity the base dialog is returned and datePicker stays unset.
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            outState.putInt("year", datePicker.getYear());
            outState.putInt("month", datePicker.getMonth());
            outState.putInt("dayOfMonth", datePicker.getDayOfMonth());
            super.onSaveInstanceState(outState);
        }
    }

    public static class PrintAdapter extends PrintDocumentAdapter
    {
        /**
         * All sizes are in PostScript points (1/72 inch), the unit of the PDF page canvas.
         * LINE_HEIGHT multiplies TEXT_SIZE, so each text line takes 12 × 1.5 = 18 points.
         */
        private static final int COMMENT_SPACE_WIDTH = 15;
        private static final float LINE_HEIGHT = 1.5f;
        private static final int MARGIN = 56;
        private static final int SUM_DECIMAL_WIDTH = 50;
        /**
         * TIMES_WIDTH plus SUM_WIDTH is the right edge of the right-aligned duration column, 165
         * points from the left margin. SUM_DECIMAL_WIDTH is added for the decimal column, and
         * COMMENT_SPACE_WIDTH is the gap before comments.
         */
        private static final int SUM_WIDTH = 70;
        private static final int TEXT_SIZE = 12;
        private static final int TIMES_WIDTH = 95;

        private Context context;
        /**
         * Created in each onLayout, then closed and cleared at the end of onWrite or on cancel, so
         * each write needs a layout before it.
         */
        private PrintedPdfDocument document;
        /**
         * Rebuilt by buildPages on each layout and read by onWrite; its size is the page count
         * reported to the framework.
         */
        private List<List<PageItem>> pages;
        private List<Day> days;
        private SharedPreferences preferences;
        private DateFormat dateFormat, timeFormat;

        public PrintAdapter(Context context, List<Day> days)
        {
            this.context = context;
            this.days = days;
            pages = new ArrayList<>();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            dateFormat = Tools.getDateFormat(context);
            timeFormat = Tools.getTimeFormat(context);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle metadata)
        {
            if( cancellationSignal.isCanceled() ) callback.onLayoutCancelled();
            else {
                // A new document is made on every layout, because the page size comes from the
                // newly chosen attributes.
                document = new PrintedPdfDocument(context, newAttributes);
                buildPages(newAttributes);
                // The list is empty only when the media size is missing, and then layout fails
                // with the nothing_to_print text.
                if( pages.size() > 0 ) {
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder(context.getString(R.string.app_name) + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pages.size())
                            .build();
                    // true reports that the content changed, so the framework asks for a fresh
                    // write after every layout.
                    callback.onLayoutFinished(info, true);
                }
                else callback.onLayoutFailed(context.getText(R.string.nothing_to_print));
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback)
        {
            // document is null before the first layout and after a finished or cancelled write.
            if( document == null ) callback.onWriteFailed("Document is not initialized.");
            else {
                // Maps the order of writing to the page index, so buildWrittenPageRanges sees the
                // written indexes in ascending order.
                SparseIntArray writtenPages = new SparseIntArray();
                for( int i=0; i<pages.size(); i++ ) {
                    // On cancel the document is closed and dropped, so a further write fails until
                    // onLayout runs again.
                    if( cancellationSignal.isCanceled() ) {
                        callback.onWriteCancelled();
                        document.close();
                        document = null;
                        return;
                    }
                    if( containsPage(pageRanges, i) ) {
                        // The page index from pages is used as the PDF page number, matching the
                        // indexes in pageRanges.
                        PrintedPdfDocument.Page page = document.startPage(i);
                        drawPage(page, pages.get(i));
                        document.finishPage(page);
                        writtenPages.append(writtenPages.size(), i);
                    }
                }
                // The finally closes the document after success and after failure alike. Success
                // is reported only after the PDF has been written and closed.
                try { document.writeTo(new FileOutputStream(destination.getFileDescriptor())); }
                catch( Exception e ) { callback.onWriteFailed(e.toString()); return; }
                finally { document.close(); document = null; }
                callback.onWriteFinished(buildWrittenPageRanges(writtenPages));
            }
        }

        /**
         * Splits the days, in order, into pages of PageItem lists, using heights in mils so they
         * can be compared with the media height. A week item goes in before the first day of a new
         * week and after the last day, and the total item ends the list. Any item that does not
         * fit the remaining height starts a new page.
         */
        private void buildPages(PrintAttributes attributes)
        {
            pages.clear();
            if( attributes.getMediaSize() == null ) return;
            List<PageItem> page = null;
            int dayHeight = 0, remainingHeight = 0;
            int pageHeight = getPageHeightMils(attributes);
            // One line of 18 points: round(18 × 1000/72) = 250 mils, the height of a week or total
            // line.
            int weekHeight = getHeightMils(Math.round(TEXT_SIZE * LINE_HEIGHT));
            long weekSum = 0, totalSum = 0;
            int week = PageItem.NOT_SET, previousWeek = PageItem.NOT_SET;
            Calendar calendar = Tools.getCalendarInstance();
            for( Day day : days ) {
                calendar.setTime(day.getDate());
                week = calendar.get(Calendar.WEEK_OF_YEAR);
                // A day takes its date line, one line per time interval and its sum line, as in
                // drawPage. With 3 intervals that is 5 × 18 = 90 points, or 1250 mils.
                dayHeight = getHeightMils(Math.round(TEXT_SIZE * LINE_HEIGHT * (day.getTimeIntervals().size() + 2)));
                // A change of week number closes the previous week before this day is placed. On
                // the first day previousWeek is still NOT_SET, so nothing is closed.
                if( previousWeek != PageItem.NOT_SET && previousWeek != week ) {
                    if( weekHeight > remainingHeight ) {
                        page = new ArrayList<>();
                        pages.add(page);
                        remainingHeight = pageHeight;
                    }
                    remainingHeight -= weekHeight;
                    page.add(new PageItem(previousWeek, weekSum));
                    weekSum = 0;
                }
                // The first day always opens a page, because page is still null. Later, a day that
                // does not fit starts a new page, so a day is never split across pages.
                if( page == null || dayHeight > remainingHeight ) {
                    page = new ArrayList<>();
                    pages.add(page);
                    remainingHeight = pageHeight;
                }
                // The day's interval is added to the running week sum and to the total; weekSum
                // goes back to zero when its week item is written.
                long interval = day.getTimeInterval(preferences);
                weekSum += interval;
                totalSum += interval;
                page.add(new PageItem(day, interval));
                remainingHeight -= dayHeight;
                previousWeek = week;
            }
            // Closes the last week. When days is empty, week stays NOT_SET, and the check below creates
            // a page that holds only the total.
            if( week != PageItem.NOT_SET ) {
                if( weekHeight > remainingHeight ) {
                    page = new ArrayList<>();
                    pages.add(page);
                    remainingHeight = pageHeight;
                }
                remainingHeight -= weekHeight;
                page.add(new PageItem(week, weekSum));
            }
            // The total is always the last item of the last page and gets a new page only when its
            // line does not fit.
            if( weekHeight > remainingHeight ) {
                page = new ArrayList<>();
                pages.add(page);
            }
            page.add(new PageItem(totalSum));
        }

        /**
         * Both bounds are inclusive, which also covers PageRange.ALL_PAGES; a null array matches
         * no page.
         */
        private boolean containsPage(PageRange[] pageRanges, int page)
        {
            if( pageRanges != null ) {
                for( PageRange pageRange : pageRanges ) {
                    if( page >= pageRange.getStart() && page <= pageRange.getEnd() ) return true;
                }
            }
            return false;
        }

        /**
         * Merges consecutive written indexes into ranges: written pages 0, 1, 2, 5 and 6 give
         * [0-2] and [5-6]. If nothing was written, the array is empty.
         */
        private PageRange[] buildWrittenPageRanges(SparseIntArray writtenPages)
        {
            List<PageRange> pageRanges = new ArrayList<>();
            int size = writtenPages.size();
            for( int i=0; i<size; i++ ) {
                int firstPage = writtenPages.valueAt(i), lastPage = firstPage;
                // Extend the range while the following written page is adjacent
                while( i + 1 < size && writtenPages.valueAt(i + 1) - lastPage <= 1 )
                    lastPage = writtenPages.valueAt(++i);
                pageRanges.add(new PageRange(firstPage, lastPage));
            }
            PageRange[] writtenPageRanges = new PageRange[pageRanges.size()];
            pageRanges.toArray(writtenPageRanges);
            return writtenPageRanges;
        }

        /**
         * Usable height in mils is the media height minus the top and bottom margins. MARGIN is
         * round(56 × 1000/72) = 778 mils, so media 11000 mils tall leaves 11000 − 1556 = 9444
         * mils.
         */
        private int getPageHeightMils(PrintAttributes attributes)
        {
            int printerHeight = attributes.getMediaSize().getHeightMils();
            int margin = getHeightMils(MARGIN) * 2;
            return printerHeight - margin;
        }

        /**
         * Converts points to mils (thousandths of an inch), since a point is 1/72 inch.
         */
        private int getHeightMils(int height)
        {
            return Math.round(height * (1000 / 72f));
        }

        /**
         * Draws one page's items in points, starting at the margin. Each item moves topPos down by
         * as many lines as buildPages counted for it, so the content stays inside the height that
         * was planned for it.
         */
        private void drawPage(PdfDocument.Page page, List<PageItem> pageItems)
        {
            Canvas canvas = page.getCanvas();
            float leftPos = MARGIN, topPos = MARGIN, rightPos = canvas.getWidth() - MARGIN;
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(TEXT_SIZE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The name preference, or the app name if it is not set, is right-aligned on the first
            // baseline. It shares that line with the first item, which is drawn left-aligned.
            canvas.drawText(preferences.getString("name", context.getString(R.string.app_name)), rightPos, topPos, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            for( PageItem pageItem : pageItems ) {
                // Right edge of the duration column: with the 56-point margin, durations end at 56
                // + 95 + 70 = 221 points.
                float sumPos = leftPos + TIMES_WIDTH + SUM_WIDTH;
                if( pageItem.isDay() ) {
                    Day day = pageItem.getDay();
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    canvas.drawText(Tools.upperCaseFirst(dateFormat.format(day.getDate())), leftPos, topPos, paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    for( TimeInterval timeInterval : day.getTimeIntervals() ) {
                        float nextPos = leftPos;
                        topPos += TEXT_SIZE * LINE_HEIGHT;
                        canvas.drawText(Tools.format(timeInterval, timeFormat).toString(), nextPos, topPos, paint);
                        nextPos += TIMES_WIDTH + SUM_WIDTH;
                        TimePresentation timePresentation = new TimePresentation(context, preferences, timeInterval.getInterval());
                        paint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(timePresentation.getHoursAndMinutes(), nextPos, topPos, paint);
                        paint.setTextAlign(Paint.Align.LEFT);
                        if( timeInterval.getComment() != null ) {
                            // Comments start 15 points after the duration column, or after the
                            // decimal column when decimal_time is on. With the default margin that
                            // is at 236 or 286 points.
                            nextPos = (preferences.getBoolean("decimal_time", false) ? sumPos + SUM_DECIMAL_WIDTH : sumPos) + COMMENT_SPACE_WIDTH;
                            canvas.drawText(timeInterval.getComment().toString(), nextPos, topPos, paint);
                        }
                    }
                    float nextPos = leftPos;
                    topPos += TEXT_SIZE * LINE_HEIGHT;
                    canvas.drawText(context.getString(R.string.sum), nextPos, topPos, paint);
                    nextPos += TIMES_WIDTH + SUM_WIDTH;
                    TimePresentation timePresentation = new TimePresentation(context, preferences, pageItem.getSum());
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(timePresentation.getHoursAndMinutes(), nextPos, topPos, paint);
                    // The decimal sum is right-aligned 50 points further on, and sumPos moves with
                    // it so the lunch note below starts after it.
                    if( preferences.getBoolean("decimal_time", false) ) {
                        nextPos += SUM_DECIMAL_WIDTH;
                        canvas.drawText(timePresentation.getDecimal(), nextPos, topPos, paint);
                        sumPos = nextPos;
                    }
                    paint.setTextAlign(Paint.Align.LEFT);
                    if( preferences.getBoolean("lunch_deduction", false) ) {
                        nextPos = sumPos + COMMENT_SPACE_WIDTH;
                        canvas.drawText(context.getString(day.hasLunch() ? R.string.lunch_deducted : R.string.lunch_not_deducted), nextPos, topPos, paint);
                    }
                }
                else {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    // A week or total item is one bold label line, with its sum in the duration
                    // column. A total has week NOT_SET and so shows the sum label.
                    canvas.drawText(pageItem.isWeek() ? context.getString(R.string.week, pageItem.getWeek()) : context.getString(R.string.sum), leftPos, topPos, paint);
                    float nextPos = leftPos + TIMES_WIDTH + SUM_WIDTH;
                    paint.setTypeface(Typeface.DEFAULT);
                    TimePresentation timePresentation = new TimePresentation(context, preferences, pageItem.getSum());
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(timePresentation.getHoursAndMinutes(), nextPos, topPos, paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
                topPos += TEXT_SIZE * LINE_HEIGHT;
            }
        }

        /**
         * One entry of a page: a day with its interval sum, a week with its sum, or the overall
         * total. drawPage tests isDay first and isWeek next, so the total is the item with neither
         * set. WEEK_OF_YEAR values start at 1, so NOT_SET never matches a real week.
         */
        private static class PageItem
        {
            public static final int NOT_SET = -1;

            private Day day;
            private int week = NOT_SET;
            private long sum;

            public PageItem(Day day, long sum)
            {
                this.sum = sum;
                this.day = day;
            }

            public PageItem(int week, long sum)
            {
                this.week = week;
                this.sum = sum;
                day = null;
            }

            public PageItem(long sum)
            {
                this.sum = sum;
                day = null;
            }

            public boolean isDay() { return (day != null); }
            public boolean isWeek() { return (week != NOT_SET); }
            public Day getDay() { return day; }
            public long getSum() { return sum; }
            public int getWeek() { return week; }
        }
    }
}
