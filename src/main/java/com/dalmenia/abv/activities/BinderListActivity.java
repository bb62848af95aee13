package com.dalmenia.abv.activities;

import android.os.Bundle;

import com.dalmenia.abv.ActionBarUtil;
import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.R;
import com.dalmenia.abv.fragments.BinderListFragment;

/**
 * Hosts the binder list fragment; opening a binder from the list finishes this activity.
 */
public class BinderListActivity extends FragmentActivityBase
{
	private BinderListFragment m_fragment;
			
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        ActionBarUtil.overrideAppTitle(this);
        
        setContentView(R.layout.main);

        AppUtil.updateHelpBinder(getApplicationContext());

        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second list.
        if (savedInstanceState == null)
        {
        	// Allocate the binder list fragment and add it to the activity
        	m_fragment = BinderListFragment.newInstance();
        	getSupportFragmentManager().beginTransaction()
        		.add(android.R.id.content, m_fragment)
        		.commit();
        }
    }
}
