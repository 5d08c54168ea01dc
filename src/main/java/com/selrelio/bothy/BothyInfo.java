/*
 * Info screen with three tabs (coverage, bothy code and EULA), built only when the loaded info
 * layout has an InfoFragmentContainer slot. The selected position is kept in this activity's
 * private preferences under ACTION_BAR_INDEX. onCreate seeds it with 0 when absent,
 * onSaveInstanceState updates it, and onResume and onRestoreInstanceState select it. onDestroy
 * wipes the file once the activity is finishing, so a fresh visit starts on coverage. TabListener
 * follows the one in BothyActivity: one lazily created fragment per tab, found again by its
 * class-name tag.
 */
package com.selrelio.bothy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class BothyInfo extends SherlockFragmentActivity {

	/**
	 * Null on the large layout; every use is guarded by the same container check.
	 */
	TabListener<CoverageFragment> coverageTabListener;
	TabListener<BothyCodeFragment> bothyCodeTabListener;
	TabListener<TermsFragment> termsTabListener;
	
	private static final int SHOW_PREFERENCES = 1;
	
	// GLOBAL CONSTANTS
	public static String ACTION_BAR_INDEX = "ACTION_BAR_INDEX";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info);
		
		ActionBar actionbar = getSupportActionBar();
		
		// A missing InfoFragmentContainer means the layout lacks the single-fragment slot, so no
		// tabs or listeners are created.
		boolean isLargeScreen = findViewById(R.id.InfoFragmentContainer) == null;
		
		if (!isLargeScreen) {
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionbar.setDisplayShowTitleEnabled(true);
			
			// Tabs are added in the order coverage, bothy code, EULA, which gives positions 0, 1
			// and 2.
			ActionBar.Tab tab = actionbar.newTab();
			coverageTabListener = new TabListener<CoverageFragment>(this, R.id.InfoFragmentContainer, CoverageFragment.class);
			tab.setText("Coverage")
				.setContentDescription("Coverage")
				.setTabListener(coverageTabListener);
			actionbar.addTab(tab);
			
			tab = actionbar.newTab();
			bothyCodeTabListener = new TabListener<BothyCodeFragment>(this, R.id.InfoFragmentContainer, BothyCodeFragment.class);
			tab.setText("Bothy Code")
				.setContentDescription("Bothy Code")
				.setTabListener(bothyCodeTabListener);
			actionbar.addTab(tab);
			
			tab = actionbar.newTab();
			termsTabListener = new TabListener<TermsFragment>(this, R.id.InfoFragmentContainer, TermsFragment.class);
			tab.setText("EULA")
				.setContentDescription("End User License Agreement")
				.setTabListener(termsTabListener);
			actionbar.addTab(tab);
		
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			// Seeds position 0 only when no value is stored, so a position kept from a visit that
			// was not finished stays in place.
			if (!sharedPreferences.contains(ACTION_BAR_INDEX)) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(ACTION_BAR_INDEX, 0);
                VersionedEditor.getInstance().save(editor);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.info_menu, menu);
		return true;
	}

	/**
	 * Handles the same navigation ids as the main screen apart from search; any other id returns
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		Intent i;
		switch (item.getItemId()) {
		case R.id.menu_home:
			i = new Intent(this, BothyActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case R.id.menu_info:
			i = new Intent(this, BothyInfo.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case R.id.menu_about:
			i = new Intent(this, About.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case R.id.menu_preferences:
			Class prefClass = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? PreferencesActivity.class : BothyPreferenceActivity.class;
			i = new Intent(this, prefClass);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, SHOW_PREFERENCES);
			break;

		default:
			return false;
		}

    	return true;
	}

	/**
	 * Saves the tab position and detaches all three fragments. The transaction is committed before
	 * the superclass state save, after which the fragment manager would refuse it.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // save the current tab selection
		
	    boolean isLargeScreen = findViewById(R.id.InfoFragmentContainer) == null;
	    
	    if (!isLargeScreen) {
	        // user's current navigation tab (0 == coverage, 1 == bothy code, 2 == EULA)
	        int index = getSupportActionBar().getSelectedTab().getPosition();
	        // save the tab selection in the shared preferences
	        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	        editor.putInt(ACTION_BAR_INDEX, index);
            VersionedEditor.getInstance().save(editor);

	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        
	        if (coverageTabListener.fragment != null)
	        {
	            ft.detach(coverageTabListener.fragment);
	        }
	        if (bothyCodeTabListener.fragment != null)
	        {
	            ft.detach(bothyCodeTabListener.fragment);
	        }
	        if (termsTabListener.fragment != null)
	        {
	            ft.detach(termsTabListener.fragment);
	        }
	        ft.commit();
	        
	    }
	    super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Relinks each new listener to the fragment restored under its class-name tag, so a later tab
	 * selection reattaches it instead of adding a duplicate; then the saved tab is selected.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    // restore the previous tab selection
		
	    super.onRestoreInstanceState(savedInstanceState);

	    boolean isLargeScreen = findViewById(R.id.InfoFragmentContainer) == null;
	    
	    if (!isLargeScreen) {
	        coverageTabListener.fragment = getSupportFragmentManager().findFragmentByTag(CoverageFragment.class.getName());

	        bothyCodeTabListener.fragment = getSupportFragmentManager().findFragmentByTag(BothyCodeFragment.class.getName());

	        termsTabListener.fragment = getSupportFragmentManager().findFragmentByTag(TermsFragment.class.getName());

	        SharedPreferences sp1 = getPreferences(MODE_PRIVATE);  
	        int index = sp1.getInt(ACTION_BAR_INDEX, 0);

	        ActionBar actionBar = getSupportActionBar();
	        actionBar.setSelectedNavigationItem(index);
	    }
	}

	
	   /**
	    * Reselects the stored tab on every resume; after onCreate has seeded 0, this opens the
	    * coverage tab.
	    */
	   @Override
	   public void onResume() {
	       super.onResume();
	       
	       boolean isLargeScreen = findViewById(R.id.InfoFragmentContainer) == null;
	       
	       if (!isLargeScreen) {
	           SharedPreferences sp = getPreferences(MODE_PRIVATE);
	           int index = sp.getInt(ACTION_BAR_INDEX, 0);
	           
	           // restore the user's navigation tab
	       	  ActionBar actionBar = getSupportActionBar();
	           actionBar.setSelectedNavigationItem(index);
	       }
	   }
	
   @Override
   public void onBackPressed() { 
   	  // Back returns to the main screen with CLEAR_TOP, which finishes this one.
   	  Intent intent = new Intent(this, BothyActivity.class); 
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
      startActivity(intent); 
   }

   /**
    * Only when the activity is really finishing, rather than being recreated, is the whole private
    * preferences file cleared and committed. ACTION_BAR_INDEX is then gone, and the next onCreate
    * seeds 0 again. clear() alone already drops the key.
    */
   @Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (isFinishing()) {
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(ACTION_BAR_INDEX);
			editor.clear();
			editor.commit();
		}
	}
   
	@Override
	   public void onStart() {
	   	super.onStart();
	   	EasyTracker.getInstance(this).activityStart(this);  // GA START SESSION tracking
	   } 
	   
	   @Override 	
	   public void onStop() {
	   	super.onStop();
	   	EasyTracker.getInstance(this).activityStop(this);  // GA END SESSION tracking
	   }  
	   
   /**
    * Same lazy add, attach and detach cycle as BothyActivity.TabListener; this activity reads and
    * resets fragment directly during state save and restore.
    */
   public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
   	private Fragment fragment;
   	private Activity activity;
   	private Class<T> fragmentClass;
   	private int fragmentContainer;

   	public TabListener(Activity activity, int fragmentContainer,
   			Class<T> fragmentClass) {
   		this.activity = activity;
           this.fragmentContainer = fragmentContainer;
   		this.fragmentClass = fragmentClass;
   	}

   	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
   		// Check if the fragment is already initialized
   		if (fragment == null) {
   			// If not, instantiate and add it to the activity
   			String fragmentName = fragmentClass.getName();
   			// Tagged with the fragment class name, which onRestoreInstanceState uses to look the
   			// fragment up again.
   			fragment = Fragment.instantiate(activity, fragmentName);
   			ft.add(fragmentContainer, fragment, fragmentName);
   		} else {
   			// If it exists, simply attach it in order to show it
   			ft.attach(fragment);
   		}
   	}

   	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
   		if (fragment != null) {
   			// Detach fragment, because another one is being attached
   			ft.detach(fragment);
   		}
       }

   	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
   		if (fragment != null) {
   			ft.attach(fragment);
   		}
   	}
   }
}
