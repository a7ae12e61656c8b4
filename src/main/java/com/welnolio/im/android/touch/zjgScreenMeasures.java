/*
 * Reads the display's metrics on each configuration change, caches pixel size, status bar height
 * and pixels per centimetre, and pushes the centimetre values and the display area to native code.
 * The static helpers map a screen density to the name of a density folder ("ldpi" through
 * "xxhdpi"). They pick the exact match when it exists, otherwise the nearest density found on disk
 * or, as a fallback, among bundled assets.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

public class zjgScreenMeasures
{
	protected final float centimetersPerInch = 2.54f;
	
	/**
	 * Despite the "Dpi" names, these hold pixels per centimetre, xdpi and ydpi divided by 2.54.
	 */
	protected int horizontalDpi = 0;
	protected int verticalDpi = 0;
	protected int heightPixels = 0;
	protected int widthPixels = 0;
	protected int statusBarHeight = 0;
	protected int densityDpi = 0;

	protected native void DisplayArea(long nativeHandle, int width, int height);

	public int DisplayHeight()
	{
		return heightPixels;
	}

	public int DisplayWidth()
	{
		return widthPixels;
	}

	/**
	 * Converts millimetres to pixels as mm × pixels-per-cm / 10: with xdpi 254 the field is 100,
	 * so 5 mm gives 50 pixels. Returns 0 before the first configuration change.
	 */
	public int HorizontalMillimeters(int millimeters)
	{
		return horizontalDpi != 0 ? (millimeters * horizontalDpi) / 10 : 0;
	}

	public native boolean Initialize(long nativeHandle);
	
	public int StatusBarHeight()
	{
		return statusBarHeight;
	}
	
	public native void Terminate(long nativeHandle);

	protected native void UpdateMeasures(long nativeHandle, int horizontalDpi, int verticalDpi);

	public int VerticalMillimeters(int millimeters)
	{
		return verticalDpi != 0 ? (millimeters * verticalDpi) / 10 : 0;
	}

	public void onConfigurationChanged(long nativeHandle, zInputMethod inputMethod, boolean landscape)
	{
		WindowManager windowManager = (WindowManager)inputMethod.getSystemService(Context.WINDOW_SERVICE);

		if (windowManager != null)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(metrics);
			
			// The int cast truncates: xdpi 320 gives 320 / 2.54 ≈ 125.98, stored as 125.
			horizontalDpi = (int)(metrics.xdpi / centimetersPerInch);
			verticalDpi = (int)(metrics.ydpi / centimetersPerInch);
			UpdateMeasures(nativeHandle, horizontalDpi, verticalDpi);
			
			heightPixels = metrics.heightPixels;
			widthPixels = metrics.widthPixels;
			densityDpi = metrics.densityDpi;
			DisplayArea(nativeHandle, widthPixels, heightPixels);
			
	        // LOAD THE STATUS BAR DIMENSIONS
			int statusBarHeightID = inputMethod.getResources().getIdentifier("status_bar_height", "dimen", "android");
			// If the system has no such dimension, statusBarHeight keeps its previous value, 0
			// before any successful lookup.
			if (statusBarHeightID > 0)
			{
				statusBarHeight = inputMethod.getResources().getDimensionPixelSize(statusBarHeightID);
			}
		}
	}
	
	public zjgScreenMeasures()
	{
		// do nothing
	}
	
	/**
	 * Returns the name of the best density folder inside densityDirectory for densityForDisplay,
	 * or an empty string when none fits. Any density other than the four lower buckets, higher
	 * ones included, asks for "xxhdpi" first.
	 */
	public static String DensityDirectory(Context context, String densityDirectory, int densityForDisplay)
	{
		String bestDensityDirectory = null;
		File densityDirectoryFile = new File(densityDirectory);
		
		// WARNING
		// We assume all files in the directory passed as argument
		// correspond to file structures of each density available
		if (densityDirectoryFile.isDirectory())
		{
			String densityDirectoryName = new String();
			switch (densityForDisplay)
			{
				case DisplayMetrics.DENSITY_LOW:
					densityDirectoryName = "ldpi";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					densityDirectoryName = "mdpi";
					break;
				case DisplayMetrics.DENSITY_HIGH:
					densityDirectoryName = "hdpi";
					break;
				case DisplayMetrics.DENSITY_XHIGH: // "xhdpi"
					densityDirectoryName = "xhdpi";
					break;
				case DisplayMetrics.DENSITY_XXHIGH: // "xxhdpi"
				default:
					densityDirectoryName = "xxhdpi";
					break;
			}
			
			// Return it if it exists (= default, simple scenario)
			if ((new File(densityDirectoryFile, densityDirectoryName)).isDirectory())
			{
				bestDensityDirectory = densityDirectoryName;
			}
			
			// Search the best density in the list otherwise
			if (bestDensityDirectory == null)
			{
				String[] densityDirectories = densityDirectoryFile.list();
				// Starting at Integer.MIN_VALUE makes the first distance wrap to a huge positive
				// value (MIN_VALUE − 240 becomes 2147483408), so the first recognised folder
				// always wins. Later folders replace it only if strictly closer, so on a tie the
				// earlier listed one stays: for 240, mdpi (160) and xhdpi (320) are both 80 away.
				int selectedDensityDirectoryDensity = Integer.MIN_VALUE;
				boolean everyDirectoryIsRecognized = true;
				
				for (String currentDensityDirectory : densityDirectories)
				{
					int currentDensityDirectoryDensity = DensityForDirectory(currentDensityDirectory);
					
					if (currentDensityDirectoryDensity != 0)
					{
						// The density exists: is it closer to optimal than previously found one?
						if (Math.abs(currentDensityDirectoryDensity - densityForDisplay) < Math.abs(selectedDensityDirectoryDensity - densityForDisplay))
						{
							bestDensityDirectory = currentDensityDirectory;
							selectedDensityDirectoryDensity = currentDensityDirectoryDensity;
						}
					}
					else if ((new File(densityDirectoryFile, currentDensityDirectory)).isDirectory())
					{
						// A subdirectory that is not a recognized density
						Log.w("Welnolio", "Warning: Unsupported density \"" + currentDensityDirectory + "\" in \"" + densityDirectory + "\"!");
						
						// One unrecognised subdirectory turns off the asset fallback below.
						// Unrecognised plain files do not.
						everyDirectoryIsRecognized = false;
					}
				}
				
				// If there still was no proper answer, check bundled dynamic sets of databases
				if (bestDensityDirectory == null && everyDirectoryIsRecognized)
				{
					// Assumes densityDirectory lies under the files directory; the relative
					// remainder is used as the asset path.
					String assetPath = densityDirectory.substring((context.getFilesDir().getAbsolutePath() + File.separator).length());
					
					Log.d("Welnolio", "Checking bundled density in \"" + assetPath + "\"");
					
					AssetManager assetManager = context.getAssets();
					
					try
					{
						String[] assetDensityDirectories = assetManager.list(assetPath);
						
						for (String currentDensityDirectory : assetDensityDirectories)
						{
							int currentDensityDirectoryDensity = DensityForDirectory(currentDensityDirectory);
							
							if (currentDensityDirectoryDensity != 0)
							{
								// The density exists: is it closer to optimal than previously found one?
								if (Math.abs(currentDensityDirectoryDensity - densityForDisplay) < Math.abs(selectedDensityDirectoryDensity - densityForDisplay))
								{
									bestDensityDirectory = currentDensityDirectory;
									selectedDensityDirectoryDensity = currentDensityDirectoryDensity;
								}
							}
							else
							{
								// thm.xml is an expected entry in the asset listing, so it is not
								// reported as an unsupported density.
								if (!currentDensityDirectory.equals("thm.xml"))
								{
									// An asset entry that is not a recognized density
									Log.w("Welnolio", "Warning: Unsupported density \"" + currentDensityDirectory + "\" in \"" + assetPath + "\"!");
								}
							}
						}
					}
					catch (IOException e)
					{
						// do nothing
					}
				}
			}
		}
		
		if (bestDensityDirectory == null)
		{
			Log.w("Welnolio", "Warning: No density found in \"" + densityDirectory + "\"!");
			
			bestDensityDirectory = new String();
		}
		
		return bestDensityDirectory;
	}
	
	/**
	 * Inverse of the mapping above; 0 marks a name that is not a density folder.
	 */
	public static int DensityForDirectory(String densityDirectory)
	{
		if (densityDirectory.equals("ldpi"))
		{
			return DisplayMetrics.DENSITY_LOW;
		}
		else if (densityDirectory.equals("mdpi"))
		{
			return DisplayMetrics.DENSITY_MEDIUM;
		}
		else if (densityDirectory.equals("hdpi"))
		{
			return DisplayMetrics.DENSITY_HIGH;
		}
		else if (densityDirectory.equals("xhdpi"))
		{
			return DisplayMetrics.DENSITY_XHIGH;
		}
		else if (densityDirectory.equals("xxhdpi"))
		{
			return DisplayMetrics.DENSITY_XXHIGH;
		}
		
		return 0;
	}
}
