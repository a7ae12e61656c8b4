/*
 * Provides locale-aware case, collation and URL helpers, and converts Korean text between
 * precomposed Hangul syllables and jamo sequences using Unicode's arithmetic syllable layout plus
 * static lookup maps for compatibility letters, compound vowels and final consonants. Initialize
 * must run first: it fills those maps through initializeHangulJamos, compiles the emoji patterns
 * that IndexLastFullMultiCharacterSequence needs, and then initializes the native side.
 * Decomposition writes each final consonant as its leading jamo, and composition turns a leading
 * jamo back into a final consonant when no vowel follows it, so 간 decomposes to 가ᄂ and composes
 * back to 간.
 */
package com.welnolio.im.android.touch;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class zjgNativeString {
    /**
     * Unicode's Hangul syllable layout: a syllable's code point is HANGUL_BASE + (leading * 21 +
     * vowel) * 28 + trailing, with 19 leading, 21 vowel and 28 trailing slots, giving 19 * 21 * 28
     * = 11172 syllables. TRAILING_BASE sits one below the first final consonant, so trailing
     * offset 0 means the syllable has no final consonant.
     */
    private static final int HANGUL_BASE		        = 0xac00;
    private static final int LEADING_BASE		        = 0x1100;
    private static final int VOWEL_BASE			        = 0x1161;
    private static final int TRAILING_BASE				= 0x11a7;
    private static final int HANGUL_SYLLABLE_COUNT	    = 11172;
    private static final int LEADING_COUNT				= 19;
    private static final int VOWEL_COUNT				= 21;
    private static final int TRAILING_COUNT				= 28;
    /**
     * 21 * 28 = 588 code points lie between syllables with consecutive leading consonants, so a
     * syllable offset divided by 588 gives its leading index.
     */
    private static final int VOWEL_TRAILING_COUNT		= VOWEL_COUNT * TRAILING_COUNT;


    private static HashMap<String, String> compatToJamoMap = new HashMap<String, String>(97); // Hangul Compatibility Jamo to Hangul Jamo map
    private static HashMap<String, String> jamoToCompatMap = new HashMap<String, String>(97); // Hangul Jamo to Hangul Compatibility Jamo map
    /**
     * Split maps turn a compound vowel or a final consonant into the jamo it is built from,
     * writing final consonants as leading jamo; each join map holds the same pairs reversed and is
     * used when composing. All six maps stay empty until initializeHangulJamos fills them, and
     * until then compatibility letters pass through every conversion unchanged.
     */
    private static HashMap<String, String> compoundVowelSplitMap = new HashMap<String, String>(13);
    private static HashMap<String, String> compoundVowelJoinMap = new HashMap<String, String>(13);
    private static HashMap<String, String> finalConsonantSplitMap = new HashMap<String, String>(37);
    private static HashMap<String, String> finalConsonantJoinMap = new HashMap<String, String>(37);

    /**
     * Compiled by Initialize and null before that; if they are still null, the first matcher call
     * in IndexLastFullMultiCharacterSequence throws inside its catch, and the full code point
     * count comes back.
     */
    static private Pattern emojiPattern;
    static private Pattern emojiModifierPattern;
    static private Pattern zwjPattern;
    static private Pattern regionalIndicatorPattern;

    /**
     * Counts UTF-16 code units, so a code point outside the Basic Multilingual Plane, such as most
     * emoji, counts as 2; IndexLastFullMultiCharacterSequence returns code point counts instead.
     */
    static public int LengthInCharacters(String s) {
        return s.length();
    }

    /**
     * Uses the given locale's rules, so in Turkish a dotless-free 'i' upper-cases to the dotted
     * capital rather than 'I'.
     */
    static public String UpperCase(String s, Locale l) {
        return s.toUpperCase(l);
    }

    static public String LowerCase(String s, Locale l) {
        return s.toLowerCase(l);
    }

    /**
     * Tertiary strength makes case and accent differences count; true when the first string
     * sorts before the second or equal to it.
     */
    static public boolean IsLessOrEqual(String pchFirst, String pchSecond, Locale locale) {
        Collator collator = Collator.getInstance(locale);
        // the following value indicates that tertiary differences are considered significant
        collator.setStrength(Collator.TERTIARY);
        // Equal strings, and strings the collator ranks equal at this strength, also give true.
        return (collator.compare(pchFirst, pchSecond) <= 0);
    }

    /**
     * Uses form encoding, so a space becomes '+' and '&' becomes %26: "a b&c" gives "a+b%26c". Any
     * exception is swallowed and yields an empty string, so an empty result can mean an empty
     * input or a failure.
     */
    static public String URLEncode(String s) {
        String sReturn = "";
        try {
            sReturn = URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
        }
        return sReturn;
    }

    /**
     * Reverses URLEncode: '+' becomes a space and %XX escapes are read as UTF-8 bytes. A malformed
     * escape such as "%zz" makes decode throw IllegalArgumentException, which is swallowed, so the
     * result is empty.
     */
    static public String URLDecode(String s) {
        String sReturn = "";
        try {
            sReturn = URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
        }
        return sReturn;
    }

    /**
     * Each char takes its uppercase form when it already equals its lowercase form, and its
     * lowercase form otherwise, so "aB1" becomes "Ab1", with the digit unchanged either way. The
     * original and both cased copies are read at the same index, which requires that casing does
     * not change the string's length.
     */
    static public String SwapCase(String s, Locale language) {
        StringBuilder sReturn = new StringBuilder();
        String sLowerCase = s.toLowerCase(language);
        String sUpperCase = s.toUpperCase(language);

        for (int n = 0; n < s.length(); n++)
            sReturn.append((s.charAt(n) == sLowerCase.charAt(n)) ? sUpperCase.charAt(n) : sLowerCase.charAt(n));

        return sReturn.toString();
    }

    // multi-byte language composition
    static protected String stringAsUICharacters(String s) {
        // Replaces each Hangul jamo char with its compatibility letter from jamoToCompatMap and
        // copies every other char, so 하ᄂ becomes ㅎㅏㄴ. Final-consonant jamo are not keys except ᆩ,
        // so the others pass through unchanged.
        StringBuilder sReturn = new StringBuilder();
        int j = 0;
        String cTemp;
        for (int i = 0; i < s.length(); i = j) {
            j = i + 1;
            cTemp = s.substring(i, j);
            if (jamoToCompatMap.containsKey(cTemp)) {
                cTemp = jamoToCompatMap.get(cTemp);
            }
            sReturn.append(cTemp);
        }
        return sReturn.toString();
    }

    /**
     * Scans left to right, accepting both compatibility letters and Hangul jamo, and greedily
     * builds one syllable from a leading consonant, a vowel (two vowels if compoundVowelJoinMap
     * joins them) and an optional final consonant (two if finalConsonantJoinMap joins them). A
     * char that cannot start a syllable is copied from the input as is, so a lone ㄱ stays a
     * compatibility letter, and an empty string returns empty. Example: ㅎㅏㄴ gives leading 18,
     * vowel 0 and trailing 4 (ᆫ), so (18*21+0)*28+4+0xAC00 = 0xD55C, which is 한.
     */
    static public String ComposeAggregatedCharacters(String arg) {
        StringBuilder sReturn = new StringBuilder();
        int nextIndex;

        for (int index = 0; index < arg.length(); index = nextIndex) {
            nextIndex = index + 1;

            // Replace Hangul Compatibility Jamos with Hangul Jamos.
            String currentChar = arg.substring(index, nextIndex);
            if (compatToJamoMap.containsKey(currentChar)) {
                currentChar = compatToJamoMap.get(currentChar);
            }

            // Check if this is a Leading Hangul Jamo that is followed by another character.
            int leadingOffset = currentChar.charAt(0) - LEADING_BASE;
            // Requiring index < length - 1 guarantees a following char to test as the vowel; a
            // leading consonant in the last position is copied through on its own.
            if (leadingOffset >= 0 && leadingOffset < LEADING_COUNT && index < arg.length() - 1) {
                int position = index + 2;
                String vowelChar = arg.substring(nextIndex, position);
                if (compatToJamoMap.containsKey(vowelChar)) {
                    vowelChar = compatToJamoMap.get(vowelChar);
                }
                char vowel = vowelChar.charAt(0);
                int vowelOffset = vowel - VOWEL_BASE;

                // When the char after the leading consonant is not a vowel jamo, nothing is
                // composed and the consonant alone is copied below.
                if (vowelOffset >= 0 && vowelOffset < VOWEL_COUNT) {
                    // Vowel Hangul Jamo found, try to join it with the next one
                    // into a compound Vowel Hangul Jamo.
                    if (index < arg.length() - 2) {
                        // Two vowels fuse only when compoundVowelJoinMap has the pair. For ㄱㅗㅏ,
                        // the vowel becomes ᅪ at offset 9 and the result is (0*21+9)*28+0xAC00 =
                        // 0xACFC, which is 과; position then moves past both vowels.
                        int afterVowel = index + 3;
                        String secondVowel = arg.substring(position, afterVowel);
                        if (compatToJamoMap.containsKey(secondVowel)) {
                            secondVowel = compatToJamoMap.get(secondVowel);
                        }
                        String vowelPair = vowel + secondVowel;
                        if (compoundVowelJoinMap.containsKey(vowelPair)) {
                            vowelOffset = compoundVowelJoinMap.get(vowelPair).charAt(0) - VOWEL_BASE;
                            position = afterVowel;
                        }
                    }

                    int trailingOffset;
                    // Determine whether there is a Trailing Hangul Jamo left.
                    if (position < arg.length()) {
                        // lastTrailing is the index of the last char taken into the final
                        // consonant: position + 1 while a second consonant is being tried, or
                        // position when only one char remains.
                        int lastTrailing = position + 1;
                        String trailingChar = arg.substring(position, lastTrailing);
                        if (compatToJamoMap.containsKey(trailingChar)) {
                            trailingChar = compatToJamoMap.get(trailingChar);
                        }
                        StringBuilder trailing = new StringBuilder();
                        trailing.append(trailingChar.charAt(0));
                        if (position < arg.length() - 1) {
                            String secondTrailing = arg.substring(lastTrailing, position + 2);
                            if (compatToJamoMap.containsKey(secondTrailing)) {
                                secondTrailing = compatToJamoMap.get(secondTrailing);
                            }
                            trailing.append(secondTrailing);
                        } else {
                            lastTrailing = position;
                        }

                        // Try to compose a compound Trailing Hangul Jamo.
                        String trailingJamo = trailing.toString();
                        // A pair that finalConsonantJoinMap cannot join is cut back to its first
                        // char, which is then mapped alone. A single char that is not a key keeps
                        // its own value, and the offset range test below rejects it.
                        if (!finalConsonantJoinMap.containsKey(trailingJamo)) {
                            if (trailingJamo.length() > 1) {
                                // Character has not been composed, revert back to one character.
                                trailingJamo = trailing.substring(0, 1);
                                lastTrailing--;
                                if (finalConsonantJoinMap.containsKey(trailingJamo)) {
                                    trailingJamo = finalConsonantJoinMap.get(trailingJamo);
                                }
                            }
                        } else {
                            trailingJamo = finalConsonantJoinMap.get(trailingJamo);
                        }

                        if (trailingJamo.length() == 1) {
                            int afterTrailing = lastTrailing + 1;
                            int trailingEnd;
                            if (afterTrailing < arg.length()) {
                                String following = arg.substring(afterTrailing, lastTrailing + 2);
                                if (compatToJamoMap.containsKey(following)) {
                                    following = compatToJamoMap.get(following);
                                }
                                // When a vowel (ᅡ..ᅵ after mapping) follows the final consonant,
                                // that consonant starts the next syllable. A single consonant is
                                // dropped from this syllable, and a joined pair keeps only its
                                // first consonant. Example ㄷㅏㄹㄱㅏ: ᄅᄀ joins to ᆰ, but ㅏ follows, so
                                // this syllable takes only ᆯ (offset 8) to form 달, position stops
                                // at the ㄱ, and the next pass builds 가.
                                if (following.matches("[\u1161-\u1175]")) {
                                    // A vowel follows, so the last consonant starts the next character.
                                    trailingEnd = lastTrailing - 1;
                                    if (lastTrailing == position) {
                                        trailingOffset = 0;
                                    } else {
                                        String firstTrailing = trailing.substring(0, 1);
                                        if (finalConsonantJoinMap.containsKey(firstTrailing)) {
                                            firstTrailing = finalConsonantJoinMap.get(firstTrailing);
                                        }
                                        trailingOffset = firstTrailing.charAt(0);
                                    }
                                } else {
                                    trailingEnd = lastTrailing;
                                    trailingOffset = trailingJamo.charAt(0);
                                }
                            } else {
                                trailingEnd = lastTrailing;
                                trailingOffset = trailingJamo.charAt(0);
                            }
                            // Subtracting TRAILING_BASE maps a final consonant to 1..27. Leading
                            // consonants, vowels and other chars that reach here fall outside that
                            // range and are reset to 0; position then stays put, and the char is
                            // left for the next pass.
                            if (trailingOffset != 0) {
                                trailingOffset -= TRAILING_BASE;
                            } else {
                                trailingOffset = 0;
                            }
                            if (trailingOffset > 0 && trailingOffset < TRAILING_COUNT) {
                                position = trailingEnd + 1;
                            } else {
                                trailingOffset = 0;
                            }
                        } else {
                            trailingOffset = 0;
                        }
                    } else {
                        trailingOffset = 0;
                    }

                    // Only in-range offsets reach this point: leading 0..18, vowel 0..20 and
                    // trailing 0..27, so the sum always lands inside the syllable block.
                    sReturn.append((char) ((leadingOffset * VOWEL_COUNT + vowelOffset) * TRAILING_COUNT + trailingOffset + HANGUL_BASE));
                    // Skips every input char that was folded into the syllable just appended.
                    nextIndex = position;
                    continue;
                }
            }

            // Character has not been composed so we simply add the
            // current Jamo to the output.
            sReturn.append(arg.substring(index, nextIndex));
        }

        return sReturn.toString();
    }

    /**
     * Fills the six static maps. put replaces existing keys, so a second call leaves the same
     * contents. The compatibility tables cover the 19 leading consonants and the 14 simple vowels
     * only, so compatibility compound vowels such as ㅘ have no entry and are never composed.
     */
    static protected final void initializeHangulJamos() {
        // Compatibility Jamo to Hangul Jamo map
        compatToJamoMap.put("ㄱ", "ᄀ");
        compatToJamoMap.put("ㄲ", "ᄁ");
        compatToJamoMap.put("ㄴ", "ᄂ");
        compatToJamoMap.put("ㄷ", "ᄃ");
        compatToJamoMap.put("ㄸ", "ᄄ");
        compatToJamoMap.put("ㄹ", "ᄅ");
        compatToJamoMap.put("ㅁ", "ᄆ");
        compatToJamoMap.put("ㅂ", "ᄇ");
        compatToJamoMap.put("ㅃ", "ᄈ");
        compatToJamoMap.put("ㅅ", "ᄉ");
        compatToJamoMap.put("ㅆ", "ᄊ");
        compatToJamoMap.put("ㅇ", "ᄋ");
        compatToJamoMap.put("ㅈ", "ᄌ");
        compatToJamoMap.put("ㅉ", "ᄍ");
        compatToJamoMap.put("ㅊ", "ᄎ");
        compatToJamoMap.put("ㅋ", "ᄏ");
        compatToJamoMap.put("ㅌ", "ᄐ");
        compatToJamoMap.put("ㅍ", "ᄑ");
        compatToJamoMap.put("ㅎ", "ᄒ");
        compatToJamoMap.put("ㅏ", "ᅡ");
        compatToJamoMap.put("ㅐ", "ᅢ");
        compatToJamoMap.put("ㅑ", "ᅣ");
        compatToJamoMap.put("ㅒ", "ᅤ");
        compatToJamoMap.put("ㅓ", "ᅥ");
        compatToJamoMap.put("ㅔ", "ᅦ");
        compatToJamoMap.put("ㅕ", "ᅧ");
        compatToJamoMap.put("ㅖ", "ᅨ");
        compatToJamoMap.put("ㅗ", "ᅩ");
        compatToJamoMap.put("ㅛ", "ᅭ");
        compatToJamoMap.put("ㅜ", "ᅮ");
        compatToJamoMap.put("ㅠ", "ᅲ");
        compatToJamoMap.put("ㅡ", "ᅳ");
        compatToJamoMap.put("ㅣ", "ᅵ");


        // Hangul Jamo to Compatibility Jamo map
        jamoToCompatMap.put("ᄀ", "ㄱ");
        jamoToCompatMap.put("ᄁ", "ㄲ");
        jamoToCompatMap.put("ᆩ", "ㄲ");
        jamoToCompatMap.put("ᄂ", "ㄴ");
        jamoToCompatMap.put("ᄃ", "ㄷ");
        jamoToCompatMap.put("ᄄ", "ㄸ");
        jamoToCompatMap.put("ᄅ", "ㄹ");
        jamoToCompatMap.put("ᄆ", "ㅁ");
        jamoToCompatMap.put("ᄇ", "ㅂ");
        jamoToCompatMap.put("ᄈ", "ㅃ");
        jamoToCompatMap.put("ᄉ", "ㅅ");
        jamoToCompatMap.put("ᄊ", "ㅆ");
        jamoToCompatMap.put("ᄋ", "ㅇ");
        jamoToCompatMap.put("ᄌ", "ㅈ");
        jamoToCompatMap.put("ᄍ", "ㅉ");
        jamoToCompatMap.put("ᄎ", "ㅊ");
        jamoToCompatMap.put("ᄏ", "ㅋ");
        jamoToCompatMap.put("ᄐ", "ㅌ");
        jamoToCompatMap.put("ᄑ", "ㅍ");
        jamoToCompatMap.put("ᄒ", "ㅎ");
        jamoToCompatMap.put("ᅡ", "ㅏ");
        jamoToCompatMap.put("ᅢ", "ㅐ");
        jamoToCompatMap.put("ᅣ", "ㅑ");
        jamoToCompatMap.put("ᅤ", "ㅒ");
        jamoToCompatMap.put("ᅥ", "ㅓ");
        jamoToCompatMap.put("ᅦ", "ㅔ");
        jamoToCompatMap.put("ᅧ", "ㅕ");
        jamoToCompatMap.put("ᅨ", "ㅖ");
        jamoToCompatMap.put("ᅩ", "ㅗ");
        jamoToCompatMap.put("ᅭ", "ㅛ");
        jamoToCompatMap.put("ᅮ", "ㅜ");
        jamoToCompatMap.put("ᅲ", "ㅠ");
        jamoToCompatMap.put("ᅳ", "ㅡ");
        jamoToCompatMap.put("ᅵ", "ㅣ");


        // Compound Vowel Hangul Jamo Split Map
        compoundVowelSplitMap.put("ᅪ", "ᅩᅡ");
        compoundVowelSplitMap.put("ᅫ", "ᅩᅢ");
        compoundVowelSplitMap.put("ᅬ", "ᅩᅵ");
        compoundVowelSplitMap.put("ᅯ", "ᅮᅥ");
        compoundVowelSplitMap.put("ᅰ", "ᅮᅦ");
        compoundVowelSplitMap.put("ᅱ", "ᅮᅵ");
        compoundVowelSplitMap.put("ᅴ", "ᅳᅵ");


        // Compound Vowel Hangul Jamo Join Map
        compoundVowelJoinMap.put("ᅩᅡ", "ᅪ");
        compoundVowelJoinMap.put("ᅩᅢ", "ᅫ");
        compoundVowelJoinMap.put("ᅩᅵ", "ᅬ");
        compoundVowelJoinMap.put("ᅮᅥ", "ᅯ");
        compoundVowelJoinMap.put("ᅮᅦ", "ᅰ");
        compoundVowelJoinMap.put("ᅮᅵ", "ᅱ");
        compoundVowelJoinMap.put("ᅳᅵ", "ᅴ");


        // Final Hangul Jamo Split Map
        finalConsonantSplitMap.put("ᆨ", "ᄀ");
        finalConsonantSplitMap.put("ᆩ", "ᄁ");
        finalConsonantSplitMap.put("ᆪ", "ᄀᄉ");
        finalConsonantSplitMap.put("ᆫ", "ᄂ");
        finalConsonantSplitMap.put("ᆬ", "ᄂᄌ");
        finalConsonantSplitMap.put("ᆭ", "ᄂᄒ");
        finalConsonantSplitMap.put("ᆮ", "ᄃ");
        finalConsonantSplitMap.put("ᆯ", "ᄅ");
        finalConsonantSplitMap.put("ᆰ", "ᄅᄀ");
        finalConsonantSplitMap.put("ᆱ", "ᄅᄆ");
        finalConsonantSplitMap.put("ᆲ", "ᄅᄇ");
        finalConsonantSplitMap.put("ᆳ", "ᄅᄉ");
        finalConsonantSplitMap.put("ᆴ", "ᄅᄐ");
        finalConsonantSplitMap.put("ᆵ", "ᄅᄑ");
        finalConsonantSplitMap.put("ᆶ", "ᄅᄒ");
        finalConsonantSplitMap.put("ᆷ", "ᄆ");
        finalConsonantSplitMap.put("ᆸ", "ᄇ");
        finalConsonantSplitMap.put("ᆹ", "ᄇᄉ");
        finalConsonantSplitMap.put("ᆺ", "ᄉ");
        finalConsonantSplitMap.put("ᆻ", "ᄊ");
        finalConsonantSplitMap.put("ᆼ", "ᄋ");
        finalConsonantSplitMap.put("ᆽ", "ᄌ");
        finalConsonantSplitMap.put("ᆾ", "ᄎ");
        finalConsonantSplitMap.put("ᆿ", "ᄏ");
        finalConsonantSplitMap.put("ᇀ", "ᄐ");
        finalConsonantSplitMap.put("ᇁ", "ᄑ");
        finalConsonantSplitMap.put("ᇂ", "ᄒ");


        // Final Hangul Jamo Join Map
        finalConsonantJoinMap.put("ᄀ", "ᆨ");
        finalConsonantJoinMap.put("ᄁ", "ᆩ");
        finalConsonantJoinMap.put("ᄀᄉ", "ᆪ");
        finalConsonantJoinMap.put("ᄂ", "ᆫ");
        finalConsonantJoinMap.put("ᄂᄌ", "ᆬ");
        finalConsonantJoinMap.put("ᄂᄒ", "ᆭ");
        finalConsonantJoinMap.put("ᄃ", "ᆮ");
        finalConsonantJoinMap.put("ᄅ", "ᆯ");
        finalConsonantJoinMap.put("ᄅᄀ", "ᆰ");
        finalConsonantJoinMap.put("ᄅᄆ", "ᆱ");
        finalConsonantJoinMap.put("ᄅᄇ", "ᆲ");
        finalConsonantJoinMap.put("ᄅᄉ", "ᆳ");
        finalConsonantJoinMap.put("ᄅᄐ", "ᆴ");
        finalConsonantJoinMap.put("ᄅᄑ", "ᆵ");
        finalConsonantJoinMap.put("ᄅᄒ", "ᆶ");
        finalConsonantJoinMap.put("ᄆ", "ᆷ");
        finalConsonantJoinMap.put("ᄇ", "ᆸ");
        finalConsonantJoinMap.put("ᄇᄉ", "ᆹ");
        finalConsonantJoinMap.put("ᄉ", "ᆺ");
        finalConsonantJoinMap.put("ᄊ", "ᆻ");
        finalConsonantJoinMap.put("ᄋ", "ᆼ");
        finalConsonantJoinMap.put("ᄌ", "ᆽ");
        finalConsonantJoinMap.put("ᄎ", "ᆾ");
        finalConsonantJoinMap.put("ᄏ", "ᆿ");
        finalConsonantJoinMap.put("ᄐ", "ᇀ");
        finalConsonantJoinMap.put("ᄑ", "ᇁ");
        finalConsonantJoinMap.put("ᄒ", "ᇂ");
    }

    /**
     * Splits each precomposed syllable arithmetically into leading, vowel and optional trailing
     * jamo, expanding compound vowels and finals through the split maps. Other chars become
     * compatibility letters when ui is true, or jamo when it is false. Example: 한 has offset
     * 10588, giving leading 10588/588 = 18 (ᄒ), vowel (10588 % 588)/28 = 0 (ᅡ) and trailing 10588
     * % 28 = 4 (ᆫ, split to ᄂ), so the result is 하ᄂ, which ui turns into ㅎㅏㄴ.
     */
    static public String DecomposeAggregatedCharacters(String arg, boolean ui) {
        StringBuilder sReturn = new StringBuilder();

        for (int index = 0; index < arg.length(); ++index) {
            String currentChar;

            final int syllableOffset = arg.charAt(index) - HANGUL_BASE;

            // Check if this Hangul character is in the Unicode Hangul Syllable range.
            if (syllableOffset >= 0 && syllableOffset < HANGUL_SYLLABLE_COUNT) {
                // Hangul Syllable detected, split it into Leading Hangul Jamo, Vowel
                // Hangul Jamo and possibly the Trailing Hangul Jamo.
                final int leadingOffset = syllableOffset / VOWEL_TRAILING_COUNT;
                final int vowelOffset = (syllableOffset % VOWEL_TRAILING_COUNT) / TRAILING_COUNT;
                final int trailingOffset = syllableOffset % TRAILING_COUNT;

                // Add the Leading Hangul Jamo scale.
                sReturn.append((char) (leadingOffset + LEADING_BASE));

                // Add the Vowel Hangul Jamo scale, splitting it up if
                // it represents more than one scale value.
                final char vowelJamo = (char) (vowelOffset + VOWEL_BASE);

                if (compoundVowelSplitMap.containsKey(vowelJamo + "")) {
                    sReturn.append(compoundVowelSplitMap.get(vowelJamo + ""));
                } else {
                    sReturn.append(vowelJamo);
                }

                // Add the Trailing Hangul Jamo scale, only if one existed,
                // splitting it up if it represents more than one scale value.
                if (trailingOffset != 0) {
                    final char charValue = (char) (trailingOffset + TRAILING_BASE);

                    // Every final consonant with offset 1..27 is a key of finalConsonantSplitMap
                    // once it is filled, so finals always leave here as leading jamo.
                    if (finalConsonantSplitMap.containsKey(charValue + "")) {
                        sReturn.append(finalConsonantSplitMap.get(charValue + ""));
                    } else {
                        sReturn.append(charValue);
                    }
                }
            }
            // Unicode Hangul Syllables not found.
            else {
                // This might be a Hangul Jamo or Hangul Compatibility Jamo.
                currentChar = arg.substring(index, index + 1);

                // Add the Jamo characters.
                if (ui)
                    sReturn.append(jamoToCompatMap.containsKey(currentChar) ?
                            jamoToCompatMap.get(currentChar) : currentChar);
                else
                    sReturn.append(compatToJamoMap.containsKey(currentChar) ?
                            compatToJamoMap.get(currentChar) : currentChar);
            }
        }
        // In ui mode, a second pass converts the jamo produced from syllables; chars mapped in the
        // loop are already compatibility letters, which are not keys of jamoToCompatMap, so they
        // stay as they are.
        if (ui)
            return stringAsUICharacters(sReturn.toString());
        else
            return sReturn.toString();

    }

    /**
     * (?s) lets the dot match line breaks, so a char from the Hangul Syllables block on any line
     * gives true.
     */
    static public boolean HasAggregatedCharacters(String s) {
        return s.matches("(?s).*[\uac00-\ud7af].*");
    }

    /**
     * Walks backwards over code points to find where the last emoji sequence starts and returns
     * the number of code points before that start. When s does not end in a char matched by
     * emojiPattern, it returns the total code point count, and an empty string gives 0. Example:
     * "x" followed by two regional indicators gives 1, because reading the second indicator stops
     * the scan at the first one.
     */
    static public int IndexLastFullMultiCharacterSequence(String s) {
        int length = s.length();
        int startIndex = length - 1;

        // break scan ends the walk and then takes retVal as the start; break found skips that
        // assignment and keeps startIndex where the flag pair begins.
        found: {
            int retVal;
            scan: {
                int[] points;
                boolean isRegionalIndicator;
                boolean isEmojiModifier;
                boolean isStartOfEmoji;
                boolean isZwj;
                try {
                    // skip low surrogate so that the last code point is read as a whole
                    if (Character.isLowSurrogate(s.charAt(startIndex)))
                        startIndex--;
                    points = new int[1];
                    // retVal holds the start of the sequence accepted so far; length means nothing
                    // has been accepted yet.
                    retVal = length;
                    isRegionalIndicator = false;
                    isEmojiModifier = false;
                    // Stays true until the first non-modifier is accepted; after that, only a ZWJ
                    // lets the sequence extend further left.
                    isStartOfEmoji = true;
                    isZwj = false;
                } catch (Exception e) {
                    // Reached only for an empty string, where charAt(-1) throws, so the result is
                    // 0.
                    retVal = length;
                    break scan;
                }
                try {
                    do {
                        // Get code point at index and check if we would separate this char
                        points[0] = s.codePointAt(startIndex);
                        String glyph = new String(points, 0, 1);

                        // The first char not matched by emojiPattern ends the walk; retVal keeps
                        // the last accepted start.
                        if (!emojiPattern.matcher(glyph).matches())
                            break;

                        if (regionalIndicatorPattern.matcher(glyph).matches()) {
                            // A second regional indicator completes a flag
                            if (isRegionalIndicator)
                                break found;
                            isRegionalIndicator = true;
                        } else if (emojiModifierPattern.matcher(glyph).matches()) {
                            if (zwjPattern.matcher(glyph).matches())
                                isZwj = true;
                            else if (!isZwj && !isStartOfEmoji) // Not a part of emoji, this character begins a new one
                                break;
                            // A modifier at the start of the string has no base character
                            if (startIndex == 0)
                                break;
                            // The modifier stays pending until the base to its left is read; the
                            // loop condition keeps the walk going at index 0 while a modifier is
                            // pending.
                            isEmojiModifier = true;
                        } else if (isEmojiModifier) {
                            // Base character of the modifiers found
                            if (!isStartOfEmoji) {
                                if (!isZwj) // Only a ZWJ sequence may continue here
                                    break;
                                retVal = startIndex;
                                isEmojiModifier = false;
                                isZwj = false;
                            } else {
                                retVal = startIndex;
                                isEmojiModifier = false;
                                isStartOfEmoji = false;
                            }
                        } else {
                            // Non-modifier characters are allowed as long as this is the start of the emoji
                            if (!isStartOfEmoji)
                                break;
                            retVal = startIndex;
                            isStartOfEmoji = false;
                        }

                        if (startIndex > 0) {
                            // Steps back one whole code point, so a surrogate pair is never split.
                            startIndex = s.offsetByCodePoints(startIndex, -1);

                            // Reaching index 0 before any base has been accepted makes the whole
                            // string the sequence.
                            if (startIndex == 0 && isStartOfEmoji)
                                retVal = startIndex;
                        }
                    } while (startIndex > 0 || isEmojiModifier);
                } catch (Exception e) {
                    // If this is a malformed string, do not remove anything more.
                }
            }
            startIndex = retVal;
        }

        // For indexing with correct word length, return number of code points
        return startIndex < length ? s.codePointCount(0, startIndex) : s.codePointCount(0, length);
    }

    /**
     * Must run before the Hangul and emoji helpers. It fills the maps, compiles the patterns, then
     * initializes the native side with the handle from the input method's glue and returns that
     * native result. If inputMethod is null, the Java-side setup is already done when the call
     * throws.
     */
    static public boolean Initialize(zInputMethod inputMethod) {
        initializeHangulJamos();

        // Whether a code point matches here decides whether the backward scan may continue; ZWJ
        // and FE0F are included so that joiners and style switches inside a sequence do not stop
        // it.
        emojiPattern = Pattern.compile("[\\u200D\\uFE0F\\u203C-\\u3299\\x{1F004}-\\x{1F9DD}]");
        /*
            1F3FB-1F3FF Diversity characters
        	FE0F        Style switch character (ex. ❤️ vs. ❤)
        	1F9B0-1F9B3 Hairstyles
         */
        emojiModifierPattern = Pattern.compile("[\\u200D\\uFE0F\\x{1F3FB}-\\x{1F3FF}\\x{1F9B0}-\\x{1F9B3}\\u2640\\u2642]");
        // Join characters that come after a character to combine. Used to denote family emoji.
        zwjPattern = Pattern.compile("[\\u200D]");
        // This is used for emoji flags like the flag of the US or Canada
        regionalIndicatorPattern = Pattern.compile("[\\x{1F1E6}-\\x{1F1FF}]");

        return InitializeNative(inputMethod.glue.handle());
    }

    static protected native boolean InitializeNative(long context);

    static public native void Terminate(long context);

    static public native Locale Language(long context);


    /**
     * ch is unboxed, so null throws NullPointerException; true only for the 21 vowel jamo
     * 0x1161..0x1175, so compatibility vowels such as ㅏ give false.
     */
    public static boolean IsVJamo(Character ch) {
        int value = ch - VOWEL_BASE;
        return (value >= 0) && (value < VOWEL_COUNT);
    }

    /**
     * True only for the 19 leading consonants 0x1100..0x1112; final-consonant jamo and
     * compatibility letters give false.
     */
    public static boolean IsLJamo(Character ch) {
        int value = ch - LEADING_BASE;
        return (value >= 0) && (value < LEADING_COUNT);
    }
}
