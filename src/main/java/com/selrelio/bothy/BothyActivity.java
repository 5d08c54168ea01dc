/*
 * Main screen of the app. On creation it starts BothyUpdateService. If the installed version name
 * differs from the one last stored, it reloads the bundled bothy list into BothyProvider. It then
 * builds a two-tab map/list layout, or, when the layout has no fragment container, a larger layout
 * without tabs. The selected tab index lives in this activity's private preferences under
 * ACTION_BAR_INDEX: onCreate writes it (overriding it for map or search launches),
 * onSaveInstanceState updates it, and onResume and onRestoreInstanceState read it back to select
 * the tab. Returning from preferences rereads the update settings and restarts the service.
 */
package com.selrelio.bothy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.SearchView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.GoogleMap;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Need the FragmentActivity to use our FragmentTabListener
public class BothyActivity extends SherlockFragmentActivity {
	private static final boolean DEVELOPER_MODE = false;

	/**
	 * Filled from the default shared preferences by updateFromPreferences, both in onCreate and
	 * after the preferences screen returns.
	 */
	public boolean autoUpdateChecked = false;
	public int updateFreq = 0;
	/**
	 * Request code that lets onActivityResult recognise a return from the preferences screen.
	 */
	private static final int SHOW_PREFERENCES = 1;

	/**
	 * Key of the saved tab position in this activity's private preferences, where 0 is the map tab
	 * and 1 the list tab; BothyInfo uses the same key string, but getPreferences gives it its own
	 * file.
	 */
	public static String ACTION_BAR_INDEX = "ACTION_BAR_INDEX";
	/**
	 * Cursor reused for every per-bothy lookup in initializeBothies, kept as a field so the
	 * finally block there can close the last one.
	 */
	Cursor query;
	SharedPreferences.Editor editor;
	GoogleMap map;

	/**
	 * Set only when tabs are built in onCreate; on the large layout they stay null, and every use
	 * of them sits behind the same container check.
	 */
	TabListener<BothyListFragment> listTabListener;
	TabListener<BothyMapFragment> mapTabListener;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
  
    	super.onCreate(savedInstanceState);

    	// Start the update service
    	refreshBothies();
    	// refreshBothies has already asked for the update service above, so the request goes out
    	// before any database reload below.
    	Context context = getApplicationContext();
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Compared against the name stored under VERSION_NAME; on first launch nothing is stored,
		// so the comparison fails and the load runs.
		String newVersionName = getVersionName(context);
		String currentVersionName = prefs.getString("VERSION_NAME", null);
    	
		// When the version changes, (re)load the bothies database from the bundled resource
		if (!newVersionName.equals(currentVersionName)) {
			// The new version name is committed before the load, so a later launch with the same
			// version skips initializeBothies even if parsing stopped partway this time.
			editor = prefs.edit();
			editor.putString("VERSION_NAME", newVersionName);
			editor.commit();
			initializeBothies();
		}
		
    	// A search arrives as ACTION_SEARCH with SearchManager.QUERY; this activity and the list read it as SEARCH_QUERY
    	if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
    		getIntent().putExtra("SEARCH_QUERY", getIntent().getStringExtra(SearchManager.QUERY));
    	}
    	// Read after the search query is copied in, so extras carries SEARCH_QUERY for the tab
    	// choice below.
    	Bundle extras = getIntent().getExtras();
    	
		// Launch activity, load resource from xml.
		setContentView(R.layout.main);
		
		updateFromPreferences();
				
		// Get reference to the action bar
		ActionBar actionBar = getSupportActionBar();

		// A null container means the loaded main layout has no single-fragment slot, which this
		// code treats as the large-screen layout: no tabs, no listeners and no saved tab index.
		boolean isLargeScreen = findViewById(R.id.BothyFragmentContainer) == null;

		/**
		 * If we're using medium screens create the nav tabs, otherwise go with the normal
		 * layout and just use the Back button
		 */
		if (!isLargeScreen) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(true);

			ActionBar.Tab mapTab = actionBar.newTab();
			mapTabListener = new TabListener<BothyMapFragment>(this, R.id.BothyFragmentContainer, BothyMapFragment.class);
			mapTab.setText("Map").setTabListener(mapTabListener);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	mapTab.setContentDescription("Map of bothies");
            }
			// Map is added first and list second, so positions 0 and 1 stored under
			// ACTION_BAR_INDEX mean map and list.
			actionBar.addTab(mapTab);

			ActionBar.Tab listTab = actionBar.newTab();
			listTabListener = new TabListener<BothyListFragment>(this, R.id.BothyFragmentContainer, BothyListFragment.class);
			listTab.setText("List").setTabListener(listTabListener);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	listTab.setContentDescription("List of bothies");
			}
			actionBar.addTab(listTab);

			SharedPreferences sp1 = getPreferences(MODE_PRIVATE);
			editor = sp1.edit();
			
			// Starts from the last saved position; a map request (extras with latitude) forces 0
			// and a search forces 1, so a search launched while the map tab was saved still lands
			// on the list.
			int index = sp1.getInt(ACTION_BAR_INDEX, 0);
			// Check if we got a latitude/longitude bundle from the BothyMapFragment infoWindow listener
			if (extras != null && extras.containsKey("latitude")) {
				index = 0;
			}
			else if (extras != null && extras.containsKey("SEARCH_QUERY")) {
				index = 1;
			}
			// Store the tab to restore
			editor.putInt(ACTION_BAR_INDEX, index);
			// Only written here; the tab itself is selected later in onResume, which reads this
			// value back.
			VersionedEditor.getInstance().save(editor);
		}
    }

    public void refreshBothies() {
    	// Also called at the start of onCreate; each call is a plain startService request to
    	// BothyUpdateService.
    	Intent startServiceIntent = new Intent(this, BothyUpdateService.class);
    	startService(startServiceIntent);
    }
    
    /**
     * Loads the bundled bothies JSON array into BothyProvider with each bothy's name as the key.
     * Unknown names get a full row, while known names only get their date reset to today, so the
     * other columns of existing rows are left as they are.
     */
    private void initializeBothies() {
    	
    	try {
    		InputStream in = getResources().openRawResource(R.raw.bothies);
    		// Sizes the buffer from available() and reads the raw resource into it, then decodes
    		// the bytes with the platform default charset.
    		byte[] buffer = new byte[in.available()];
    		while (in.read(buffer) != -1);
    		String jsonText = new String(buffer);
    		in.close();
    		
    		// A JSONException here or from any entry below ends the whole load; entries already
    		// written stay in the provider.
    		JSONArray bothies = new JSONArray(jsonText);
    		
    		for (int i = 0; i < bothies.length(); i++) {
    			// Every entry needs the string fields name, os grid ref, x,y, latitude and
    			// longitude; the two coordinates are parsed from strings into Doubles.
    			JSONObject bothy = bothies.getJSONObject(i);
    			String name = bothy.getString("name");
    			String ref = bothy.getString("os grid ref");
    			String xy = bothy.getString("x,y");
    			Double latitude = Double.valueOf(bothy.getString("latitude"));
    			Double longitude = Double.valueOf(bothy.getString("longitude"));

    			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    			try {
    				// Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so
    				// every entry in one run gets midnight of the current day.
    				Date date = formatter.parse(formatter.format(new Date())); 
    				Bothy newBothy = new Bothy(name, ref, xy, latitude, longitude, date);
    				
    				ContentResolver cr = getContentResolver(); 
    				String where = "name = ?"; 
    				String[] whereArgs = new String[] { newBothy.getName() };
    				// Looks up existing rows by exact name; if the JSON lists the same name twice,
    				// the second pass finds the row the first one inserted and only updates its
    				// date.
    				query = cr.query(BothyProvider.CONTENT_URI, null, where, whereArgs, null); 
    				ContentValues newValues = new ContentValues(); 
    				if (query.getCount() == 0) { 
    					newValues.put("name", newBothy.getName()); 
    					newValues.put("ref", newBothy.getRef());
    					newValues.put("xy", newBothy.getXy());
    					newValues.put("latitude", newBothy.getLatitude());
    					newValues.put("longitude", newBothy.getLongitude());
    					// Dates are stored as yyyy-MM-dd text, the same form the update branch
    					// writes.
    					newValues.put("date", formatter.format(newBothy.getDate()));
    					cr.insert(BothyProvider.CONTENT_URI, newValues);
    				} else {
    					newValues.put("date", formatter.format(newBothy.getDate()));
    					cr.update(BothyProvider.CONTENT_URI, newValues, where, whereArgs);
    				}
    				// Closed on each pass because the field is reassigned on the next one.
    				query.close();
    			} catch (ParseException e) { 
    				e.printStackTrace(); 
    			}
    		}
    	}
    	catch (IOException e1) {
    		e1.printStackTrace();
    	}
    	catch (JSONException e2) {
    		e2.printStackTrace();
    	}
    	finally {
    		// Closes the last cursor when the loop was left through an exception before its own
    		// close.
    		if (query != null) {
    			query.close();
    		}
    	}
    }
    
    /**
     * Moves the map to the given point at zoom level 10, but only when a fragment with the
     * BothyMapFragment id exists and was inflated from the layout; otherwise the call does
     * nothing.
     */
    public void gotoBothy(Double lat, Double lon) {

    	BothyMapFragment mapFragment = (BothyMapFragment) getSupportFragmentManager().findFragmentById(R.id.BothyMapFragment);
    	// Check if MapFragment is loaded
    	if (mapFragment != null && mapFragment.isInLayout()) {
    		
    		// Update the map!
    		mapFragment.gotoBothy(lat, lon, 10);
    	}
    }
    
    /**
     * Owns one fragment per tab. The first selection instantiates it and adds it with its class
     * name as tag; later selections reattach the same instance, and unselection detaches it so its
     * state survives tab switches. The outer activity reads and resets fragment directly when
     * saving and restoring state.
     */
    public static class TabListener<T extends Fragment> implements
    ActionBar.TabListener {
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
    			fragment = Fragment.instantiate(activity, fragmentName);
    			// The class-name tag is what onRestoreInstanceState uses to find this fragment
    			// again after the activity is recreated.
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

    	/**
    	 * Reselecting only reattaches an existing fragment; it never creates one.
    	 */
    	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    		if (fragment != null) {
    			ft.attach(fragment);
    		}
    	}
    }

    /**
     * From Honeycomb on, main_menu is inflated and its SearchView is tied to this activity's
     * searchable configuration; older versions inflate honeycomb_main_menu instead.
     */
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	    	
    	MenuInflater mi = getSupportMenuInflater();
    	// Use search view for Honeycomb and above 
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		mi.inflate(R.menu.main_menu, menu);

    		// Associate search info with SearchView
    		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
    		SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
    		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
    	else {
    		mi.inflate(R.menu.honeycomb_main_menu, menu);
    	}

    	return true;
    }
    
    /**
     * Each navigation item starts its target with CLEAR_TOP; returns true for handled ids and
     * false for any other.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);

    	Intent i;
    	switch(item.getItemId()) {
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
    		// Below Honeycomb the PreferencesActivity screen is used, otherwise
    		// BothyPreferenceActivity.
    		Class prefClass = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? PreferencesActivity.class : BothyPreferenceActivity.class;
			i = new Intent(this, prefClass);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Need to use startActivityForResult here because we need to know when the activity returns;
			// in this case when we want to refresh the update alarm!
			startActivityForResult(i, SHOW_PREFERENCES);
			
			break;
		
    	case R.id.menu_search:
    		onSearchRequested();
    		
    		break;
    		
    	default:
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Reads the update frequency, stored as a string and parsed to an int with default 60, and the
     * auto-update flag, which defaults to false.
     */
    private void updateFromPreferences() {
    	Context context = getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	updateFreq = Integer.parseInt(prefs.getString(PreferencesActivity.PREF_UPDATE_FREQ,"60"));
    	autoUpdateChecked = prefs.getBoolean(PreferencesActivity.PREF_AUTO_UPDATE, false);
    }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
   	  super.onActivityResult(requestCode, resultCode, data);
      // Runs whatever resultCode the preferences screen returned, so the service is restarted even
      // after a plain back press there.
      if (requestCode == SHOW_PREFERENCES) {
    	  // WHERE WE REFRESH AN UPDATE ALARM!!!
   		  updateFromPreferences();
   		  Intent refreshIntent = new Intent(this, BothyUpdateService.class);
   		  startService(refreshIntent);
      }
   }

   /**
    * Stores the current tab position and detaches both tab fragments. The transaction is committed
    * before the superclass saves state, since the fragment manager refuses commits after that
    * point.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
	   // save the current tab selection
	   
       boolean isLargeScreen = findViewById(R.id.BothyFragmentContainer) == null;
       
       if (!isLargeScreen) {
           // user's current navigation tab (0 == map, 1 == list)
           int index = getSupportActionBar().getSelectedTab().getPosition();
           // save the tab selection in the shared preferences
           SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
           editor.putInt(ACTION_BAR_INDEX, index);
           VersionedEditor.getInstance().save(editor);

           FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

           if (mapTabListener.fragment != null)
           {
               ft.detach(mapTabListener.fragment);
           }
           if (listTabListener.fragment != null)
           {
               ft.detach(listTabListener.fragment);
           }
           ft.commit();
           
       }
       super.onSaveInstanceState(savedInstanceState);
   }
   /**
    * After recreation the tab listeners are new objects with no fragment. Each is relinked to the
    * fragment the manager restored under its class-name tag; otherwise selecting a tab would add a
    * second copy. The saved tab is then selected.
    */
   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
	   // restore the previous tab selection
       
       super.onRestoreInstanceState(savedInstanceState);

       boolean isLargeScreen = findViewById(R.id.BothyFragmentContainer) == null;
       
       if (!isLargeScreen) {
           listTabListener.fragment = getSupportFragmentManager().findFragmentByTag(BothyListFragment.class.getName());
           
           mapTabListener.fragment = getSupportFragmentManager().findFragmentByTag(BothyMapFragment.class.getName());
           
           SharedPreferences sp1 = getPreferences(MODE_PRIVATE);  
           int index = sp1.getInt(ACTION_BAR_INDEX, 0);

           ActionBar actionBar = getSupportActionBar();
           actionBar.setSelectedNavigationItem(index);
       }
   }

   /**
    * Selects the tab stored under ACTION_BAR_INDEX on every resume; this is how the index written
    * in onCreate and onSaveInstanceState takes effect.
    */
   @Override
   public void onResume() {
       super.onResume();

       boolean isLargeScreen = findViewById(R.id.BothyFragmentContainer) == null;
       
       if (!isLargeScreen) {
           SharedPreferences sp = getPreferences(MODE_PRIVATE);
           int index = sp.getInt(ACTION_BAR_INDEX, 0);
           
           // restore the user's navigation tab
       	  ActionBar actionBar = getSupportActionBar();
           actionBar.setSelectedNavigationItem(index);
       }
   }
   
   
   /**
    * Back does not finish this activity the default way; it relaunches BothyActivity with
    * CLEAR_TOP.
    */
   @Override
   public void onBackPressed() { 
   	  Intent intent = new Intent(this, BothyActivity.class); 
   	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
      startActivity(intent); 
   }

   /**
    * Returns the installed package's versionName, or null when the package manager cannot find the
    * package; the ComponentName is built only to get the context's package name.
    */
   public static String getVersionName(Context context) {
	    String versionName = null;
	    ComponentName comp = new ComponentName(context, context.getClass());
	    try {
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        versionName = pinfo.versionName;
	    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
	        /*
	         * Do nothing, versionName stays initialized with null
	         */
	    }
	    return versionName;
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
   
}
