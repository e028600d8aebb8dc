/*
 * Drives the Corkboard activity under Robolectric as a user would, with taps, long touches,
 * swipes, key presses, menu picks and date-dialog clicks. It then checks the result in three
 * places: the visibility and text of the editor views in Corkboard's static fields, pixels of
 * frames that the board's draw thread paints into a FrameHolder bitmap, and rows read back from
 * tbl_postits. The test opens corkboard.db itself, so rows it inserts are loaded by the next
 * start, and rows the app saves can be read by stored(). Gesture timing is simulated by advancing
 * the paused main looper, so the long-touch timer fires with no real waiting. The helpers read the
 * static fields, which the tests expect to hold the views of the last activity built.
 */
package com.privomex.corkboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The jobs of ../shared/JOBS.md, run as a user runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CorkboardTest {
    /**
     * JUnit makes a new instance for every test, so each test opens its own handle on the app's
     * database file and closeDatabase closes it when the test ends; mode 0 is
     * Context.MODE_PRIVATE.
     */
    private final SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("corkboard.db", 0, null);
    /**
     * Set by start() to the last activity built; back() and select() act on it, while board() and
     * text() read Corkboard's static fields.
     */
    private Corkboard activity;

    @After
    public void closeDatabase() {
        db.close();
    }

    // --- the jobs

    @Test
    public void startShowsTheBoardTheDateTheTimeArrowAndTwoWelcomeNotes() throws Exception {
        start();
        assertEquals(View.INVISIBLE, Corkboard._postIT.getVisibility());
        Bitmap frame = FrameHolder.oneFrame(board());
        // A board pixel matches the same point of the board drawable, so the board is drawn from
        // the frame's corner with no scroll.
        assertPixel(frame, 50, 300, R.drawable.kurkboard, 50, 300);
        // Pixel 105,105 matching the note image at 5,5 puts a welcome note's corner at 100,100;
        // the second note is checked the same way at 250,400.
        assertPixel(frame, 105, 105, R.drawable.postit1, 5, 5);
        assertPixel(frame, 255, 405, R.drawable.postit1, 5, 5);
        // has wants an exact colour, so only pure black or white text passes.
        assertTrue("the day in black", has(frame, 392, 44, 463, 100, 0xff000000));
        assertTrue("the month in white", has(frame, 392, 34, 432, 50, 0xffffffff));
        // The arrow is checked in the whole-board buffer, not the frame, because getCurrentTimeY
        // can reach 1567, past the frame's 728 rows; at noon it gives 795, so the arrow's pixel
        // 4,8 is sought at 25,803.
        Bitmap wholeBoard = ReflectionHelpers.getField(board(), "mBuffer");
        assertPixel(wholeBoard, 21 + 4, board().getCurrentTimeY(new Date()) + 8, R.drawable.arrow, 4, 8);
        assertEquals("the welcome notes are not stored", 0, stored().size());
    }

    @Test
    public void drawThreadDrawsEachNoteInTheColourOfItsAgeOrTypeAndTheEditor() throws Exception {
        // Six notes on a 130 px grid: the type 2 notes dated today, yesterday, two days, a week
        // and a month back must show postit1 to postit5 in turn, while the type 9 note of a month
        // back shows postit9.
        startWith(note(10, 10, 2, "a", day(0)), note(140, 10, 2, "b", day(-1)), note(270, 10, 2, "c", day(-2)),
                note(10, 140, 2, "d", day(-7)), note(140, 140, 2, "e", monthAgo()), note(270, 140, 9, "f", monthAgo()));
        // attach keeps the surface, so one holder gives the frames before and after the tap.
        FrameHolder surface = FrameHolder.attach(board());
        Bitmap frame = surface.nextFrame();
        assertPixel(frame, 15, 15, R.drawable.postit1, 5, 5);
        assertPixel(frame, 145, 15, R.drawable.postit2, 5, 5);
        assertPixel(frame, 275, 15, R.drawable.postit3, 5, 5);
        assertPixel(frame, 15, 145, R.drawable.postit4, 5, 5);
        assertPixel(frame, 145, 145, R.drawable.postit5, 5, 5);
        assertPixel(frame, 275, 145, R.drawable.postit9, 5, 5);
        // A short tap inside the first note opens the editor; the next frame must show the editor
        // image drawn from the frame's corner, since its pixel 128,500 matches the image's own.
        tap(60, 60);
        frame = surface.nextFrame();
        assertPixel(frame, 128, 500, R.drawable.editpostit, 128, 500);
        board().surfaceDestroyed(surface);
    }

    @Test
    public void longTouchOnAnEmptySpotMakesANoteOfAtMost160Characters() {
        start();
        // The new note is stored at 240,190, which is 60 px up and left of the finger at 300,250.
        // It is type 1 because x 240 lies in the 21 to 420 band.
        longTouch(300, 250);
        release(300, 250);
        assertEquals(View.VISIBLE, Corkboard._postIT.getVisibility());
        assertEquals("", text());
        // 200 characters are typed but only the first 160 are stored.
        Corkboard._EditText.setText("x".repeat(200));
        // Save sits at 128,490, Hide at 236,490 and Delete at 350,490.
        tap(128, 490); // Save
        assertEquals(View.INVISIBLE, Corkboard._postIT.getVisibility());
        assertEquals(List.of("240,190,1," + "x".repeat(160) + "," + day(0)), stored());
    }

    @Test
    public void enterSavesExactlyTheTypedTextAndTheNextTapOpensTheNote() {
        start();
        longTouch(300, 250);
        release(300, 250);
        Corkboard._EditText.setText("Call Bob");
        // Both halves of the Enter press are sent. The stored text holds no line break, so Enter
        // saves the note rather than being typed into it.
        Corkboard._EditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Corkboard._EditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.INVISIBLE, Corkboard._postIT.getVisibility());
        assertEquals(List.of("240,190,1,Call Bob," + day(0)), stored());
        // 300,250 lies inside the note stored at 240,190, so a short tap now opens it instead of
        // making another.
        tap(300, 250);
        assertEquals(View.VISIBLE, Corkboard._postIT.getVisibility());
        assertEquals("Call Bob", text());
    }

    @Test
    public void tapOnANoteEditsItsText() {
        startWith(note(100, 100, 1, "Buy milk", day(0)));
        tap(110, 110);
        assertEquals("Buy milk", text());
        Corkboard._EditText.setText("Buy bread");
        tap(128, 490); // Save
        assertEquals(List.of("100,100,1,Buy bread," + day(0)), stored());
    }

    @Test
    public void hideAndBackCloseTheEditorWithoutSaving() {
        startWith(note(100, 100, 1, "Buy milk", day(0)));
        tap(110, 110);
        Corkboard._EditText.setText("changed");
        tap(236, 490); // Hide
        assertEquals(View.INVISIBLE, Corkboard._postIT.getVisibility());
        tap(110, 110);
        Corkboard._EditText.setText("changed");
        // With the editor open, Back only closes it: the activity keeps running and _screenNumber
        // is still 2, its value on the board.
        back();
        assertEquals(View.INVISIBLE, Corkboard._postIT.getVisibility());
        assertEquals(2, board()._screenNumber);
        assertEquals(List.of("100,100,1,Buy milk," + day(0)), stored());
    }

    @Test
    public void deleteRemovesTheNote() throws Exception {
        startWith(note(100, 100, 1, "Buy milk", day(0)));
        tap(110, 110);
        tap(350, 490); // Delete
        assertEquals(View.INVISIBLE, Corkboard._postIT.getVisibility());
        assertEquals(List.of(), stored());
        // After Delete, the spot where the note was shows bare board.
        assertPixel(FrameHolder.oneFrame(board()), 105, 105, R.drawable.kurkboard, 105, 105);
    }

    @Test
    public void newNoteAfterHideOrDeleteIsInsertedAndTheOtherNoteKeepsItsText() {
        startWith(note(100, 100, 1, "Buy milk", day(0)), note(100, 400, 1, "Old", day(0)));
        tap(110, 110);
        tap(236, 490); // Hide
        // After Hide, the next long touch must make a new row and not overwrite the note last
        // opened; the same holds after Delete below. The rows end as the kept note plus two new
        // ones, in id order.
        newNote(300, 250, "Call Bob");
        tap(110, 410);
        tap(350, 490); // Delete
        newNote(300, 600, "Pay rent");
        assertEquals(List.of("100,100,1,Buy milk," + day(0), "240,190,1,Call Bob," + day(0),
                "240,540,1,Pay rent," + day(0)), stored());
    }

    @Test
    public void boardWorksAfterLeavingAndComingBack() throws Exception {
        startWith(note(100, 100, 1, "Buy milk", day(0)));
        FrameHolder surface = FrameHolder.attach(board());
        // Destroying and recreating the surface, as leaving and returning do, must give a draw
        // thread that posts frames again.
        board().surfaceDestroyed(surface);
        board().surfaceCreated(surface);
        surface.nextFrame();
        tap(110, 110);
        board().surfaceDestroyed(surface);
        // The text is read after the surface is gone, so the open note outlives the surface.
        assertEquals("Buy milk", text());
    }

    @Test
    public void menuInfoOpensTheMakersPage() {
        start();
        select("Info");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.app-maker.example", intent.getDataString());
    }

    @Test
    public void menuQuitStopsTheDrawThreadReleasesTheDatabaseAndCloses() throws Exception {
        start();
        FrameHolder.attach(board()).nextFrame();
        // Taken before Quit so that it can be checked afterwards; the test's own db handle is a
        // separate one.
        SQLiteDatabase appDb = ReflectionHelpers.getField(board(), "db");
        select("Quit");
        // Checked at once after select, so Quit must have ended the thread before it returned.
        assertFalse(((Thread) ReflectionHelpers.getField(board(), "_thread")).isAlive());
        assertFalse(appDb.isOpen());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheBoardIsConsumed() {
        start();
        back();
        assertFalse(activity.isFinishing());
        assertEquals(2, board()._screenNumber);
    }

    @Test
    public void longTouchOnANoteMovesItAndTheBoardScrollsAtTheEdge() {
        startWith(note(100, 100, 1, "Move me", day(0)));
        // The finger moves 400 px right, to 510. The note's corner goes from 100 to 500 and the
        // board scrolls 400 px, so _canX is -400. At x 500, y 100 the note falls in the type 2
        // band, and it keeps its date because it leaves type 1 rather than entering it.
        longTouch(110, 110);
        touch(MotionEvent.ACTION_MOVE, 510, 110);
        release(510, 110);
        assertEquals(-400, (int) ReflectionHelpers.getField(board(), "_canX"));
        assertEquals(List.of("500,100,2,Move me," + day(0)), stored());
    }

    @Test
    public void horizontalSwipeSnapsToAPageAndVerticalFlickGlides() {
        start();
        swipe(400, 300, -40, 0, 4); // 160 px, counted twice: past half a page
        // A page is 480 px, the screen width, so _canX moves in steps of -480.
        assertEquals(-480, (int) ReflectionHelpers.getField(board(), "_canX"));
        swipe(400, 300, -40, 0, 4);
        swipe(400, 300, -40, 0, 4);
        swipe(400, 300, -40, 0, 4); // on the last page: it stays there
        // Three pages on, _canX is -1440, and the fourth swipe leaves it there, so the board is
        // four pages wide.
        assertEquals(-1440, (int) ReflectionHelpers.getField(board(), "_canX"));
        swipe(240, 600, 0, -30, 5); // 150 px, a sixth of 728 is 121
        // Past a sixth, the board glides a further 300 px after the finger's 150, so _canY ends at
        // -450.
        assertEquals(-150 - 300, (int) ReflectionHelpers.getField(board(), "_canY"));
    }

    @Test
    public void pickedDayShowsItsTypeOneNotesAndAllOthers() throws Exception {
        startWith(note(10, 10, 1, "today", day(0)), note(140, 10, 1, "that day", day(-3)),
                note(270, 10, 2, "other", day(0)));
        // 420,60 lies in the date drawn at the top right, and a tap there opens the date picker.
        tap(420, 60);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_MONTH, -3);
        dialog.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted to the main looper, so the board's date is set before it
        // is read.
        idle(0);
        assertEquals(day(-3), board().makeISODate(board()._currentDate));
        Bitmap frame = FrameHolder.oneFrame(board());
        // On the picked day, the type 1 note dated today is gone, the type 1 note of that day
        // shows, and the type 2 note of today shows all the same.
        assertPixel(frame, 15, 15, R.drawable.kurkboard, 15, 15);
        assertPixel(frame, 145, 15, R.drawable.postit1, 5, 5);
        assertPixel(frame, 275, 15, R.drawable.postit1, 5, 5);
    }

    @Test
    public void storedNotesComeBackAfterARestart() throws Exception {
        start();
        newNote(300, 250, "Buy milk");
        // A second start builds a new activity, which loads the stored row.
        start();
        tap(300, 250);
        assertEquals("Buy milk", text());
        // Back closes the editor that the tap opened. With a note stored, no welcome note appears
        // at 100,100.
        back();
        assertPixel(FrameHolder.oneFrame(board()), 105, 105, R.drawable.kurkboard, 105, 105); // no welcome notes
    }

    // --- the rules the jobs rest on

    @Test
    public void postItTypeFollowsTheBoardsBands() {
        start();
        // x up to 20 gives 9, and 21 to 420 gives 1 at any y. From 421 to 900, y up to 740 gives 2
        // and lower gives 3. From 901 on gives 4, whatever y is.
        assertEquals(9, board().getPostItType(20, 0));
        assertEquals(1, board().getPostItType(21, 0));
        assertEquals(1, board().getPostItType(420, 900));
        assertEquals(2, board().getPostItType(421, 740));
        assertEquals(3, board().getPostItType(421, 741));
        assertEquals(3, board().getPostItType(900, 1000));
        assertEquals(4, board().getPostItType(901, 0));
    }

    @Test
    public void ageKeepsTheYoungerAgeUntilTheCutoffAndTypeOneStaysNew() {
        start();
        // A note six days old gets 3 and one a day short of a month gets 4, so each age holds
        // until its next cutoff; a type 1 note gets 1 even at 40 days.
        assertEquals(3, ageOf(2, daysAgo(6)));
        Calendar dayAfterMonth = Calendar.getInstance();
        dayAfterMonth.add(Calendar.MONTH, -1);
        dayAfterMonth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(4, ageOf(2, dayAfterMonth.getTime()));
        assertEquals(1, ageOf(1, daysAgo(40)));
    }

    @Test
    public void timeArrowMapsTheDayOntoTheBoard() {
        start();
        // The three points lie on a line of 1.075 px per minute from 21. Noon is 720 minutes, and
        // 720 × 1.075 = 774, plus 21 is 795. 23:59 gives 1567.9, cut down to 1567.
        assertEquals(21, board().getCurrentTimeY(at(0, 0)));
        assertEquals(795, board().getCurrentTimeY(at(12, 0)));
        assertEquals(1567, board().getCurrentTimeY(at(23, 59)));
    }

    @Test
    public void swipeSnapsBackUnderHalfAPageAndMovesAtMostOnePage() {
        start();
        swipe(400, 300, -25, 0, 4); // 100 px, counted twice: short of half a page
        assertEquals(0, (int) ReflectionHelpers.getField(board(), "_canX"));
        swipe(400, 300, -30, 0, 10); // 300 px: cut to a quarter page
        // Though twice 300 px is more than a page, the board moves one page only.
        assertEquals(-480, (int) ReflectionHelpers.getField(board(), "_canX"));
        swipe(240, 600, 0, -30, 3); // 90 px: too short to glide
        // Below a sixth of 728, _canY stays where the finger left it, at -90, with no glide.
        assertEquals(-90, (int) ReflectionHelpers.getField(board(), "_canY"));
    }

    @Test
    public void droppedNoteIsRedatedOnlyWhenLeavingTypeNineOrEnteringTypeOne() {
        startWith(note(0, 10, 9, "nine", day(-7)), note(421, 10, 2, "two", day(-7)),
                note(421, 300, 2, "back", day(-7)));
        // The type 9 note goes 300 px right into the type 1 band and is redated to today. The next
        // drag moves a type 2 note down inside its band, and its date stays. The last drags the
        // other type 2 note left to x 121, into type 1, and redates it.
        drag(5, 15, 300, 0);
        drag(430, 15, 0, 100);
        drag(430, 305, -300, 0);
        assertEquals(List.of("300,10,1,nine," + day(0), "421,110,2,two," + day(-7),
                "121,300,1,back," + day(0)), stored());
    }

    // --- helpers

    private void start() {
        // setup() takes the activity through create, start, resume and becoming visible; each call
        // builds a new activity.
        activity = Robolectric.buildActivity(Corkboard.class).setup().get();
    }

    /** Stores the notes, then starts the app anew so that it loads them. */
    private void startWith(ContentValues... notes) {
        // The first start lets the app set up tbl_postits before rows are inserted; the second
        // loads them.
        start();
        for (ContentValues note : notes) {
            db.insert("tbl_postits", null, note);
        }
        start();
    }

    private static RBCanvas board() {
        return Corkboard._surfaceView;
    }

    private static String text() {
        return Corkboard._EditText.getText().toString();
    }

    private static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event goes straight to the board view, so
        // the coordinates are the board's own.
        board().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs whatever falls due, which is how
        // the board's timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 100 ms held is short of the 500 ms timer, so this counts as a tap.
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Holds a still finger past the 500 ms long-touch timer. */
    private static void longTouch(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(600);
    }

    private static void release(int x, int y) {
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Makes a note by a long touch on an empty spot, the typed text and the Save button. */
    private static void newNote(int x, int y, String text) {
        longTouch(x, y);
        release(x, y);
        Corkboard._EditText.setText(text);
        // 128,490 is the Save button.
        tap(128, 490);
    }

    private static void drag(int x, int y, int dx, int dy) {
        longTouch(x, y);
        // A single move straight to the end point, so a held note is carried dx, dy in one jump.
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        release(x + dx, y + dy);
    }

    /** A quick swipe: steps of more than 20 px cancel the long-touch timer. */
    private static void swipe(int x, int y, int stepX, int stepY, int steps) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            // 10 ms between steps keeps even a 10-step swipe at 100 ms, under the long-touch
            // timer.
            idle(10);
            touch(MotionEvent.ACTION_MOVE, x + i * stepX, y + i * stepY);
        }
        release(x + steps * stepX, y + steps * stepY);
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the options menu as the menu key does and picks an item by its title. */
    private void select(String title) {
        // The activity's own onCreateOptionsMenu fills a fresh menu, so the titles come from the
        // app.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(title));
    }

    private static ContentValues note(int x, int y, int type, String text, String date) {
        ContentValues note = new ContentValues();
        note.put("postit_x", x);
        note.put("postit_y", y);
        note.put("postit_type", type);
        note.put("postit_text", text);
        note.put("postit_date", date);
        return note;
    }

    /** The stored notes as "x,y,type,text,date", in the order they were made. */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        // ORDER BY id gives the rows in the order they were made; try-with-resources closes the
        // cursor on every path.
        try (Cursor c = db.rawQuery("SELECT postit_x, postit_y, postit_type, postit_text, postit_date FROM tbl_postits ORDER BY id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getString(3) + "," + c.getString(4));
            }
        }
        return rows;
    }

    private static int ageOf(int type, Date date) {
        // Hands setAgeGraphic a bare graphic with the given date and type and returns the myAge it
        // sets.
        GraphicObject graphic = new GraphicObject("", 0, 0, 1, date, type, 120, 120);
        board().setAgeGraphic(graphic);
        return graphic.myAge;
    }

    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    private static String day(int offset) {
        // Negates the offset, so day(-3) is daysAgo(3): three days back, formatted yyyy-MM-dd in
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(-offset));
    }

    private static String monthAgo() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    private static Date at(int hours, int minutes) {
        Calendar cal = Calendar.getInstance();
        // Only hour and minute are set; seconds and milliseconds keep their current values.
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /** Asserts that the pixel is the drawable's, within the rounding of the board's RGB_565 buffer. */
    private static void assertPixel(Bitmap frame, int x, int y, int drawable, int dx, int dy) {
        // The wanted colour is the drawable's pixel at dx,dy, decoded again on every call.
        int want = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(dx, dy);
        int got = frame.getPixel(x, y);
        // Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared. Up to 8 off per
        // channel allows for RGB_565, which keeps 5 bits of red and blue: a red of 0x7f comes back
        // as 0x7b, 4 off.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(String.format("pixel %d,%d is %08x, not %08x", x, y, got, want),
                    Math.abs((want >> shift & 0xff) - (got >> shift & 0xff)) <= 8);
        }
    }

    private static boolean has(Bitmap frame, int left, int top, int right, int bottom, int colour) {
        // The box includes left and top but excludes right and bottom. The colour must match
        // exactly, alpha included, and the first hit returns at once.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (frame.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
