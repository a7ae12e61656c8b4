/*
 * Replaces AssetManager's native listing in Robolectric tests. It cuts each path of the full
 * recursive listing down to its first segment and drops repeats, so only a folder's direct entries
 * remain.
 */
package com.welnolio.im.android.touch;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Robolectric's AssetManager.list() returns every file below a folder, with its path,
 * where Android returns the folder's direct children (files and folders). The app's theme copy and
 * density lookup rely on Android's answer.
 */
@Implements(AssetManager.class)
public class AssetListShadow extends ShadowArscAssetManager14
{
	@Implementation
	protected static String[] nativeList(long pointer, String path) throws IOException
	{
		String[] all = ShadowArscAssetManager10.nativeList(pointer, path);
		if (all == null)
			return null;
		LinkedHashSet<String> children = new LinkedHashSet<String>();
		for (String name : all)
			children.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		return children.toArray(new String[0]);
	}
}
