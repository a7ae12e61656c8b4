/*
 * Shared declarations of the stand-in native engine (see engine.c for what it is).
 */
#ifndef ZENGINE_H
#define ZENGINE_H

#include <jni.h>
#include <stddef.h>

#define JNI_NAME(cls, method) Java_com_welnolio_im_android_touch_##cls##_##method
#define PKG "com/welnolio/im/android/touch/"

/* Java objects whose Initialize stored a global reference to themselves. */
enum {
    OBJ_VIRTUAL_KEYBOARD, OBJ_PREVIOUS_INPUT, OBJ_PERSISTENT_STORAGE, OBJ_STATISTICS,
    OBJ_SCREEN_MEASURES, OBJ_SETTINGS, OBJ_MISCELLANEOUS, OBJ_TOUCH_INPUT,
    OBJ_RESILIENT_DATABASE, OBJ_MEMORY, OBJ_TIME, OBJ_COUNT
};

/* Flags recorded by the zjgMiscellaneous events (bits of Engine.flags). */
enum { FL_UI_SHOWN = 1 << 0 };

/* zjgVirtualKeyboard's virtual key codes (Key.m_nVirtualKeyCode) and its Key class. */
enum { KEY_NONE = 0, KEY_CHARACTER = 1, KEY_SHIFT = 2, KEY_5 = 5, KEY_ENTER = 10, KEY_SYMBOLS = 22 };
#define KEY_CLASS "L" PKG "zjgVirtualKeyboard$Key;"

/* A character that belongs to a word: a letter (Latin, or any from U+00C0 to U+1FFF) or an apostrophe. */
static inline int is_word_char(jint c)
{
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'' || (c >= 0xC0 && c < 0x2000);
}

/* A static database in the .zdb text format. */
typedef struct {
    char *locale, *display, *ordinal, *desired_kind, *required_kind;
    char **words;               /* most frequent first */
    size_t count, capacity;
} Zdb;

/* Low-level statistics counters, handed to zjgStatistics.GetCurrentLowLevelValues under the keys
 * that LanguageStatsProvider sums (statistics.c). */
#define STAT_PLACES 8
typedef struct {
    long characters_written;        /* b: characters that reached the editor, chosen words included */
    long keys_tapped;               /* d: taps on the keys (a chosen word counts in f, h or i) */
    long words_typed;               /* e: words typed letter by letter to their end */
    long first_character_words;     /* f: words chosen in the bar before their first letter */
    long bar_words[STAT_PLACES];    /* h: completions chosen in the bar, by place (last: that or later) */
    long matrix_words[STAT_PLACES]; /* i: completions chosen in the matrix, by row */
    int in_word;                    /* letters typed since the last word ended */
} Stats;

/* Suggestion windows by kind; a window's slot index is kind * W_SLOTS + its place in the kind. */
enum { W_STATIONARY, W_PREDICTION, W_FIRST_CHARACTER, W_HINT, W_MATRIX, W_KINDS };
#define W_SLOTS 32

typedef struct {
    jobject window;             /* global ref, NULL when the slot has no window */
    char *text;                 /* the word the window offers, as it is written */
    int index;                  /* Java index of the word's next character (hints) */
    int rect[4];                /* left, top, right, bottom in key coordinates */
} Slot;

typedef struct {
    jobject input_method;       /* global ref to the zInputMethod */
    jobject obj[OBJ_COUNT];     /* global refs, see OBJ_* */
    unsigned flags;

    char *dynamic_path, *static_path;
    char *current_name;         /* name given to UseStaticDatabase, NULL when none */
    Zdb current;

    int touch_active, touch_x, touch_y; /* touch_x/y: where the touch went down or last moved */

    Stats stats;                /* zjgStatistics's low-level counters, see statistics.c */

    Slot slots[W_KINDS][W_SLOTS];
    int prefix_length;          /* Java length of the word before the cursor */
    int pressed;                /* slot index of the bar window under the finger, -1 none */
    int matrix_hot;             /* slot index of the matrix window under the finger, -1 none */
    jobject timer;              /* global ref to the hold zjgTimer */
} Engine;

/* engine.c */
Engine *engine_from(jlong handle);
int check_exception(JNIEnv *env);                 /* 1 when one was pending (it is printed and cleared) */
char *string_to_utf8(JNIEnv *env, jstring s);     /* malloc'ed standard UTF-8, NULL for null */
char *utf16_to_utf8(const jchar *u, jsize n);     /* the same for n UTF-16 units, NULL when out of memory */
jstring utf8_to_string(JNIEnv *env, const char *s); /* NULL for NULL */
jobject make_locale(JNIEnv *env, const char *name); /* "en_US" -> java.util.Locale */
char *copy_string(const char *s);                 /* malloc'ed copy, NULL when out of memory */
char *join_path(const char *a, const char *b);    /* malloc'ed "a/b", NULL when out of memory */
/* Calls a Java method by name; the result is zero/NULL when the method or the call fails (the
 * exception is printed and cleared). The return type is taken from the signature; for a void
 * method the result's z is JNI_TRUE when the call went through. */
jvalue call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
/* A new object made with the constructor of that signature, NULL on failure. */
jobject new_object(JNIEnv *env, const char *class_name, const char *sig, ...);
/* Keeps a global reference to a Java object in Engine.obj[index] (Initialize), false when it
 * cannot; drop_object deletes it (Terminate). */
jboolean keep_object(JNIEnv *env, jlong handle, int index, jobject self);
void drop_object(JNIEnv *env, jlong handle, int index);

/* suggest.c */
void suggest_refresh(JNIEnv *env, Engine *e);     /* recomputes and shows the completions */
void suggest_drop_all(JNIEnv *env, Engine *e);    /* hides and destroys every window */
int suggest_touch(JNIEnv *env, Engine *e, int phase, int x, int y); /* 1 when the touch was taken */
void suggest_cancel(JNIEnv *env, Engine *e);      /* a touch taken back: nothing is chosen */

/* touch.c */
jobject key_at(JNIEnv *env, jobject vk, jint x, jint y); /* zjgVirtualKeyboard.IsInsideKey, NULL for none */
void auto_shift(JNIEnv *env, Engine *e, int key, jint raw); /* shift where a sentence starts, after that key */

/* database.c */
int zdb_load(const char *file, Zdb *db, int with_words); /* 1 on success */
char *database_file(Engine *e, const char *name); /* the file a database name stands for (malloc'ed), or NULL */
void zdb_free(Zdb *db);
void zdb_remove_word(Zdb *db, const char *word); /* any case, as completions match it */
void database_release(Engine *e);

/* statistics.c */
void stats_key_tapped(Engine *e, int virtual_key, jint code);  /* a key sent to the editor */
void stats_word_chosen(Engine *e, int kind, int place, int added); /* a window's word chosen */
/* database_upgrade.c */
/* Makes or checks the learned databases of the current static database, loaded as name from file. */
void learned_check(JNIEnv *env, Engine *e, const char *name, const char *file);
void upgrade_reset(void); /* a new engine: no upgrade is cancelled */
void upgrade_wait(void);  /* returns when no upgrade step is under way */

#endif
