/*
 * Loads a keyboard theme from an XML file and the images beside it, then answers lookups for
 * colors, text heights and drawables by colon-separated identifier. parseThemeFile sets the
 * context, the theme folder and the density subfolder, then hands the file to a SAX reader with
 * this object as handler. startElement sends each element to a parse method that checks its
 * attributes, rejects duplicates and unsupported names, and fills the public fields and per-key
 * maps. Images are decoded by shared loaders that read from disk, and for the rest of the parse
 * read from the app's assets once a disk read fails. The getters depend on keyPattern, which is
 * compiled only after a parse completes, so they must be called after parseThemeFile has returned
 * true.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own SAX content handler and holds every parsed value in instance fields, so one
 * instance describes one theme and a new parse overwrites it.
 */
public class KeyboardTheme extends DefaultHandler {
	
	/**
	 * Element and attribute names as written in the theme XML. Several constants share a string,
	 * such as normalTextLabelColor for both <Bar> and <Matrix>; the element being parsed decides
	 * which field the attribute sets.
	 */
	private static final String textLabelColorAttr = "textLabelColor";
	private static final String backgroundUpperAttr = "backgroundUpper";
	private static final String backgroundLowerAttr = "backgroundLower";
	private static final String barTag = "Bar";
	private static final String imageBackgroundAttr = "imageBackground";
	private static final String tiledBackgroundAttr = "tiledBackground";
	private static final String normalTextLabelColorAttr = "normalTextLabelColor";
	private static final String mostProbableTextLabelColorAttr = "mostProbableTextLabelColor";
	private static final String selectedTextLabelColorAttr = "selectedTextLabelColor";
	private static final String backgroundSelectedAttr = "backgroundSelected";
	private static final String imageSeparatorAttr = "imageSeparator";
	private static final String matrixTag = "Matrix";
	private static final String imageBackgroundNormalAttr = "imageBackgroundNormal";
	private static final String imageBackgroundPinnedAttr = "imageBackgroundPinned";
	private static final String matrixNormalTextLabelColorAttr = "normalTextLabelColor";
	private static final String pinnedTextLabelColorAttr = "pinnedTextLabelColor";
	private static final String keyTextLabelColorAttr = "keyTextLabelColor";
	private static final String pinnedKeyTextLabelColorAttr = "pinnedKeyTextLabelColor";
	private static final String matrixSelectedTextLabelColorAttr = "selectedTextLabelColor";
	private static final String matrixBackgroundSelectedAttr = "backgroundSelected";
	private static final String imageHorizontalSeparatorAttr = "imageHorizontalSeparator";
	private static final String imageVerticalSeparatorAttr = "imageVerticalSeparator";
	/**
	 * Text label heights must be a number made of digits and dots followed by dip or %p, for
	 * example "14dip" or "6.5%p". The whole value must match, and heights are stored as strings,
	 * not converted here.
	 */
	private static final String dimensionPattern = "^([0-9.]+)(dip|%p)$";
	/**
	 * Colors must be '#' followed by exactly eight uppercase hex digits, the alpha-first form
	 * Color.parseColor accepts; "#FF336699" passes, while lowercase digits or the six-digit form
	 * are rejected before parseColor is called.
	 */
	private static final String colorPattern = "^#[0-9A-F]{8}$";
	/**
	 * Formatted with keyTag in parseThemeFile into ^Key\[(\S+)\]$, which matches an identifier
	 * segment such as "Key[space]" and captures "space" as group 1; a name containing whitespace
	 * doesn't match.
	 */
	private static final String keyRefPattern = "^%s\\[(\\S+)\\]$";

	private static final String themeTag = "Theme";
	/**
	 * A parser that isn't namespace-aware reports the namespace declaration on <Theme> as an
	 * ordinary attribute, so parseTheme lets this one through instead of rejecting it.
	 */
	private static final String xmlnsWelnolioAttr = "xmlns:welnolio";
	private static final String descriptionAttr = "description";
	private static final String keyboardTag = "Keyboard";
	private static final String keyboardImageBackgroundAttr = "imageBackground";
	private static final String keyboardTiledBackgroundAttr = "tiledBackground";
	private static final String keyTag = "Key";
	private static final String nameAttr = "name";
	private static final String backgroundAttr = "background";
	private static final String keyLabelColorAttr = "textLabelColor";
	private static final String textLabelHeightAttr = "textLabelHeight";
	private static final String imageAttr = "image";
	private static final String imageStretchAttr = "imageStretch";
	private static final String sizerTag = "Sizer";
	private static final String handleLeftAttr = "handleLeft";
	private static final String handleRightAttr = "handleRight";
	private static final String pendingColorAttr = "pendingColor";
	private static final String lineAttr = "line";
	private static final String toggleTopRowHandleAttr = "toggleTopRowHandle";
	private static final String toggleTextLabelColorAttr = "toggleTextLabelColor";
	private static final String togglingTopRowColorAttr = "togglingTopRowColor";
	private static final String badSizeColorAttr = "badSizeColor";
	private static final String hintsTag = "Hints";

	/**
	 * Set from the <Theme> description attribute; null when the attribute is absent.
	 */
	public String description;
	public Drawable keyboardBackground;
	public boolean keyboardTiled;

	/**
	 * Up to two drawables each, in the order of the attribute's '|'-separated list; null until the
	 * attribute is parsed.
	 */
	public ArrayList<Drawable> sizerLeftHandle;
	public ArrayList<Drawable> sizerRightHandle;
	public int pendingColor;
	/**
	 * Each boxed Integer beside a public int color stays null until its attribute has been read in
	 * the current theme. It serves as the duplicate check, while the int holds the parsed value or
	 * the default set by parseTheme.
	 */
	private Integer pendingColorBoxed;
	public Drawable sizerLine;
	public int badSizeColor;
	private Integer badSizeColorBoxed;

	public ArrayList<Drawable> toggleTopRowHandle;
	public int toggleTextLabelColor;
	private Integer toggleTextLabelColorBoxed;
	public int togglingTopRowColor;
	private Integer togglingTopRowColorBoxed;

	/**
	 * Per-key maps keyed by the name attribute of <Key> and created by parseKeyboard. Once stored,
	 * color, height and label image lists hold exactly three entries, with missing ones copied
	 * from the first; background lists hold up to three, as many as were listed.
	 */
	public HashMap<String, ArrayList<Integer>> keyLabelColors;
	public HashMap<String, ArrayList<String>> keyLabelHeights;
	public HashMap<String, ArrayList<Drawable>> keyLabelImages;
	public HashMap<String, Boolean> keyImageStretch;
	public HashMap<String, ArrayList<Drawable>> keyBackgrounds;

	public int hintsTextLabelColor;
	private Integer hintsTextLabelColorBoxed;
	public Drawable hintUpperBackground;
	public Drawable hintLowerBackground;

	public Drawable barBackground;
	public boolean barTiled;
	public int normalTextColor;
	private Integer normalTextColorBoxed;
	public int mostProbableTextColor;
	private Integer mostProbableTextColorBoxed;
	public int selectedTextColor;
	private Integer selectedTextColorBoxed;
	public Drawable barItemBackground;
	public Drawable barSeparatorImage;

	public Drawable matrixBackgroundNormal;
	public Drawable matrixBackgroundPinned;
	public int matrixNormalTextColor;
	private Integer matrixNormalTextColorBoxed;
	public int matrixPinnedTextColor;
	private Integer matrixPinnedTextColorBoxed;
	public int matrixKeyTextColor;
	private Integer matrixKeyTextColorBoxed;
	public int matrixPinnedKeyTextColor;
	private Integer matrixPinnedKeyTextColorBoxed;
	public int matrixSelectedTextColor;
	private Integer matrixSelectedTextColorBoxed;
	public Drawable matrixBackgroundSelected;
	public Drawable matrixHorizontalSeparator;
	public Drawable matrixVerticalSeparator;
	
	/**
	 * context supplies resources, assets and the files directory. themeDir is the folder of the
	 * theme file and densityDir the density subfolder under it; every image path is
	 * themeDir/densityDir/name.
	 */
	private Context context;
	private String themeDir;
	private String densityDir;
	/**
	 * Density value for densityDir, written into BitmapFactory.Options.inDensity so each decoded
	 * bitmap is marked with the density its folder stands for.
	 */
	private int density;
	/**
	 * Reset to false for each parse; once a disk read fails, every later image in the same parse
	 * is read from the assets.
	 */
	private boolean assetsMode;
	/**
	 * Null until the first successful parseThemeFile; the getters that match key segments use it.
	 */
	private Pattern keyPattern;

	private boolean finishKeyboard() {
		return false;
	}

	/**
	 * Creates the five per-key maps and reads the <Keyboard> attributes. The maps also mark that a
	 * <Keyboard> was already seen: a second one logs an error and returns false without reading
	 * its attributes. parseKey reads these maps, so <Keyboard> must come before any <Key>.
	 */
	private boolean parseKeyboard(Attributes atts) {
		boolean result = false;
		if (this.keyLabelColors == null) {
			this.keyLabelColors = new HashMap<String, ArrayList<Integer>>();
			if (this.keyLabelColors != null) {
				this.keyLabelHeights = new HashMap<String, ArrayList<String>>();
				if (this.keyLabelHeights != null) {
					this.keyLabelImages = new HashMap<String, ArrayList<Drawable>>();
					if (this.keyLabelImages != null) {
						this.keyBackgrounds = new HashMap<String, ArrayList<Drawable>>();
						if (this.keyBackgrounds != null) {
							this.keyImageStretch = new HashMap<String, Boolean>();
							if (this.keyImageStretch != null)
								result = true;
						}
					}
				}
			}
		}
		else
			Log.e("Welnolio", "Error: Already handled element <Keyboard>!");

		// Attributes are handled in document order, and the loop stops at the first one that
		// fails; values set by earlier attributes stay in place.
		if (result) {
			for (int i = 0; i < atts.getLength(); ++i) {
				// Some SAX parsers give attribute names only in qualified form, so the name falls
				// back to qName when the local name is null.
				String attName = atts.getLocalName(i);
				if (attName == null)
					attName = atts.getQName(i);

				boolean fail = false;
				String value = atts.getValue(i);
				if (attName.equals(keyboardImageBackgroundAttr)) {
					if (this.keyboardBackground != null) {
						fail = true;
						Log.e("Welnolio", "Error: Background image already defined!");
					}
					else {
						// Image paths join themeDir, densityDir and the value: with themeDir "/t"
						// and densityDir "hdpi", the value "bg.png" loads "/t/hdpi/bg.png".
						this.keyboardBackground = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
						if (this.keyboardBackground != null) {
							// REPEAT tiling in both directions is applied whenever the background
							// loads; tiledBackground doesn't change the drawable and only sets
							// keyboardTiled.
							BitmapDrawable bmpdr = (BitmapDrawable)this.keyboardBackground;
							if (bmpdr != null)
								bmpdr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						}
						else {
							fail = true;
							Log.e("Welnolio", "Error: Background image \"" + value + "\" not found!");
						}
					}
				}
				else if (attName.equals(keyboardTiledBackgroundAttr)) {
					// Only the exact lowercase strings "true" and "false" are accepted here,
					// unlike imageStretch on <Key>, which goes through Boolean.parseBoolean.
					if (value.equals("true"))
						this.keyboardTiled = true;
					else if (value.equals("false"))
						this.keyboardTiled = false;
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported boolean value: \"" + value + "\"!");
					}
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Unsupported <Keyboard> attribute: \"" + attName + "\"!");
				}
				// result holds the outcome of the latest attribute; since the loop breaks on the
				// first failure, a false result means some attribute was rejected.
				result = !fail;
				if (!result)
					break;
			}
		}
		return result;
	}

	/**
	 * Reads <Bar> attributes into the bar fields with the same per-attribute loop as
	 * parseKeyboard. Each value can be set once per theme: images through their null check, colors
	 * through their boxed twin.
	 */
	private boolean parseBar(Attributes atts) {
		boolean result = true;
		for (int i = 0; i < atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			if (attName == null)
				attName = atts.getQName(i);

			boolean fail = false;
			String value = atts.getValue(i);
			if (attName.equals(imageBackgroundAttr)) {
				if (this.barBackground != null) {
					fail = true;
					Log.e("Welnolio", "Error: Bar background image already defined!");
				}
				else {
					this.barBackground = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.barBackground != null) {
						// As with the keyboard background, tiling is set on the drawable when it
						// loads, and tiledBackground only records barTiled.
						BitmapDrawable bmpdr = (BitmapDrawable)this.barBackground;
						if (bmpdr != null)
							bmpdr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Bar background image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(tiledBackgroundAttr)) {
				if (value.equals("true"))
					this.barTiled = true;
				else if (value.equals("false"))
					this.barTiled = false;
				else {
					fail = true;
					Log.e("Welnolio", "Error: Unsupported boolean value: \"" + value + "\"!");
				}
			}
			else if (attName.equals(normalTextLabelColorAttr)) {
				// A color must pass three checks: not yet set, matching colorPattern, and accepted
				// by Color.parseColor. The boxed copy is assigned only after parseColor succeeds,
				// so a rejected value leaves the color unset and still at its default.
				if (this.normalTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.normalTextColor = Color.parseColor(value);
							this.normalTextColorBoxed = this.normalTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Bar items color already defined!");
				}
			}
			else if (attName.equals(mostProbableTextLabelColorAttr)) {
				if (this.mostProbableTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.mostProbableTextColor = Color.parseColor(value);
							this.mostProbableTextColorBoxed = this.mostProbableTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Bar items color already defined!");
				}
			}
			else if (attName.equals(selectedTextLabelColorAttr)) {
				if (this.selectedTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.selectedTextColor = Color.parseColor(value);
							this.selectedTextColorBoxed = this.selectedTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Bar items color already defined!");
				}
			}
			else if (attName.equals(backgroundSelectedAttr)) {
				if (this.barItemBackground != null) {
					fail = true;
					Log.e("Welnolio", "Error: Bar item background image already defined!");
				}
				else {
					// The selected-item background and the separator are plain bitmaps from
					// loadBitmap, without nine-patch stretching.
					this.barItemBackground = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.barItemBackground == null) {
						fail = true;
						Log.e("Welnolio", "Error: Bar item background image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(imageSeparatorAttr)) {
				if (this.barSeparatorImage != null) {
					fail = true;
					Log.e("Welnolio", "Error: Bar separator image already defined!");
				}
				else {
					this.barSeparatorImage = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.barSeparatorImage == null) {
						fail = true;
						Log.e("Welnolio", "Error: Bar separator image \"" + value + "\" not found!");
					}
				}
			}
			else {
				fail = true;
				Log.e("Welnolio", "Error: Unsupported <Bar> attribute: \"" + attName + "\"!");
			}
			result = !fail;
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Reads the hint label color and the upper and lower hint backgrounds. The backgrounds go
	 * through loadNinePatch, which returns null for an image without nine-patch data, so a plain
	 * image is logged as not found.
	 */
	private boolean parseHints(Attributes atts) {
		boolean result = true;
		for (int i = 0; i < atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			if (attName == null)
				attName = atts.getQName(i);

			boolean fail = false;
			String value = atts.getValue(i);
			if (attName.equals(textLabelColorAttr)) {
				if (this.hintsTextLabelColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.hintsTextLabelColor = Color.parseColor(value);
							this.hintsTextLabelColorBoxed = this.hintsTextLabelColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Hint color already defined!");
				}
			}
			else if (attName.equals(backgroundUpperAttr)) {
				if (this.hintUpperBackground != null) {
					fail = true;
					Log.e("Welnolio", "Error: Hint background image already defined!");
				}
				else {
					// Both hint backgrounds share the duplicate message but have separate null
					// checks, so each can be set once.
					this.hintUpperBackground = this.loadNinePatch(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.hintUpperBackground == null) {
						fail = true;
						Log.e("Welnolio", "Error: Image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(backgroundLowerAttr)) {
				if (this.hintLowerBackground != null) {
					fail = true;
					Log.e("Welnolio", "Error: Hint background image already defined!");
				}
				else {
					this.hintLowerBackground = this.loadNinePatch(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.hintLowerBackground == null) {
						fail = true;
						Log.e("Welnolio", "Error: Image \"" + value + "\" not found!");
					}
				}
			}
			else {
				fail = true;
				Log.e("Welnolio", "Error: Unsupported <Hints> attribute: \"" + attName + "\"!");
			}
			result = !fail;
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Reads one <Key> element into the per-key maps under the key's name. Each map takes one entry
	 * per name per theme, so a later <Key> with the same name that repeats an attribute fails on
	 * that attribute. The name is fetched first, so its position among the attributes doesn't
	 * matter.
	 */
	private boolean parseKey(Attributes atts) {
		// Without a name attribute keyName is null, and the entries are stored under the null key,
		// which HashMap allows.
		String keyName = atts.getValue(nameAttr);
		boolean result = true;

		for (int i = 0; i < atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			if (attName == null)
				attName = atts.getQName(i);

			String value = atts.getValue(i);
			// The name was read above, so it is skipped here rather than reported as unsupported.
			if (attName.equals(nameAttr))
				continue;

			boolean fail = false;
			if (attName.equals(keyLabelColorAttr)) {
				if (this.keyLabelColors.get(keyName) == null) {
					// Up to three '|'-separated colors: "#FF000000|#FFFFFFFF" parses two and
					// copies the first into the third slot, giving [black, white, black]. Items
					// after the third are ignored.
					String[] colors = value.split("\\|");
					String singleColor;
					ArrayList<Integer> colorKeyArray = new ArrayList<Integer>();
					// split drops trailing empty strings, so a value made only of separators, such
					// as "|", gives no items and fails here.
					if (colors.length > 0) {
						singleColor = colors[0];
						if (singleColor.matches(colorPattern))
							try {
								colorKeyArray.add(Color.parseColor(singleColor));
							}
							catch (IllegalArgumentException x) {
								fail = true;
								Log.e("Welnolio", "Error: No color created!");
							}
						else {
							fail = true;
							Log.e("Welnolio", "Error: Unsupported value: \"" + singleColor + "\"!");
						}
					}
					else
						fail = true;

					// Missing pressed/alternate values fall back to the first one
					if (!fail)
						if (colors.length > 1) {
							singleColor = colors[1];
							if (singleColor.matches(colorPattern))
								try {
									colorKeyArray.add(Color.parseColor(singleColor));
								}
								catch (IllegalArgumentException x) {
									fail = true;
									Log.e("Welnolio", "Error: No color created!");
								}
							else {
								fail = true;
								Log.e("Welnolio", "Error: Unsupported value: \"" + singleColor + "\"!");
							}
						}
						else
							colorKeyArray.add(colorKeyArray.get(0));

					if (!fail)
						if (colors.length > 2) {
							singleColor = colors[2];
							if (singleColor.matches(colorPattern))
								try {
									colorKeyArray.add(Color.parseColor(singleColor));
								}
								catch (IllegalArgumentException x) {
									fail = true;
									Log.e("Welnolio", "Error: No color created!");
								}
							else {
								fail = true;
								Log.e("Welnolio", "Error: Unsupported value: \"" + singleColor + "\"!");
							}
						}
						else
							colorKeyArray.add(colorKeyArray.get(0));
					
					// Only a fully parsed list is stored, so a bad second or third color leaves
					// the key with no label colors at all.
					if (!fail)
						this.keyLabelColors.put(keyName, colorKeyArray);
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Key label color(s) already defined!");
				}
			}
			else if (attName.equals(textLabelHeightAttr)) {
				if (this.keyLabelHeights.get(keyName) == null) {
					// Heights follow the same three-slot rule as colors: "12dip|10dip" stores
					// ["12dip", "10dip", "12dip"].
					String[] heights = value.split("\\|");
					String singleHeight;
					ArrayList<String> heightKeyArray = new ArrayList<String>();
					if (heights.length > 0) {
						singleHeight = heights[0];
						if (singleHeight.matches(dimensionPattern))
							try {
								heightKeyArray.add(singleHeight);
							}
							catch (IllegalArgumentException x) {
								fail = true;
								Log.e("Welnolio", "Error: No height created!");
							}
						else {
							fail = true;
							Log.e("Welnolio", "Error: Unsupported value: \"" + singleHeight + "\"!");
						}
					}
					else
						fail = true;

					if (!fail)
						if (heights.length > 1) {
							singleHeight = heights[1];
							if (singleHeight.matches(dimensionPattern))
								try {
									heightKeyArray.add(singleHeight);
								}
								catch (IllegalArgumentException x) {
									fail = true;
									Log.e("Welnolio", "Error: No height created!");
								}
							else {
								fail = true;
								Log.e("Welnolio", "Error: Unsupported value: \"" + singleHeight + "\"!");
							}
						}
						else
							heightKeyArray.add(heightKeyArray.get(0));

					if (!fail)
						if (heights.length > 2) {
							singleHeight = heights[2];
							if (singleHeight.matches(dimensionPattern))
								try {
									heightKeyArray.add(singleHeight);
								}
								catch (IllegalArgumentException x) {
									fail = true;
									Log.e("Welnolio", "Error: No height created!");
								}
							else {
								fail = true;
								Log.e("Welnolio", "Error: Unsupported value: \"" + singleHeight + "\"!");
							}
						}
						else
							heightKeyArray.add(heightKeyArray.get(0));
						
					if (!fail)
						this.keyLabelHeights.put(keyName, heightKeyArray);
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Key label text height(s) already defined!");
				}
			}
			else if (attName.equals(imageAttr)) {
				if (this.keyLabelImages.get(keyName) == null) {
					// Label images follow the same three-slot rule and are loaded with loadBitmap,
					// so each is a plain BitmapDrawable bounded to its intrinsic size.
					String[] images = value.split("\\|");
					String singleImage;
					Drawable imageDrawable;
					ArrayList<Drawable> imageKeyArray = new ArrayList<Drawable>();
					if (images.length > 0) {
						singleImage = images[0];
						imageDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleImage);
						if (imageDrawable != null)
							imageKeyArray.add(imageDrawable);
						else {
							fail = true;
							Log.e("Welnolio", "Error: Image \"" + singleImage + "\" not found!");
						}
					}
					else
						fail = true;
					if (!fail)
						if (images.length > 1) {
							singleImage = images[1];
							imageDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleImage);
							if (imageDrawable != null)
								imageKeyArray.add(imageDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleImage + "\" not found!");
							}
						}
						else
							imageKeyArray.add(imageKeyArray.get(0));
					if (!fail)
						if (images.length > 2) {
							singleImage = images[2];
							imageDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleImage);
							if (imageDrawable != null)
								imageKeyArray.add(imageDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleImage + "\" not found!");
							}
						}
						else
							imageKeyArray.add(imageKeyArray.get(0));

					if (!fail)
						this.keyLabelImages.put(keyName, imageKeyArray);
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Key label image(s) already defined!");
				}
			}
			else if (attName.equals(imageStretchAttr)) {
				if (this.keyImageStretch.get(keyName) == null) {
					// Boolean.parseBoolean can't fail: "true" in any letter case gives true, and
					// any other text gives false.
					this.keyImageStretch.put(keyName, Boolean.parseBoolean(value));
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Key label image stretching already defined!");
				}
			}
			else if (attName.equals(backgroundAttr)) {
				if (this.keyBackgrounds.get(keyName) == null) {
					// Backgrounds come from loadBitmapDrawable, so each may be a nine-patch or a
					// plain bitmap. Missing entries are not padded here: "a.png" stores a
					// one-element list, and a value made only of separators stores an empty list.
					String[] backgrounds = value.split("\\|");
					String singleBackground;
					Drawable backgroundDrawable;
					ArrayList<Drawable> backgroundKeyArray = new ArrayList<Drawable>();
					if (backgrounds.length > 0) {
						singleBackground = backgrounds[0];
						backgroundDrawable = this.loadBitmapDrawable(this.themeDir + "/" + this.densityDir + "/" + singleBackground);
						if (backgroundDrawable != null)
							backgroundKeyArray.add(backgroundDrawable);
						else {
							fail = true;
							Log.e("Welnolio", "Error: Image \"" + singleBackground + "\" not found!");
						}
					}
					if (!fail)
						if (backgrounds.length > 1) {
							singleBackground = backgrounds[1];
							backgroundDrawable = this.loadBitmapDrawable(this.themeDir + "/" + this.densityDir + "/" + singleBackground);
							if (backgroundDrawable != null)
								backgroundKeyArray.add(backgroundDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleBackground + "\" not found!");
							}
						}
					if (!fail)
						if (backgrounds.length > 2) {
							singleBackground = backgrounds[2];
							backgroundDrawable = this.loadBitmapDrawable(this.themeDir + "/" + this.densityDir + "/" + singleBackground);
							if (backgroundDrawable != null)
								backgroundKeyArray.add(backgroundDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleBackground + "\" not found!");
							}
						}

					if (!fail)
						this.keyBackgrounds.put(keyName, backgroundKeyArray);
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Key background image(s) already defined!");
				}
			}
			else {
				fail = true;
				Log.e("Welnolio", "Error: Unsupported <Key> attribute: \"" + attName + "\"!");
			}
			result = !fail;
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Reads <Matrix> attributes: the normal, pinned and selected backgrounds must be nine-patch
	 * images from loadNinePatchOnly, the two separators are plain bitmaps, and five label colors
	 * follow the same once-only color rule as <Bar>.
	 */
	private boolean parseMatrix(Attributes atts) {
		boolean result = true;
		for (int i = 0; i < atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			if (attName == null)
				attName = atts.getQName(i);

			boolean fail = false;
			String value = atts.getValue(i);
			if (attName.equals(imageBackgroundNormalAttr)) {
				if (this.matrixBackgroundNormal != null) {
					fail = true;
					Log.e("Welnolio", "Error: Matrix background image already defined!");
				}
				else {
					this.matrixBackgroundNormal = this.loadNinePatchOnly(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.matrixBackgroundNormal == null) {
						fail = true;
						Log.e("Welnolio", "Error: Image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(imageBackgroundPinnedAttr)) {
				if (this.matrixBackgroundPinned != null) {
					fail = true;
					Log.e("Welnolio", "Error: Matrix background image already defined!");
				}
				else {
					this.matrixBackgroundPinned = this.loadNinePatchOnly(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.matrixBackgroundPinned == null) {
						fail = true;
						Log.e("Welnolio", "Error: Image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(matrixNormalTextLabelColorAttr)) {
				if (this.matrixNormalTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.matrixNormalTextColor = Color.parseColor(value);
							this.matrixNormalTextColorBoxed = this.matrixNormalTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Matrix items color already defined!");
				}
			}
			else if (attName.equals(pinnedTextLabelColorAttr)) {
				if (this.matrixPinnedTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.matrixPinnedTextColor = Color.parseColor(value);
							this.matrixPinnedTextColorBoxed = this.matrixPinnedTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Matrix items color already defined!");
				}
			}
			else if (attName.equals(keyTextLabelColorAttr)) {
				if (this.matrixKeyTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.matrixKeyTextColor = Color.parseColor(value);
							this.matrixKeyTextColorBoxed = this.matrixKeyTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Matrix key items color already defined!");
				}
			}
			else if (attName.equals(pinnedKeyTextLabelColorAttr)) {
				if (this.matrixPinnedKeyTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.matrixPinnedKeyTextColor = Color.parseColor(value);
							this.matrixPinnedKeyTextColorBoxed = this.matrixPinnedKeyTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Matrix key items color already defined!");
				}
			}
			else if (attName.equals(matrixSelectedTextLabelColorAttr)) {
				if (this.matrixSelectedTextColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.matrixSelectedTextColor = Color.parseColor(value);
							this.matrixSelectedTextColorBoxed = this.matrixSelectedTextColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Matrix items color already defined!");
				}
			}
			else if (attName.equals(matrixBackgroundSelectedAttr)) {
				if (this.matrixBackgroundSelected != null) {
					fail = true;
					Log.e("Welnolio", "Error: Matrix background image already defined!");
				}
				else {
					this.matrixBackgroundSelected = this.loadNinePatchOnly(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.matrixBackgroundSelected == null) {
						fail = true;
						Log.e("Welnolio", "Error: Image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(imageHorizontalSeparatorAttr)) {
				if (this.matrixHorizontalSeparator != null) {
					fail = true;
					Log.e("Welnolio", "Error: Matrix separator image already defined!");
				}
				else {
					this.matrixHorizontalSeparator = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.matrixHorizontalSeparator == null) {
						fail = true;
						Log.e("Welnolio", "Error: Matrix separator image \"" + value + "\" not found!");
					}
				}
			}
			else if (attName.equals(imageVerticalSeparatorAttr)) {
				if (this.matrixVerticalSeparator != null) {
					fail = true;
					Log.e("Welnolio", "Error: Matrix separator image already defined!");
				}
				else {
					this.matrixVerticalSeparator = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.matrixVerticalSeparator == null) {
						fail = true;
						Log.e("Welnolio", "Error: Matrix separator image \"" + value + "\" not found!");
					}
				}
			}
			else {
				fail = true;
				Log.e("Welnolio", "Error: Unsupported <Matrix> attribute: \"" + attName + "\"!");
			}
			result = !fail;
			if (!result)
				break;
		}
		// Pinned colors default to the unpinned ones
		if (this.matrixPinnedTextColorBoxed == null && this.matrixNormalTextColorBoxed != null)
			this.matrixPinnedTextColor = this.matrixPinnedTextColorBoxed = this.matrixNormalTextColorBoxed;
		// These defaults run after the loop even when an attribute failed. The chained assignment
		// copies the boxed color into the pinned boxed field and unboxes it into the int, so
		// keyTextLabelColor "#FF112233" with no pinnedKeyTextLabelColor sets both key colors to
		// that value.
		if (this.matrixPinnedKeyTextColorBoxed == null && this.matrixKeyTextColorBoxed != null)
			this.matrixPinnedKeyTextColor = this.matrixPinnedKeyTextColorBoxed = this.matrixKeyTextColorBoxed;
		return result;
	}

	/**
	 * Reads <Sizer> attributes: the left, right and top-row toggle handles, the sizer line image
	 * and four colors. Handle lists take at most the first two '|'-separated names and are not
	 * padded, so a single name gives a one-element list.
	 */
	private boolean parseSizer(Attributes atts) {
		boolean result = true;
		for (int i = 0; i < atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			if (attName == null)
				attName = atts.getQName(i);

			boolean fail = false;
			String value = atts.getValue(i);
			if (attName.equals(handleLeftAttr)) {
				if (this.sizerLeftHandle == null) {
					String[] handles = value.split("\\|");
					String singleHandle;
					Drawable handleDrawable;
					ArrayList<Drawable> leftHandleArray = new ArrayList<Drawable>();
					if (handles.length > 0) {
						singleHandle = handles[0];
						handleDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleHandle);
						if (handleDrawable != null)
							leftHandleArray.add(handleDrawable);
						else {
							fail = true;
							Log.e("Welnolio", "Error: Image \"" + singleHandle + "\" not found!");
						}
					}

					if (!fail)
						if (handles.length > 1) {
							singleHandle = handles[1];
							handleDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleHandle);
							if (handleDrawable != null)
								leftHandleArray.add(handleDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleHandle + "\" not found!");
							}
						}

					if (!fail)
						this.sizerLeftHandle = leftHandleArray;
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Left handle image(s) already defined!");
				}
			}
			else if (attName.equals(handleRightAttr)) {
				if (this.sizerRightHandle == null) {
					String[] handles = value.split("\\|");
					String singleHandle;
					Drawable handleDrawable;
					ArrayList<Drawable> rightHandleArray = new ArrayList<Drawable>();
					if (handles.length > 0) {
						singleHandle = handles[0];
						handleDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleHandle);
						if (handleDrawable != null)
							rightHandleArray.add(handleDrawable);
						else {
							fail = true;
							Log.e("Welnolio", "Error: Image \"" + singleHandle + "\" not found!");
						}
					}

					if (!fail)
						if (handles.length > 1) {
							singleHandle = handles[1];
							handleDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleHandle);
							if (handleDrawable != null)
								rightHandleArray.add(handleDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleHandle + "\" not found!");
							}
						}

					if (!fail)
						this.sizerRightHandle = rightHandleArray;
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Right handle image(s) already defined!");
				}
			}
			else if (attName.equals(pendingColorAttr)) {
				// Without this attribute pendingColor keeps the black default from parseTheme.
				if (this.pendingColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.pendingColor = Color.parseColor(value);
							this.pendingColorBoxed = this.pendingColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Pending size change color already defined!");
				}
			}
			else if (attName.equals(lineAttr)) {
				// The line is a single image, so the whole value, '|' included, is used as one
				// file name.
				if (this.sizerLine == null) {
					this.sizerLine = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + value);
					if (this.sizerLine == null) {
						fail = true;
						Log.e("Welnolio", "Error: Sizer line image \"" + value + "\" not found!");
					}
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Sizer line image(s) already defined!");
				}
			}
			else if (attName.equals(badSizeColorAttr)) {
				// Unset, badSizeColor keeps the red default from parseTheme, while the other sizer
				// colors default to black.
				if (this.badSizeColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.badSizeColor = Color.parseColor(value);
							this.badSizeColorBoxed = this.badSizeColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Bad size color already defined!");
				}
			}
			else if (attName.equals(toggleTopRowHandleAttr)) {
				// The toggle handle list follows the same two-item rule as the left and right
				// handles.
				if (this.toggleTopRowHandle == null) {
					String[] handles = value.split("\\|");
					String singleHandle;
					Drawable handleDrawable;
					ArrayList<Drawable> toggleHandleArray = new ArrayList<Drawable>();
					if (handles.length > 0) {
						singleHandle = handles[0];
						handleDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleHandle);
						if (handleDrawable != null)
							toggleHandleArray.add(handleDrawable);
						else {
							fail = true;
							Log.e("Welnolio", "Error: Image \"" + singleHandle + "\" not found!");
						}
					}

					if (!fail)
						if (handles.length > 1) {
							singleHandle = handles[1];
							handleDrawable = this.loadBitmap(this.themeDir + "/" + this.densityDir + "/" + singleHandle);
							if (handleDrawable != null)
								toggleHandleArray.add(handleDrawable);
							else {
								fail = true;
								Log.e("Welnolio", "Error: Image \"" + singleHandle + "\" not found!");
							}
						}

					if (!fail)
						this.toggleTopRowHandle = toggleHandleArray;
				}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Toggle top row handle image(s) already defined!");
				}
			}
			else if (attName.equals(toggleTextLabelColorAttr)) {
				if (this.toggleTextLabelColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.toggleTextLabelColor = Color.parseColor(value);
							this.toggleTextLabelColorBoxed = this.toggleTextLabelColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Toggle top row label color already defined!");
				}
			}
			else if (attName.equals(togglingTopRowColorAttr)) {
				if (this.togglingTopRowColorBoxed == null)
					if (value.matches(colorPattern)) {
						try {
							this.togglingTopRowColor = Color.parseColor(value);
							this.togglingTopRowColorBoxed = this.togglingTopRowColor;
						}
						catch (IllegalArgumentException x) {
							fail = true;
							Log.e("Welnolio", "Error: No color created!");
						}
					}
					else {
						fail = true;
						Log.e("Welnolio", "Error: Unsupported value: \"" + value + "\"!");
					}
				else {
					fail = true;
					Log.e("Welnolio", "Error: Toggle top row color already defined!");
				}
			}
			else {
				fail = true;
				Log.e("Welnolio", "Error: Unsupported <Sizer> attribute: \"" + attName + "\"!");
			}
			result = !fail;
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Starts a theme: resets the parsed fields below to null or their default colors and clears
	 * every boxed marker, so values from an earlier theme in this instance are dropped. Nulling
	 * the key maps also lets the next <Keyboard> pass its duplicate check.
	 */
	private boolean parseTheme(Attributes atts) {
		this.description = null;
		this.keyboardBackground = null;
		this.keyboardTiled = false;
		
		this.sizerLeftHandle = null;
		this.sizerRightHandle = null;
		// When a theme leaves a color out, it stays black, except badSizeColor, which is red.
		this.pendingColor = Color.BLACK;
		this.pendingColorBoxed = null;
		this.sizerLine = null;
		this.badSizeColor = Color.RED;
		this.badSizeColorBoxed = null;

		this.toggleTopRowHandle = null;
		this.toggleTextLabelColor = Color.BLACK;
		this.toggleTextLabelColorBoxed = null;
		this.togglingTopRowColor = Color.BLACK;
		this.togglingTopRowColorBoxed = null;

		this.keyLabelColors = null;
		this.keyLabelHeights = null;
		this.keyLabelImages = null;
		this.keyImageStretch = null;
		this.keyBackgrounds = null;

		this.hintsTextLabelColor = Color.BLACK;
		this.hintsTextLabelColorBoxed = null;
		this.hintUpperBackground = null;
		this.hintLowerBackground = null;
		
		this.barBackground = null;
		this.normalTextColor = Color.BLACK;
		this.normalTextColorBoxed = null;
		this.mostProbableTextColor = Color.BLACK;
		this.mostProbableTextColorBoxed = null;
		this.selectedTextColor = Color.BLACK;
		this.selectedTextColorBoxed = null;
		this.barItemBackground = null;
		this.barSeparatorImage = null;

		this.matrixBackgroundNormal = null;
		this.matrixBackgroundPinned = null;
		this.matrixNormalTextColor = Color.BLACK;
		this.matrixNormalTextColorBoxed = null;
		this.matrixPinnedTextColor = Color.BLACK;
		this.matrixPinnedTextColorBoxed = null;
		this.matrixKeyTextColor = Color.BLACK;
		this.matrixKeyTextColorBoxed = null;
		this.matrixPinnedKeyTextColor = Color.BLACK;
		this.matrixPinnedKeyTextColorBoxed = null;
		this.matrixSelectedTextColor = Color.BLACK;
		this.matrixSelectedTextColorBoxed = null;
		this.matrixBackgroundSelected = null;
		this.matrixHorizontalSeparator = null;
		this.matrixVerticalSeparator = null;
		
		boolean result = true;

		// description may appear once, xmlns:welnolio is accepted without effect, and any other
		// attribute stops the loop.
		for (int i = 0; i < atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			if (attName == null)
				attName = atts.getQName(i);

			boolean fail = false;
			String value = atts.getValue(i);
			if (attName.equals(descriptionAttr)) {
				if (this.description == null)
					this.description = value;
				else {
					fail = true;
					Log.e("Welnolio", "Error: description already defined!");
				}
			}
			else if (!attName.equals(xmlnsWelnolioAttr)) {
				fail = true;
				Log.e("Welnolio", "Error: Unsupported <Theme> attribute: \"" + attName + "\"!");
			}
			
			result = !fail;
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Decodes the image from disk or assets and returns a NinePatchDrawable only when the bitmap
	 * carries nine-patch data; a plain image, a missing file or a decode failure gives null.
	 */
	private Drawable loadNinePatch(String path) {
		Drawable result = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bitmap is marked with the density of the chosen folder, so drawables built with the
		// context's resources scale it to the display density.
		options.inDensity = this.density;

		Bitmap bmp = null;
		if (!assetsMode) {
			File file = new File(path);
			if (file.exists())
				bmp = BitmapFactory.decodeFile(path, options);
			// Once a file can't be read from disk, all further images come from the assets
			if (bmp == null)
				assetsMode = true;
		}
		if (assetsMode) {
			// Turns the absolute path into an asset path by cutting off the files directory and
			// its separator: with files dir "/d/files", "/d/files/themes/a/hdpi/k.png" becomes
			// "themes/a/hdpi/k.png". The theme path must therefore lie under getFilesDir().
			String assetPath = path.substring((this.context.getFilesDir().getAbsolutePath() + File.separator).length());
			AssetManager assets = this.context.getAssets();
			// An asset that can't be opened is swallowed, leaving bmp null so the method returns
			// null and the caller logs the image as not found; try-with-resources closes the
			// stream.
			try (InputStream ins = assets.open(assetPath, AssetManager.ACCESS_BUFFER)) {
				bmp = BitmapFactory.decodeStream(ins, null, options);
			} catch (IOException i) {}
		}
		if (bmp != null) {
			byte[] ninePatchChunk = bmp.getNinePatchChunk();
			// A bitmap without nine-patch data fails this check, so result stays null.
			if (NinePatch.isNinePatchChunk(ninePatchChunk))
				result = new NinePatchDrawable(this.context.getResources(), bmp, ninePatchChunk, new Rect(), null);
		}
		return result;
	}

	/**
	 * Uses the same decode path as loadNinePatch, but falls back to a BitmapDrawable when there is
	 * no nine-patch data, so any decodable image succeeds; key backgrounds load through it.
	 */
	private Drawable loadBitmapDrawable(String path) {
		Drawable result = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = this.density;

		Bitmap bmp = null;
		if (!assetsMode) {
			File file = new File(path);
			if (file.exists())
				bmp = BitmapFactory.decodeFile(path, options);
			if (bmp == null)
				assetsMode = true;
		}
		if (assetsMode) {
			String assetPath = path.substring((this.context.getFilesDir().getAbsolutePath() + File.separator).length());
			AssetManager assets = this.context.getAssets();
			try (InputStream ins = assets.open(assetPath, AssetManager.ACCESS_BUFFER)) {
				bmp = BitmapFactory.decodeStream(ins, null, options);
			} catch (IOException i) {}
		}
		if (bmp != null) {
			byte[] ninePatchChunk = bmp.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(ninePatchChunk))
				result = new NinePatchDrawable(this.context.getResources(), bmp, ninePatchChunk, new Rect(), null);
			else {
				result = new BitmapDrawable(this.context.getResources(), bmp);
				// Bounds are set to the intrinsic size so the drawable has a usable size without a
				// later setBounds; a 48×48 image at matching density gets Rect(0, 0, 48, 48).
				result.setBounds(new Rect(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight()));
			}
		}
		return result;
	}

	/**
	 * Same body as loadNinePatch: only images with nine-patch data succeed. The three matrix
	 * backgrounds load through it.
	 */
	private Drawable loadNinePatchOnly(String path) {
		Drawable result = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = this.density;

		Bitmap bmp = null;
		if (!assetsMode) {
			File file = new File(path);
			if (file.exists())
				bmp = BitmapFactory.decodeFile(path, options);
			if (bmp == null)
				assetsMode = true;
		}
		if (assetsMode) {
			String assetPath = path.substring((this.context.getFilesDir().getAbsolutePath() + File.separator).length());
			AssetManager assets = this.context.getAssets();
			try (InputStream ins = assets.open(assetPath, AssetManager.ACCESS_BUFFER)) {
				bmp = BitmapFactory.decodeStream(ins, null, options);
			} catch (IOException i) {}
		}
		if (bmp != null) {
			byte[] ninePatchChunk = bmp.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(ninePatchChunk))
				result = new NinePatchDrawable(this.context.getResources(), bmp, ninePatchChunk, new Rect(), null);
		}
		return result;
	}

	/**
	 * Decodes through the same disk-then-assets path but ignores any nine-patch data and wraps
	 * each decoded bitmap in a BitmapDrawable bounded to its intrinsic size.
	 */
	private Drawable loadBitmap(String path) {
		Drawable result = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = this.density;

		Bitmap bmp = null;
		if (!assetsMode) {
			File file = new File(path);
			if (file.exists())
				bmp = BitmapFactory.decodeFile(path, options);
			if (bmp == null)
				assetsMode = true;
		}
		if (assetsMode) {
			String assetPath = path.substring((this.context.getFilesDir().getAbsolutePath() + File.separator).length());
			AssetManager assets = this.context.getAssets();
			try (InputStream ins = assets.open(assetPath, AssetManager.ACCESS_BUFFER)) {
				bmp = BitmapFactory.decodeStream(ins, null, options);
			} catch (IOException i) {}
		}
		if (bmp != null) {
			result = new BitmapDrawable(this.context.getResources(), bmp);
			result.setBounds(new Rect(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight()));
		}
		return result;
	}

	/**
	 * Looks up the imageStretch flag for an identifier such as
	 * "Theme:Keyboard:Key[space]:imageStretch": split on ':' it gives four segments, the third
	 * must match keyPattern, and its capture "space" is the map key. Any other shape, or a key
	 * without the attribute, gives null; the first segment isn't checked and segments after the
	 * fourth are ignored.
	 */
	public Boolean getImageStretch(String identifier) {
		String[] thePath = identifier.split(":");
		int imax = thePath.length;
		if (imax > 2) {
			if (thePath[1].equals(keyboardTag)) {
				Matcher m = this.keyPattern.matcher(thePath[2]);
				if (m.find()) {
					if (m.groupCount() >= 1) {
						if (imax > 3) {
							if (thePath[3].equals(imageStretchAttr))
								return this.keyImageStretch.get(m.group(1));
						}
					}
				}
			}
		}
		return null;
	}

	public Integer getTextLabelColor(String identifier) {
		return null;
	}

	/**
	 * Same identifier rules as getImageStretch with textLabelColor as the fourth segment; returns
	 * the three-entry color list stored by parseKey, or null.
	 */
	public ArrayList<Integer> getTextLabelColors(String identifier) {
		String[] thePath = identifier.split(":");
		int imax = thePath.length;
		if (imax > 2) {
			if (thePath[1].equals(keyboardTag)) {
				Matcher m = this.keyPattern.matcher(thePath[2]);
				if (m.find()) {
					if (m.groupCount() >= 1) {
						if (imax > 3) {
							if (thePath[3].equals(keyLabelColorAttr))
								return this.keyLabelColors.get(m.group(1));
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// With a parser that isn't namespace-aware the URI is empty and the element name arrives
		// only in qName, so it replaces localName.
		if (uri.equals(""))
			localName = qName;
		if (localName.equals(keyboardTag))
			this.finishKeyboard();
	}

	/**
	 * Three-segment lookups: "Theme:Keyboard:imageBackground" returns the keyboard background and
	 * "Theme:Sizer:line" the sizer line. Segments after the third are ignored, and anything else
	 * gives null.
	 */
	public Drawable getBackgroundImage(String identifier) {
		String[] thePath = identifier.split(":");
		int imax = thePath.length;
		if (imax > 2) {
			if (thePath[1].equals(keyboardTag)) {
				if (thePath[2].equals(imageBackgroundAttr))
					return this.keyboardBackground;
			}
			else if (thePath[1].equals(sizerTag)) {
				if (thePath[2].equals(lineAttr))
					return this.sizerLine;
			}
			
		}
		return null;
	}

	/**
	 * Returns drawable lists: "Theme:Keyboard:Key[enter]:background" or "...:image" gives that
	 * key's list, and "Theme:Sizer:handleLeft", "handleRight" or "toggleTopRowHandle" gives a
	 * sizer list. Any other identifier gives null.
	 */
	public ArrayList<Drawable> getImages(String identifier) {
		ArrayList<Drawable> result = null;
		String[] thePath = identifier.split(":");
		int imax = thePath.length;
		if (imax > 2) {
			if (thePath[1].equals(keyboardTag)) {
				// imageBackground names the single keyboard drawable served by getBackgroundImage,
				// so it is set aside before key matching.
				if (!thePath[2].equals(imageBackgroundAttr)) {
					Matcher m = this.keyPattern.matcher(thePath[2]);
					if (m.find())
						if (m.groupCount() >= 1)
							if (imax > 3) {
								if (thePath[3].equals(backgroundAttr))
									result = this.keyBackgrounds.get(m.group(1));
								else if (thePath[3].equals(imageAttr))
									result = this.keyLabelImages.get(m.group(1));
							}
				}
			}
			else if (thePath[1].equals(sizerTag)) {
				if (thePath[2].equals(handleLeftAttr)) {
					result = this.sizerLeftHandle;
				}
				else if (thePath[2].equals(handleRightAttr)) {
					result = this.sizerRightHandle;
				}
				else if (thePath[2].equals(toggleTopRowHandleAttr)) {
					result = this.toggleTopRowHandle;
				}
			}
		}
		return result;
	}

	/**
	 * True only for identifiers that begin with "Theme:"; the getters don't check this prefix
	 * themselves.
	 */
	public boolean isTheme(String identifier) {
		if (identifier != null)
			return identifier.startsWith(themeTag + ":");
		return false;
	}

	/**
	 * The input method object is passed both as itself and as the Context, so its screen measures
	 * supply the dpi when it has them.
	 */
	public boolean loadTheme(String path, zInputMethod im) {
		return this.parseThemeFile(path, im, im);
	}

	@Override
	public void startDocument() {
		// Clearing the key maps lets parseKeyboard's single-<Keyboard> check pass when this
		// instance parses another file.
		this.keyLabelColors = null;
		this.keyLabelHeights = null;
		this.keyLabelImages = null;
		this.keyBackgrounds = null;
		this.keyImageStretch = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Same URI swap as in endElement, so element names match in both parser modes.
		if (uri.equals(""))
			localName = qName;
		// The result of each parse method is ignored: a rejected attribute is logged and ends that
		// element's attribute loop, while the document goes on with the next element. Unknown
		// elements are logged and skipped.
		if (localName.equals(themeTag))
			parseTheme(attributes);
		else if (localName.equals(keyboardTag))
			parseKeyboard(attributes);
		else if (localName.equals(keyTag))
			parseKey(attributes);
		else if (localName.equals(sizerTag))
			parseSizer(attributes);
		else if (localName.equals(hintsTag))
			parseHints(attributes);
		else if (localName.equals(barTag))
			parseBar(attributes);
		else if (localName.equals(matrixTag))
			parseMatrix(attributes);
		else
			Log.e("Welnolio", "Error: Unknown element <" + localName + ">!");
	}
	
	/**
	 * Parses the theme file with this object as handler and returns true once the XML has been
	 * read through. Attribute errors inside elements only show in the log, while file, parser and
	 * XML syntax errors print a stack trace and return false. im may be null; the dpi then comes
	 * from the default display.
	 */
	public boolean parseThemeFile(String path, zInputMethod im, Context ctx) {
		try {
			XMLReader xmlreader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xmlreader.setContentHandler(this);
			xmlreader.setErrorHandler(this);
	
			FileReader file = new FileReader(path);
			// context must be set before the density lookups and image loads that use it.
			this.context = ctx;
			
			// themeDir is everything before the last '/', e.g. "/x/themes/dark" for
			// "/x/themes/dark/theme.xml"; a path without '/' leaves the previous themeDir.
			int lastSlash = path.lastIndexOf('/');
			if (lastSlash != -1)
				this.themeDir = path.substring(0, lastSlash);
	
			// dpi stays 0 when neither the input method's screen measures nor a WindowManager is
			// available.
			int dpi = 0;
			if ((im != null) && (im.screenMeasures != null))
				dpi = im.screenMeasures.densityDpi;
			else {
				WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
				if (wm != null) {
					DisplayMetrics dm = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(dm);
					dpi = dm.densityDpi;
				}
			}
	
			// densityDir and density must be set before parsing, since every image path and decode
			// option is built from them while elements are handled.
			this.densityDir = zjgScreenMeasures.DensityDirectory(this.context, this.themeDir, dpi);
			this.density = zjgScreenMeasures.DensityForDirectory(this.densityDir);
			// Each parse starts reading images from disk again.
			this.assetsMode = false;
	
			try {
				xmlreader.parse(new InputSource(file));
			} finally {
				// The reader is closed whether or not parsing throws.
				file.close();
			}
	
			// Reached only when parse returns normally; an exception skips this and returns false,
			// so keyPattern keeps whatever value it had before.
			this.keyPattern = Pattern.compile(String.format(Locale.US, keyRefPattern, keyTag));
			return true;
		} catch (SAXException x) {
			x.printStackTrace();
		} catch (ParserConfigurationException x) {
			x.printStackTrace();
		} catch (FileNotFoundException x) {
			x.printStackTrace();
		} catch (IOException x) {
			x.printStackTrace();
		} catch (PatternSyntaxException x) {
			x.printStackTrace();
		}
		return false;
	}

	/**
	 * Same identifier rules as getTextLabelColors with textLabelHeight as the fourth segment;
	 * returns the three stored height strings, such as ["12dip", "10dip", "12dip"], or null.
	 */
	public ArrayList<String> getTextLabelHeights(String identifier) {
		String[] thePath = identifier.split(":");
		int imax = thePath.length;
		if (imax > 2) {
			if (thePath[1].equals(keyboardTag)) {
				Matcher m = this.keyPattern.matcher(thePath[2]);
				if (m.find()) {
					if (m.groupCount() >= 1) {
						if (imax > 3) {
							if (thePath[3].equals(textLabelHeightAttr))
								return this.keyLabelHeights.get(m.group(1));
						}
					}
				}
			}
		}
		return null;
	}
}
