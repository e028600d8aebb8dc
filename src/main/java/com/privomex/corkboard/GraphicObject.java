/*
 * Holds one note's text, box, id, date and type in public fields and tests points against the box.
 */
package com.privomex.corkboard;

import java.util.Date;

class GraphicObject
{
	public String myText;
	public int myAge;
	public int myX;
	public int myY;
	public int myW;
	public int myH;
	public int myID;
	public Date myDate;
	public int myType;
		
	public GraphicObject(String text, int x, int y, int ID, Date _date,int _type, int w, int h)
	{
		myAge = 0;
		myText = text;
		myX = x;
		myY = y;
		myW = w;
		myH = h;
		myID = ID;
		myDate = _date;
		myType = _type;
	}
	/**
	 * Both edges count as inside, so with myX 10 and myW 50 any x from 10 to 60 hits.
	 */
	public boolean didHit(int x, int y)
	{
		if((x >= myX) && (x <=(myX +myW) )  )
		{
			if( (y >= myY) && (y <=(myY + myH) ) )
			{
				return true;
			}
		}
		return false;
	}
	public String CoordToString()
    {
		
    	return (myX + "/" + myY);
    }

}
