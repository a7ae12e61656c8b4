/*
 * STAND-IN for the keyboard's native engine: zjgStatistics's low-level counters. See engine.c.
 *
 * The engine counts what was typed (touch.c: each key sent; suggest.c: each word chosen from a
 * window). GetCurrentLowLevelValues puts the counts into the JSONObject that zjgStatistics hands
 * over, under the keys that LanguageStatsProvider sums for the statistics screen:
 *   b    characters written: what reached the editor from keys and chosen words (net of the
 *        letters a chosen word replaced)
 *   d    taps on the keys
 *   e    words typed letter by letter to their end (a character that is no letter, or Enter)
 *   f    first-character words chosen in the bar (before the word's first letter)
 *   h[]  completions chosen in the bar, by place (0 the first; the last bucket: that place or later)
 *   i[]  completions chosen in the matrix, by row (as h)
 * So the screen's keys tapped (d + f + g + h + i) count a chosen word as one tap, its gain is b over
 * them, and its words are f + g (first-character words), h + i + j (completions), k and e (typed).
 * Kinds of choice this stand-in does not offer (g, j, k) are left out, and so are the optional
 * context "a" and theme name "K0", which zjgStatistics fills itself. ResetCurrentLowLevelValues
 * sets every count to zero.
 */
#include "engine.h"

#include <string.h>

void stats_key_tapped(Engine *e, int virtual_key, jint code)
{
    Stats *s = &e->stats;
    int letter = virtual_key == KEY_CHARACTER && is_word_char(code);
    s->keys_tapped++;
    if (virtual_key == KEY_CHARACTER)
        s->characters_written++;
    if (letter)
        s->in_word = 1;
    else if ((virtual_key == KEY_CHARACTER || virtual_key == KEY_ENTER) && s->in_word) {
        s->words_typed++;
        s->in_word = 0;
    }
}

void stats_word_chosen(Engine *e, int kind, int place, int added)
{
    Stats *s = &e->stats;
    s->characters_written += added;
    s->in_word = 0;
    if (kind == W_PREDICTION)
        place++;            /* the bar's first place holds the stationary completion */
    if (place >= STAT_PLACES)
        place = STAT_PLACES - 1;
    if (kind == W_FIRST_CHARACTER)
        s->first_character_words++;
    else if (kind == W_STATIONARY || kind == W_PREDICTION)
        s->bar_words[place]++;
    else if (kind == W_MATRIX)
        s->matrix_words[place]++;
}

/* json.put(key, value) with value a long, or a JSONArray of the counts when counts != NULL. */
static void put(JNIEnv *env, jobject json, const char *name, long value, const long *counts)
{
    jclass json_class = (*env)->GetObjectClass(env, json);
    jstring key = (*env)->NewStringUTF(env, name);
    if (counts == NULL) {
        jmethodID put_long = (*env)->GetMethodID(env, json_class, "put", "(Ljava/lang/String;J)Lorg/json/JSONObject;");
        if (put_long != NULL)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, json, put_long, key, (jlong)value));
    } else {
        jclass array_class = (*env)->FindClass(env, "org/json/JSONArray");
        jmethodID ctor = array_class != NULL ? (*env)->GetMethodID(env, array_class, "<init>", "()V") : NULL;
        jmethodID add = ctor != NULL ? (*env)->GetMethodID(env, array_class, "put", "(J)Lorg/json/JSONArray;") : NULL;
        jmethodID put_object = add != NULL ? (*env)->GetMethodID(env, json_class, "put",
                                                                  "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;") : NULL;
        jobject array = put_object != NULL ? (*env)->NewObject(env, array_class, ctor) : NULL;
        for (int i = 0; array != NULL && i < STAT_PLACES; i++)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, array, add, (jlong)counts[i]));
        if (array != NULL)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, json, put_object, key, array));
        (*env)->DeleteLocalRef(env, array);
        (*env)->DeleteLocalRef(env, array_class);
    }
    check_exception(env);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, json_class);
}

JNIEXPORT jboolean JNICALL JNI_NAME(zjgStatistics, GetCurrentLowLevelValues)(JNIEnv *env, jobject self, jlong handle,
                                                                             jobject json)
{
    (void)self;
    Engine *e = engine_from(handle);
    if (e == NULL || json == NULL)
        return JNI_FALSE;
    Stats *s = &e->stats;
    put(env, json, "b", s->characters_written, NULL);
    put(env, json, "d", s->keys_tapped, NULL);
    put(env, json, "e", s->words_typed, NULL);
    put(env, json, "f", s->first_character_words, NULL);
    put(env, json, "h", 0, s->bar_words);
    put(env, json, "i", 0, s->matrix_words);
    return JNI_TRUE;
}

/* The counts start again from zero; a word being typed goes on. */
JNIEXPORT void JNICALL JNI_NAME(zjgStatistics, ResetCurrentLowLevelValues)(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self;
    Engine *e = engine_from(handle);
    if (e != NULL) {
        int in_word = e->stats.in_word;
        memset(&e->stats, 0, sizeof e->stats);
        e->stats.in_word = in_word;
    }
}
