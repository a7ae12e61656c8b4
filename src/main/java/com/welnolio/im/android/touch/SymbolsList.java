/*
 * A grid over the keyboard that lists either the symbols from R.array.KBD_symbols in six columns
 * or the configurable texts that are set, in two columns with a larger font. Both paths go through
 * show. It records the texts to write, sizes the grid down to the top of the symbols key, and
 * closes the grid when the same list is requested while it is open. A tap hides the grid, commits
 * the matching text through zInputMethod.insertText and counts it in the statistics.
 */
package com.welnolio.im.android.touch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list that the symbols key and the smiley key show over the keyboard: the symbols, or the
 * user's configurable texts (SuggestionList) in a larger font. Choosing an item writes it and
 * closes the list; the key that opened it, or Back, closes it without writing. It leaves the keys'
 * bottom row free. Its text follows the keyboard's size: textScale is the keyboard's height over
 * its default height.
 */
public class SymbolsList extends GridView implements AdapterView.OnItemClickListener
{
	/**
	 * Example: a keyboard view 600 pixels high whose computed default height is 500 gives 1.2.
	 */
	public float textScale = 1;
	/** The colour of its items: the theme's for the words offered in the bar. */
	public int textColor;

	private final zInputMethod inputMethod;
	/**
	 * The texts to write, in display order. onItemClick indexes it by grid position, and show
	 * compares it with the new list to decide whether to close.
	 */
	private List<String> written = new ArrayList<String>();
	/** Per configurable text shown: whether it writes what it shows (an emoticon); null for the symbols. */
	private List<Boolean> emoticons;

	public SymbolsList(zInputMethod inputMethod, KeyboardTheme theme)
	{
		super(inputMethod);
		this.inputMethod = inputMethod;
		setBackground(theme.keyboardBackground);
		setOnItemClickListener(this);
		setVisibility(View.GONE);
	}

	public void showSymbols()
	{
		List<String> symbols = Arrays.asList(getResources().getStringArray(R.array.KBD_symbols));
		emoticons = null;
		// The shown and written lists are the same object, so each symbol writes itself.
		show(symbols, symbols, 6, false);
	}

	/** The configurable texts 1 to 8 that are set: each shows its displayed text and writes its text. */
	public void showTexts()
	{
		SuggestionList texts = new SuggestionList(getContext());
		List<String> shown = new ArrayList<String>(), toWrite = new ArrayList<String>();
		emoticons = new ArrayList<Boolean>();
		for (int i = 1; i <= 8; i++)
		{
			String text = texts.getText(i), emoticon = texts.getEmoticon(i);
			// A slot is listed only when its written text is non-empty; an empty displayed text
			// falls back to the written one. Example: displayed "hi" with written ":-)" shows "hi"
			// and is flagged false. An empty displayed text shows ":-)" and is flagged true.
			if (emoticon.length() > 0)
			{
				shown.add(text.length() > 0 ? text : emoticon);
				toWrite.add(emoticon);
				emoticons.add(shown.get(shown.size() - 1).equals(emoticon));
			}
		}
		show(shown, toWrite, 2, true);
	}

	/** The key that opened the list closes it; the other key switches to its list. */
	private void show(List<String> shown, List<String> toWrite, int columns, boolean large)
	{
		// Closing needs the grid to be visible and the content to be equal. Pressing the smiley
		// key while the symbols are shown therefore switches lists instead of closing.
		boolean close = getVisibility() == View.VISIBLE && written.equals(toWrite);
		written = toWrite;
		textColor = inputMethod.theme.normalTextColor;
		// The height is the top of the symbols key's frame plus the handle strip, so the grid ends
		// where the row holding that key begins.
		getLayoutParams().height = inputMethod.keyboard.KeyFromCode(zKeyboard.CODE_SYMBOLS).m_rcFrameGraphics.top + inputMethod.stripHeight();
		FontScaleAdapter adapter = new FontScaleAdapter(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, shown);
		adapter.setSymbols(this);
		if (large)
			adapter.setLargeRange(0, -1);
		zKeyboardView keyboardView = inputMethod.keyboardView;
		// Dividing by the default height makes the scale 1 at the default keyboard size.
		textScale = keyboardView.getHeight() / (float) zKeyboardView.computeHeight(inputMethod, null, false);
		setNumColumns(columns);
		setAdapter(adapter);
		setVisibility(close ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		setVisibility(View.GONE);
		inputMethod.insertText(written.get(position));
		// Statistics: a symbol (no flags) counts as EmoticonUsed(false). A configurable text that
		// writes what it shows counts as EmoticonUsed(true). One that writes something else counts
		// as UserTextUsed.
		if (emoticons != null && !emoticons.get(position))
			inputMethod.statistics.UserTextUsed();
		else
			inputMethod.statistics.EmoticonUsed(emoticons != null);
	}
}
