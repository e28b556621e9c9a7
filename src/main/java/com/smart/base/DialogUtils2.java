/*
 * Builds alert-dialog builders and inflates text-entry views with one, two or three fields. Each
 * choice rests on isHoneycombOrLater: newer releases get the Holo light theme and the dialog_
 * layouts, and older releases get the default builder and the alert_dialog_ layouts.
 */
package com.smart.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.tornero.ai.R;

public class DialogUtils2 {
	/**
	 * The title goes on top of the version-dependent builder, so callers still add buttons and
	 * content before showing it.
	 */
	public static AlertDialog.Builder createTitledDialog(Context context, CharSequence title)
	{		
		AlertDialog.Builder b = createDialogBuilder(context);	
		b.setTitle(title);		
		return b;
	}

	public static View createTextEntryView(Activity activity)
	{
		// Layouts are inflated with a null parent, so the root layout params in the XML are not
		// applied; the dialog that later holds the view supplies them.
		if (isHoneycombOrLater())
			return activity.getLayoutInflater().inflate(R.layout.dialog_text_entry, null);
		else
			return activity.getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);	
		
	}
	
	public static View createTwoTextEntryView(Activity activity)
	{
		if (isHoneycombOrLater())
			return activity.getLayoutInflater().inflate(R.layout.dialog_two_text_entry, null);
		else
			return activity.getLayoutInflater().inflate(R.layout.alert_dialog_two_text_entry, null);	
		
	}
	
	public static View createThreeTextEntryView(Activity activity)
	{
		if (isHoneycombOrLater())
			return activity.getLayoutInflater().inflate(R.layout.dialog_three_text_entry, null);
		else
			return activity.getLayoutInflater().inflate(R.layout.alert_dialog_three_text_entry, null);	
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static AlertDialog.Builder createDialogBuilder(Context context)	
	{	
		if (isHoneycombOrLater())		
		{			
			return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);		
		}		
		else		
		{			
			return new AlertDialog.Builder(context);		
		}	
	}	

	public static boolean isHoneycombOrLater()	
	{		
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;	
	}
}
