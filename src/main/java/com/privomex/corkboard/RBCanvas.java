/*
 * Draws a board of sticky notes kept in a SQLite table and lets the user pan the board, drag notes
 * between zones, and create, edit or delete notes by touch. The constructor opens the database,
 * computes age cut-off dates, loads the notes into a copy-on-write list and hooks surface and
 * touch callbacks. onTouch turns gestures into changes of the pan offset (_canX, _canY) or of a
 * note's position, and writes each drop back to the table. onDraw paints everything into a
 * board-sized off-screen bitmap through drawMe and blits it at the pan offset. _screenNumber
 * switches all three between the board (2) and the note editor overlay (1).
 */
package com.privomex.corkboard;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All board state lives in fields that are changed from touch callbacks and a countdown-timer
 * callback, and read when drawing.
 */
public class RBCanvas extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private DrawThread _thread;
    /**
     * Notes in drawing order: later entries are painted over earlier ones. The copy-on-write list
     * lets drawMe iterate a snapshot while touch handlers add, remove or reorder notes.
     */
    private CopyOnWriteArrayList <GraphicObject> _graphics = new CopyOnWriteArrayList <GraphicObject>();
    /**
     * The board image; its size fixes _width and _height, which bound every pan clamp.
     */
    private Bitmap _bg = BitmapFactory.decodeResource(getResources(), R.drawable.kurkboard);
    /**
     * _postit1 to _postit5 are drawn by note age 1 to 5, and _postit1's width and height give
     * every note its hit box.
     */
    private Bitmap _postit1 = BitmapFactory.decodeResource(getResources(), R.drawable.postit1);
    private Bitmap _postit2 = BitmapFactory.decodeResource(getResources(), R.drawable.postit2);
    private Bitmap _postit3 = BitmapFactory.decodeResource(getResources(), R.drawable.postit3);
    private Bitmap _postit4 = BitmapFactory.decodeResource(getResources(), R.drawable.postit4);
    private Bitmap _postit5 = BitmapFactory.decodeResource(getResources(), R.drawable.postit5);
    private Bitmap _postit9 = BitmapFactory.decodeResource(getResources(), R.drawable.postit9);
    private Bitmap _editPostIT = BitmapFactory.decodeResource(getResources(), R.drawable.editpostit);
    private Bitmap _arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
    /**
     * Pan offset of the board within the screen, kept between (screen size minus board size) and
     * 0. A board coordinate is the screen coordinate plus the absolute offset: with _canX = -480,
     * screen x 20 is board x 500.
     */
    private int _canX = 0;
    private int _canY = 0;
    private int _width = _bg.getWidth();
    private int _height = _bg.getHeight();
    /**
     * Board-sized buffer that drawMe paints into; onDraw copies it to the surface at the pan
     * offset.
     */
    private Bitmap mBuffer = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
    private Canvas mCanvas = new Canvas(mBuffer);
    /**
     * True while the current gesture pans the board rather than moving a note.
     */
    private Boolean _bigDragging = false;
    /**
     * Previous touch point in screen coordinates; each move is measured against it and then it is
     * replaced.
     */
    private int _dragX = 0;
    private int _dragY = 0;
    /**
     * Where the finger went down; a hold or tap within 20 px of it counts as staying in place.
     */
    private int _startDragX = 0;
    private int _startDragY = 0;
    /**
     * _screenHeight is the display height less 72 pixels; every vertical clamp uses it.
     */
    private int _screenWidth = 0;
    private int _screenHeight = 0;
    /**
     * The note being dragged or edited. The hit-test loops also use it as their loop variable, and
     * the branches without a hit set it back to null.
     */
    private GraphicObject _dragGraphic = null;
    /**
     * Set while onTouch runs; drawMe skips painting the board while it is true, so the buffer
     * keeps its last frame.
     */
    public boolean _isBusy = false;
    /**
     * Latest touch position; the long-touch timer reads it when it fires, so it sees where the
     * finger is at that moment, not where it went down.
     */
    private int _eX = 0;
    private int _eY = 0;
    /**
     * Event time of the last board touch-down; a release less than 500 ms later counts as a tap.
     */
    protected long clickTime = 0;
    protected long clickTimeDesktop = 0;
    /**
     * 500 ms countdown armed on touch-down; null means none is pending.
     */
    protected CountDownTimer longTouchTimer;
    protected CountDownTimer longTouchTimerDesktop;
    /**
     * Set when the countdown fires; from then on moves drag the grabbed note instead of panning.
     */
    private boolean _isLongTouch = false;
    /**
     * Scroll axis of the current pan: -1 undecided, 0 horizontal, 1 vertical. Once set it stays
     * for the rest of the gesture.
     */
    private int _typeScroll = -1;
    /**
     * Travel summed over the current pan, used on release for page snapping and vertical flings;
     * _lastTravelledY holds only the latest vertical step.
     */
    private int _totalTravelledX = 0;
    private int _totalTravelledY = 0;
    private int _lastTravelledX = 0;
    private int _lastTravelledY = 0;
    /**
     * 1 shows the note editor, 2 the board; onDraw, drawMe and onTouch all branch on it.
     */
    public int _screenNumber = 0;
    /**
     * Board position of a note about to be created, set by the long touch and read by doSave.
     */
    private int _newX = 0;
    private int _newY = 0;
    private RelativeLayout _postItLayout = null;
    /**
     * Screen to switch to on the next ACTION_UP, 0 for none; deferring the switch keeps the rest
     * of the gesture from being handled by the wrong screen.
     */
    private int _waitScreenNumberForUp = 0;
    /**
     * Day the board shows; only type 1 notes dated this day are loaded, and new or re-dated notes
     * get this date.
     */
    public Date _currentDate = new Date();
    private Vibrator _vibrator;
    /**
     * Id of the note open in the editor; 0 means the editor creates a new note.
     */
    private int _editID = 0;

    /**
     * calcAge fills _Age2 to _Age5 with yyyy-MM-dd cut-off dates used by setAge.
     */
    private String _Age1 = "";
    private String _Age2 = "";
    private String _Age3 = "";
    private String _Age4 = "";
    private String _Age5 = "";
    /**
     * Passed to the hosting Activity's showDialog when the date box is tapped.
     */
    static final int DATE_DIALOG_ID = 0;
    private SQLiteDatabase db;

    /**
     * The context is cast to Activity, so it must be one; postItLayout is expected to hold the
     * editor's EditText with id 1.
     */
    public RBCanvas(Context context, RelativeLayout postItLayout) {
        super(context);

        _postItLayout = postItLayout;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        _screenWidth = dm.widthPixels;
        _screenHeight = dm.heightPixels-72;

        // The column order of this CREATE is relied on by loadPostITs, which reads columns by
        // index: 0 id, 1 x, 2 y, 3 type, 4 text, 5 date.
        db = getContext().openOrCreateDatabase("corkboard.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        db.setVersion(1);
        db.setLocale(Locale.getDefault());
        db.setLockingEnabled(true);
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_postits (id INTEGER PRIMARY KEY AUTOINCREMENT,postit_x INTEGER,postit_y INTEGER,postit_type INTEGER,postit_text TEXT,postit_date TEXT);");

        // calcAge must run before loadPostITs, because loadPostITs ends with setAge, which
        // compares against the cut-offs.
        _currentDate = new Date();
        calcAge();
        loadPostITs();
        // When the table has no rows, two welcome notes are added to the list only, with id 0 and
        // type 1; no row is written, so they reappear on each start until the table holds a note.
        Cursor cur=db.rawQuery("SELECT * FROM tbl_postits;",null);
        cur.moveToFirst();
        if(cur.isAfterLast())
        {
            addPostIT(100,100,"Thanks for using Corkboard!",0, _currentDate, 1);
            addPostIT(250,400,"Use 'menu' - 'info' to learn how to work with Corkboard",0, _currentDate,1);
        }
        cur.close();

        // Ages the welcome notes, which loadPostITs did not see.
        setAge();

        // Handle SurfaceHolder events
        getHolder().addCallback(this);

        // Handle touch events
        setOnTouchListener(this);

        _vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The board is the first screen shown.
        _screenNumber = 2;

        AdManager.setTestDevices( new String[] {
                "emulator"
        });

        setFocusable(true);
    }

    /**
     * Stops and joins the draw thread before dropping the bitmaps, list and database, so nothing
     * draws with released objects; _isBusy is set first so drawMe skips the board. The view cannot
     * be used afterwards. The join is retried whenever it is interrupted.
     */
    public void CleanUp() {
        _isBusy = true;
        boolean retry = true;
        _thread.setRunning(false); // gracefully ask the thread to stop
        while (retry)
        {
            try
            {
                _thread.join(); // wait for the thread to finish its execution
                retry = false;
            }
            catch(InterruptedException e){}
        }
        _graphics = null;
        _bg = null;
        _postit1 = null;
        _postit2 = null;
        _postit3 = null;
        _postit4 = null;
        _postit5 = null;
        _postit9 = null;
        _editPostIT = null;
        _arrow = null;
        mBuffer = null;
        mCanvas = null;
        _dragGraphic = null;
        longTouchTimer = null;
        longTouchTimerDesktop = null;
        _vibrator = null;
        _postItLayout = null;
        db.close();
        db = null;
    }

    /**
     * Replaces the list with a new one built from two queries: every note whose type is not 1,
     * whatever its date, then the type 1 notes dated _currentDate. Each row becomes a note through
     * addPostIT, and setAge assigns ages at the end.
     */
    public void loadPostITs() {
        _graphics = new CopyOnWriteArrayList <GraphicObject> ();
        Cursor cur=db.rawQuery("SELECT * FROM tbl_postits WHERE postit_type<>1",null);
        cur.moveToFirst();

        String _tmpStr;
        int _id;
        int _x;
        int _y;
        int _type;
        String _text;
        Date _date;

        while(cur.isAfterLast() == false)
        {
            _id = cur.getInt(0);
            _x = cur.getInt(1);
            _y = cur.getInt(2);
            _type = cur.getInt(3);
            _text = cur.getString(4);
            _tmpStr = cur.getString(5);
            _date = makeFromISODate(_tmpStr);
            addPostIT(_x,_y,_text,_id, _date, _type);
            cur.moveToNext();
        }
        cur.close();

        // Dates are stored as yyyy-MM-dd text, so equality with the formatted _currentDate matches
        // exactly that day.
        cur=db.rawQuery("SELECT * FROM tbl_postits WHERE postit_type=1 AND postit_date='" + makeISODate(_currentDate) + "'",null);
        cur.moveToFirst();

        while(cur.isAfterLast() == false)
        {
            _id = cur.getInt(0);
            _x = cur.getInt(1);
            _y = cur.getInt(2);
            _type = cur.getInt(3);
            _text = cur.getString(4);
            _tmpStr = cur.getString(5);
            _date = makeFromISODate(_tmpStr);
            addPostIT(_x,_y,_text,_id, _date, _type);
            cur.moveToNext();
        }
        cur.close();

        setAge();
    }

    /**
     * Parses a yyyy-MM-dd string; on a parse error it prints the trace and returns the current
     * time instead.
     */
    public Date makeFromISODate(String _dateString) {
        Date _date = new Date();
        DateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            _date = formatter.parse(_dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return _date;
    }

    /**
     * Zero-padded year-month-day strings sort in the same order as the dates they stand for, which
     * setAge relies on when it compares them as text.
     */
    public String makeISODate(Date _date) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(_date);
    }

    /**
     * The editor is drawn at the origin; the board is drawn at the pan offset, where negative
     * values shift it left and up. Any other _screenNumber draws nothing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        switch (_screenNumber){
            case 1:
                drawMe();
                canvas.drawBitmap(mBuffer, 0, 0, null);
                break;
            case 2:
                drawMe();
                canvas.drawBitmap(mBuffer, _canX, _canY, null);
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Any existing draw thread is stopped and joined, then replaced by a new one, because a Java
     * Thread cannot be started twice. A thread that was created here and never started returns
     * from join at once.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(_thread == null){
            _thread = new DrawThread(getHolder(), this);
        }

        boolean retry = true;
        _thread.setRunning(false); // gracefully ask the thread to stop
        while (retry)
        {
            try
            {
                _thread.join(); // wait for the thread to finish its execution
                retry = false;
            }
            catch(InterruptedException e)
            {
            }
        }
        // Clearing the reference forces the fresh DrawThread below, so the start branches always
        // see a new, unstarted thread.
        _thread = null;

        if(_thread == null){
            _thread = new DrawThread(getHolder(), this);
        }

        if(_thread.getState() == Thread.State.TERMINATED) {
            _thread.setRunning(true);
            _thread.start();
        }
        else {
            if (_thread.isAlive() == false) {
                _thread.setRunning(true);
                _thread.start();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        _thread.setRunning(false); // gracefully ask the thread to stop
        while (retry)
        {
            try
            {
                _thread.join(); // wait for the thread to finish its execution
                retry = false;
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Appends the note, so it is drawn on top. Nothing is written to the table and no age is set;
     * callers run setAge or setAgeGraphic afterwards.
     */
    public void addPostIT(int x, int y, String text, int ID, Date _date, int _type) {
        GraphicObject graphic = new GraphicObject(text, x, y, ID, _date, _type,_postit1.getWidth(),_postit1.getHeight());
        _graphics.add(graphic);
    }

    /**
     * Cut-offs are measured from the device clock, not from _currentDate: one day, two days and
     * seven days back, and one calendar month back.
     */
    public void calcAge(){
        Calendar cal = Calendar.getInstance();
        cal.add( Calendar.DAY_OF_MONTH, -1 );
        _Age2 = makeISODate(cal.getTime());
        cal = Calendar.getInstance();
        cal.add( Calendar.DAY_OF_MONTH, -2 );
        _Age3 = makeISODate(cal.getTime());
        cal = Calendar.getInstance();
        cal.add( Calendar.DAY_OF_MONTH, -7 );
        _Age4 = makeISODate(cal.getTime());
        cal = Calendar.getInstance();
        cal.add( Calendar.MONTH, -1 );
        _Age5 = makeISODate(cal.getTime());
    }

    /**
     * Type 1 notes always get age 1. Every other note gets age 1, then each later check that holds
     * overwrites it, so the oldest cut-off reached wins. A note dated three days back is on or
     * before the one-day and two-day cut-offs but after the seven-day one, so its age is 3.
     */
    public void setAge(){
        String _Str;
        for (GraphicObject graphic : _graphics){
            switch (graphic.myType) {
                case 1:
                    _Str = "";
                    graphic.myAge = 1;
                    break;
                default:
                    _Str = makeISODate(graphic.myDate);
                    break;
            }

            // The empty string marks a type 1 note, which keeps age 1.
            if(_Str != ""){
                graphic.myAge = 1;
                if(_Str.compareTo(_Age2) <= 0){
                    graphic.myAge = 2;
                }
                if(_Str.compareTo(_Age3) <= 0){
                    graphic.myAge = 3;
                }
                if(_Str.compareTo(_Age4) <= 0){
                    graphic.myAge = 4;
                }
                if(_Str.compareTo(_Age5) <= 0){
                    graphic.myAge = 5;
                }
            }
        }
    }

    /**
     * The same age rule as setAge, applied to one note after a drop changes its type or date.
     */
    public void setAgeGraphic(GraphicObject graphic){
        String _Str;
        switch (graphic.myType) {
            case 1:
                _Str = "";
                graphic.myAge = 1;
                break;
            default:
                _Str = makeISODate(graphic.myDate);
                break;
        }

        if(_Str != ""){
            graphic.myAge = 1;
            if(_Str.compareTo(_Age2) <= 0){
                graphic.myAge = 2;
            }
            if(_Str.compareTo(_Age3) <= 0){
                graphic.myAge = 3;
            }
            if(_Str.compareTo(_Age4) <= 0){
                graphic.myAge = 4;
            }
            if(_Str.compareTo(_Age5) <= 0){
                graphic.myAge = 5;
            }
        }
    }

    /**
     * Repaints mBuffer for the current screen. On the board the background, the date box, the
     * clock arrow and the notes are drawn only while no touch is being handled.
     */
    public void drawMe() {
        TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        StaticLayout layout;
        switch (_screenNumber) {
            case 1:
                mCanvas.drawBitmap(_editPostIT, 0, 0, null);
                break;
            case 2:
                if (_isBusy == false) {
                    Date _tmpDate = new Date();
                    // Notes are culled by their top-left corner, kept when it lies inside the
                    // visible area widened by 120 px on each side. With _canX = -480 and _canY =
                    // 0, notes with x from 360 to 480 plus the screen width are drawn.
                    int _Left = Math.abs(_canX)- 120;
                    int _Top = Math.abs(_canY)- 120;
                    // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy", so the second and third
                    // tokens are the month abbreviation and the day of the month.
                    String _tmpStr = _currentDate.toString();
                    String[] args = _tmpStr.split(" ");
                    String _month = args[1];
                    String _day = args[2];

                    mCanvas.drawBitmap(_bg, 0, 0, null);

                    _paint.setColor(Color.WHITE);
                    _paint.setTextSize(12);
                    _paint.setTypeface(Typeface.DEFAULT_BOLD);
                    // The month, 12 px white in a 40 px box, and the day, 44 px black in a 71 px
                    // box, sit at fixed board coordinates near x 392; the tap test in onTouch uses
                    // the area around them.
                    layout = new StaticLayout(_month, _paint, 40, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
                    mCanvas.save();
                    mCanvas.translate(392, 34);
                    layout.draw(mCanvas);
                    mCanvas.restore();

                    _paint.setColor(Color.BLACK);
                    _paint.setTextSize(44);
                    _paint.setTypeface(Typeface.DEFAULT_BOLD);
                    layout = new StaticLayout(_day, _paint, 71, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
                    mCanvas.save();
                    mCanvas.translate(392, 44);
                    layout.draw(mCanvas);
                    mCanvas.restore();

                    // The time arrow appears only when the board shows today.
                    if(makeISODate(_currentDate).compareTo(makeISODate(_tmpDate)) == 0){
                        mCanvas.drawBitmap(_arrow, 21, getCurrentTimeY(_tmpDate), null);
                    }

                    _paint.setColor(Color.BLUE);
                    _paint.setTextSize(10);
                    _paint.setTypeface(Typeface.DEFAULT_BOLD);

                    for (GraphicObject graphic : _graphics) {
                        if (graphic.myX >= _Left && graphic.myX <= _Left + _screenWidth + 120 && graphic.myY >= _Top && graphic.myY <= _Top + _screenHeight + 120) {
                            // Type 9 notes use their own image whatever their age; other notes use
                            // the image for age 1 to 5, and any other age draws only the text.
                            if(graphic.myType == 9) {
                                mCanvas.drawBitmap(_postit9, graphic.myX, graphic.myY, null);
                            } else {
                                switch (graphic.myAge){
                                    case 1:
                                        mCanvas.drawBitmap(_postit1, graphic.myX, graphic.myY, null);
                                        break;
                                    case 2:
                                        mCanvas.drawBitmap(_postit2, graphic.myX, graphic.myY, null);
                                        break;
                                    case 3:
                                        mCanvas.drawBitmap(_postit3, graphic.myX, graphic.myY, null);
                                        break;
                                    case 4:
                                        mCanvas.drawBitmap(_postit4, graphic.myX, graphic.myY, null);
                                        break;
                                    case 5:
                                        mCanvas.drawBitmap(_postit5, graphic.myX , graphic.myY, null);
                                        break;
                                }
                            }
                            // Note text is wrapped to 110 px and placed 4 px in and 25 px down
                            // from the note's corner.
                            layout = new StaticLayout(graphic.myText, _paint, 110, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
                            mCanvas.save();
                            mCanvas.translate(graphic.myX + 4, graphic.myY + 25);
                            layout.draw(mCanvas);
                            mCanvas.restore();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Maps the time of day onto a 1548 px column that starts 21 px down the board. At 12:00 the
     * fraction is 720 / 1440 = 0.5, giving 774 + 21 = 795; midnight gives 21.
     */
    public int getCurrentTimeY(Date _tmpDate){
        double _fact = (_tmpDate.getHours() * 60 + _tmpDate.getMinutes()) / 1440.0;
        return (int)(1548 * _fact) + 21;
    }

    public void run() {
    }

    /**
     * Picks the zone type from the note's x and y plus 60. For x + 60: up to 80 gives 9, 81 to 480
     * gives 1, 481 to 960 gives 2 when y + 60 is at most 800 and 3 otherwise, above 960 gives 4.
     * These ranges cover every int, so 0 is never returned. Example: x 500, y 100 gives 560 and
     * 160, type 2.
     */
    public int getPostItType(int _x, int _y){
        int _type = 0;
        if(_x+60 <= 80) _type = 9;
        if(_x+60 > 80 && _x+60 <= 480) _type = 1;
        if(_x+60 > 480 && _x+60 <= 960) {
            if(_y+60 <= 800){
                _type = 2;
            } else {
                _type = 3;
            }
        }
        if(_x+60 > 960) _type = 4;
        return _type;
    }

    /**
     * Every return path clears _isBusy, so drawing resumes once the event is handled. Board
     * gestures are: tap a note to edit it, tap the date box for the date dialog, hold on a note to
     * drag it, hold on empty space to create a note, and otherwise pan.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        _isBusy = true;
        _eX = (int) event.getX();
        _eY = (int) event.getY();
        int _tmpX = 0;
        int _tmpY = 0;
        switch (_screenNumber) {
            case 1:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Three buttons in screen coordinates share the row y 454 to 531: x 90 to
                        // 166 saves, x 198 to 274 hides the keyboard and leaves without saving, x
                        // 312 to 388 deletes. Each only arms the switch back to the board for
                        // ACTION_UP.
                        if (_eX >= 90 && _eX <= 166 && _eY >= 454 && _eY <= 531) {
                            doSave();
                            _waitScreenNumberForUp = 2;
                        }

                        if (_eX >= 198 && _eX <= 274 && _eY >= 454 && _eY <= 531) {
                            EditText ed = (EditText) _postItLayout.findViewById(1);
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                            _waitScreenNumberForUp = 2;
                        }

                        // The row is deleted by _editID; the in-memory note is removed only when
                        // _dragGraphic is that note. The tap that opened the editor returns before
                        // clearing _dragGraphic, so it still refers to the edited note. A new note
                        // (_editID 0) deletes nothing.
                        if (_eX >= 312 && _eX <= 388 && _eY >= 454 && _eY <= 531) {
                            EditText ed = (EditText) _postItLayout.findViewById(1);
                            if(_editID != 0) {
                                db.execSQL("DELETE FROM tbl_postits WHERE ID=" + _editID);
                                if(_dragGraphic != null){
                                    if(_dragGraphic.myID == _editID){
                                        _graphics.remove(_dragGraphic);
                                    }
                                }
                                setAge();
                            }
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                            _waitScreenNumberForUp = 2;
                        }
                    break;
                    // The editor is hidden and the board restored only on release, after a button
                    // has armed the switch.
                    case MotionEvent.ACTION_UP:
                        if (_waitScreenNumberForUp != 0) {
                            _screenNumber = _waitScreenNumberForUp;
                            _waitScreenNumberForUp = 0;
                            setVisibility(_postItLayout, false);
                        }
                    break;
                }
                _isBusy = false;
                return true;
            case 2:
                switch (action) {
                    // A 500 ms timer is armed only if none is pending. Until it fires, the touch
                    // is treated as a pan.
                    case MotionEvent.ACTION_DOWN: {
                        _isLongTouch = false;
                        if(longTouchTimer == null) {
                            _startDragX = _eX;
                            _startDragY = _eY;
                            longTouchTimer = new CountDownTimer(500, 250) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    boolean _hasDrag = false;
                                    for (int _index = 0; _index < _graphics.size(); _index++) {
                                        _dragGraphic = _graphics.get(_index);
                                        if (_dragGraphic.didHit(_eX + Math.abs(_canX), _eY + Math.abs(_canY))) {
                                            _dragX = _eX;
                                            _dragY = _eY;
                                            _bigDragging = false;
                                            _vibrator.vibrate(50);
                                            _hasDrag = true;
                                            break;
                                        }
                                    }
                                    _isLongTouch = true;
                                    if (_hasDrag == false) {
                                        if(Math.abs(_eX - _startDragX) <= 20 && Math.abs(_eY - _startDragY) <= 20){
                                            _startDragX = 0;
                                            _startDragY = 0;
                                            _dragGraphic = null;
                                            _bigDragging = false;
                                            _vibrator.vibrate(50);
                                            _waitScreenNumberForUp = 1;
                                            // The new note is centred on the finger: finger at
                                            // screen 200,300 with _canX -480 and _canY 0 gives
                                            // board 680,300, minus half the note's width and
                                            // height.
                                            _newX = _eX + Math.abs(_canX) - _postit1.getWidth()/2;
                                            _newY = _eY + Math.abs(_canY) - _postit1.getHeight()/2;
                                        } else {
                                            _startDragX = 0;
                                            _startDragY = 0;
                                            _dragGraphic = null;
                                            _isLongTouch = false;
                                        }
                                    } else {
                                        // Moves the grabbed note to the end of the list so it is
                                        // drawn on top while dragged.
                                        bringToFront();
                                    }
                                }
                            }.start();
                        }
                        // Runs on every down before the timer has fired, so a plain touch begins
                        // as a pan from this point.
                        if(_isLongTouch == false){
                            _bigDragging = true;
                            _dragX = _eX;
                            _dragY = _eY;
                        }
                        clickTime = event.getEventTime();
                        _isBusy = false;
                        return true;
                    }

                    case MotionEvent.ACTION_UP:
                        // A release more than 0 and less than 500 ms after the down is a tap. A
                        // tap on a note within 20 px of the down point opens the editor for it; a
                        // tap on empty board inside the date box opens the date dialog. The box is
                        // the board area x 386 to 469 and y 18 to 105, moved to screen coordinates
                        // by adding the pan offset.
                        if((event.getEventTime()-clickTime > 0) && (event.getEventTime()-clickTime < 500)) {
                            boolean _hasDrag = false;
                            for (int _index = 0; _index < _graphics.size(); _index++) {
                                _dragGraphic = _graphics.get(_index);
                                if (_dragGraphic.didHit(_eX + Math.abs(_canX), _eY + Math.abs(_canY))) {
                                    _hasDrag = true;
                                    break;
                                }
                            }
                            if (_hasDrag) {
                                // A tap that hits a note but moved more than 20 px falls through
                                // to the drop code below with that note.
                                if(Math.abs(_eX - _startDragX) <= 20 && Math.abs(_eY - _startDragY) <= 20) {
                                    clickTime = 0;
                                    _totalTravelledX = 0;
                                    _totalTravelledY = 0;
                                    _lastTravelledX = 0;
                                    _lastTravelledY = 0;
                                    _typeScroll = -1;
                                    if (longTouchTimer != null) {
                                        longTouchTimer.cancel();
                                    }
                                    longTouchTimer = null;
                                    _isLongTouch = false;
                                    _editID = _dragGraphic.myID;
                                    _bigDragging = false;
                                    _vibrator.vibrate(50);
                                    _waitScreenNumberForUp = 0;
                                    EditText ed = (EditText) _postItLayout.findViewById(1);
                                    if (ed != null) {
                                        ed.setText(_dragGraphic.myText);
                                    }
                                    setVisibility(_postItLayout, true);
                                    ed.setFocusable(true);
                                    _screenNumber = 1;
                                    InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    mgr.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
                                    _isBusy = false;
                                    // Returns before the gesture reset at the end, so _dragGraphic
                                    // keeps the tapped note for doSave and the delete button.
                                    return true;
                                }
                            } else {
                                _dragGraphic = null;
                                if (_eX >= _canX + 386 && _eX <= _canX + 469 && _eY >= _canY + 18 && _eY <= _canY + 105){
                                    _totalTravelledX = 0;
                                    _totalTravelledY = 0;
                                    _lastTravelledX = 0;
                                    _lastTravelledY = 0;
                                    _typeScroll = -1;
                                    if (longTouchTimer != null) {
                                        longTouchTimer.cancel();
                                    }
                                    longTouchTimer = null;
                                    _isLongTouch = false;
                                    _dragGraphic = null;
                                    _bigDragging = false;
                                    _waitScreenNumberForUp = 0;
                                    _vibrator.vibrate(50);
                                    ((Activity)getContext()).showDialog(DATE_DIALOG_ID); //displays the dialog for picking a date
                                    _isBusy = false;
                                    return true;
                                }
                            }
                        }

                        // On a drop the note takes the type of the zone it lies in. Leaving zone
                        // 9, or landing in zone 1, also stamps it with _currentDate and re-ages
                        // it; other moves change only the type. The row is then updated by id, so
                        // notes with id 0 change no row.
                        if (_dragGraphic != null) {
                            int _droptype = getPostItType(_dragGraphic.myX,_dragGraphic.myY);
                            if(_dragGraphic.myType == 9 && _droptype != 9){
                                _dragGraphic.myDate = _currentDate;
                                _dragGraphic.myType = _droptype;
                                setAgeGraphic(_dragGraphic);
                            } else {
                                if (_droptype == 1) {
                                    _dragGraphic.myDate = _currentDate;
                                    _dragGraphic.myType = _droptype;
                                    setAgeGraphic(_dragGraphic);
                                } else {
                                    _dragGraphic.myType = _droptype;
                                }
                            }

                            db.execSQL("UPDATE tbl_postits SET postit_x=" + _dragGraphic.myX + ", postit_y=" + _dragGraphic.myY + ", postit_type=" + _droptype + ", postit_date='" + makeISODate(_dragGraphic.myDate) + "' WHERE ID=" + _dragGraphic.myID);
                        }

                        // A new note was armed by the long touch. Open the editor empty, and
                        // doSave later inserts the note at _newX and _newY; the gesture state is
                        // cleared below.
                        if (_waitScreenNumberForUp != 0) {
                            _screenNumber = _waitScreenNumberForUp;
                            _waitScreenNumberForUp = 0;
                            _editID = 0;
                            EditText ed = (EditText) _postItLayout.findViewById(1);
                            if (ed != null) {
                                ed.setText("");
                            }
                            setVisibility(_postItLayout, true);
                            ed.setFocusable(true);
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
                        }

                        // Horizontal release snaps to a page, at offsets 0, -W, -2W or -3W for
                        // screen width W. During the moves _canX already took the travel, and the
                        // total is added once more. With W 480: a 100 px drag left gives -100 +
                        // -100 = -200, which snaps back to 0; a 300 px drag left caps the total at
                        // -120, giving -420 and page -480.
                        if(_bigDragging) {
                            if (_typeScroll == 0) {
                                if(Math.abs(_totalTravelledX) >= _screenWidth/2){
                                    if(_totalTravelledX < 0){
                                        _totalTravelledX = _screenWidth/4 * -1;
                                    } else {
                                        _totalTravelledX = _screenWidth/4;
                                    }
                                }

                                // A sum of zero or more leaves _tmpX at 0, and a sum past the
                                // last page snaps to the last page, minus three screen widths.
                                if(_canX + _totalTravelledX > _screenWidth/2 * -1 && _canX + _totalTravelledX < 0){
                                    _tmpX = 0;
                                }
                                if(_canX + _totalTravelledX > _screenWidth * -1 && _canX + _totalTravelledX <= _screenWidth/2 * -1){
                                    _tmpX = _screenWidth * -1;
                                }
                                if(_canX + _totalTravelledX > _screenWidth * -2 + _screenWidth/2 && _canX + _totalTravelledX <= _screenWidth * -1){
                                    _tmpX = _screenWidth * -1;
                                }
                                if(_canX + _totalTravelledX > _screenWidth * -2 && _canX + _totalTravelledX <= _screenWidth * -2 + _screenWidth/2){
                                    _tmpX = _screenWidth * -2;
                                }
                                if(_canX + _totalTravelledX > _screenWidth * -3 + _screenWidth/2 && _canX + _totalTravelledX <= _screenWidth * -2){
                                    _tmpX = _screenWidth * -2;
                                }
                                if(_canX + _totalTravelledX <= _screenWidth * -3 + _screenWidth/2){
                                    _tmpX = _screenWidth * -3;
                                }

                                // Animates _canX to the page in 10 px steps, sleeping between
                                // steps on the calling thread.
                                this.scrollTo(_tmpX, 0);
                            } else {
                                // Vertical release flings only when the travel reaches a sixth of
                                // the screen height and the last step exceeded 15 px. The offset
                                // then moves on by twice the travel, clamped to the board: from
                                // -200 with travel -150, the target is -500.
                                if (_typeScroll == 1) {
                                    if(Math.abs(_totalTravelledY) >= _screenHeight/6 && Math.abs(_lastTravelledY) > 15) {
                                        _tmpY = _canY;
                                        _tmpY = _tmpY + _totalTravelledY * 2;
                                        if (_tmpY < _screenHeight - _height) {
                                            _tmpY = _screenHeight - _height;
                                        }
                                        if (_tmpY > 0) {
                                            _tmpY = 0;
                                        }
                                        this.scrollTo(_tmpY, 1);
                                    }
                                }
                            }
                        }

                        // Clears all gesture state so the next touch starts fresh.
                        _totalTravelledX = 0;
                        _totalTravelledY = 0;
                        _lastTravelledX = 0;
                        _lastTravelledY = 0;
                        _typeScroll = -1;
                        if(longTouchTimer != null) {
                            longTouchTimer.cancel();
                        }
                        longTouchTimer = null;
                        _isLongTouch = false;
                        _dragGraphic = null;
                        _bigDragging = false;
                        _isBusy = false;
                        return true;
                    // Before the long touch fires, a move of more than 20 px since the previous
                    // event cancels the pending timer, so the touch stays a pan.
                    case MotionEvent.ACTION_MOVE: {
                        if(_isLongTouch == false){
                            if(Math.abs(_eX - _dragX) > 20 || Math.abs(_eY - _dragY) > 20){
                                if (longTouchTimer != null) {
                                    longTouchTimer.cancel();
                                }
                                longTouchTimer = null;
                            }
                        }
                        // Moves the grabbed note by the finger's step. When the note crosses the
                        // right or bottom screen edge moving outward, or the left or top edge
                        // moving back, the board pans the opposite way by the same step, clamped
                        // to the board. _eX and _eY are shifted by the amount the board moved
                        // before they become the next anchor.
                        if(_isLongTouch) {
                            if(_dragGraphic != null) {
                                _dragGraphic.myX = _dragGraphic.myX + (_eX - _dragX);
                                int _tmpcanX = _canX;
                                if (_dragGraphic.myX + _dragGraphic.myW - Math.abs(_canX) > _screenWidth && (_eX - _dragX) > 0) {
                                    _tmpcanX = _canX - (_eX - _dragX);
                                }
                                if (_dragGraphic.myX < Math.abs(_canX) && (_eX - _dragX) < 0) {
                                    _tmpcanX = _canX - (_eX - _dragX);
                                }
                                if (_tmpcanX < _screenWidth - _width) {
                                    _tmpcanX = _screenWidth - _width;
                                }
                                if (_tmpcanX > 0) {
                                    _tmpcanX = 0;
                                }
                                _eX = _eX - (_canX - _tmpcanX);
                                _canX = _tmpcanX;

                                _dragGraphic.myY = _dragGraphic.myY + (_eY - _dragY);
                                int _tmpcanY = _canY;
                                if (_dragGraphic.myY + _dragGraphic.myH - Math.abs(_canY) > _screenHeight && (_eY - _dragY) > 0) {
                                    _tmpcanY = _canY - (_eY - _dragY);
                                }
                                if (_dragGraphic.myY < Math.abs(_canY) && (_eY - _dragY) < 0) {
                                    _tmpcanY = _canY - (_eY - _dragY);
                                }
                                if (_tmpcanY < _screenHeight - _height) {
                                    _tmpcanY = _screenHeight - _height;
                                }
                                if (_tmpcanY > 0) {
                                    _tmpcanY = 0;
                                }
                                _eY = _eY - (_canY - _tmpcanY);
                                _canY = _tmpcanY;
                            }
                        }
                        // Pans on the axis chosen by the first move, clamped so the board never
                        // leaves the screen; a tie between the axes counts as horizontal. Vertical
                        // steps are also recorded for the fling test on release.
                        if(_bigDragging) {
                            int _tmpcanX;
                            int _tmpcanY;

                            if (Math.abs(_eX - _dragX) >= Math.abs(_eY - _dragY)) {
                                if (_typeScroll == -1 || _typeScroll == 0) {
                                    _typeScroll = 0;
                                    _totalTravelledX = _totalTravelledX + (_eX - _dragX);
                                    _tmpcanX = _canX + (_eX - _dragX);
                                    if (_tmpcanX < _screenWidth - _width) {
                                        _tmpcanX = _screenWidth - _width;
                                    }
                                    if (_tmpcanX > 0) {
                                        _tmpcanX = 0;
                                    }
                                    _canX = _tmpcanX;
                                } else {
                                    _typeScroll = 1;
                                    _tmpcanY = _canY + (_eY - _dragY);
                                    _lastTravelledY = (_eY - _dragY);
                                    _totalTravelledY = _totalTravelledY + (_eY - _dragY);
                                    if (_tmpcanY < _screenHeight - _height) {
                                        _tmpcanY = _screenHeight - _height;
                                    }
                                    if (_tmpcanY > 0) {
                                        _tmpcanY = 0;
                                    }
                                    _canY = _tmpcanY;
                                }
                            } else {
                                if (_typeScroll == -1 || _typeScroll == 1) {
                                    _typeScroll = 1;
                                    _tmpcanY = _canY + (_eY - _dragY);
                                    _lastTravelledY = (_eY - _dragY);
                                    _totalTravelledY = _totalTravelledY + (_eY - _dragY);

                                    if (_tmpcanY < _screenHeight - _height) {
                                        _tmpcanY = _screenHeight - _height;
                                    }
                                    if (_tmpcanY > 0) {
                                        _tmpcanY = 0;
                                    }
                                    _canY = _tmpcanY;
                                } else {
                                    _typeScroll = 0;
                                    _tmpcanX = _canX + (_eX - _dragX);
                                    _totalTravelledX = _totalTravelledX + (_eX - _dragX);
                                    if (_tmpcanX < _screenWidth - _width) {
                                        _tmpcanX = _screenWidth - _width;
                                    }
                                    if (_tmpcanX > 0) {
                                        _tmpcanX = 0;
                                    }
                                    _canX = _tmpcanX;
                                }
                            }
                        }
                        _dragX = _eX;
                        _dragY = _eY;

                        _isBusy = false;
                        return true;
                    }

                    default:
                        _isBusy = false;
                        return false;
                }
        }
        _isBusy = false;
        return false;
    }

    /**
     * Reads the editor text. With _editID 0 it inserts a note at _newX, _newY with the zone type
     * and _currentDate and adds it to the list; otherwise it updates the text of that row. Single
     * quotes are doubled to keep the text a valid SQL literal. Returns the note's id, or 0 when no
     * new id can be read.
     */
    public int doSave() {
        EditText ed = (EditText) _postItLayout.findViewById(1);
        int _id = 0;
        int _type = 0;
        String _text = "";
        if (ed != null) {
            _text = ed.getText().toString();
        }
        if(_editID == 0) {
            _type = getPostItType(_newX, _newY);
            db.execSQL("INSERT INTO tbl_postits (postit_x, postit_y, postit_type, postit_text, postit_date ) VALUES (" + _newX + ", " + _newY + ", " + _type + ", '" + _text.replace("'", "''") + "', '" + makeISODate(_currentDate) + "')");
            // last_insert_rowid returns the id of the row just inserted on this connection; the
            // cursor is empty only if the query fails to return a row.
            Cursor cur = db.rawQuery("SELECT last_insert_rowid()", null);
            cur.moveToFirst();
            if (cur.isAfterLast() == false) {
                _id = cur.getInt(0);
            }
            cur.close();
            addPostIT(_newX, _newY, _text, _id, _currentDate, _type);
        } else {
            // The in-memory text changes only when _dragGraphic is the edited note, which the tap
            // that opened the editor leaves in place.
            if(_dragGraphic != null){
                if(_dragGraphic.myID == _editID){
                    _dragGraphic.myText = _text;
                }
            }
            db.execSQL("UPDATE tbl_postits SET postit_text='" + _text.replace("'", "''") + "' WHERE ID=" + _editID);
            _id = _editID;
            _editID = 0;
        }

        setAge();
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(ed.getWindowToken(), 0);
        return _id;
    }

    /**
     * Replaces View.scrollTo with other meanings: the first argument is the target offset and the
     * second picks the axis, 0 for _canX and any other value for _canY. The offset steps 10 px at
     * a time, with 10 ms pauses horizontally and 5 ms vertically, so -300 to -480 horizontally
     * takes 18 steps. _isBusy is false during the steps so drawMe keeps painting the board.
     */
    @Override
    public void scrollTo(int x, int typeScroll) {
        _isBusy = false;
        if(typeScroll == 0) {
            if (_canX < x) {
                while (_canX < x) {
                    _canX = _canX + 10;
                    if (_canX > x) {
                        _canX = x;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                while (_canX > x) {
                    _canX = _canX - 10;
                    if (_canX < x) {
                        _canX = x;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } else {
            // Equal start and target skip both loops.
            if (_canY >= x) {
                while (_canY > x) {
                    _canY = _canY - 10;
                    if (_canY < x) {
                        _canY = x;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                while (_canY < x) {
                    _canY = _canY + 10;
                    if (_canY > x) {
                        _canY = x;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        _isBusy = true;
    }

    /**
     * Replaces View.bringToFront: moves the dragged note to the end of the list so it is drawn
     * last, on top of the others. A null note is ignored.
     */
    @Override
    public void bringToFront() {
        if(_dragGraphic != null){
            _graphics.remove(_dragGraphic);
            _graphics.add(_dragGraphic);
        }
    }

    /**
     * INVISIBLE hides the layout but keeps its space; a null layout is ignored.
     */
    public void setVisibility(RelativeLayout _Layout, boolean isVisible) {
        if (_Layout != null) {
            if (isVisible == false) {
                _Layout.setVisibility(View.INVISIBLE);
            } else {
                _Layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the first length characters, or the whole text when shorter: Left("corkboard", 4) is
     * "cork".
     */
    public static String Left(String text, int length) {
        return text.length() < length ? text : text.substring(0, length);
    }

    /**
     * Returns the last length characters, or the whole text when shorter: Right("corkboard", 5) is
     * "board".
     */
    public static String Right(String text, int length) {
        return text.length() < length ? text : text.substring(text.length() - length);
    }

    /**
     * Takes start up to end, exclusive, unless the text is shorter than end + 1, when it runs to
     * the end of the text. Mid("corkboard", 0, 4) is "cork"; Mid("corkboard", 4, 9) hits the short
     * case and gives "board".
     */
    public static String Mid(String text, int start, int end) {
        return text.length() < end + 1 ? text.substring(start, text.length()) : text.substring(start, end);
    }
}
