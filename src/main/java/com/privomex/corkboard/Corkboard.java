/*
 * Builds a full-screen board from a drawing surface (RBCanvas), a hidden overlay holding a yellow
 * note editor, and an ad view, all stacked in one RelativeLayout. The surface's _screenNumber and
 * _isBusy fields act as shared mode state: whenever the editor closes, by Enter or by back, this
 * code sets screen 2 and clears the busy flag. Enter also calls doSave first. A date picker seeded
 * from the surface's _currentDate writes the chosen day back and calls loadPostITs, and Quit calls
 * CleanUp before finishing.
 */
package com.privomex.corkboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.admob.android.ads.AdView;

public class Corkboard extends Activity {
	static final int DATE_DIALOG_ID = 0;
	private static final int MENU_GROUP_ID=0;
    private static final int HELP_ID =0;
    private static final int QUIT_ID=1;
    /**
     * Static, so the anonymous key and date listeners and other classes can reach them; each
     * onCreate replaces them with new views.
     */
    protected static RelativeLayout _Container;
	protected static RBCanvas _surfaceView;
	protected static RelativeLayout _postIT;
	public static EditText _EditText ;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        _postIT = new RelativeLayout(this);
        _postIT.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        _EditText = new EditText(this);
        // Enter on key-up saves the note, hides the editor, returns to screen 2 and clears the
        // busy flag. Enter's key-down and key-up are both consumed, so no newline is inserted.
        _EditText.setOnKeyListener(new OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        	    // If the event is a key-up event on the "enter" button
        	    if ( (event.getAction() == KeyEvent.ACTION_UP) &&
        	        (keyCode == KeyEvent.KEYCODE_ENTER)) {
        	      // Perform action on key press
        			_surfaceView.doSave();
        			
        			// Hides the whole _postIT overlay that holds the editor, not just the editor.
        			setVisibility(false);
        			_surfaceView._screenNumber=2;
					_surfaceView._isBusy = false;
        	      return true;
        	    }
        	    return keyCode == KeyEvent.KEYCODE_ENTER;
        	  }
        });
        _EditText.setId(1);
        _EditText.setText("");
        _EditText.setHeight(323);
        _EditText.setWidth(353);
        _EditText.setSingleLine(false);
        _EditText.setLines(5);
        _EditText.setGravity(Gravity.TOP);
        _EditText.setBackgroundResource(R.drawable.yellowback);
        _EditText.setTextColor(Color.BLUE);
        _EditText.setTextSize(20);
        _EditText.setTypeface(Typeface.DEFAULT_BOLD);
        
        // Caps a note at 160 characters; the length filter trims typed or pasted text that would
        // go past it.
        int maxLength = 160;

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        _EditText.setFilters(FilterArray);
        
        // Same 353 by 323 size the editor sets on itself; the margins put its top-left corner 60
        // pixels in and 172 down within the overlay.
        LayoutParams params = new LayoutParams(353, 323);
        params.leftMargin = 60;
        params.topMargin = 172;
        _postIT.addView(_EditText, params);
        // Built only after the overlay is filled, and handed the overlay itself.
        _surfaceView = new RBCanvas(this,_postIT);
        AdView adView = new AdView(this);
        _Container = new RelativeLayout(this);
        _Container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // The surface is fixed at 480 by 728 and pushed 72 pixels down; the ad view added later
        // has no layout rules, so it sits at the top-left, drawn above the earlier children.
        RelativeLayout.LayoutParams paramsSV = new RelativeLayout.LayoutParams(480,728);
        paramsSV.topMargin = 72;
        _Container.addView(_surfaceView, paramsSV);
        _Container.addView(_postIT);
        _Container.addView(adView);
        // Starts with the editor overlay hidden.
        setVisibility(false);
        setContentView(_Container);
    }
    public void setVisibility(boolean isVisible){
		if(isVisible == false)
		{
			_postIT.setVisibility(View.INVISIBLE);
		}
		else
		{
			_postIT.setVisibility(View.VISIBLE);
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
	    // onOptionsItemSelected dispatches on these ids, not on the labels.
	    menu.add(MENU_GROUP_ID, QUIT_ID, 0, "Quit");
	    menu.add(MENU_GROUP_ID, HELP_ID, 0, "Info");
	    return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
		    case HELP_ID:
			    Intent myIntent = new Intent(Intent.ACTION_VIEW,
					    Uri.parse("http://www.app-maker.example"));
			    startActivity(myIntent);
			break;
			case QUIT_ID:
				_surfaceView.CleanUp();
		    	finish();
		    break;
    	}
    	return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret_value = false;
    	// On screen 2 back is consumed and does nothing, so it never reaches the default handler
    	// that would close the activity; on screen 1 it closes the editor without calling doSave,
    	// unlike Enter.
    	if((keyCode == KeyEvent.KEYCODE_BACK) && (_surfaceView._screenNumber == 2))
	    {
	    	ret_value = true;
	    }
	    else if((keyCode == KeyEvent.KEYCODE_BACK) && (_surfaceView._screenNumber == 1))
	    {
	    	setVisibility(false);
			_surfaceView._screenNumber=2;
			_surfaceView._isBusy = false;
			ret_value = true;
		}
	    else
	    {
	    	ret_value = super.onKeyDown(keyCode, event);
	    }
	    return ret_value;
    }
    
    /**
     * Makes a new SimpleDateFormat on each call, giving a four-digit year and a one-based,
     * two-digit month and day joined by hyphens.
     */
    public String makeISODate(java.util.Date _date)
    {
      java.text.DateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
      return formatter.format(_date);
    }
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Date stores years as an offset from 1900, so 110 means 2010 and must be shifted back;
        // Date and DatePickerDialog both count months from zero, so the month passes through
        // unchanged.
        int cyear =  _surfaceView._currentDate.getYear()+1900;
        int cmonth = _surfaceView._currentDate.getMonth();
		int cday = _surfaceView._currentDate.getDate();
        
        // Any id other than DATE_DIALOG_ID leaves dialog null, which is returned as is.
        switch(id) {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                        mDateSetListener,
                        cyear, cmonth, cday);
            break;
        }
        return dialog;
    }
    /**
     * Writes the picked day into the surface's shared _currentDate field by field, subtracting
     * 1900 from the year to undo the shift above, then reloads the notes for that day.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                    int monthOfYear, int dayOfMonth) {
            	_surfaceView._currentDate.setYear(year-1900);
            	_surfaceView._currentDate.setMonth(monthOfYear);
            	_surfaceView._currentDate.setDate(dayOfMonth);
            	_surfaceView.loadPostITs();
            }
        };
}
