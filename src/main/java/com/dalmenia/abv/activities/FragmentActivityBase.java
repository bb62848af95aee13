/*
 * Base activity that carries out the app's window navigation for its fragments, which call
 * openBinder or openBinderList through OnOpenWindowInterface. Each call builds an explicit intent
 * with the static helpers and starts it, so other code can build the same intents without an
 * instance.
 */
package com.dalmenia.abv.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import com.dalmenia.abv.interfaces.OnOpenWindowInterface;

public class FragmentActivityBase extends ActionBarActivity implements OnOpenWindowInterface
{

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
		
	@Override
	public void openBinder(String binderPath)
	{
		Intent bvIntent = openBinderIntent(this, binderPath);					
		startActivity(bvIntent);
	}
	
	@Override
	public void openBinderList()
	{
		Intent blIntent = openBinderListIntent(this);	
		startActivity(blIntent);
	}
	
	public static Intent openBinderIntent(Activity activity, String binderPath)
	{
		Intent bvIntent = new Intent();
		bvIntent.setClass(activity, BinderViewerActivity.class);
		// The viewer reads the binder path back from this extra key, so both sides must use
		// BinderViewerActivity.BINDERPATHINDEX.
		bvIntent.putExtra(BinderViewerActivity.BINDERPATHINDEX, binderPath);		

		return bvIntent;
	}
	
	public static Intent openBinderListIntent(Activity activity)
	{
		Intent blIntent = new Intent();
		blIntent.setClass(activity, BinderListActivity.class);
				
		return blIntent;
	}
}
