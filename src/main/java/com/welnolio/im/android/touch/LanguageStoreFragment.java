/*
 * Shows a store screen where each store language is a preference row with a button whose label and
 * action depend on the language's state. reloadLanguageLists reads the state lists from
 * zSettingsMainActivity, and rebuildPreferences turns them into rows; almost every action calls
 * these two in that order. A bound zInventoryService runs refreshes, and refreshPending tracks an
 * outstanding refresh for the refresh row. While downloads are active or queued, a runnable on the
 * handler polls every 333 ms to move the progress bars. An options item starts an action mode in
 * which uninstalled languages can be selected and removed.
 */
package com.welnolio.im.android.touch;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import java.text.Collator;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class LanguageStoreFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Key of the item showing the Refresh button and progress.
	 */
	private static final String REFRESH_KEY = "dsil";
	/**
	 * Target container for openLanguageShop's replace. It is recorded in onCreateView, so it is
	 * only meaningful after the view exists.
	 */
	protected int containerId = 0;
	private Handler handler;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Every use checks it for
	 * null, because binding is asynchronous and the service may not be connected yet.
	 */
	private zInventoryService inventoryService;
	private ServiceConnection serviceConnection;
	/**
	 * True while a refresh is needed or running. When it is true, a full rebuild adds the refresh
	 * row without its title, shop button or click listener. It is cleared when the refresh
	 * callback reports back.
	 */
	private boolean refreshPending;
	/**
	 * True between choosing the remove item and the end of the action mode. In this mode a click
	 * on a language row toggles its selection instead of doing nothing.
	 */
	private boolean selectionMode;
	/**
	 * Lets onResume skip one reload after onCreate has just built the lists and the screen.
	 */
	private boolean skipNextResume;
	/**
	 * Captured in onCreateOptionsMenu and null before that. updateRemoveMenuItem tolerates null,
	 * so callers pass it without checking.
	 */
	private Menu optionsMenu;
	/**
	 * Menu of the removal action mode. updateSelectionUi uses it to enable the remove item.
	 */
	private Menu actionMenu;
	private CheckBox selectAllBox;
	private TextView selectedCountView;
	/**
	 * Result of getAllDatabases. rebuildPreferences uses it for the Installed/Buy state and to
	 * decide when a pending license check runs. getSelectedLanguages uses it to keep owned entries
	 * out of removal.
	 */
	private ArrayList<String> ownedLanguages;
	private ArrayList<String> availableLanguages;
	/**
	 * After reloadLanguageLists this is never null and never holds a language that is also active
	 * or updatable. Only these rows become selectable for removal.
	 */
	private ArrayList<String> uninstalledLanguages;
	private ArrayList<String> failedUpdates;
	/**
	 * After reloadLanguageLists this is never null and excludes active languages. A non-empty list
	 * keeps the poll loop running.
	 */
	private ArrayList<String> downloadableLanguages;
	private HashSet<String> failedDownloads;
	private HashSet<String> failedInstalls;
	private ArrayList<String> updateLanguages;
	/**
	 * Languages downloading now. A non-empty list keeps the poll loop running and switches rows to
	 * a progress bar with a cancel action.
	 */
	private ArrayList<String> activeLanguages;
	private int installColor;
	private int buyColor;
	private int shopColor;
	/**
	 * Language whose license is checked by rebuildPreferences once it shows up in ownedLanguages.
	 * It is set by downloadLanguage and cleared after the check runs.
	 */
	private String pendingLicenseCheck;
	/**
	 * The single pending poll task, or null. scheduleReload replaces it, and onPause and onDestroy
	 * remove it from the handler.
	 */
	private Runnable pollRunnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The XML resource supplies the root screen named "root_preference_screen" and the
		// optional "heading" category that the rest of the class looks up.
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.language_store_preferences);
		
		PreferenceCategory heading = findPreference("heading");
		if(heading != null)
		{
			// this heading is only used for layouts with two panes
            if(getResources().getBoolean(R.bool.has_two_panes))
                heading.setTitle(R.string.SET_LANG_LBL_Store);
            else
        		heading.setVisible(false);
		}

        setHasOptionsMenu(true);
		this.selectionMode = false;
		this.installColor = getResources().getColor(R.color.language_button_install);
		this.buyColor = getResources().getColor(R.color.language_button_buy);
		this.shopColor = getResources().getColor(R.color.language_button_shop);
		// The no-argument Handler binds to the looper of the thread running onCreate, so posted
		// runnables run on that same thread.
		this.handler = new Handler();
		this.pollRunnable = null;
		// Starts as an empty set. reloadLanguageLists replaces it on the next line with the stored
		// install failures.
		this.failedInstalls = new HashSet<String>();
		// This must run before the check further down, because it guarantees availableLanguages is
		// non-null before its size is read.
		this.reloadLanguageLists();
		this.refreshPending = false;
		this.serviceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder returned by zInventoryService is expected to be an InventoryBinder;
				// any other binder type would throw here.
				inventoryService = ((InventoryBinder)service).getService();
				// A refresh is started on connection only when onCreate asked for one, that is,
				// when the store list was empty or the inventory was not current.
				if(refreshPending)
				{
    				if(inventoryService != null)
    				{
            			// A false return means the refresh could not be started at all, which is
            			// handled in the branch below. Otherwise the outcome arrives later through
            			// onResult.
            			if(!inventoryService.requestRefresh(new BooleanCallback()
            			{
            				public void onResult(boolean success)
            				{
            					// any exception thrown in this callback is ignored
            					try
            					{
	            					// The flag is cleared before the rebuild below, so the rebuilt
	            					// refresh row gets its shop button and click listener back.
	            					refreshPending = false;
	            					if(success)
	            						checkLicenses();
	            					else
						               	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_Refreshing).setMessageResId(R.string.SET_SLS_TXT_RefreshFailed).setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
										                        			
											public void onClick(DialogInterface dialog, int which)
											{
											}
						               	}).show(getParentFragmentManager(), null);
		
									// rebuild the screen through the handler
					            	handler.post(new Runnable()
					            	{
										public void run()
										{
											// The lists are reloaded whether the refresh succeeded
											// or not, so the rows reflect any databases that
											// checkLicenses renamed.
											reloadLanguageLists();
											rebuildPreferences(false, true);
											updateRemoveMenuItem(optionsMenu);
										}
						            });
            					}
            					catch(Exception e)
            					{
            					}
	            			}
            			}))
            			{
            				// Immediate rejection: the flag is cleared and the screen rebuilt at
            				// once, so the refresh row leaves its pending state.
            				refreshPending = false;
            				rebuildPreferences(false, true);
			               	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_Refreshing).setMessageResId(R.string.SET_SLS_TXT_RefreshFailed).setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
							                        			
								public void onClick(DialogInterface dialog, int which)
								{
								}
			               	}).show(getParentFragmentManager(), null);
            			}
    				}
				}
			}
    		        
			public void onServiceDisconnected(ComponentName name)
			{
				inventoryService = null;
			}
		};
		
		// A refresh is requested when there is nothing to list or
		// zSettingsMainActivity.isInventoryCurrent reports stale data. The flag must be set before
		// binding so that onServiceConnected sees it.
		if(availableLanguages.size() == 0 || !zSettingsMainActivity.isInventoryCurrent(getActivity()))
			this.refreshPending = true;

		// BIND_AUTO_CREATE creates the service if it is not running. The matching unbindService is
		// in onDestroy.
		getActivity().bindService(new Intent(getActivity(), zInventoryService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	
		// set up the screen with what we have, if anything
		this.rebuildPreferences(false, true);
		// The lists and the screen were just built, so the next onResume call skips its own reload once.
		this.skipNextResume = true;
		// Paired with the unregister call in onPause.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Outside selection mode a click on a language row is ignored. Its actions go through its
		// own button and cancel listeners instead.
		if(preference instanceof zLanguageInDraftPreference)
		{
			zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
			if(selectionMode)
			{
				entry.setSelected(!entry.isSelected());
				updateSelectionUi();
			}
		}
		else if(preference.getKey().equals(REFRESH_KEY))
		{
			if(inventoryService != null)
			{
     			if(inventoryService.requestRefresh(new BooleanCallback()
     			{
     				public void onResult(boolean success)
     				{
     					// any exception thrown in this callback is ignored
     					try
     					{
         					refreshPending = false;
         					if(success)
         						checkLicenses();
         					else
				               	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_Refreshing).setMessageResId(R.string.SET_SLS_TXT_RefreshFailed).setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
				                        			
									public void onClick(DialogInterface dialog, int which)
									{
									}
				               	}).show(getParentFragmentManager(), null);

							// rebuild the screen through the handler
		            	    handler.post(new Runnable()
		            	    {
								public void run()
								{
									reloadLanguageLists();
									rebuildPreferences(false, true);
								}
			            	});
							
     					}
     					catch(Exception e)
     					{
     					}
     				}
     			}))
     			{
     				// Once the request is accepted, the row is rebuilt in its pending state. The
     				// callback above later clears the flag and rebuilds again.
     				this.refreshPending = true;
     				this.reloadLanguageLists();
     				this.rebuildPreferences(false, true);
     			}
     			else
     			{
	               	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_Refreshing).setMessageResId(R.string.SET_SLS_TXT_RefreshFailed).setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
	                        			
						public void onClick(DialogInterface dialog, int which)
						{
						}
	               	}).show(getParentFragmentManager(), null);
     			}
			}
		}
		// Returning false reports the click as unhandled, so the preference's default click
		// behaviour still runs.
		return false;
	}

	/**
	 * Runs after a successful refresh. It looks at every installed store database, collects in
	 * languages those for which updateNoticeTimestamps returns true, and collects in upgrades
	 * those with a previous name. Nothing happens unless languages is non-empty. For example, with
	 * installed [a, b], where a gets true from updateNoticeTimestamps and b has a previous name,
	 * languages is {a} and upgrades is {b}, so b is renamed.
	 */
	private void checkLicenses()
	{
		Context context = getContext();
		HashSet<String> languages = new HashSet<String>();
		HashSet<String> upgrades = new HashSet<String>();
		ArrayList<String> installed = zSettingsMainActivity.listStoreDatabases(context);
		for(String language : installed)
		{
			if(zSettingsMainActivity.updateNoticeTimestamps(context, language, false))
				languages.add(language);

			if(zSettingsMainActivity.hasPreviousName(context, language))
				upgrades.add(language);
		}
		
		if(languages.size() > 0)
		{
			// rename the databases that have a previous name
			if(upgrades.size() > 0)
			{
	            StringBuilder displayName = new StringBuilder();
	            // renameDatabases writes a display name into the builder, which the dialog uses.
	            // Its boolean result alone is enough to show the installed dialog.
	            boolean status = zSettingsMainActivity.renameDatabases(getContext(), upgrades, displayName);
				ArrayList<String> all = zSettingsMainActivity.getAllDatabases(getContext());
				
	            // databases ready for installation count as known ones too
        		ArrayList<String> ready = zSettingsMainActivity.getInstallableLanguages(getContext());
        		if(ready != null && ready.size() > 0)
        		{
    				if(all == null)
    					all = new ArrayList<String>(); 
            		all.addAll(ready);
        		}

        		// upgrades is narrowed to databases that actually exist. If none are known at all,
        		// it is left unchanged.
        		if(all != null && all.size() > 0)
    	            upgrades.retainAll(all);

	            // The installed dialog gets the surviving count, which picks the singular or the
	            // "and others" message. With no rename success and no survivors, the no-data
	            // dialog is shown instead.
	            if(status || upgrades.size() > 0)
	            	this.showInstalledDialog(displayName, upgrades.size());
	            else
	            	this.showNoDataDialog();
	            
	            // Stored defaults and the MRU list that still point to the draft names are moved
	            // to the new names.
	            if(upgrades.size() > 0)
	            	this.updateDraftPreferences(upgrades);
			}
			else
				this.showNoDataDialog();
		}
	}

	/**
	 * Walks only the direct children of the root screen, so the language rows must be added there,
	 * as rebuildPreferences does.
	 */
	private ArrayList<zLanguageInDraftPreference> getSelectedLanguages()
	{
		ArrayList<zLanguageInDraftPreference> selected = new ArrayList<zLanguageInDraftPreference>();
		PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
		if(root != null)
		{
			for(int i = 0; i < root.getPreferenceCount(); i++)
			{
				Preference preference = root.getPreference(i);
				if(preference instanceof zLanguageInDraftPreference)
				{
					zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
					if(entry.isSelected())
					{
						// Checked entries that are in ownedLanguages are never returned, so
						// removeLanguage never receives them. A null ownedLanguages lets every
						// checked entry through.
						if(this.ownedLanguages == null || !this.ownedLanguages.contains(entry.languageCode))
							selected.add(entry);
					}
				}
			}
		}
		return selected;
	}
	
	/**
	 * Returns the ListView of the first language row that reports one. It returns null when no row
	 * does or when the root screen is missing.
	 */
	private ListView findListView()
	{
		PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
		ListView list = null;
		if(root != null)
		{
			for(int i = 0; i < root.getPreferenceCount(); i++)
			{
				Preference preference = root.getPreference(i);
				if(preference instanceof zLanguageInDraftPreference)
				{
					zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
					list = entry.getListView();
					if(list != null)
						break;
				}
			}
		}
		return list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A null container falls back to R.id.preferences. containerId stays 0 if onCreateView never ran.
		this.containerId = (container != null ? container.getId() : R.id.preferences);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		// Undoes the bindService from onCreate.
		if(serviceConnection != null) 
		{
			getActivity().unbindService(serviceConnection);
		}
		if(handler != null)
		{
		    // Removes a queued poll, so it cannot reload lists or touch preferences after the
		    // fragment is destroyed.
		    if(pollRunnable != null)
		    {
		    	handler.removeCallbacks(pollRunnable);
		    	pollRunnable = null;
		    	handler = null;
		    }
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Tells the service to stop its updates once the view is gone.
		if(this.inventoryService != null)
			this.inventoryService.stopUpdates();
		super.onDestroyView();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Up navigation clears the pane flags before popping, so the overview screen starts from a
		// clean state.
		if(id == android.R.id.home)
		{
			FragmentManager manager = this.getActivity().getSupportFragmentManager();
			if(manager != null)
			{
		    	LanguageOverviewFragment.clearPaneFlags(getContext());
		    	manager.popBackStack();
			}
		}
		else if(id == R.id.remove_languages)
		{
			this.selectionMode = true;
			
			// start the removal action mode from the toolbar; its custom view holds a
			// select-all box and a counter of the selected languages
			Toolbar bar = ((AppCompatActivity)this.getActivity()).findViewById(R.id.toolbar);
			bar.startActionMode(new ActionMode.Callback()
			{
 			    @SuppressLint("InflateParams")
 			    public boolean onCreateActionMode(ActionMode mode, Menu menu) 
			    {
			        mode.getMenuInflater().inflate(R.menu.remove_language_action_mode_menu, menu);
			        actionMenu = menu;
			        MenuItem remove = actionMenu.findItem(R.id.remove);
			        // The remove action starts disabled. updateSelectionUi enables it once at
			        // least one row is selected.
			        if(remove != null)
			        	remove.setEnabled(false);
			        
			        // The custom view is inflated with no parent, which is why the lint warning is
			        // suppressed.
			        android.view.View view = getActivity().getLayoutInflater().inflate(R.layout.language_selection_action_mode_layout, null);
					selectAllBox = view.findViewById(R.id.select_all);
					if(selectAllBox != null)
					{
						selectAllBox.setOnClickListener(new android.view.View.OnClickListener()
				    	{
							public void onClick(android.view.View v)
							{
								// Select-all applies only to uninstalled rows, through
								// setSelectedState. The box state is then recalculated from the
								// actual selection.
								setSelectedState(selectAllBox.isChecked());
								updateSelectionUi();
							}
				    	});
					}
					
					selectedCountView = view.findViewById(R.id.number_selected);
					mode.setCustomView(view);
			        return true;
			    }
 			        
 			    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			    {
			        return true;
			    }
 			        
 			    public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
			    {
			        if(item.getItemId() == R.id.remove)
			        {
			        	// Owned languages are filtered out here, so only the remaining selected
			        	// rows reach removeLanguage.
			        	ArrayList<zLanguageInDraftPreference> selected = getSelectedLanguages();
			        	if(selected != null && selected.size() > 0)
			        	{
				        	for(zLanguageInDraftPreference language : selected)
				        		zSettingsMainActivity.removeLanguage(getActivity(), language.languageCode);
			        	}
			        	
						// Only the lists are reloaded here. The rows are rebuilt in
						// onDestroyActionMode, which mode.finish triggers next.
						reloadLanguageLists();
						
			            mode.finish();
			            return true;
			        }
			        return false;
			    }
 			        
 			    public void onDestroyActionMode(ActionMode mode)
			    {
			    	// Every exit from the action mode, whether remove or cancel, rebuilds the
			    	// rows, which drops their selection state, and resets the select-all widgets.
			    	rebuildPreferences(false, true);
			    	updateRemoveMenuItem(optionsMenu);
			    	selectAllBox = null;
			    	selectedCountView = null;
					selectionMode = false;
				}
			});
			
	    	// disable all UI items except the selectable languages
			this.rebuildPreferences(true, false);
    	}
    	// Both handled ids also fall through to the superclass, whose result is returned.
    	return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
	    // Stops the polling loop; onResume starts it again through scheduleReload(true).
	    if(this.pollRunnable != null)
	    {
	    	// Stops the poll loop while the fragment is not visible.
	    	this.handler.removeCallbacks(this.pollRunnable);
	    	this.pollRunnable = null;
	    }
	    
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	/**
	 * Gives consecutive orders to language rows starting at 0. The refresh row uses -1, so it
	 * always sorts first.
	 */
	private int nextPosition(final int pos)
	{
		return pos + 1;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.language_category_menu, menu);
		// Kept so later list changes can show or hide the remove item without waiting for a menu
		// invalidation.
		this.optionsMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Keeps the remove item in line with uninstalledLanguages each time the menu is shown.
		this.updateRemoveMenuItem(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		// On a two-pane layout the heading category shows the title instead, as set in onCreate.
		if(!getResources().getBoolean(R.bool.has_two_panes))
		{
			androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
			if(actionBar != null)
			{
				// on a one-pane layout the action bar shows the store title
			    actionBar.setTitle(R.string.SET_LANG_LBL_Store);
			    actionBar.setSubtitle(null);
			}
		}
		
	    // The first resume after onCreate uses the lists and rows built there. Later resumes
	    // reload them, since downloads may have progressed meanwhile.
	    if(this.skipNextResume)
	    	this.skipNextResume = false;
	    else
	    {
	    	this.reloadLanguageLists();
	    	this.rebuildPreferences(false, true);
	    }
	    
	    // optionsMenu is null until onCreateOptionsMenu has run.
	    if(this.optionsMenu != null)
	    	this.updateRemoveMenuItem(this.optionsMenu);
		// With initial true, nothing is rebuilt when no download is active or queued, because the
		// lines above have just done that.
		this.scheduleReload(true);
		super.onResume();
	}
	
	/**
	 * initial is true only from onResume; a later call with nothing active rebuilds the screen once.
	 */
	private void scheduleReload(boolean initial)
	{
		// Polling continues while either activeLanguages or downloadableLanguages is non-empty.
		// Each run reloads the lists, updates progress and calls this method again with initial
		// false. When both lists come back empty, that call rebuilds the screen once and schedules
		// nothing, which ends the loop. For example, when the last active download finishes, the
		// next run finds both lists empty and rebuilds the rows to their final state.
		boolean intervalTimer = false;
		if(this.activeLanguages != null && this.activeLanguages.size() > 0)
			intervalTimer = true;

		boolean downloadCheck = false;
		if(this.downloadableLanguages != null && this.downloadableLanguages.size() > 0)
			downloadCheck = true;
		
		if(intervalTimer || downloadCheck)
		{
		    // Removing the old runnable keeps at most one poll queued, even when several actions
		    // call this in quick succession.
		    if(this.pollRunnable != null)
		    	this.handler.removeCallbacks(this.pollRunnable);

		    final boolean hadActive = intervalTimer;
		    final boolean hadDownloadable = downloadCheck;
			this.pollRunnable = new Runnable() 
			{ 
			    public void run() 
			    { 
			    	reloadLanguageLists();
			    	if(hadActive || hadDownloadable)
			    		updateProgress();
			    	scheduleReload(false);
			    } 
			};

			// while downloads are active, the progress is refreshed every 333 milliseconds
			this.handler.postDelayed(this.pollRunnable, 333);
		}
		else if(!initial)
		{
			// no download or update is active, just refresh the UI state
			this.reloadLanguageLists();
			this.rebuildPreferences(false, true);
		}
	}
	
	private void reloadLanguageLists()
	{
		// available languages
		this.availableLanguages = zSettingsMainActivity.listStoreDatabases(this.getActivity());
		if(this.availableLanguages != null && this.availableLanguages.size() > 0)
		{
			// sort the available language list by display name
			final Collator collator = Collator.getInstance();
			collator.setStrength(Collator.TERTIARY);
			Collections.sort(this.availableLanguages, new Comparator<String>()
			{
			    public int compare(String a, String b) 
			    {
			    	String nameA = zSettingsMainActivity.getLanguageDisplayName(getActivity(), a);
			    	String nameB = zSettingsMainActivity.getLanguageDisplayName(getActivity(), b);
			        return collator.compare(nameA, nameB);
			    }
			});
		}
		else if(this.availableLanguages == null)
			this.availableLanguages = new ArrayList<String>();

		this.ownedLanguages = zSettingsMainActivity.getAllDatabases(this.getActivity());
		this.uninstalledLanguages = zSettingsMainActivity.getInstallableLanguages(this.getActivity());
		this.downloadableLanguages = zSettingsMainActivity.getPendingDownloads(this.getActivity());
		this.failedDownloads = zSettingsMainActivity.getDownloadFailures(this.getActivity());
		this.failedInstalls = zSettingsMainActivity.getInstallFailures(this.getActivity());
		this.updateLanguages = zSettingsMainActivity.getUpdatableLanguages(this.getActivity());
		this.activeLanguages = zSettingsMainActivity.getActiveDownloads(this.getActivity());

		// failed updates
		Set<String> updateFailures = zSettingsMainActivity.getUpdateFailures(this.getActivity());
		if(updateFailures != null)
			this.failedUpdates = new ArrayList<String>(updateFailures);
		else
			this.failedUpdates = null;

		// drop languages that are already listed as active or updatable
		ArrayList<String> trimmed = new ArrayList<String>();
		if(this.downloadableLanguages != null)
		{
			// A language that is already downloading is dropped from the queued list. For example,
			// downloadable [de, fr] with active [fr] becomes [de].
			for(String entry : this.downloadableLanguages)
			{
				if(this.activeLanguages != null && this.activeLanguages.contains(entry))
					continue;
				trimmed.add(entry);
			}
		}
		this.downloadableLanguages = trimmed;
		
		trimmed = new ArrayList<String>();
		if(this.uninstalledLanguages != null)
		{
			// Installable languages that are downloading or have an update pending are dropped, so
			// they show that state and are not offered for removal.
			for(String entry : this.uninstalledLanguages)
			{
				if(this.activeLanguages != null && this.activeLanguages.contains(entry))
					continue;
				if(this.updateLanguages != null && this.updateLanguages.contains(entry))
					continue;
				trimmed.add(entry);
			}
		}
		this.uninstalledLanguages = trimmed;
	}
	
	/**
	 * Counts every selected row, including owned ones that getSelectedLanguages would skip. The
	 * select-all box is checked when at least one row is selected, not only when all are; with 1
	 * of 3 selected the box is checked and the counter shows 1.
	 */
	private void updateSelectionUi()
	{
		// count the selected languages and update the action mode widgets
		int selected = 0;
		PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
		if(root != null)
		{
			for(int i = 0; i < root.getPreferenceCount(); i++)
			{
				Preference preference = root.getPreference(i);
				if(preference instanceof zLanguageInDraftPreference)
				{
					zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
					if(entry.isSelected())
						selected++;
				}
			}
		}
		
		if(this.selectAllBox != null)
			this.selectAllBox.setChecked(selected > 0);
		if(this.selectedCountView != null)
			this.selectedCountView.setText(String.valueOf(selected));
		
		if(this.actionMenu != null)
		{
			MenuItem remove = this.actionMenu.findItem(R.id.remove);
			if(remove != null)
				remove.setEnabled(selected > 0);
		}
	}
	
	private void updateRemoveMenuItem(final Menu menu)
    {
		// hide the "Remove Languages" item if there are no uninstalled languages
    	if(menu != null)
    	{
        	// The item is both hidden and disabled together, so it cannot be triggered while no
        	// language can be removed.
        	MenuItem showRemove = menu.findItem(R.id.remove_languages);
        	if(showRemove != null)
        	{
        		boolean hasUninstalled = false;
	    		if(this.uninstalledLanguages != null && this.uninstalledLanguages.size() > 0)
	    			hasUninstalled = true;
	    		
	    		showRemove.setVisible(hasUninstalled);
	    		showRemove.setEnabled(hasUninstalled);
        	}
    	}
    }
    
    /**
     * Called from the poll loop. It updates only rows that currently show a progress bar and reads
     * fresh progress and size for each.
     */
    private void updateProgress()
    {
     	PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
		if(root != null)
		{
			boolean refresh = false;
			long downloaded;
			long total;
			for(int i = 0; i < root.getPreferenceCount(); i++)
			{
				Preference preference = root.getPreference(i);
				if(preference instanceof zLanguageInDraftPreference)
				{
					zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
					if(entry.isShowingProgress())
					{
						downloaded = zSettingsMainActivity.getDownloadProgress(this.getActivity(), entry.languageCode);
						total = zSettingsMainActivity.getDownloadSize(this.getActivity(), entry.languageCode);
						
						// an active language that is neither missing its resilience database
						// nor pending an upgrade counts three times the download size
            			boolean multiStage = false;
						// When a language is active, its download is not complete and it is not
						// unpacked, the bar's maximum is three times the download size. For
						// example, size 100 with 40 downloaded shows 40 of 300.
						if(this.activeLanguages != null && this.activeLanguages.contains(entry.languageCode) && !zSettingsMainActivity.isDownloadComplete(this.getActivity(), entry.languageCode))
						{
	            			if(!zSettingsMainActivity.isLanguageUnpacked(this.getActivity(), entry.languageCode))
	            				multiStage = true;
						}
						
            			if(multiStage)
            				total *= 3;
						
						// A total of zero or less means there is nothing to track. An active
						// language is cancelled, and -1 on any other row also triggers a rebuild.
						if(total > 0)
						{
							entry.setProgressMax(total);
        					entry.setProgress(downloaded);
						}
						else
						{
							// nothing to download: remove an active database, and
							// rebuild the list for it or for a failed size query
							if(this.activeLanguages != null && this.activeLanguages.contains(entry.languageCode))
							{
								zSettingsMainActivity.cancelActiveDownload(this.getActivity(), entry.languageCode);
					        	refresh = true;
							}
							else if(total == -1) 
					        	refresh = true;
						}
					}
				}
			}
			// The rebuild happens once, after the loop, because rebuilding inside it would replace
			// the rows being iterated.
			if(refresh)
			{
				this.reloadLanguageLists();
				this.rebuildPreferences(false, true);
			}
		}
    }
    
	/**
	 * First runs any pending license check, then either rebuilds every row when rebuild is true,
	 * or, when rebuild is false, only switches enabled and selection state for the selecting flag.
	 */
	private void rebuildPreferences(boolean selecting, boolean rebuild)
	{
		PreferenceScreen screen = getPreferenceManager().findPreference("root_preference_screen");

		// if there's a pending license check, and the language is owned, do it now
		if(this.pendingLicenseCheck != null && this.ownedLanguages != null && this.ownedLanguages.contains(this.pendingLicenseCheck))
		{
			boolean hasTrial = zSettingsMainActivity.isLanguageCurrent(this.getActivity(), this.pendingLicenseCheck);
	        BitSet state = new BitSet(2);
	        final String displayName = zSettingsMainActivity.getLanguageDisplayName(this.getActivity(), this.pendingLicenseCheck);
			String message = null;
	        if(!zSettingsMainActivity.checkLanguageLicense(this.getContext(), this.pendingLicenseCheck, state))
	        {
				// A failed license check forces bit 1, so the expiry dialog path is taken with the
				// license-required message.
				state.set(1);
	        	message = getString(R.string.GEN_LTE_TXT_LicenseRequired, displayName);
	        }
	        else if(state.get(1))
	        	message = getString(R.string.GEN_LTE_TXT_PurchaseLicense, displayName);
	
	        // There are four outcomes. A failed check shows license-required. A passed check with
	        // bit 1 set shows the purchase message. In both cases the info dialog follows on OK
	        // when hasTrial is false. A passed check with bit 1 clear shows the info dialog only
	        // when hasTrial is false, and nothing otherwise.
	        if(state.get(1))
	        {
	        	final boolean finalTrial = hasTrial;
	    		(new AlertDialogFragment()).setTitleResId(R.string.GEN_LTE_TXT_TrialExpired)
	    			.setMessage(message)
					.setPositiveButton(R.string.GEN_LTE_BTN_Ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The follow-up dialog appears only after the first one is confirmed,
							// and only when isLanguageCurrent returned false.
							if(!finalTrial)
							{
						        String message = getString(R.string.GEN_NSK_TXT_Info, displayName);
							    (new AlertDialogFragment()).setTitleResId(R.string.GEN_NSK_TXT_Heading)
							        .setMessage(message)
									.setPositiveButton(R.string.GEN_NSK_BTN_Ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										// nothing to do, the listener is needed for the ok button
									}
								}).show(getParentFragmentManager(), null);
							}
						}
					})
	    			.show(getParentFragmentManager(), null);
	        }
	        else if(!hasTrial)
	        {
		        String message2 = getString(R.string.GEN_NSK_TXT_Info, displayName);
	    	    (new AlertDialogFragment()).setTitleResId(R.string.GEN_NSK_TXT_Heading)
	    	        	.setMessage(message2)
	    				.setPositiveButton(R.string.GEN_NSK_BTN_Ok, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    					// nothing to do, the listener is needed for the ok button
	    				}
	    			}).show(getParentFragmentManager(), null);
	        }
	        // Cleared whatever the outcome, so the dialogs are not shown again on the next
	        // rebuild.
	        this.pendingLicenseCheck = null;
		}
		
		if(screen != null)
		{
			if(rebuild)
			{
				// clear out everything in the screen, and reassemble from scratch,
				// keeping the category heading
		    	if(screen.getPreferenceCount() > 0)
		    	{
		    		PreferenceCategory heading = findPreference("heading");
		    		screen.removeAll();
			    	if(heading != null)
			    		screen.addPreference(heading);
		    	}

	    	    // A fresh refresh row is created on every rebuild. Order -1 keeps it above the
	    	    // language rows.
	    	    zCommandWithButtonAndProgressPreference refreshItem = new zCommandWithButtonAndProgressPreference(this.getActivity());
			    refreshItem.setKey(REFRESH_KEY);
			    refreshItem.setOrder(-1);
				if(!this.refreshPending)
				{
					// the call to action is not shown while refreshing
					refreshItem.setShowProgress(false);
					refreshItem.setTitle(R.string.SET_LANG_ITM_Refresh);
					refreshItem.setButtonText(R.string.SET_SLS_ITM_Shop);
					refreshItem.setButtonColor(this.shopColor);
					refreshItem.setButtonListener(new android.view.View.OnClickListener()
					{
						public void onClick(android.view.View v)
						{
							openLanguageShop();
						}
					});
					// The row reaches onPreferenceClick, which starts a refresh, only when no
					// refresh is pending.
					refreshItem.setOnPreferenceClickListener(this);
				}
			    screen.addPreference(refreshItem);
				
				// add one item per available language
				if(this.availableLanguages != null && this.availableLanguages.size() > 0)
				{
		    		int order = 0;
					// Each language gets the first state that matches, in this order: update
					// failed, download failed, active, installable (install or install failed),
					// queued, update available, owned (installed or buy), otherwise download. For
					// example, a language in both failedDownloads and activeLanguages shows the
					// download-failed button.
					for(final String language : this.availableLanguages)
					{
						zLanguageInDraftPreference item = new zLanguageInDraftPreference(this.getActivity(), language, order, zSettingsMainActivity.getLanguageDescription(this.getActivity(), language, true));
						// Row order follows the collator-sorted order of availableLanguages.
						order = this.nextPosition(order);

						item.setOnPreferenceClickListener(this);
						if(this.failedUpdates != null && this.failedUpdates.contains(language))
						{
							item.setButtonText(R.string.SET_LANG_ITM_UpdateFailed);
							item.setButtonColor(Color.RED);
							item.setButtonListener(new android.view.View.OnClickListener()
							{
								public void onClick(android.view.View v)
								{
									clearUpdateFailure(language);
								}
							});
						}
						else if(this.failedDownloads != null && this.failedDownloads.contains(language))
						{
							item.setButtonText(R.string.SET_LANG_ITM_DownloadFailed);
							item.setButtonColor(Color.RED);
							item.setButtonListener(new android.view.View.OnClickListener()
							{
								public void onClick(android.view.View v)
								{
									retryDownload(language);
								}
							});
						}
						else if(this.activeLanguages != null && this.activeLanguages.contains(language))
						{
		    				final long downloaded = zSettingsMainActivity.getDownloadProgress(this.getActivity(), item.languageCode);
		    				long total = zSettingsMainActivity.getDownloadSize(this.getActivity(), item.languageCode);
							
			            	// neither missing its resilience database nor pending an upgrade:
			            	// count three times the download size
			            	boolean multiStage = false;
	            			// This is the same three-times rule for the maximum that
	            			// updateProgress applies, so the bar does not jump when polling takes
	            			// over.
	            			if(!zSettingsMainActivity.isDownloadComplete(this.getActivity(), item.languageCode))
	            			{
		            			if(!zSettingsMainActivity.isLanguageUnpacked(this.getActivity(), item.languageCode))
		            				multiStage = true;
	            			}
	            			
	            			if(multiStage)
	            				total *= 3;
	            			
							item.setProgressMax(total);
							item.setProgress(downloaded);
							item.setCancelListener(new android.view.View.OnClickListener()
							{
								public void onClick(android.view.View v)
								{
		        			        // Cancelling an active download removes the database outright.
		        			        // A queued language uses cancelPendingDownload instead.
		        			        zSettingsMainActivity.cancelActiveDownload(getActivity(), language);
		        			    	reloadLanguageLists();
		        	    			rebuildPreferences(false, true);
								}
							});
			        	}
						else if(this.uninstalledLanguages != null && this.uninstalledLanguages.contains(language))
						{
							if(this.failedInstalls.contains(language))
							{
		    					item.setButtonText(R.string.SET_LANG_ITM_InstallFailed);
		    					item.setButtonColor(Color.RED);
		    					item.setButtonListener(new android.view.View.OnClickListener()
		    					{
		    						public void onClick(android.view.View v)
		    						{
		    							retryInstall(language);
		    						}
		    					});
							}
							else
							{
		    					item.setButtonText(R.string.SET_LANG_ITM_Install);
		    					item.setButtonColor(this.installColor);
		    					item.setButtonListener(new android.view.View.OnClickListener()
		    					{
		    						public void onClick(android.view.View v)
		    						{
		    							installLanguage(language);
		    						}
		    					});
							}
						}
						else if(this.downloadableLanguages != null && this.downloadableLanguages.contains(language))
						{
		    				// A queued language gets only a cancel action and no main button.
		    				item.setCancelListener(new android.view.View.OnClickListener()
		    				{
		    					public void onClick(android.view.View v)
		    					{
		        			        zSettingsMainActivity.cancelPendingDownload(getActivity(), language);
		        			    	reloadLanguageLists();
		        	    			rebuildPreferences(false, true);
		    					}
		    				});
						}
						else if(this.updateLanguages != null && this.updateLanguages.contains(language))
						{
		    				item.setButtonText(R.string.SET_LANG_ITM_Update);
		    				item.setButtonListener(new android.view.View.OnClickListener()
		    				{
		    					public void onClick(android.view.View v)
		    					{
		    						updateLanguage(language);
		    					}
		    				});
						}
			        	else if(this.ownedLanguages != null && this.ownedLanguages.contains(language))
						{
		            		// a valid license without the flag in bit 0 means installed,
		            		// anything else offers the purchase
				            BitSet state = new BitSet(2);
				            // The license check must pass and bit 0 must be clear for Installed. A
				            // failed check or bit 0 set shows Buy.
				            if(zSettingsMainActivity.checkLanguageLicense(this.getContext(), item.languageCode, state) && !state.get(0))
				            {
			                	item.setButtonText(R.string.SET_LANG_ITM_Installed);
				                item.setButtonColor(Color.GRAY);
				                item.setButtonListener(new android.view.View.OnClickListener()
				                {
            						// An empty listener gives the Installed button a click that
            						// does nothing.
            						public void onClick(android.view.View v)
            						{
            						}
            					});
				            }
				            else
				            { 
			                	item.setButtonText(R.string.SET_LANG_ITM_Buy);
				                item.setButtonColor(this.buyColor);
				                item.setButtonListener(new android.view.View.OnClickListener()
				                {
            						public void onClick(android.view.View v)
            						{
		            					buyLanguage(language);
            						}
            					});
				            }
						}
		    			else
		    			{
		    				item.setButtonText(R.string.SET_LANG_ITM_Download);
		    				item.setButtonListener(new android.view.View.OnClickListener()
		    				{
		    					public void onClick(android.view.View v)
		    					{
		    						downloadLanguage(language);
		    					}
		    				});
		    			}
						screen.addPreference(item);
					}
				} 
			}
			else // otherwise, toggle the enabled state of the UI
			{
				// The toggle branch works on the rows that already exist, so the previous rebuild
				// must have created them.
				for(int i = 0; i < screen.getPreferenceCount(); i++)
				{
					Preference preference = screen.getPreference(i);
    		        String key = preference.getKey();
	    		    if(key != null && key.equals(REFRESH_KEY))
	    		    {
						if(selecting)
							preference.setEnabled(false);
						else
						{
			        		// The cast relies on the row with this key always being the
			        		// zCommandWithButtonAndProgressPreference that the rebuild creates.
			        		zCommandWithButtonAndProgressPreference entry = (zCommandWithButtonAndProgressPreference)preference;
			        		if(this.refreshPending)
			        			entry.setShowProgress(true);
			        		else
			        		{
			        			// the call to action is not shown while refreshing
								entry.setShowProgress(false);
								entry.setTitle(R.string.SET_LANG_ITM_Refresh);
								entry.setButtonText(R.string.SET_SLS_ITM_Shop);
								entry.setButtonColor(this.shopColor);
								entry.setButtonListener(new android.view.View.OnClickListener()
								{
									public void onClick(android.view.View v)
									{
										openLanguageShop();
									}
								});
								entry.setOnPreferenceClickListener(this);
			        		}
						}
	    		    }
	    		    else if(preference instanceof zLanguageInDraftPreference)
					{
	    		    	zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
	    		    	
	    		    	// uninstalled items become selectable, all others are disabled
			    		if(this.uninstalledLanguages != null && this.uninstalledLanguages.contains(entry.languageCode))
			    			entry.setSelectionMode(selecting);
						else
							entry.setEnabled(!selecting);
					}
    			}
			}
		}
	}
	
	/**
	 * Owned and other non-installable rows are never touched, so select-all cannot mark a language
	 * that removal would skip.
	 */
	private void setSelectedState(boolean flag)
	{
		// check or uncheck all uninstalled languages
		PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
		if(root != null)
		{
			for(int i = 0; i < root.getPreferenceCount(); i++)
			{
				Preference preference = root.getPreference(i);
				if(preference instanceof zLanguageInDraftPreference)
				{
					zLanguageInDraftPreference entry = (zLanguageInDraftPreference)preference;
					if(this.uninstalledLanguages != null && this.uninstalledLanguages.contains(entry.languageCode))
						entry.setSelected(flag);
				}
			}
		}
	}
	
	private void showNoDataDialog()
	{
	    (new AlertDialogFragment()).setTitleResId(R.string.GEN_ND_TXT_Heading)
			.setMessageResId(R.string.GEN_ND_TXT_Info)
			.setPositiveButton(R.string.GEN_UCD_BTN_Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				// nothing to do, the listener is needed for the ok button
			}
		}).show(getParentFragmentManager(), null);
	}
	
	/**
	 * displayName holds what renameDatabases wrote and is looked up as a language name. A
	 * moreCount above 1 picks the "and others" wording. An empty builder falls back to the generic
	 * installed message.
	 */
	private void showInstalledDialog(final StringBuilder displayName, final int moreCount)
	{
		String message = null;
		if(displayName != null && displayName.length() > 0)
		{
			String result = zSettingsMainActivity.getLanguageDisplayName(this.getContext(), displayName.toString());
			String language = getString(R.string.GEN_DLN_Format, result);
			message = (moreCount > 1 ? getString(R.string.GEN_UCD_TXT_CurrentAndOthers, language, result) : getString(R.string.GEN_UCD_TXT_Current, language, result));
		}
		else
			message = getString(R.string.GEN_UCD_TXT_Installed);
		
    	(new AlertDialogFragment()).setTitleResId(R.string.GEN_UCD_TXT_Heading)
			.setMessage(message)
			.setPositiveButton(R.string.GEN_UCD_BTN_Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				// nothing to do, the listener is needed for the ok button
			}
		}).show(getParentFragmentManager(), null);
	}
	
	
	/**
	 * For each renamed language, any of the three stored values equal to "draft_" plus the
	 * language is rewritten to the plain language. MRU entries are replaced in place, keeping
	 * their position. For example, MRU ["en","draft_de"] with upgrades {de} becomes ["en","de"].
	 */
	private void updateDraftPreferences(final Set<String> upgrades)
	{
		// preferences that still point to the draft name of a renamed database
		// are pointed to the new name
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		boolean needsCommit = false;
		boolean mruChanged = false;

		final String realCSD = "WelnolioCSD";
		final String realTD = "WelnolioTD";
		final String realMRU = "WelnolioDMRU";

		String defaultCSD = prefs.getString(realCSD, null);
		String defaultTD = prefs.getString(realTD, null);
		String defaultMRU = prefs.getString(realMRU, null);

		ArrayList<String> mru = new ArrayList<String>();
		if(defaultMRU != null)
		{
		    try
		    {
				JSONArray json = new JSONArray(defaultMRU);
				for(int i = 0; i < json.length(); i++)
					mru.add(json.getString(i));
			}
		    catch(JSONException e)
		    {
		    	// A malformed MRU value is logged, and processing continues with the entries read
		    	// so far.
		    	e.printStackTrace();
			}
		}

		int index;
		for(String language : upgrades)
		{
			String draft = "draft_" + language;
			if(defaultCSD != null && defaultCSD.equals(draft))
			{
				editor.putString(realCSD, language);
				needsCommit = true;
			}
			if(defaultTD != null && defaultTD.equals(draft))
			{
				editor.putString(realTD, language);
				needsCommit = true;
			}
			// indexOf returns -1 when the draft name is absent, which leaves the list unchanged.
			index = mru.indexOf(draft);
			if(index != -1)
			{
				mru.remove(index);
				mru.add(index, language);
				mruChanged = true;
			}
		}
		
		// Nothing is written unless at least one value changed.
		if(mruChanged)
		{
			editor.putString(realMRU, new JSONArray(mru).toString());
			needsCommit = true;
		}
		if(needsCommit)
			editor.apply();
	}
	
	protected void installLanguage(final String language)
	{
		StringBuilder currentVersion = new StringBuilder();
		// requiresUpgrade fills currentVersion, which is shown in the message.
		if(zSettingsMainActivity.requiresUpgrade(this.getContext(), language, currentVersion))
		{
			String message = getString(R.string.SET_SLS_TXT_InstallFailedVersionRequired, currentVersion);
	    	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_UpgradeRequired)
	        	.setMessage(message)
				.setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					// nothing to do, the listener is needed for the ok button
				}
			}).show(getParentFragmentManager(), null);
		}
		else
		{
    		// A language that is not ready to install gets the install-failed dialog, and the
    		// lists are not reloaded.
    		if(zSettingsMainActivity.isReadyToInstall(this.getActivity(), language))
    		{
    			zSettingsMainActivity.installDatabase(this.getActivity(), language);
		    	this.reloadLanguageLists();
    			this.rebuildPreferences(false, true);
    			// Installing changes uninstalledLanguages, so the remove item is shown or hidden
    			// again.
    			this.updateRemoveMenuItem(this.optionsMenu);
    		}
    		else
    		{
		    	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_Installing).setMessageResId(R.string.SET_SLS_TXT_InstallFailed).setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
	                        			
					public void onClick(DialogInterface dialog, int which)
					{
					}
		    	}).show(getParentFragmentManager(), null);
    		}
		}
	}

	protected void updateLanguage(final String language)
	{
		StringBuilder currentVersion = new StringBuilder();
		if(zSettingsMainActivity.requiresUpgrade(this.getContext(), language, currentVersion))
		{
			String message = getString(R.string.SET_SLS_TXT_UpgradeFailedVersionRequired, currentVersion);
	    	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_UpgradeRequired)
	        	.setMessage(message)
				.setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					// nothing to do, the listener is needed for the ok button
				}
			}).show(getParentFragmentManager(), null);
		}
		else
		{
    		// Whether or not startUpdate succeeds, the lists are reloaded and polling is
    		// scheduled, so the row reflects whatever state the update reached.
    		if(!zSettingsMainActivity.startUpdate(this.getActivity(), language))
    		{
		    	(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_Upgrading).setMessageResId(R.string.SET_SLS_TXT_DownloadFailed).setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener() {
	                        			
					public void onClick(DialogInterface dialog, int which)
					{
					}
		    	}).show(getParentFragmentManager(), null);
    		}
	    	this.reloadLanguageLists();
			this.rebuildPreferences(false, true);
			// With initial false, this starts polling if the update is now active, or otherwise
			// rebuilds once more.
			this.scheduleReload(false);
		}
	}

	protected void clearUpdateFailure(final String language)
	{
	    zSettingsMainActivity.clearUpdateFailure(this.getActivity(), language);
	    this.reloadLanguageLists();
		this.rebuildPreferences(false, true);
	}
	
	/**
	 * When requiresUpgrade is true, the user must confirm before downloading. Otherwise the
	 * download starts at once. Both paths share the same follow-up.
	 */
	protected void downloadLanguage(final String language)
	{
		// the language may need a newer app version first
		if(zSettingsMainActivity.requiresUpgrade(this.getContext(), language, null))
		{
			// Captures the fragment so the dialog listener can reach its fields and methods.
			final LanguageStoreFragment me = this;
			(new AlertDialogFragment()).setTitleResId(R.string.SET_SLS_TXT_UpgradeRequired)
				.setMessageResId(R.string.SET_SLS_TXT_InstallRequiresUpgrade)
				.setPositiveButton(R.string.SET_SLS_BTN_Download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
					    if(zSettingsMainActivity.startDownload(me.getActivity(), language))
					    {
	        				// A license check is queued only when none is pending and nothing else
	        				// is queued according to the last reload. A second download while one
	        				// check is pending clears it, so neither language is checked. For
	        				// example, starting A on an empty queue sets A, and then starting B
	        				// clears it.
	        				if(me.pendingLicenseCheck == null)
	        				{
	        					if(me.downloadableLanguages == null || me.downloadableLanguages.size() == 0)
	        						me.pendingLicenseCheck = language;
	        					else
	        						me.pendingLicenseCheck = null;
	        				}
	        				else
	        				{
	        					me.pendingLicenseCheck = null;
	        				}
					    }	
					    me.reloadLanguageLists();
						me.rebuildPreferences(false, true);
						// Starts the poll loop, so the new download's progress is tracked.
						me.scheduleReload(false);
					}
				})
				.setNegativeButton(R.string.SET_SLS_BTN_Cancel, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	                }
		    	})
		    	.show(getParentFragmentManager(), null);
		}
		else
		{
		    // requiresUpgrade was passed null here, so no version text is filled in on this path.
		    if(zSettingsMainActivity.startDownload(getActivity(), language))
		    {
		    	if(this.pendingLicenseCheck == null)
		    	{
		    		if(this.downloadableLanguages == null || this.downloadableLanguages.size() == 0)
		    			this.pendingLicenseCheck = language;
		    		else
		    			this.pendingLicenseCheck = null;
		    	}
		    	else
		    		this.pendingLicenseCheck = null;
		    }
		    this.reloadLanguageLists();
			this.rebuildPreferences(false, true);
			this.scheduleReload(false);					
		}
	}
	
	/**
	 * The download is restarted and then the lists are reloaded, the rows rebuilt and polling
	 * scheduled, so the row leaves its failed state and shows the new progress.
	 */
	protected void retryDownload(final String language)
	{
		zSettingsMainActivity.restartDownload(this.getActivity(), language);
		this.reloadLanguageLists();
		this.rebuildPreferences(false, true);
		this.scheduleReload(false);
	}
	
	protected void retryInstall(final String language)
	{
		// This calls zSettingsMainActivity.installLanguage directly, without the requiresUpgrade
		// and isReadyToInstall checks that this class's installLanguage performs.
		zSettingsMainActivity.installLanguage(this.getActivity(), language);
		this.reloadLanguageLists();
		this.rebuildPreferences(false, true);
	}
	
	protected void buyLanguage(final String language)
	{
		// The language is marked for purchase before the shop opens, so the shop screen can act on
		// that selection.
		zSettingsMainActivity.selectLanguageForPurchase(this.getActivity(), language);
		this.openLanguageShop();
	}

	protected void openLanguageShop()
	{
		// With no host manager the shop simply does not open, and no error is shown.
		FragmentManager manager = this.getHostFragmentManager();
		if(manager != null)
		{
			FragmentTransaction transaction = manager.beginTransaction();
			// The shop replaces this screen in the container recorded in onCreateView.
			transaction.replace(this.containerId, new LanguageShopFragment());
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Adding to the back stack lets Back return to this store screen.
			transaction.addToBackStack("Show language shop");
			// commit is asynchronous, so the shop replaces this screen on a later pass of the main
			// loop.
			transaction.commit();
		}
	}
}
