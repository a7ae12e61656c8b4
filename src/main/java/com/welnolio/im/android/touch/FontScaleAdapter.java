/*
 * Array adapter of strings that renders each row as a TextView whose colour and size scale come
 * from a SymbolsList. One contiguous range of positions, set with setLargeRange, is drawn as a
 * separate large view type, and all other rows are normal. setSymbols must be called before any
 * row is drawn, because getView reads symbols.textColor and symbols.textScale unconditionally. The
 * unscaled base size of each type is read once and then reused for every later row.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontScaleAdapter extends ArrayAdapter<String>
{
  /**
   * The two view type ids must stay in 0..getViewTypeCount()-1, as Android adapters require.
   */
  private final int normalViewType = 0;
  private final int largeViewType = 1;
  /**
   * -1 in both bounds means no large range, which is the same state clearLargeRange restores.
   */
  private int largeFromPosition = -1;
  private int largeToPosition = -1;
  private SymbolsList symbols;
  private float normalTextSize = 0;
  private float largeTextSize = 0;

  public FontScaleAdapter(final Context context, final int textViewResourceId)
  {
    super(context, textViewResourceId);
  }

  public FontScaleAdapter(final Context context, final int resource, final int textViewResourceId)
  {
    super(context, resource, textViewResourceId);
  }

  public FontScaleAdapter(final Context context, final int textViewResourceId, final List<String> objects)
  {
    super(context, textViewResourceId, objects);
  }

  public FontScaleAdapter(final Context context, final int resource, final int textViewResourceId, final List<String> objects)
  {
    super(context, resource, textViewResourceId, objects);
  }

  public FontScaleAdapter(final Context context, final int textViewResourceId, final String[] objects)
  {
    super(context, textViewResourceId, objects);
  }

  public FontScaleAdapter(final Context context, final int resource, final int textViewResourceId, final String[] objects)
  {
    super(context, resource, textViewResourceId, objects);
  }
  
  /**
   * fromPosition below 0 disables the range, and toPosition below 0 extends it to the end.
   * Example: (3, -1) makes position 3 onward large, while (3, 5) covers only 3 to 5.
   */
  void setLargeRange(final int fromPosition, final int toPosition)
  {
    largeFromPosition = fromPosition;
    largeToPosition = toPosition;
  }
  
  void clearLargeRange()
  {
    largeFromPosition = -1;
    largeToPosition = -1;
  }
  
  public void setSymbols(final SymbolsList _symbols)
  {
    symbols = _symbols;
  }
  
  public int getItemViewType(final int position)
  {
    // Example with range (3, -1): position 2 is normal and position 10 is large. With (3, 5),
    // position 6 is normal again.
    if(largeFromPosition >= 0 && largeFromPosition <= position &&
       (largeToPosition < 0 || position <= largeToPosition))
      return largeViewType;
    return normalViewType;
  }
  
  public View getView(final int position, final View convertView, final ViewGroup container)
  {
    // The cast assumes the row layout or text view resource supplied to the constructor is a
    // TextView.
    final TextView view = (TextView)super.getView(position, convertView, container);
    final int type = getItemViewType(position);
    view.setTextColor(symbols.textColor);
    
    switch(type)
    {
    case normalViewType:
      // Caching the unscaled size stops the scale from compounding on recycled views that already
      // carry a scaled size. Example: 14px base with textScale 1.5 gives 21px every time, not
      // 31.5px on reuse.
      if(normalTextSize == 0)
        normalTextSize = view.getTextSize();
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize*symbols.textScale);
      break;
      
    case largeViewType:
      // Setting 20sp first lets getTextSize report that size in pixels for this screen. At density
      // 2 that is 40px, so with textScale 1.5 the row ends up at 60px.
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      if(largeTextSize == 0)
        largeTextSize = view.getTextSize();
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize*symbols.textScale);
      break;
    }
    return view;
  }
  
  @Override
  public int getViewTypeCount()
  {
    // Two types, so the list recycles large rows only as large rows and normal rows only as normal
    // rows.
    return 2;
  }
}
