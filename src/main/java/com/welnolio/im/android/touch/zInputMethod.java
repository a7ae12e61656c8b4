/*
 * Runs the keyboard service. onCreate creates the native context and initializes every zjg* bridge
 * with its handle, and onDestroy terminates them in roughly reverse order before freeing the
 * handle. onCreateInputView stacks the suggestions bar above a frame that holds the keyboard view
 * and the symbols list. onStartInputView picks the database, editor context, theme and statistics
 * context, and onFinishInputView sends the statistics. Touches are shifted into key coordinates
 * for the engine. The engine calls back through the public methods to schedule timers and redraws
 * on the main-thread handler and to edit the current editor.
 */
package com.welnolio.im.android.touch;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The keyboard: an input method whose logic lives in the native engine. It creates the engine's
 * context and the zjg* objects the engine works through, shows zKeyboardView, passes the view's
 * touches to the engine, and carries out the engine's edits on the current editor. Its input view
 * is the suggestions bar above the keyboard view; the symbols list covers the keyboard view when
 * shown. The engine's suggestion windows live in the bar, on the keys (hints) and in the matrix.
 * zjgStatistics counts per context (database, screen, suggestion settings, top row, theme), set
 * when the input view starts; when it finishes, the counts go to the statistics screen and to the
 * statistics server named by the preference "statistics_server" (default R.string.statistics_server,
 * empty: none).
 */
public class zInputMethod extends InputMethodService
{
	static
	{
		// Loaded when the class loads, before any native method of the bridges can run.
		System.loadLibrary("zengine");
	}

	private static final int MSG_BEGIN_RESIZE = 7;
	private static final int MSG_TOGGLE_TOP_ROW = 8;
	private static final int MSG_REDRAW = 9;
	/**
	 * The delay used to merge redraw requests; see scheduleRedraw.
	 */
	private static final int REDRAW_DELAY_MS = 50;

	public NativeContext glue;
	public EvaluationCustodian custodian;
	public zKeyboardView keyboardView;
	public zjgStatistics statistics;
	public zjgScreenMeasures screenMeasures;
	public zjgPreviousInput editor;
	public zKeyboard keyboard;
	public zSuggestionsMatrixView suggestionsMatrixView;
	public zSuggestionsBarView suggestionsBarView;
	public SymbolsList symbolsList;

	protected zjgMemory memory;
	protected zjgTime time;
	protected zjgSettings settings;
	protected zjgMiscellaneous miscellaneous;
	protected zjgPersistentStorage persistentStorage;
	protected zjgResilientDatabase resilientDatabase;
	/** When the static database in use was written (an update replaces it). */
	private long staticDatabaseTime;
	/** A learned-database upgrade has started: resilientDatabase.CancelUpgrade may be called. */
	private boolean upgradeStarted;
	protected zjgVirtualKeyboard virtualKeyboard;
	protected zjgTouchInput touchInput;
	protected KeyboardTheme theme;
	/** The name of the theme shown (the preference "theme" when it was loaded). */
	private String themeName;

	private StoreHelper storeHelper;
	private zKeyboard.zKey currentKey;
	private String inputPackage = "";
	/**
	 * Holds at most one pending Runnable per engine timer, so a timer can be cancelled or
	 * rescheduled.
	 */
	private final HashMap<zjgTimer, Runnable> timers = new HashMap<zjgTimer, Runnable>();

	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages can arrive after onDestroy has cleared the view, or before the first input
			// view exists; they are dropped in both cases.
			if (keyboardView == null)
				return;
			if (msg.what == MSG_BEGIN_RESIZE)
				keyboardView.beginResize();
			else if (msg.what == MSG_TOGGLE_TOP_ROW)
			{
				// The row is toggled first, so onTopRowToggled reads the new collapsed state.
				keyboardView.toggleTopRow();
				onTopRowToggled();
			}
			else if (msg.what == MSG_REDRAW)
				keyboardView.invalidate();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		custodian = new EvaluationCustodian();
		// Every bridge below is initialized with this handle, so the context must be created
		// first.
		glue = new NativeContext(this);
		long handle = glue.handle();

		memory = new zjgMemory();
		memory.Initialize(handle);
		time = new zjgTime();
		time.Initialize(handle);
		zjgUUID.Initialize(handle);
		zjgNativeString.Initialize(this);
		screenMeasures = new zjgScreenMeasures();
		screenMeasures.Initialize(handle);
		// Sends the current orientation once here; onConfigurationChanged sends later changes.
		screenMeasures.onConfigurationChanged(handle, this, isLandscape(getResources().getConfiguration()));
		editor = new zjgPreviousInput();
		editor.Initialize(handle, this);
		settings = new zjgSettings(this);
		settings.Initialize(handle);
		persistentStorage = new zjgPersistentStorage(this);
		persistentStorage.Initialize(handle);
		resilientDatabase = new zjgResilientDatabase(this);
		resilientDatabase.Initialize();
		// Uses persistentStorage and resilientDatabase, so it must come after both are
		// initialized.
		useStaticDatabase();
		statistics = new zjgStatistics();
		statistics.Initialize(this);
		virtualKeyboard = new zjgVirtualKeyboard();
		virtualKeyboard.Initialize(this);
		touchInput = new zjgTouchInput();
		touchInput.Initialize(handle);
		zjgWindow.Initialize(handle);
		zjgSuggestionWindow.Initialize(handle);
		zjgKeyboardAreaWindow.Initialize(handle);
		zjgTimer.Initialize(handle, this);
		zjgPredictionWindow.Initialize(handle, this);
		zjgStationaryCompletionWindow.Initialize(handle, this);
		zjgSingleKeyWindow.Initialize(handle, this);
		zjgNonStickyPredictionWindow.Initialize(handle, this);
		miscellaneous = new zjgMiscellaneous(this);
		miscellaneous.Initialize(handle);

		storeHelper = StoreHelper.createDefault();
		storeHelper.attach(this);
	}

	@Override
	public void onDestroy()
	{
		long handle = glue.handle();
		// Cancels only an upgrade that useStaticDatabase has started.
		if (upgradeStarted)
			resilientDatabase.CancelUpgrade();
		storeHelper.detach();
		handler.removeCallbacksAndMessages(null);
		// The prediction, completion and single-key window bridges are terminated before the
		// keyboard view is released. The native context is destroyed last, after every bridge that
		// used its handle.
		zjgNonStickyPredictionWindow.Terminate(handle);
		zjgSingleKeyWindow.Terminate(handle);
		zjgStationaryCompletionWindow.Terminate(handle);
		zjgPredictionWindow.Terminate(handle);
		if (keyboardView != null)
			keyboardView.release();
		// Clearing keyboard makes the onFinishInputView call from super.onDestroy skip
		// sendStatistics. Clearing keyboardView makes any pending handler message do nothing.
		keyboardView = null;
		keyboard = null;
		miscellaneous.Terminate(handle);
		zjgTimer.Terminate(handle);
		zjgKeyboardAreaWindow.Terminate(handle);
		zjgSuggestionWindow.Terminate(handle);
		zjgWindow.Terminate(handle);
		touchInput.Terminate(handle);
		virtualKeyboard.Terminate(handle);
		resilientDatabase.Terminate();
		persistentStorage.Terminate();
		settings.Terminate(handle);
		editor.Terminate();
		screenMeasures.Terminate(handle);
		zjgNativeString.Terminate(handle);
		zjgUUID.Terminate(handle);
		time.Terminate(handle);
		memory.Terminate(handle);
		statistics.Terminate();
		glue.destroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		screenMeasures.onConfigurationChanged(glue.handle(), this, isLandscape(newConfig));
		// Runs after the new measures are sent, so the engine has the new size when it is told the
		// area changed.
		miscellaneous.OnDisplayAreaChanged(glue.handle());
		statistics.UsingScreenSize(screenSize());
	}

	private static boolean isLandscape(Configuration configuration)
	{
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Uses the static database chosen in the settings ("WelnolioCSD") when it is installed, else the
	 * first one installed; true when that changed the database in use.
	 */
	protected boolean useStaticDatabase()
	{
		ArrayList<String> installed = new ArrayList<String>();
		// Returns false when the paths cannot be listed, and the database in use stays as it is.
		if (!persistentStorage.ListStaticDatabasePaths(installed))
			return false;
		String chosen = PreferenceManager.getDefaultSharedPreferences(this).getString("WelnolioCSD", null);
		// A chosen name that is not installed, or no choice at all, falls back to the first
		// installed database.
		String name = installed.contains(chosen) ? chosen : installed.get(0);
		File file = new File(zSettingsMainActivity.installedDatabase(this, name), zjgPersistentStorage.DatabaseFileName);
		// Example: the same name with a file whose modification time still equals
		// staticDatabaseTime means nothing changed. A reinstalled file under that name has a new
		// time and is loaded again.
		if (name.equals(persistentStorage.CurrentStaticDatabase(glue.handle())) && file.lastModified() == staticDatabaseTime)
			return false;
		staticDatabaseTime = file.lastModified();
		persistentStorage.UseStaticDatabase(glue.handle(), name);
		// an updated language: the engine has found learned databases made with its previous version
		if (resilientDatabase.IsDatabaseUpgradeNeeded() && resilientDatabase.CanUpgradeDatabase(name))
		{
			resilientDatabase.UpgradeDatabase(name);
			// Recorded so that onDestroy cancels the upgrade.
			upgradeStarted = true;
		}
		return true;
	}

	@Override
	public View onCreateInputView()
	{
		theme = loadTheme();
		keyboard = new zKeyboard(this, R.xml.kbd_qwerty, theme);
		// A previous input view's keyboard view is hidden from the engine and released before it
		// is replaced.
		if (keyboardView != null)
		{
			miscellaneous.OnHideUIParts(glue.handle());
			keyboardView.release();
		}
		keyboardView = new zKeyboardView(this, this, theme);
		keyboardView.setKeyboard(keyboard);
		suggestionsMatrixView = new zSuggestionsMatrixView(this, this);
		keyboardView.addView(suggestionsMatrixView);
		suggestionsBarView = new zSuggestionsBarView(this, theme);
		symbolsList = new SymbolsList(this, theme);
		FrameLayout keys = new FrameLayout(this);
		keys.addView(keyboardView);
		// The list is added after the keyboard view, so it draws over it when visible.
		// SymbolsList.show later replaces the height in these layout parameters.
		keys.addView(symbolsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout inputView = new LinearLayout(this);
		inputView.setOrientation(LinearLayout.VERTICAL);
		inputView.addView(suggestionsBarView);
		inputView.addView(keys);
		return inputView;
	}

	/**
	 * Loads the theme named by the preference "theme" from files/Themes, where the theme files
	 * that ship in the assets are copied; the images that are not on disk come from the assets.
	 */
	protected KeyboardTheme loadTheme()
	{
		File themes = zSettingsMainActivity.copyShippedThemes(this);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// themeName is recorded even when the named theme fails to load and the default is used
		// instead. onStartInputView then sees no change and does not retry the failed theme on
		// every start.
		String name = themeName = preferences.getString("theme", "0-Default");
		KeyboardTheme keyboardTheme = new KeyboardTheme();
		if (!keyboardTheme.loadTheme(new File(new File(themes, name), "thm.xml").getPath(), this))
			keyboardTheme.loadTheme(new File(new File(themes, "0-Default"), "thm.xml").getPath(), this);
		return keyboardTheme;
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting)
	{
		super.onStartInputView(info, restarting);
		// the language chosen in the settings, or an installed update of it
		if (useStaticDatabase())
			miscellaneous.OnDatabasesChanged(glue.handle());
		// An editor with no package name is stored as empty, so lastInputPackage never returns
		// null.
		inputPackage = info.packageName != null ? info.packageName : "";
		setEditorContext(info);
		// Each new editor starts with the symbols list closed.
		symbolsList.setVisibility(View.GONE);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// a theme chosen in the settings since the keyboard was made (the bar and the matrix draw with theme)
		if (!preferences.getString("theme", "0-Default").equals(themeName))
		{
			theme = loadTheme();
			keyboardView.applyTheme(theme);
			keyboardView.setKeyboard(keyboard = new zKeyboard(this, R.xml.kbd_qwerty, theme));
			// Lays the new keyboard out at the view's current size, since the view itself keeps
			// its size.
			keyboardView.updateLayout(keyboardView.getWidth(), keyboardView.getHeight());
			suggestionsBarView.setBackground(theme.barBackground);
			symbolsList.setBackground(theme.keyboardBackground);
		}
		// The bar gets the stored row count when the engine's settings show the bar, and 0
		// otherwise; statistics record the same value.
		int rows = settings.ShowSuggestionsBar() ? preferences.getInt("selected_bar_height", 1) : 0;
		suggestionsBarView.setRows(rows);
		String database = persistentStorage.CurrentStaticDatabase(glue.handle());
		// Example: with hints on and a maximum of 3, the statistics get 3; with hints off they get
		// 0. The top row counts as visible when it is not collapsed.
		statistics.Using(database != null ? database : "", screenSize(), rows, settings.ShowSuggestionHints() ? settings.MaximumNumberOfSuggestionHints() : 0,
			settings.ShowFirstCharacterWords(), settings.ShowSuggestionsMatrix(), !keyboard.CollapseTopKeyRow(), preferences.getString("theme", "0-Default"));
		// The settings' remove-personal-data leaves this mark for the keyboard
		if (preferences.getBoolean("WelnolioPDR", false))
		{
			statistics.PersonalDataRemoved();
			// The mark is removed once counted, so the next start does not count the removal
			// again.
			PreferenceEditors.apply(preferences.edit().remove("WelnolioPDR"));
		}
		miscellaneous.OnShowUIParts(glue.handle());
		storeHelper.scheduleUpdate();
	}

	@Override
	public void onFinishInputView(boolean finishingInput)
	{
		// A finger still down when the view goes away is cancelled rather than typed.
		releaseCurrentKey();
		miscellaneous.OnHideUIParts(glue.handle());
		if (keyboard != null) // not from super.onDestroy(), after the engine is gone
			sendStatistics();
		super.onFinishInputView(finishingInput);
	}

	private Rect screenSize()
	{
		return new Rect(0, 0, screenMeasures.DisplayWidth(), screenMeasures.DisplayHeight());
	}

	/**
	 * Moves what was counted to the statistics screen and posts what the server has not had yet to
	 * the statistics server; when that fails, a reachability check counts the failure.
	 */
	protected void sendStatistics()
	{
		statistics.ValueContextChanged();
		statistics.UpdateDisplaySnapshot();
		// The preference is read on every finish, so a changed server applies to the next send.
		final String url = PreferenceManager.getDefaultSharedPreferences(this).getString("statistics_server", getString(R.string.statistics_server));
		// An empty server preference means no delta is collected and nothing is posted.
		ArrayList<JSONObject> summary = url.isEmpty() ? null : statistics.CollectSummaryDelta(false);
		if (summary == null || summary.isEmpty())
			return;
		new HttpPostTask(new JSONArray(summary).toString(), new StringCallback()
		{
			@Override
			public void onResult(String answer)
			{
				// A null answer is how StringCallback reports failure; the URL is then checked for
				// reachability.
				if (answer == null)
					new UrlReachabilityTask(zInputMethod.this).execute(url);
			}
		}).execute(url);
	}

	@Override
	public void onFinishInput()
	{
		miscellaneous.OnFocusLost(glue.handle());
		super.onFinishInput();
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd)
	{
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		// Any selection change marks the editor bridge invalid, whatever moved the cursor.
		editor.Invalidate();
	}

	/**
	 * Tells the engine what kind of text the editor takes, from its input type.
	 */
	protected void setEditorContext(EditorInfo info)
	{
		int type = info.inputType;
		// Only text fields are classified; every other input class keeps eicOther and GENERIC.
		int variation = type & InputType.TYPE_MASK_VARIATION;
		zjgPreviousInput.InputTextKind kind = zjgPreviousInput.InputTextKind.eicOther;
		InputContextCategory category = InputContextCategory.GENERIC;
		if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
		{
			// The order matters: a password variation wins over the flags checked further down.
			if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					|| variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
				kind = zjgPreviousInput.InputTextKind.eicPassword;
			else if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
			{
				kind = zjgPreviousInput.InputTextKind.eicSuggestibleTextNoAutoSpaceOrShift;
				category = InputContextCategory.EMAIL_ADDRESS;
			}
			else if (variation == InputType.TYPE_TEXT_VARIATION_URI)
			{
				kind = zjgPreviousInput.InputTextKind.eicSuggestibleTextNoAutoSpaceOrShift;
				category = InputContextCategory.URL;
			}
			else if ((type & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0 || variation == InputType.TYPE_TEXT_VARIATION_FILTER)
				kind = zjgPreviousInput.InputTextKind.eicNonSuggestibleText;
			else if ((type & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) == 0)
				kind = zjgPreviousInput.InputTextKind.eicSuggestibleTextNoAutoShift;
			else
				kind = zjgPreviousInput.InputTextKind.eicSuggestibleText;
		}
		editor.NewContext(kind, category);
		editor.Invalidate();
		virtualKeyboard.InputContextName(category);
	}

	public String lastInputPackage()
	{
		return inputPackage;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Touches: the view gives its own coordinates; the keys lie below the strip of handles.

	private Point keyboardPoint(int x, int y)
	{
		// Example: with a 20-pixel strip, a touch at view y 120 reaches the engine as y 100, and a
		// touch on the strip gets a negative y.
		return new Point(x, y - stripHeight());
	}

	/** The height of the strip of size handles above the keys. */
	int stripHeight()
	{
		// Reads keyboard, so it is valid only after onCreateInputView.
		return keyboard.scaledLeftSizerHandle.getBounds().height();
	}

	public void touchDown(int x, int y, long time)
	{
		Point point = keyboardPoint(x, y);
		// Cancels a key still held, so two downs without an up never leave two keys pressed.
		releaseCurrentKey();
		currentKey = keyboard.KeyFromPoint(point);
		if (currentKey != null)
			keyboard.SetKey(currentKey, true);
		touchInput.OnDown(glue.handle(), point.x, point.y, time);
	}

	public void touchMove(int x, int y, long time)
	{
		Point point = keyboardPoint(x, y);
		zKeyboard.zKey key = keyboard.KeyFromPoint(point);
		// Highlights change only when the finger moves onto a different key; moving within one key
		// leaves it set.
		if (key != currentKey)
		{
			if (currentKey != null)
				keyboard.ReleaseKey(currentKey);
			currentKey = key;
			if (key != null)
				keyboard.SetKey(key, true);
		}
		touchInput.OnMove(glue.handle(), point.x, point.y, time);
	}

	public void touchUp(int x, int y, long time)
	{
		Point point = keyboardPoint(x, y);
		// Unlike releaseCurrentKey, an up does not cancel: the engine gets OnUp and the key is
		// only drawn as released.
		touchInput.OnUp(glue.handle(), point.x, point.y, time);
		if (currentKey != null)
			keyboard.SetKey(currentKey, false);
		currentKey = null;
	}

	/**
	 * Lets go of the key under the finger without typing it.
	 */
	public void releaseCurrentKey()
	{
		if (currentKey != null)
		{
			keyboard.ReleaseKey(currentKey);
			currentKey = null;
			// OnCancel is sent only when a key was down, so calling this with nothing pressed does
			// nothing.
			touchInput.OnCancel(glue.handle());
		}
	}

	public String keyLabel()
	{
		// Returns null when no key is pressed.
		return currentKey != null ? keyboard.LabelFromKey(currentKey).toLowerCase() : null;
	}

	public void postBeginResize()
	{
		handler.sendEmptyMessage(MSG_BEGIN_RESIZE);
	}

	public void postToggleTopRow()
	{
		handler.sendEmptyMessage(MSG_TOGGLE_TOP_ROW);
	}

	public void scheduleRedraw(boolean needed)
	{
		// Example: calls with true at 0, 30 and 60 ms give a single redraw at 110 ms, and a call
		// with false drops the pending redraw.
		handler.removeMessages(MSG_REDRAW);
		if (needed)
			handler.sendEmptyMessageDelayed(MSG_REDRAW, REDRAW_DELAY_MS);
	}

	public void clearSuggestionsAndRefresh()
	{
		miscellaneous.OnInvalidateSuggestions(glue.handle());
		if (keyboardView != null)
			keyboardView.invalidate();
	}

	/**
	 * After the top row was shown or hidden, the keyboard's parts have moved too.
	 */
	public void onTopRowToggled()
	{
		// Reads the state after the toggle, so the statistics record the row as it is now shown.
		statistics.VisibleKeyboardTopRow(!keyboard.CollapseTopKeyRow());
		miscellaneous.OnMovedUIParts(glue.handle());
		clearSuggestionsAndRefresh();
	}

	/**
	 * After a new keyboard height was saved.
	 */
	public void refreshSuggestions()
	{
		statistics.KeyboardSizeChanged();
		miscellaneous.OnMovedUIParts(glue.handle());
		// The engine is told first; the view is re-laid out only when one exists.
		if (keyboardView != null)
			keyboardView.requestLayout();
	}

	///////////////////////////////////////////////////////////////////////////////
	// Timers of the engine: ticks are milliseconds.

	public void scheduleTimer(final zjgTimer timer, int ticks)
	{
		// Rescheduling replaces the timer's pending run instead of adding a second one.
		cancelTimer(timer);
		Runnable run = new Runnable()
		{
			public void run()
			{
				// Removed before OnTimeout, so the timer can schedule itself again from inside its
				// callback.
				timers.remove(timer);
				timer.OnTimeout();
			}
		};
		timers.put(timer, run);
		handler.postDelayed(run, ticks);
	}

	public void cancelTimer(zjgTimer timer)
	{
		// A timer that already fired or was never scheduled has no entry and is ignored.
		Runnable run = timers.remove(timer);
		if (run != null)
			handler.removeCallbacks(run);
	}

	///////////////////////////////////////////////////////////////////////////////
	// Areas the engine hit-tests, in keyboard coordinates.

	/** The suggestions bar, which lies above the strip of handles; null when there is none. */
	public Rect predictionSuggestionsArea()
	{
		// Returns null when the bar is hidden or has a height of 0.
		if (suggestionsBarView == null || suggestionsBarView.getVisibility() != View.VISIBLE || suggestionsBarView.getHeight() == 0)
			return null;
		// Keyboard y 0 is the top of the keys, so the bar lies at negative y. Example: a 20-pixel
		// strip and a 100-pixel bar give top -120 and bottom -20.
		return new Rect(0, -stripHeight() - suggestionsBarView.getHeight(), suggestionsBarView.getWidth(), -stripHeight());
	}

	public Rect keyboardArea()
	{
		if (keyboardView == null)
			return new Rect();
		// Returns an empty rectangle before any input view exists; otherwise the view's area minus
		// the strip at its top.
		return new Rect(0, 0, keyboardView.getWidth(), keyboardView.getHeight() - stripHeight());
	}

	///////////////////////////////////////////////////////////////////////////////
	// Edits on the current editor.

	public void sendVirtualKey(int virtualKey)
	{
		// Only the symbols key is handled here.
		if (virtualKey == zjgVirtualKeyboard.KEY_SYMBOLS)
			symbolsList.showSymbols();
	}

	/** Back closes the symbols list before it puts the keyboard away. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Other keys, and Back while the list is hidden, go to the default handling, which puts
		// the keyboard away.
		if (keyCode != KeyEvent.KEYCODE_BACK || symbolsList == null || !symbolsList.isShown())
			return super.onKeyDown(keyCode, event);
		symbolsList.setVisibility(View.GONE);
		return true;
	}

	public void handleSmileyKey()
	{
		symbolsList.showTexts();
	}

	public void insertText(String text)
	{
		sendString(text, 0);
	}

	public boolean sendString(String text, int code)
	{
		// Returns false when no editor is connected; otherwise returns commitText's own answer,
		// with the cursor placed after the text.
		InputConnection connection = getCurrentInputConnection();
		if (connection == null)
			return false;
		return connection.commitText(text, 1);
	}

	/**
	 * Deletes the selection, or else the character before the cursor.
	 */
	public void handleBackspace()
	{
		InputConnection connection = getCurrentInputConnection();
		if (connection == null)
			return;
		CharSequence selected = connection.getSelectedText(0);
		// A selection is replaced by an empty commit, which removes it in one step.
		if (selected != null && selected.length() > 0)
			connection.commitText("", 1);
		else
		{
			CharSequence before = connection.getTextBeforeCursor(2, 0);
			// Example: an emoji stored as a high and a low surrogate before the cursor gives count
			// 2, so the pair is removed together; any other text gives 1.
			int count = before != null && before.length() == 2 && Character.isSurrogatePair(before.charAt(0), before.charAt(1)) ? 2 : 1;
			connection.deleteSurroundingText(count, 0);
		}
	}

	/**
	 * Deletes count characters that start nAdvance characters from the cursor (negative: before
	 * it); the cursor stays where it was among the remaining text.
	 */
	public boolean deleteCharacters(int nAdvance, int count)
	{
		InputConnection connection = getCurrentInputConnection();
		if (connection == null)
			return false;
		// Here the range contains the cursor. Example: nAdvance -3 and count 5 delete 3 characters
		// before the cursor and 2 after it in one call.
		if (nAdvance <= 0 && count >= -nAdvance)
			return connection.deleteSurroundingText(-nAdvance, count + nAdvance);
		// Otherwise the range lies wholly before or wholly after the cursor, and it is deleted by
		// selecting it and committing empty text.
		ExtractedText text = connection.getExtractedText(new ExtractedTextRequest(), 0);
		if (text == null)
			return false;
		// The extracted text can start partway into the editor, so its offset is added to get the
		// absolute cursor.
		int cursor = text.startOffset + text.selectionStart;
		int start = cursor + nAdvance;
		// Batched so the editor applies the select, the delete and the cursor move as one edit.
		connection.beginBatchEdit();
		connection.setSelection(start, start + count);
		connection.commitText("", 1);
		// Example: cursor 10, nAdvance -5 and count 2 delete 5 to 7 and leave the cursor at 8.
		// nAdvance 2 and count 3 delete 12 to 15 and leave it at 10.
		int newCursor = start + count <= cursor ? cursor - count : cursor;
		connection.setSelection(newCursor, newCursor);
		connection.endBatchEdit();
		return true;
	}
}
