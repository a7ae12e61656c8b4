/*
 * Shows a preference screen of draft languages, one row per language with a button that matches
 * its state, and lets the user refresh the inventory and download, install, update, buy or remove
 * languages. The state sits in several lists (all, installed, installable, pending, active,
 * updatable and the failure lists) that reloadLanguageLists reads from zSettingsMainActivity.
 * refreshPreferences then either rebuilds every row from those lists or adjusts the existing rows
 * in place. A bound zInventoryService performs refreshes, and its callback reloads and rebuilds
 * through the handler. While a download is active or pending, scheduleReload keeps polling and
 * applyDraftChanges moves the progress bars.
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

import androidx.appcompat.app.ActionBar;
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

/**
 * Our own preference fragment to show current languages, their availability
 *   status and allow purchase or installation.
 *
 */
public class LanguageDraftFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Key of the refresh row; onPreferenceClick and the in-place path of refreshPreferences find the
   * row by this key.
   */
  private static final String            REFRESH_KEY                     = "ddil";
  /**
   * Stays zero until onCreateView runs, so openLanguageShop depends on the view having been
   * created first.
   */
  protected int                          containerId                     = 0;
  /**
   * Codes whose download is running. reloadLanguageLists removes them from the pending and
   * installable lists, and the row builder tests them before pending ones.
   */
  private ArrayList<String>              activeLanguages                 = null;
  /**
   * Menu of the removal action mode, set in onCreateActionMode; updateSelectionCount enables its
   * Remove item from the selection count.
   */
  private Menu                           actionModeMenu                  = null;
  /**
   * Select-all box in the action mode's custom view; null outside selection mode, because
   * onDestroyActionMode clears it.
   */
  private CheckBox                       selectAllBox                    = null;
  /**
   * Every language code, sorted by display name after each reload. reloadLanguageLists replaces a
   * null result with an empty list, so onCreate can read its size.
   */
  private ArrayList<String>              allLanguages                    = null;
  /**
   * Button colours for the Buy, Install and Shop states, read from resources once in onCreate and
   * reused by every rebuild.
   */
  private int                            buyColor                        = 0;
  /**
   * Codes whose download failed; their rows show a red button that clears the failure.
   */
  private HashSet<String>                downloadFailures                = null;
  /**
   * Codes whose installation failed; tested only for installable rows, where a match turns the
   * Install button into a red dismiss button.
   */
  private HashSet<String>                installFailures                 = null;
  /**
   * Codes that can be installed, minus any that reloadLanguageLists finds active or updatable.
   * This list alone decides which rows can be selected for removal and whether the remove item
   * shows.
   */
  private ArrayList<String>              installableLanguages            = null;
  /**
   * Codes from zSettingsMainActivity.getAllDatabases; used for the Installed or Buy button, for
   * the license notice, and to keep rows out of removal.
   */
  private ArrayList<String>              installedLanguages              = null;
  private int                            installColor                    = 0;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null for a while
   * after onCreate, because binding finishes later.
   */
  private zInventoryService              inventoryService                = null;
  /**
   * True from the remove menu item until onDestroyActionMode; onPreferenceClick toggles a row's
   * selection only while it is set.
   */
  private boolean                        inSelectionMode                 = false;
  /**
   * Main-thread handler made in onCreate; it runs the reload posted after a refresh result and
   * also the polling runnable.
   */
  private Handler                        handler                         = null;
  /**
   * The polling runnable currently posted, or null. scheduleReload removes the previous one before
   * posting, so at most one is queued; onPause and onDestroy remove it as well.
   */
  private Runnable                       pendingRunnable                 = null;
  /**
   * Options menu kept from onCreateOptionsMenu so code outside the menu callbacks can update the
   * remove item; null before the menu exists, which updateRemoveMenuItem allows.
   */
  private Menu                           optionsMenu                     = null;
  /**
   * Codes queued for download but not yet running; after each reload it holds no code that is also
   * in activeLanguages.
   */
  private ArrayList<String>              pendingDownloads                = null;
  /**
   * Code that downloadLanguage remembers when it starts a download while nothing else is pending;
   * refreshPreferences checks it on every call.
   */
  private String                         pendingLicenseLanguage          = null;
  /**
   * True while an inventory refresh is outstanding. While it is set, a rebuild gives the refresh
   * row no listener, and the in-place path shows progress.
   */
  private boolean                        refreshing                      = false;
  /**
   * Count label in the action mode's custom view; null outside selection mode.
   */
  private TextView                       selectedCountView               = null;
  private int                            shopColor                       = 0;
  /**
   * Set at the end of onCreate so the first onResume does not load again what creation has just
   * loaded.
   */
  private boolean                        skipNextResume                  = false;
  /**
   * Codes that have an update available. A code here is dropped from the installable list and
   * shows an Update button, unless an earlier state in the row order applies.
   */
  private ArrayList<String>              updatableLanguages              = null;
  /**
   * List copy of the update-failure set, or null when zSettingsMainActivity returns no set.
   */
  private ArrayList<String>              updateFailures                  = null;
  /**
   * Created in onCreate and bound there straight away; onDestroy unbinds it.
   */
  private ServiceConnection              serviceConnection               = null;
  
  /* -------------------------------------------------------------------- */
  /*  Creation                                                            */
  /* -------------------------------------------------------------------- */
  /** Builds the preference screen, loads the language lists and binds
   *    to the inventory service.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Setup runs in this order: resources and colours, the lists, the service connection, the
    // first rebuild and the preference listener. The lists must be loaded before
    // allLanguages.size() is read further down, because the field starts out null.
    super.onCreate(savedInstanceState);
    // The layout supplies the heading category and the root_preference_screen that every later
    // lookup in this class searches by key.
    addPreferencesFromResource(R.xml.language_store_preferences);

    // The layout may have no heading, hence the null check.
    PreferenceCategory heading = this.findPreference("heading");
    if (null != heading)
    {
      // In two panes the heading carries the screen title. In one pane it is hidden, and onResume
      // puts the title on the action bar instead.
      if (this.getResources().getBoolean(R.bool.has_two_panes))
      {
        heading.setTitle(R.string.SET_LANG_LBL_Draft);
      } else
      {
        heading.setVisible(false);
      }
    }
    // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    // called, so the remove item would never appear.
    setHasOptionsMenu(true);
    inSelectionMode = false;
    installColor = getResources().getColor(R.color.language_button_install);
    buyColor = getResources().getColor(R.color.language_button_buy);
    shopColor = getResources().getColor(R.color.language_button_shop);
    // Created here on the main thread, so every runnable posted to it, whether from a refresh
    // result or from polling, runs on that thread.
    this.handler = new Handler();
    this.pendingRunnable = null;

    //  Start with an empty set of install failures.
    this.installFailures = new HashSet<String>();
    // This replaces the empty installFailures set created just above with the stored failures.
    reloadLanguageLists();

    /*
     *  Connect to the Inventory Service so that we can request refreshes.
     */
    refreshing = false;
    // The connection stores the service and starts a refresh only when onCreate has flagged one.
    // Every later refresh comes from a click on the refresh row.
    serviceConnection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        inventoryService = ((InventoryBinder) service).getService();
        // A refresh is requested on connection only if creation found no languages or the stored
        // inventory not current. A request the service refuses shows the failure alert at once.
        if (refreshing && inventoryService != null)
        {
          if (!inventoryService.requestRefresh(new BooleanCallback()
          {
            @Override
            public void onResult(boolean success)
            {
              // Any exception thrown in this block is caught and dropped. If showing the alert
              // throws, for example once the fragment is no longer attached, the reload below is
              // never posted.
              try
              {
                // Cleared before the rebuild posted below, so the rebuilt refresh row gets its
                // Shop button and click listener back.
                refreshing = false;
                // A failed refresh still posts the reload, so the rows show whatever lists the
                // service left behind.
                if (!success)
                {
                  // The alert is shown straight from the callback rather than through the handler,
                  // so it is queued before the posted reload runs.
                  AlertDialogFragment alert = new AlertDialogFragment();
                  alert.setTitleResId(R.string.SET_SLS_TXT_Refreshing)
                       .setMessageResId(R.string.SET_SLS_TXT_RefreshFailed)
                       .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                      {
                        @Override public void onClick(DialogInterface dialog, int which) { }
                      });
                  alert.show(getParentFragmentManager(), null);
                }

                //  Use the handler to update the UI on the main thread.
                handler.post(new Runnable()
                            {
                              @Override
                              public void run()
                              {
                                // The reload must come before the rebuild, because
                                // refreshPreferences only reads the fields that
                                // reloadLanguageLists fills.
                                reloadLanguageLists();
                                refreshPreferences(false, true);
                                // The new lists may add or remove installable languages, so the
                                // remove item's visibility is worked out again; a null optionsMenu
                                // is ignored.
                                updateRemoveMenuItem(optionsMenu);
                              }
                            });

              }
              catch (Exception ignore) { }
            }
          }))
          {
            // The service refused the request. The flag is cleared and the rows are rebuilt before
            // the alert, so the refresh row can be clicked again.
            refreshing = false;
            refreshPreferences(false, true);
            AlertDialogFragment alert = new AlertDialogFragment();
            alert.setTitleResId(R.string.SET_SLS_TXT_Refreshing)
                 .setMessageResId(R.string.SET_SLS_TXT_RefreshFailed)
                 .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                  {
                    @Override public void onClick(DialogInterface dialog, int which) { }
                  });
            alert.show(getParentFragmentManager(), null);
            
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        // Both refresh paths test this field for null, so the refresh row does nothing until a new
        // connection arrives.
        inventoryService = null;
      }
    };

    //  If we have no languages in our local list, or the stored inventory is out of date,
    //    request a refresh as soon as the service is connected.
    if (allLanguages.size() == 0 || !zSettingsMainActivity.isInventoryCurrent(getActivity()))
    {
      // This must be set before bindService, because the refresh request is made only in
      // onServiceConnected and only when this flag is already true.
      refreshing = true;
    }
    // Binding is asynchronous, so inventoryService stays null until onServiceConnected runs. A tap
    // on the refresh item before then does nothing.
    getActivity().bindService(new Intent(getActivity(), zInventoryService.class), serviceConnection, Context.BIND_AUTO_CREATE);

    // Show current status.
    refreshPreferences(false, true);

    // We'll skip the next resume reload since we just did a reload above.
    skipNextResume = true;
    
    //  Monitor changes to the shared preferences.
    this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    
  }
  
  /* -------------------------------------------------------------------- */
  /*  onCreateOptionsMenu                                                 */
  /* -------------------------------------------------------------------- */
  /** onCreateOptionsMenu
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // updateRemoveMenuItem later looks up R.id.remove_languages in this menu and does nothing if
    // the item is missing.
    inflater.inflate(R.menu.language_category_menu, menu);
    // The menu is kept so later refreshes can update its remove item.
    optionsMenu = menu;
    super.onCreateOptionsMenu(menu, inflater);
  } 

  /* -------------------------------------------------------------------- */
  /*  onCreateView                                                        */
  /* -------------------------------------------------------------------- */
  /** onCreateView
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Without a container the shop falls back to R.id.preferences. openLanguageShop uses this id
    // so the shop opens in the same container as this list.
    containerId = (container != null) ? container.getId() : R.id.preferences;
    return super.onCreateView(inflater, container, savedInstanceState);
  }
  
  /* -------------------------------------------------------------------- */
  /*  Destruction                                                         */
  /* -------------------------------------------------------------------- */
  /** Unbinds from the inventory service and drops any pending reload.
   */
  @Override
  public void onDestroy()
  {
    if (serviceConnection != null)
    {
      // onCreate bound the connection, whether or not the service has connected since.
      getActivity().unbindService(serviceConnection);
    }
    // Removing the pending runnable ends the polling loop, since each pass posts itself again
    // while downloads remain.
    if (this.handler != null)
    {
      if (this.pendingRunnable != null)
      {
        this.handler.removeCallbacks(this.pendingRunnable);
        this.pendingRunnable = null;
        this.handler         = null;
      }
    }
    super.onDestroy();
  }

  /* -------------------------------------------------------------------- */
  /*  Stop                                                                */
  /* -------------------------------------------------------------------- */
  /** Stops the inventory service updates.
   */
  @Override
  public void onDestroyView()
  {
    // Runs when the view goes away, before onDestroy unbinds; with no connected service there is
    // nothing to stop.
    if (inventoryService != null)
    {
      inventoryService.stopUpdates();
    }
    super.onDestroyView();
  }

  /* -------------------------------------------------------------------- */
  /*  Menu item selection                                                 */
  /* -------------------------------------------------------------------- */
  /** Handles the "home" and "remove languages" menu items.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    //  Handle the various events that can happen.
    switch (item.getItemId())
    {
    // Up arrow: LanguageOverviewFragment.clearPaneFlags runs before the back stack is popped, and
    // both happen only when a fragment manager is found.
    case android.R.id.home:
      // Back
      FragmentManager fragMan = getActivity().getSupportFragmentManager();
      if (fragMan != null)
      {
        LanguageOverviewFragment.clearPaneFlags(getContext());
        fragMan.popBackStack();
      }
      break;

    // The flag is set before the action mode starts, so row clicks toggle selection as soon as the
    // mode appears.
    case R.id.remove_languages:
      //  Show the action mode menu along with the up arrow instead of the action bar.
      //    Removing languages
      inSelectionMode = true;
      // The action mode starts from the activity's toolbar with the id R.id.toolbar; the callback
      // below owns the mode's menu and custom view.
      Toolbar tb = getActivity().findViewById(R.id.toolbar);
      tb.startActionMode(new ActionMode.Callback()
                         {
                           
                          @Override
                          public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                          {
                            // Only the Remove item is handled here; returning false for any other
                            // item leaves it unhandled.
                            if (item.getItemId() == R.id.remove)
                            {
                              //  Remove the languages that are selected.
                              ArrayList<zLanguageInDraftPreference> drafts = getSelectedDrafts();
                              // getSelectedDrafts never returns null. An empty selection simply
                              // removes nothing before the lists are reloaded.
                              if (drafts != null && drafts.size() > 0)
                              {
                                // Each selected code is removed through zSettingsMainActivity one
                                // at a time; getSelectedDrafts has already left out installed
                                // languages.
                                for (zLanguageInDraftPreference draft : drafts)
                                {
                                  zSettingsMainActivity.removeLanguage(getActivity(), draft.languageCode);
                                }
                              }
                              // Ending the mode runs onDestroyActionMode, which rebuilds the
                              // screen from the lists reloaded here.
                              reloadLanguageLists();
                              mode.finish();
                              return true;
                            }
                            return false;
                          }

                          @Override
                          @SuppressLint("InflateParams")
                          public boolean onCreateActionMode(ActionMode mode, Menu menu)
                          {
                            // The mode's menu is kept in actionModeMenu so updateSelectionCount
                            // can reach its Remove item later.
                            mode.getMenuInflater().inflate(R.menu.remove_language_action_mode_menu, menu);
                            actionModeMenu = menu;
                            MenuItem item = actionModeMenu.findItem(R.id.remove);
                            if (item != null)
                            {
                              // Remove stays disabled until updateSelectionCount finds at least
                              // one selected row.
                              item.setEnabled(false);
                            } 
                            // The custom view holds the select-all box and the count label. Null
                            // is passed as the parent because the view goes into the action mode,
                            // not into a layout.
                            View view = getActivity().getLayoutInflater().inflate(R.layout.language_selection_action_mode_layout, null);
                            selectAllBox = view.findViewById(R.id.select_all);
                            if (selectAllBox != null)
                            {
                              selectAllBox.setOnClickListener(new View.OnClickListener()
                                                          {
                                                            @Override
                                                            public void onClick(View view)
                                                            {
                                                              //  If checked, select all, otherwise, unselect them all.
                                                              setAllDraftsSelected(selectAllBox.isChecked());
                                                              // The box is then set again from the real count, so
                                                              // if nothing ends up selected, for example with no
                                                              // installable rows, it turns unchecked again.
                                                              updateSelectionCount();
                                                            }
                          
                                                          });
                            }
                            selectedCountView = view.findViewById(R.id.number_selected);
                            mode.setCustomView(view);
                            return true;
                          }

                          @Override
                          public void onDestroyActionMode(ActionMode mode)
                          {
                            // Rebuilding makes fresh rows, which drops every selection and brings
                            // back the refresh row and the language rows that selection mode
                            // disabled.
                            refreshPreferences(false, true);
                            updateRemoveMenuItem(optionsMenu);
                            // These are cleared so updateSelectionCount does not touch the views
                            // of a finished action mode. With inSelectionMode false, row clicks
                            // stop toggling selection.
                            selectAllBox      = null;
                            selectedCountView = null;
                            inSelectionMode   = false;
                          }

                          @Override
                          public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                          {
                            // Returning true keeps the mode and its menu shown; nothing changes
                            // between prepares.
                            return true;
                          }
                         });

      // The refresh is called without rebuilding, so the rows that were just put into selection
      // mode stay the same objects that getSelectedDrafts and updateSelectionCount later walk.
      refreshPreferences(true, false);
      break;
    }
    // Both handled items still go on to the superclass, and its result is returned rather than
    // true.
    return super.onOptionsItemSelected(item);
  }

  /* -------------------------------------------------------------------- */
  /*  Pause                                                               */
  /* -------------------------------------------------------------------- */
  /** Cancels any scheduled reload and stops monitoring the shared preferences.
   */
  @Override
  public void onPause()
  {
    // Cancelling the posted reload stops the progress polling while paused. Resume starts it again
    // through scheduleReload(true).
    if (this.pendingRunnable != null)
    {
      this.handler.removeCallbacks(this.pendingRunnable);
      this.pendingRunnable = null;
    }
    this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  /* -------------------------------------------------------------------- */
  /*  Menu preparation                                                    */
  /* -------------------------------------------------------------------- */
  /** Updates the "remove languages" menu item before the menu is shown.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu is about to show, so the remove item follows the latest installable
    // list.
    updateRemoveMenuItem(menu);
    super.onPrepareOptionsMenu(menu);

  }
  
  /* -------------------------------------------------------------------- */
  /*  onPreferenceClick                                                   */
  /* -------------------------------------------------------------------- */
  /** the user is acting upon one of the preferences.
   */
  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    //  If the preference was one of our languages, toggle its selection in selection mode;
    //    if it was the refresh item, request an inventory refresh.
    if (preference instanceof zLanguageInDraftPreference)
    {
      //  Toggle its selection status if we are currently in selection mode.
      zLanguageInDraftPreference language = (zLanguageInDraftPreference) preference;
      // Outside selection mode a click on a language row does nothing here; the row's actions come
      // from its button listeners.
      if (this.inSelectionMode)
      {
        //  Toggle the selected status.
        language.setSelected(!language.isSelected());
        // Counting after each toggle keeps the Remove item and select-all box in step with single
        // taps.
        updateSelectionCount();
      }
    } else if (preference.getKey().equals(REFRESH_KEY))
    {
      // Clicking the refresh row itself asks for a refresh, while its button opens the shop
      // instead.
      if (inventoryService != null)
      {
        // This callback matches the one in onServiceConnected, except that it does not update the
        // remove menu item after reloading.
        if (inventoryService.requestRefresh(new BooleanCallback()
        {
          @Override
          public void onResult(boolean success)
          {
            try
            {
              refreshing = false;
              if (!success)
              {
                AlertDialogFragment alert = new AlertDialogFragment();
                alert.setTitleResId(R.string.SET_SLS_TXT_Refreshing)
                .setMessageResId(R.string.SET_SLS_TXT_RefreshFailed)
                .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                {
                  @Override public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show(getParentFragmentManager(), null);
              }
              
              //  Use the handler to update the UI on the main thread.
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  reloadLanguageLists();
                  refreshPreferences(false, true);
                }
              });
              
            }
            catch (Exception ignore) { }
          }
        }))
        {
          // These run only after the service accepts the request. The rebuild then shows the
          // refresh item in its refreshing state, without a click listener.
          refreshing = true;
          reloadLanguageLists();
          refreshPreferences(false, true);
        }
        else
        {
          //  The refresh could not be requested, let the user know.
          AlertDialogFragment alert = new AlertDialogFragment();
          alert.setTitleResId(R.string.SET_SLS_TXT_Refreshing)
          .setMessageResId(R.string.SET_SLS_TXT_RefreshFailed)
          .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
          {
            @Override public void onClick(DialogInterface dialog, int which) { }
          });
          alert.show(getParentFragmentManager(), null);
          
        }
      }
    }
    // Returning false leaves the click unconsumed, so any default handling of the preference still
    // runs.
    return false;
  }
  
  /* -------------------------------------------------------------------- */
  /*  Resume                                                              */
  /* -------------------------------------------------------------------- */
  /**
   * Re-read our language lists - in case there have been any edits from 
   *   another source.
   */
  @Override
  public void onResume()
  {
    // In one pane the action bar carries the screen title and any subtitle is cleared; in two
    // panes the heading set in onCreate shows it.
    if (!this.getResources().getBoolean(R.bool.has_two_panes))
    {
      // The host must be an AppCompatActivity, or this cast throws a ClassCastException.
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null)
      {
        actionBar.setTitle(R.string.SET_LANG_LBL_Draft);
        actionBar.setSubtitle(null);
      }
    }
    
    // Creation has already loaded the lists and built the screen, so the first resume after it
    // skips the reload. Every later resume reloads, because the lists may have changed elsewhere
    // while paused.
    if (skipNextResume)
    {
      //  The lists were just loaded during creation.
      skipNextResume = false;
    } else
    {
      // The reload must come before the rebuild and before scheduleReload, which reads
      // activeLanguages and pendingDownloads to decide whether to poll.
      reloadLanguageLists();
      refreshPreferences(false, true);
    }

    //  The reloaded lists may change whether languages can be removed.
    if (optionsMenu != null)
    {
      // The lists may have just been reloaded, so the visibility of the remove item is worked out
      // again.
      updateRemoveMenuItem(optionsMenu);
    }
    
    //  Set up so that we might be updated soon.
    scheduleReload(true);

    super.onResume();
  }

  /* -------------------------------------------------------------------- */
  /*  onSharedPreferenceChanged                                           */
  /* -------------------------------------------------------------------- */
  /** onSharedPreferenceChanged
   * 
   * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
  }
  
  /** scheduleReload
   * 
   * @param firstTime
   */
  private void scheduleReload(boolean firstTime)
  {
    //  Only schedule a reload if there is a download in progress.
    boolean hasActive  = activeLanguages  != null && activeLanguages.size()  > 0;
    // A language counts as downloading if it is in either the active or the pending list. When
    // called from resume (firstTime true) with nothing downloading, nothing is done, because the
    // resume path has already reloaded.
    boolean hasPending = pendingDownloads != null && pendingDownloads.size() > 0;
    // Polls while any download is active or pending: each pass reloads the lists, updates progress
    // in place and schedules the next pass. Example: a resume with active [de] posts a pass after
    // 333 ms; once de has finished, a pass finds nothing downloading, rebuilds once through
    // firstTime false and stops posting.
    if (!hasActive && !hasPending)
    {
      //  Nothing is downloading; unless called on resume, do a full refresh of everything.
      if (!firstTime)
      {
        reloadLanguageLists();
        refreshPreferences(false, true);
      }
      return;
    }

    //  Clear anything current.
    if (this.pendingRunnable != null)
    {
      // Only one pass is ever queued: a new schedule cancels the old one first, so repeated calls
      // from downloads, updates and resume do not pile up.
      this.handler.removeCallbacks(this.pendingRunnable);
    }

    //  Create a new delay, and post it.
    this.pendingRunnable = new Runnable()
                              {
                                @Override
                                public void run()
                                {
                                  reloadLanguageLists();
                                  // hasActive and hasPending are the values captured when this
                                  // runnable was posted, not the lists just reloaded. So
                                  // applyDraftChanges runs on every pass, including the last one,
                                  // before the final rebuild.
                                  if (hasActive || hasPending)
                                  {
                                    applyDraftChanges();
                                  }
                                  // With firstTime false, the pass after the last download ends
                                  // does one full reload and rebuild, then stops posting. That
                                  // final pass is what turns a finished download's progress bar
                                  // into its normal button.
                                  scheduleReload(false);
                                }
                              };
    // The delay is in milliseconds, so the reload runs roughly three times a second. Each run
    // calls scheduleReload(false) again, so this loop lasts as long as any download is active or
    // pending.
    this.handler.postDelayed(this.pendingRunnable, 333);
    
  }
  
  /** getSelectedDrafts
   * 
   *  Return the selected languages that are not installed.
   *  
   * @return
   */
  private ArrayList<zLanguageInDraftPreference> getSelectedDrafts()
  {
    // The root's direct children are walked in order, so the result keeps the on-screen order of
    // the selected rows.
    ArrayList<zLanguageInDraftPreference> selectedLanguages = new ArrayList<zLanguageInDraftPreference>();
    PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
    if (root != null)
    {
      int preferenceCount = root.getPreferenceCount();
      for (int i=0; i<preferenceCount; ++i)
      {
        Preference pref = root.getPreference(i);
        if (pref instanceof zLanguageInDraftPreference)
        {
          zLanguageInDraftPreference language = (zLanguageInDraftPreference) pref;
          if (language.isSelected())
          {
            // Selected languages that are installed are left out, so removal is only ever applied
            // to languages not in the installed list.
            if (installedLanguages != null && installedLanguages.contains(language.languageCode))
            {
              continue;
            }
            selectedLanguages.add(language);
          }
        }
      }
    }

    // The result is never null; with no root or no selection it is empty.
    return selectedLanguages;
  }

  /** getDraftListView
   * 
   *  Return the ListView associated with our list of languages.
   *  
   * @return the first ListView found on a language preference, or null.
   */
  private ListView getDraftListView()
  {
    // The search stops at the first language row that has a ListView; rows without one yet are
    // passed over.
    PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
    ListView view = null;
    if (root != null)
    {
      int preferenceCount = root.getPreferenceCount();
      for (int i=0; i<preferenceCount; ++i)
      {
        Preference pref = root.getPreference(i);
        if (pref instanceof zLanguageInDraftPreference)
        {
          zLanguageInDraftPreference preference = (zLanguageInDraftPreference) pref;
          view = preference.getListView();
          if (view != null)
          {
            return view;
          }
        }
      }
    }
    
    // Returns null when no language row has a ListView yet.
    return view;
  }

  /** nextIndex
   * 
   *  Return the index following the given one.
   *  
   * @param index
   * @return
   */
  private int nextIndex(int index)
  {
    // There is no bounds check: Integer.MAX_VALUE wraps round to Integer.MIN_VALUE.
    return index + 1;
  }

  /* -------------------------------------------------------------------- */
  /*  refreshPreferences                                                  */
  /* -------------------------------------------------------------------- */
  /** refreshPreferences
   * 
   *  Put the various pieces of our UI into their correct state.
   *  
   */
  private void refreshPreferences(boolean disableAll, boolean rebuild)
  {
    // This method has two modes. With rebuild true, every row is thrown away and made again from
    // the current lists, so callers run reloadLanguageLists first. With rebuild false, the
    // existing rows only switch in or out of selection mode through disableAll. Either way, a
    // remembered download that is now installed first gets its license notice.
    PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");

    //  If a language download was queued and it is now installed, inform the user about its license.
    if (this.pendingLicenseLanguage != null)
    {
      // The notice waits until the remembered code shows up in installedLanguages, which comes
      // only from a reload, so a rebuild without a reload cannot trigger it.
      if (this.installedLanguages != null && this.installedLanguages.contains(this.pendingLicenseLanguage))
      {
        boolean isCurrent = zSettingsMainActivity.isLanguageCurrent(getActivity(), this.pendingLicenseLanguage);
        // Only bit 1 of this set is read here, after checkLanguageLicense has been given it.
        // Example: a passing check that leaves bit 1 clear gives no text and, if the language is
        // current, no dialog at all.
        final BitSet compatibilityCode = new BitSet(2);
        final String name = zSettingsMainActivity.getLanguageDisplayName(getActivity(), this.pendingLicenseLanguage);
        String      text;
        if (!zSettingsMainActivity.checkLanguageLicense(getContext(), this.pendingLicenseLanguage, compatibilityCode))
        {
          // Bit 1 is set here when the license check fails, so the alert below is shown for both a
          // failed check and a passed check that reported bit 1 itself.
          compatibilityCode.set(1);
          text = this.getString(R.string.GEN_LTE_TXT_LicenseRequired, name);
        } else
        {
          if (compatibilityCode.get(1))
          {
            text = this.getString(R.string.GEN_LTE_TXT_PurchaseLicense, name);
          } else
          {
            // text stays null only where bit 1 is clear, and that path never shows text.
            text = null;
          }
        }
        
        // When bit 1 is set, the not-current notice is chained to this alert's OK button rather
        // than shown at once, so the user never sees both dialogs together.
        if (compatibilityCode.get(1))
        {
          AlertDialogFragment alert = new AlertDialogFragment();
          alert.setTitleResId(R.string.GEN_LTE_TXT_TrialExpired)
               .setMessage( text )
               .setPositiveButton(R.string.GEN_LTE_BTN_Ok, new DialogInterface.OnClickListener()
                                            {
                                              @Override 
                                              public void onClick(DialogInterface dialog, int which) 
                                              {
                                                // isCurrent was read before the first dialog, so
                                                // this uses the state at the time the notice was
                                                // built.
                                                if (!isCurrent)
                                                {
                                                  AlertDialogFragment alert = new AlertDialogFragment();
                                                  String text  = getString(R.string.GEN_NSK_TXT_Info, name);
                                                  alert.setTitleResId(R.string.GEN_NSK_TXT_Heading)
                                                       .setMessage( text )
                                                       .setPositiveButton(R.string.GEN_NSK_BTN_Ok, new DialogInterface.OnClickListener()
                                                            {
                                                              @Override public void onClick(DialogInterface dialog, int which) { }
                                                            });
                                                alert.show(getParentFragmentManager(), null);
                                                 }
                                              }
                                            } );
          alert.show(this.getParentFragmentManager(), null);
        }
        else
        {
          //  Only show if the language is not current.
          if (!isCurrent)
          {
            AlertDialogFragment alert = new AlertDialogFragment();
            String info  = this.getString(R.string.GEN_NSK_TXT_Info, name);
            alert.setTitleResId(R.string.GEN_NSK_TXT_Heading)
                 .setMessage( info )
                 .setPositiveButton(R.string.GEN_NSK_BTN_Ok, new DialogInterface.OnClickListener()
                      {
                        @Override public void onClick(DialogInterface dialog, int which) { }
                      });
            alert.show(this.getParentFragmentManager(), null);
          }
        }
        // The notice is shown only once. It is cleared only after the language appears in the
        // installed list, so it waits across rebuilds until installation finishes.
        this.pendingLicenseLanguage = null;
      }
    }

    //  Populate the root preference using the current set of languages, or just update its entries.
    if (root != null)
    {
      if (rebuild)
      {
        // Remove anything currently in the root and add our heading.
        if (root.getPreferenceCount() > 0)
        {
          // The heading is looked up before removeAll so it can be put back as the first entry.
          // When the root is already empty it is left untouched.
          PreferenceCategory heading = this.findPreference("heading");
          root.removeAll();
          if (heading != null)
          {
            root.addPreference(heading);
          }
        }

        // Before showing the languages in the store, add a "Refresh" item.
        zCommandWithButtonAndProgressPreference refreshItem = new zCommandWithButtonAndProgressPreference(getActivity());
        refreshItem.setKey(REFRESH_KEY);
        // An order of -1 places the refresh row ahead of rows that keep a non-negative order.
        refreshItem.setOrder(-1);
        // While a refresh runs, the refresh item gets no click listener, so tapping it cannot
        // start a second refresh. The later non-rebuild path adds the listener once refreshing is
        // false.
        if (!this.refreshing)
        {
          refreshItem.setShowProgress(false);
          refreshItem.setTitle(R.string.SET_LANG_ITM_Refresh);
          refreshItem.setButtonText(R.string.SET_SLS_ITM_Shop);
          refreshItem.setButtonColor(this.shopColor);
          refreshItem.setButtonListener(new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View view)
                    {
                      // Simply send the user to the Shop
                      openLanguageShop();
                    }
                  });
          refreshItem.setOnPreferenceClickListener(this);
        }
        root.addPreference(refreshItem);

        // Add them now as needed.
        if (allLanguages != null && allLanguages.size() > 0)
        {
          // index counts every language in sorted order, starting at 0, and is handed to each new
          // row.
          int index = 0;
          for (final String language : allLanguages)
          {
            zLanguageInDraftPreference zlanguage = new zLanguageInDraftPreference(getActivity(), language, index, zSettingsMainActivity.getLanguageDescription(getActivity(), language, true));
            index++;
            // Each row sends its own clicks to onPreferenceClick, which uses them only in
            // selection mode.
            zlanguage.setOnPreferenceClickListener(this);

            // The order of these branches sets the precedence when a language is in several lists:
            // update failure, download failure, active, installable, pending, updatable,
            // installed, and otherwise downloadable. Reordering changes which button a language
            // shows.
            if (this.updateFailures != null && this.updateFailures.contains(language))
            {
              zlanguage.setButtonText(R.string.SET_LANG_ITM_UpdateFailed);
              zlanguage.setButtonColor(Color.RED);
              zlanguage.setButtonListener(new View.OnClickListener()
                          {

                            @Override
                            public void onClick(View view)
                            {
                              //  Go ahead and dismiss the failure.
                              dismissUpdateFailure(language);
                            }

                          });

            }
            else if (this.downloadFailures != null && this.downloadFailures.contains(language))
            {
              zlanguage.setButtonText(R.string.SET_LANG_ITM_DownloadFailed);
              zlanguage.setButtonColor(Color.RED);
              zlanguage.setButtonListener(new View.OnClickListener()
                          {

                            @Override
                            public void onClick(View view)
                            {
                              //  Go ahead and dismiss the failure
                              dismissDownloadFailure(language);
                            }

                          });

            }

            else if (this.activeLanguages != null && this.activeLanguages.contains(language))
            {
              // The progress values are read by language code and set when the row is built, so a
              // rebuilt row starts from the current progress instead of zero.
              long progress = zSettingsMainActivity.getDownloadProgress(getActivity(), zlanguage.languageCode);
              long maxValue = zSettingsMainActivity.getDownloadSize(getActivity(), zlanguage.languageCode);
              if (!zSettingsMainActivity.isDownloadComplete(getActivity(), zlanguage.languageCode))
              {
                if (!zSettingsMainActivity.isLanguageUnpacked(getActivity(), zlanguage.languageCode))
                {
                  // Same tripling as in applyDraftChanges: a download size of 1000 gives a bar
                  // maximum of 3000 until the language is downloaded or unpacked. Keep both places
                  // in step.
                  maxValue *= 3;
                }
              }
              zlanguage.setProgressMax(maxValue);
              zlanguage.setProgress(progress);
              // Active rows get only a cancel listener and no button text. A cancel reloads and
              // rebuilds at once instead of waiting for the next polling pass.
              zlanguage.setCancelListener(new View.OnClickListener()
                          {

                            @Override
                            public void onClick(View view)
                            {
                              // Cancel
                              zSettingsMainActivity.cancelActiveDownload(getActivity(), language);
                              reloadLanguageLists();
                              refreshPreferences(false, true);
                            }

                          });
            }
            else if (this.installableLanguages != null && this.installableLanguages.contains(language))
            {
              if (this.installFailures.contains(language))
              {
                //  Installation failed.  Offer to clear it so that it can be tried again.
                zlanguage.setButtonText(R.string.SET_LANG_ITM_InstallFailed);
                zlanguage.setButtonColor(Color.RED);
                zlanguage.setButtonListener(new View.OnClickListener()
                            {
                              @Override
                              public void onClick(View view)
                              {
                                //  Dismiss the failure
                                dismissInstallFailure(language);
                              }
                            });

              }
              else
              {
                zlanguage.setButtonText(R.string.SET_LANG_ITM_Install);
                zlanguage.setButtonColor(this.installColor);
                zlanguage.setButtonListener(new View.OnClickListener()
                            {
                              @Override
                              public void onClick(View view)
                              {
                                // Install
                                installLanguage(language);
                              }
                            });
              }
            }
            else if (this.pendingDownloads != null && this.pendingDownloads.contains(language))
            {
              // Pending rows also get only a cancel listener; no progress values are set for them
              // here.
              zlanguage.setCancelListener(new View.OnClickListener()
                          {

                            @Override
                            public void onClick(View view)
                            {
                              // Cancel
                              zSettingsMainActivity.cancelPendingDownload(getActivity(), language);
                              reloadLanguageLists();
                              refreshPreferences(false, true);
                            }

                          });
            }
            else if (this.updatableLanguages != null && this.updatableLanguages.contains(language))
            {
              // Update rows keep the default button colour, since no colour is set here.
              zlanguage.setButtonText(R.string.SET_LANG_ITM_Update);
              zlanguage.setButtonListener(new View.OnClickListener()
                          {

                            @Override
                            public void onClick(View view)
                            {
                              // Update
                              updateLanguage(language);
                            }

                          });
            }
            else if (this.installedLanguages != null && this.installedLanguages.contains(language))
            {
              // Example: a passing check that sets bit 0 still shows Buy rather than Installed.
              final BitSet incompatibilityBit = new BitSet(2);
              // An installed language shows as installed only if its license check passes and bit
              // 0 stays clear. Otherwise it is offered for purchase.
              if (zSettingsMainActivity.checkLanguageLicense(getContext(), zlanguage.languageCode, incompatibilityBit) && !incompatibilityBit.get(0))
              {
                zlanguage.setButtonText(R.string.SET_LANG_ITM_Installed);
                zlanguage.setButtonColor(Color.GRAY);
                // The Installed button gets an empty listener, so tapping it does nothing.
                zlanguage.setButtonListener(new View.OnClickListener()
                            {

                             @Override
                             public void onClick(View view)
                             {
                             }

                            });
              } else
              {
                zlanguage.setButtonText(R.string.SET_LANG_ITM_Buy);
                zlanguage.setButtonColor(this.buyColor);
                zlanguage.setButtonListener(new View.OnClickListener()
                            {
                              @Override
                              public void onClick(View view)
                              {
                                // Send the user to the shop
                                buyLanguage(language);
                              }
                            });
              }
            }
            else
            {
              // Reached for a language in none of the lists; the Download button keeps the default
              // colour.
              zlanguage.setButtonText(R.string.SET_LANG_ITM_Download);
              zlanguage.setButtonListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View view)
                            {
                              // Download
                              downloadLanguage(language);
                            }
                          });
            }
            // Each language row is created fresh on every rebuild, so any selection state held by
            // the old rows is lost.
            root.addPreference(zlanguage);
          }
        }
      }
      else
      {
        //  We can just continue to update the text of any in store entries.
        String key;
        // getPreferenceCount is read on every pass, and nothing is added or removed inside this
        // loop.
        for (int i=0; i<root.getPreferenceCount(); ++i)
        {
          Preference pref = root.getPreference(i);

          key = pref.getKey();
          if (key != null && key.equals(REFRESH_KEY))
          {
            // This path only ever disables the refresh item. Leaving selection mode rebuilds the
            // screen, which creates a new, enabled refresh item.
            if (disableAll)
            {
              pref.setEnabled(false);
            }
            else
            {
              // The cast holds because, in this class, only a
              // zCommandWithButtonAndProgressPreference is ever given REFRESH_KEY.
              zCommandWithButtonAndProgressPreference refreshItem = (zCommandWithButtonAndProgressPreference) pref;
              if (this.refreshing)
              {
                // Only progress is switched on; the title, button and listener are left as they
                // were.
                refreshItem.setShowProgress(true);
              } else
              {
                refreshItem.setShowProgress(false);
                refreshItem.setTitle(R.string.SET_LANG_ITM_Refresh);
                refreshItem.setButtonText(R.string.SET_SLS_ITM_Shop);
                refreshItem.setButtonColor(this.shopColor);
                refreshItem.setButtonListener(new View.OnClickListener()
                {
                  @Override
                  public void onClick(View view)
                  {
                    // Simply send the user to the Shop
                    openLanguageShop();
                  }
                });
                refreshItem.setOnPreferenceClickListener(this);
              }
            }
          } else
          if (pref instanceof zLanguageInDraftPreference)
          {
            zLanguageInDraftPreference language = (zLanguageInDraftPreference) pref;
            // Installable languages switch into or out of selection mode. All other rows are only
            // disabled or re-enabled, so only installable languages can be picked for removal.
            if (this.installableLanguages != null && this.installableLanguages.contains(language.languageCode))
            {
              // With disableAll true, installable rows enter selection mode and every other
              // language row is disabled; false reverses both.
              language.setSelectionMode(disableAll);
            }
            else
            {
              language.setEnabled(!disableAll);
            }
          }
        }
      }
    }
  }

  /** reloadLanguageLists
   * 
   *  Reload our various languages lists.
   *  
   */
    
  private void reloadLanguageLists()
  {
    //  Get the list of languages.  We'll use it to get a list of installable and updateable
    //    languages, then we'll compare them to be sure that the relevant installable languages
    //    won't also be listed on the update queue.
    allLanguages     = zSettingsMainActivity.getAllLanguages(getActivity());
    // Order of the work: fetch all languages and sort them, fetch the other lists, then filter
    // pending and installable against active and updatable. The filters must run last, because
    // they read activeLanguages and updatableLanguages.
    if (allLanguages != null && allLanguages.size() > 0)
    {
      //  Sort the languages by their display name.
      final Collator collator = Collator.getInstance();
      // At SECONDARY strength, accents count but case does not, so "a" and "A" sort as equal while
      // "a" and "á" do not.
      collator.setStrength(Collator.SECONDARY);
      // Display names are looked up inside each comparison and are not cached, so the sort makes
      // two lookups for every comparison.
      Collections.sort(allLanguages, new Comparator<String>()
                                        {
                                          @Override public int compare(String lhs, String rhs)
                                          {
                                            String lhsName = zSettingsMainActivity.getLanguageDisplayName(getActivity(), lhs);
                                            String rhsName = zSettingsMainActivity.getLanguageDisplayName(getActivity(), rhs);
                                            return collator.compare(lhsName, rhsName);
                                          }
                                        });
    } else if (allLanguages == null)
    {
      // An empty list that is not null is kept as returned; only null is replaced.
      allLanguages = new ArrayList<String>();
    }
    
    this.installedLanguages     = zSettingsMainActivity.getAllDatabases(getActivity());
    this.installableLanguages   = zSettingsMainActivity.getInstallableLanguages(getActivity());
    this.pendingDownloads       = zSettingsMainActivity.getPendingDownloads(getActivity());
    this.downloadFailures       = zSettingsMainActivity.getDownloadFailures(getActivity());
    this.installFailures        = zSettingsMainActivity.getInstallFailures(getActivity());
    this.updatableLanguages     = zSettingsMainActivity.getUpdatableLanguages(getActivity());
    this.activeLanguages        = zSettingsMainActivity.getActiveDownloads(getActivity());

    //  Update failures is just a set.
    Set<String> failed = zSettingsMainActivity.getUpdateFailures(getActivity());
    if (failed != null)
    {
      // The set is copied into a list. A null set leaves updateFailures null, and every user
      // checks for null.
      this.updateFailures = new ArrayList<String>(failed);
    } else
    {
      this.updateFailures = null;
    }

    //  Filter the list of pending downloads, since they may also show up in the active
    //    list ... we don't want to show them twice.
    ArrayList<String> list = new ArrayList<String>();
    if (this.pendingDownloads != null)
    {
      for (String language : this.pendingDownloads)
      {
        if (this.activeLanguages != null && this.activeLanguages.contains(language))
        {
          continue;
        }
        list.add( language );
      }
    }
    // A language both pending and active is kept only in the active list. For example, pending
    // [de, fr] with active [fr] becomes pending [de], so it gets one row state, not two.
    this.pendingDownloads = list;

    //  Filter the list of installable languages to make sure that none show up in the active or updateable lists.
    list = new ArrayList<String>();
    if (this.installableLanguages != null)
    {
      // Example: installable [de, fr, it] with active [fr] and updatable [it] leaves installable
      // [de].
      for (String language : this.installableLanguages)
      {
        if (this.activeLanguages != null && this.activeLanguages.contains(language))
        {
          continue;
        }
        if (this.updatableLanguages != null && this.updatableLanguages.contains(language))
        {
          continue;
        }
        list.add(language);
      }
    }
    // An installable language that is also active or updatable is dropped here, so the Install
    // button and select-all only cover languages in neither of those lists.
    this.installableLanguages = list;
  }

  /** applyDraftChanges
   * 
   *  Update the progress of the languages being downloaded, and rebuild the list
   *    once a download has finished or failed.
   *  
   */
  private void applyDraftChanges()
  {
    // Called from each polling pass after reloadLanguageLists. Only rows already showing progress
    // are touched; everything else waits for the next rebuild.
    PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
    if (root != null)
    {
      boolean reload = false;
      for (int i=0; i<root.getPreferenceCount(); ++i)
      {
        Preference pref = root.getPreference(i);
        if (pref instanceof zLanguageInDraftPreference)
        {
          zLanguageInDraftPreference language = (zLanguageInDraftPreference) pref;
          if (language.isShowingProgress())
          {
            long progress = zSettingsMainActivity.getDownloadProgress(getActivity(), language.languageCode);
            long maxValue = zSettingsMainActivity.getDownloadSize(getActivity(), language.languageCode);
            // The tripling applies only while the language is active and neither downloaded nor
            // unpacked. Example: a size of 1000 and a progress of 1500 give a bar of maximum 3000
            // that is half full.
            if (this.activeLanguages != null && this.activeLanguages.contains(language.languageCode)
                && !zSettingsMainActivity.isDownloadComplete(getActivity(), language.languageCode)
                && !zSettingsMainActivity.isLanguageUnpacked(getActivity(), language.languageCode))
            {
              maxValue *= 3;
            }
            // A size of zero or less is handled here, not shown as progress. An active language is
            // cancelled and the list is rebuilt. A non-active language is skipped unless its size
            // is exactly -1, which also forces a rebuild.
            if (maxValue > 0)
            {
              language.setProgressMax(maxValue);
              language.setProgress(progress);
            }
            else
            {
              if (this.activeLanguages != null && this.activeLanguages.contains(language.languageCode))
              {
                zSettingsMainActivity.cancelActiveDownload(getActivity(), language.languageCode);
              }
              else if (maxValue != -1)
              {
                continue;
              }
              reload = true;
            }
          }
        }
      }
      // The rebuild happens once, after the loop. Rebuilding inside the loop would replace the
      // preferences that are being iterated.
      if (reload)
      {
        reloadLanguageLists();
        refreshPreferences(false, true);
      }
    }
  }

  /** setAllDraftsSelected
   * 
   *  Set all of the installable languages to the specified selection status.
   *  
   * @param selected
   */
  private void setAllDraftsSelected(boolean selected)
  {
    // Rows not in installableLanguages keep their selection state, so unchecking select-all leaves
    // them as they are.
    PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
    if (root != null)
    {
      int preferenceCount = root.getPreferenceCount();
      for (int i=0; i<preferenceCount; ++i)
      {
        Preference pref = root.getPreference(i);
        if (pref instanceof zLanguageInDraftPreference)
        {
          zLanguageInDraftPreference preference = (zLanguageInDraftPreference) pref;
          // Select-all only affects installable languages, matching the rows that selection mode
          // makes selectable.
          if (installableLanguages != null && installableLanguages.contains(preference.languageCode))
          {
            preference.setSelected(selected);
          }
        }
      }
    }
  }
  
  /** updateRemoveMenuItem
   * 
   *  Show and enable the "remove languages" item only when there are installable languages.
   *  
   */
  private void updateRemoveMenuItem(Menu menu)
  {
    // A null menu, as before onCreateOptionsMenu has run, is ignored.
    if (menu != null)
    {
      MenuItem item = menu.findItem(R.id.remove_languages);
      if (item != null)
      {
        // The remove item is shown and enabled only while at least one installable language
        // remains, which matches what selection mode can select.
        boolean enableIt = installableLanguages != null && installableLanguages.size() > 0;
        item.setVisible(enableIt);
        item.setEnabled(enableIt);
      }     
    }
  }
  
  /** updateSelectionCount
   * 
   *  Update the current count of selected languages.
   *  
   */
  private void updateSelectionCount()
  {
    // Every selected row is counted, including any not installable. The count drives both the
    // label and whether Remove is enabled.
    int selected = 0;
    PreferenceScreen root = getPreferenceManager().findPreference("root_preference_screen");
    if (root != null)
    {
      for (int i=0; i<root.getPreferenceCount(); ++i)
      {
        Preference pref = root.getPreference(i);
        if (pref instanceof zLanguageInDraftPreference)
        {
          if (((zLanguageInDraftPreference)pref).isSelected())
          {
            selected ++;
          }
        }
      }
    }

    if (selectAllBox != null)
    {
      // The box shows checked when any row is selected, not only when all are. For example, 1 of 5
      // selected still checks it.
      selectAllBox.setChecked(selected > 0);
    }
    if (selectedCountView != null)
    {
      // The label shows only the number, for example "3".
      selectedCountView.setText(String.valueOf(selected));
    }
    if (actionModeMenu != null)
    {
      MenuItem item = actionModeMenu.findItem(R.id.remove);
      if (item != null)
      {
        // Example: deselecting the last selected row makes selected 0, which disables Remove and
        // unchecks the box.
        item.setEnabled(selected > 0);
      }
    }
  }
  
  /* -----------------------------------------------------------------------------------
   *  Process a Buy request.
   * -----------------------------------------------------------------------------------
   */

  protected void buyLanguage(String language)
  {
    // The language is chosen before the shop opens, so the shop can start with it.
    zSettingsMainActivity.selectLanguageForPurchase(getActivity(), language);
    // The shop opens the same way as from the refresh row's Shop button.
    openLanguageShop();
  }
  
  /* -----------------------------------------------------------------------------------
   *  Process a Download request, which asks for confirmation when an upgrade is needed.
   * -----------------------------------------------------------------------------------
   */

  protected void downloadLanguage(final String language)
  {
    //  Determine if an upgrade is needed for this language.
    if (zSettingsMainActivity.requiresUpgrade(getContext(), language, null))
    {
      //  Ask the user whether to download anyway.
      AlertDialogFragment alert = new AlertDialogFragment();
      // An upgrade need only asks for confirmation. Cancel leaves everything as it was, and
      // Download runs the same steps as the branch without an upgrade.
      alert.setTitleResId(R.string.SET_SLS_TXT_UpgradeRequired)
           .setMessageResId(R.string.SET_SLS_TXT_InstallRequiresUpgrade)
           .setPositiveButton(R.string.SET_SLS_BTN_Download, new DialogInterface.OnClickListener()
                {
                  // This listener runs later, when the user taps Download, so pendingDownloads and
                  // pendingLicenseLanguage are read at that moment.
                  @Override public void onClick(DialogInterface dialog, int which)
                  {
                    //  Continue with the download request.
                    if (zSettingsMainActivity.startDownload(getActivity(), language))
                    {
                      //  Remember this language for the license check, unless another
                      //    one is remembered or other downloads are pending.
                      if (pendingLicenseLanguage == null && ( pendingDownloads == null || pendingDownloads.size() == 0 ))
                      {
                        // pendingDownloads still holds the lists from the previous reload, taken
                        // before this download started. With other downloads already queued, no
                        // license notice is remembered at all.
                        pendingLicenseLanguage = language;
                      } else
                      {
                        // This also clears a language remembered earlier, so starting a second
                        // download while one is remembered drops the license notice for both.
                        pendingLicenseLanguage = null;
                      }
                    }
                    // The lists are reloaded even when startDownload fails, so the row shows
                    // whatever state the attempt left.
                    reloadLanguageLists();
                    refreshPreferences(false, true);
                    // scheduleReload starts the progress polling if the download is now active or
                    // pending. Otherwise it does one more full refresh.
                    scheduleReload(false);
                  }
                })
           .setNegativeButton(R.string.SET_SLS_BTN_Cancel, new DialogInterface.OnClickListener()
                {
                  @Override public void onClick(DialogInterface dialog, int which) {}
                });
      alert.show(this.getParentFragmentManager(), null);
    } else
    {
      //  Continue with the download request.
      if (zSettingsMainActivity.startDownload(getActivity(), language))
      {
        //  Remember this language for the license check, unless another
        //    one is remembered or other downloads are pending.
        if (pendingLicenseLanguage == null && ( pendingDownloads == null || pendingDownloads.size() == 0 ))
        {
          // Same rule as in the dialog path: only a lone download with no earlier remembered
          // language is tracked for the license notice.
          pendingLicenseLanguage = language;
        } else
        {
          pendingLicenseLanguage = null;
        }
      }
      reloadLanguageLists();
      refreshPreferences(false, true);
      scheduleReload(false);
    }
  }
  
  protected void dismissDownloadFailure(String language)
  {
    // Each dismiss clears the stored failure, then reloads and rebuilds so the row falls through
    // to its next state, such as Download.
    zSettingsMainActivity.clearDownloadFailure(getActivity(), language);
    reloadLanguageLists();
    refreshPreferences(false, true);
  }
  
  protected void dismissUpdateFailure(String language)
  {
    // Same steps for an update failure; the row then shows Update again if the language is still
    // updatable.
    zSettingsMainActivity.clearUpdateFailure(getActivity(), language);
    reloadLanguageLists();
    refreshPreferences(false, true);    
  }
  
  /* -----------------------------------------------------------------------------------
   *  Process an Install request.
   * -----------------------------------------------------------------------------------
   */

  protected void installLanguage(String language)
  {
    StringBuilder version = new StringBuilder();
    // alert is assigned on both failure paths before the shared show call at the end.
    AlertDialogFragment alert;

    //  Either perform the installation, or tell the user that an upgrade
    //    to the required version is needed first.
    if (zSettingsMainActivity.requiresUpgrade(getContext(), language, version))
    {
      alert = new AlertDialogFragment();
      // requiresUpgrade fills version, and its text goes into the message.
      String info  = getString(R.string.SET_SLS_TXT_InstallFailedVersionRequired, version);
      alert.setTitleResId(R.string.SET_SLS_TXT_UpgradeRequired)
           .setMessage( info )
           .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                                        {
                                          @Override public void onClick(DialogInterface dialog, int which) { }
                                        });
    } else
    {
      if (zSettingsMainActivity.installLanguage(getActivity(), language))
      {
        // A past install failure is cleared only after a successful install, so its red button
        // disappears once the rebuild runs.
        zSettingsMainActivity.clearInstallFailure(getActivity(), language);
        reloadLanguageLists();
        refreshPreferences(false, true);
        // A successful install can change the installable list, so the remove item is updated here
        // as well.
        updateRemoveMenuItem(optionsMenu);
        return;
      } else
      {
        alert = new AlertDialogFragment();
        alert.setTitleResId(R.string.SET_SLS_TXT_Installing)
             .setMessageResId(R.string.SET_SLS_TXT_InstallFailed)
             .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                                          {
                                            @Override public void onClick(DialogInterface dialog, int which) { }
                                          });
      }
    }
    // Both the upgrade-required and the failed-install paths reach this line. A successful install
    // returns earlier without a dialog.
    alert.show(this.getParentFragmentManager(), null);
  }
  
  protected void dismissInstallFailure(String language)
  {
    // Clears the failure without trying again; the row then shows Install again if the language is
    // still installable.
    zSettingsMainActivity.clearInstallFailure(getActivity(), language);
    reloadLanguageLists();
    refreshPreferences(false, true);    
  }
  
  /* -----------------------------------------------------------------------------------
   *  Process an attempt to launch the shop.
   * -----------------------------------------------------------------------------------
   */

  protected void openLanguageShop()
  {
    // getHostFragmentManager comes from the base class, and the shop is placed through whichever
    // manager it returns.
    FragmentManager fragMan = getHostFragmentManager();
    if (fragMan != null)
    {
      FragmentTransaction trans = fragMan.beginTransaction();

      // The shop replaces this fragment in containerId. Nothing happens when
      // getHostFragmentManager returns null.
      trans.replace( containerId, new LanguageShopFragment() );
      trans.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      // The transaction goes on the back stack, so Back returns to this screen, whose next
      // onResume reloads and rebuilds the lists.
      trans.addToBackStack( "Show language shop" );
      trans.commit();
    }
  }
  
  /* -----------------------------------------------------------------------------------
   *  Process an update request, which is refused when an upgrade is needed.
   * -----------------------------------------------------------------------------------
   */

  protected void updateLanguage(final String language)
  {
    final StringBuilder version = new StringBuilder();
    // An update that needs an upgrade is refused outright; unlike downloadLanguage, there is no
    // option to continue anyway.
    if (zSettingsMainActivity.requiresUpgrade(getContext(), language, version))
    {
      //  Tell the user which version is required.
      AlertDialogFragment alert = new AlertDialogFragment();
      String info  = getString(R.string.SET_SLS_TXT_UpgradeFailedVersionRequired, version);
      alert.setTitleResId(R.string.SET_SLS_TXT_UpgradeRequired)
           .setMessage( info )
           .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                                        {
                                          @Override public void onClick(DialogInterface dialog, int which) { }
                                        });
      alert.show(getParentFragmentManager(), null);
    } else
    {
      if (!zSettingsMainActivity.startUpdate(getActivity(), language))
      {
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTitleResId(R.string.SET_SLS_TXT_Upgrading)
             .setMessageResId(R.string.SET_SLS_TXT_DownloadFailed)
             .setPositiveButton(R.string.SET_SLS_BTN_Ok, new DialogInterface.OnClickListener()
                                          {
                                            @Override public void onClick(DialogInterface dialog, int which) { }
                                          });
        alert.show(getParentFragmentManager(), null);
      }
      // The lists are reloaded and polling is started even when startUpdate fails, so the row
      // reflects whatever state the update left behind.
      reloadLanguageLists();
      refreshPreferences(false, true);
      // Polling starts if the update left the language active or pending; otherwise scheduleReload
      // rebuilds once more.
      scheduleReload(false);
    }
  }

}
