/*
 * Base class for the app's pane views. It adds a typed getter for the application, reached through
 * the hosting activity that getBaseActivity returns.
 */
package com.welvavex.allsport;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.mobile.android.WelvavexAndroidView;

abstract public class AllSportView extends WelvavexAndroidView
{
	public AllSportView(Context c)
	{
		super(c);
	}
	
	public AllSportView(Context c, AttributeSet a)
	{
		super(c, a);
	}

	protected final AllSportApplication getAllSportApplication()
	{
		return (AllSportApplication)(getBaseActivity().getApplication());
	}
}
