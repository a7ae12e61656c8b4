/*
 * STAND-IN for the keyboard's native engine (libzengine.so).
 *
 * The real native engine is not part of this repository. This is a small plain-C99 JNI library
 * that implements the natives the project's Java code declares, so that the input method can run.
 * It computes everything from its input and drives the Java classes through the callbacks they
 * offer:
 *   engine.c   - the native context (NativeContext.Create/Destroy), Initialize/Terminate of the
 *                zjg* classes (zjgTouchInput's and zjgPersistentStorage's, which do more, are in
 *                touch.c and database.c), zjgMiscellaneous events, zjgScreenMeasures (ignored),
 *                zjgPreviousInput.IsAtStartOfSentence, zjgNativeString.Language, and the helpers
 *                the other files share (strings, paths, calls into Java; see engine.h).
 *   touch.c    - zjgTouchInput: a tap is looked up with zjgVirtualKeyboard.IsInsideKey at the
 *                release point and sent with SendKeyEvent (down, up); the symbols key (KEY_SYMBOLS)
 *                is sent as KEY_5, which VK turns into sendVirtualKey(KEY_SYMBOLS); a one-shot shift
 *                ends after a character; shift goes down where a sentence starts (SetKeyDown).
 *   suggest.c  - word completion and the suggestion windows (below).
 *   database.c - zjgPersistentStorage: the static databases in the .zdb format below.
 *   statistics.c - zjgStatistics's low-level counters of what was typed (keys listed there).
 *   database_upgrade.c - the learned databases and their upgrade (zjgResilientDatabase Start/Cancel*).
 *
 * Completion (suggest.c). In a suggestible editor (zjgPreviousInput.Context() 1, 4 or 5) the word
 * before the cursor (GetTextBeforeCursor: the trailing letters and apostrophes) is completed from the
 * current static database: its words that start with it, any case, most frequent first; a capital
 * first letter typed stays capital. This is recomputed after every tap and on OnShowUIParts,
 * OnInvalidateSuggestions, OnMovedUIParts, OnDisplayAreaChanged and OnDatabasesChanged; OnHideUIParts,
 * OnFocusLost and the window classes' Terminate take every window away (Hide, Destroy).
 * Windows are made with their (int slot, zInputMethod) constructors; slot = kind * 32 + place, and
 * Text, ID (= slot), RectangleScreenCoordinates and IndexCurrentCharacter answer per slot. Rectangles
 * are in key coordinates (0,0 = top left of the keys; the suggestions bar lies above, y < 0):
 *   - zjgSettings.ShowSuggestionsBar: the bar (VK.PredictionSuggestionsArea) is filled left to right,
 *     row by row, each window as large as its RequiredRectangle(text, rect); the first completion is a
 *     zjgStationaryCompletionWindow (AppearHighlighted), the rest zjgPredictionWindows (AppearNormal).
 *     Before the first letter of a word, with ShowFirstCharacterWords, the most frequent words fill it
 *     as zjgNonStickyPredictionWindows, which go at the next touch on the keys.
 *   - ShowSuggestionHints: up to MaximumNumberOfSuggestionHints zjgHintWindows, each on the key
 *     (VK.KeyFromCharacter, KeyBoundingRectangle) that types its completion's next letter.
 *   - ShowSuggestionsMatrix: a finger held 500 ms (zjgTimer) on a letter key shows up to 6
 *     zjgSingleKeyWindows beside the key, inside the keyboard, one per completion that goes on with
 *     that letter, as many as fit below the matrix's heading row; moving onto
 *     one highlights it (TrackMovement), letting go there chooses it, elsewhere types the key.
 * A touch down on a bar window selects it (AppearSelected); letting go on it chooses it. A chosen
 * completion replaces the word before the cursor (VK.DeleteCharactersAt, VK.SendString) and is
 * followed by a space, except in Context() 4 (no automatic space).
 *
 * Static database format (StaticDatabases/<name>/1.zdb), UTF-8 text, LF or CRLF:
 *   header lines "Key: value", ended by the first empty line; known keys
 *     Locale                (required, e.g. en_US or en-US; language[_country[_variant]])
 *     DisplayString         (e.g. English (US))
 *     Ordinal               (e.g. 1)
 *     DesiredKeyboardKind   (e.g. qwerty)
 *     RequiredKeyboardKind  (may be empty)
 *   unknown keys are ignored; a header line without ':' or a missing Locale means "not a database";
 *   after the empty line: one word per line, most frequent first (empty lines are skipped).
 * Example:
 *   Locale: en_US
 *   DisplayString: English (US)
 *   Ordinal: 1
 *   DesiredKeyboardKind: qwerty
 *   RequiredKeyboardKind:
 *
 *   the
 *   of
 *
 * The handle every native gets is the Engine pointer returned by NativeContext.Create; a 0 handle
 * makes every call a no-op that returns false/null (or the default locale).
 */
#include "engine.h"

#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

Engine *engine_from(jlong handle)
{
    return (Engine *)(intptr_t)handle;
}

int check_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

char *utf16_to_utf8(const jchar *u, jsize n)
{
    char *out = malloc((size_t)n * 3 + 1), *p = out;
    if (out == NULL)
        return NULL;
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) {
            *p++ = (char)c;
        } else if (c < 0x800) {
            *p++ = (char)(0xC0 | (c >> 6));
            *p++ = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *p++ = (char)(0xE0 | (c >> 12));
            *p++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *p++ = (char)(0x80 | (c & 0x3F));
        } else {
            *p++ = (char)(0xF0 | (c >> 18));
            *p++ = (char)(0x80 | ((c >> 12) & 0x3F));
            *p++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *p++ = (char)(0x80 | (c & 0x3F));
        }
    }
    *p = '\0';
    return out;
}

char *string_to_utf8(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *out = u != NULL ? utf16_to_utf8(u, n) : NULL;
    if (u != NULL)
        (*env)->ReleaseStringChars(env, s, u);
    if (out == NULL)
        check_exception(env);
    return out;
}

char *copy_string(const char *s)
{
    char *c = malloc(strlen(s) + 1);
    if (c != NULL)
        strcpy(c, s);
    return c;
}

char *join_path(const char *a, const char *b)
{
    size_t n = strlen(a) + strlen(b) + 2;
    char *p = malloc(n);
    if (p != NULL)
        snprintf(p, n, "%s/%s", a, b);
    return p;
}

jstring utf8_to_string(JNIEnv *env, const char *s)
{
    if (s == NULL)
        return NULL;
    size_t len = strlen(s), n = 0;
    jchar *u = malloc((len + 1) * sizeof(jchar));
    if (u == NULL)
        return NULL;
    for (const unsigned char *p = (const unsigned char *)s; *p; ) {
        uint32_t c = 0xFFFD;
        int extra = *p < 0x80 ? 0 : *p >= 0xF0 ? 3 : *p >= 0xE0 ? 2 : *p >= 0xC0 ? 1 : -1;
        if (extra == 0) {
            c = *p++;
        } else if (extra < 0) {
            p++;
        } else {
            uint32_t v = *p++ & (0x3F >> extra);
            int k = 0;
            while (k < extra && (*p & 0xC0) == 0x80)
                v = (v << 6) | (*p++ & 0x3F), k++;
            if (k == extra && v <= 0x10FFFF)
                c = v;
        }
        if (c >= 0x10000) {
            u[n++] = (jchar)(0xD800 + ((c - 0x10000) >> 10));
            u[n++] = (jchar)(0xDC00 + ((c - 0x10000) & 0x3FF));
        } else {
            u[n++] = (jchar)c;
        }
    }
    jstring result = (*env)->NewString(env, u, (jsize)n);
    free(u);
    check_exception(env);
    return result;
}

/* Calls a Java method by name; the result is zero/NULL when the method or the call fails. */
jvalue call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jvalue r;
    memset(&r, 0, sizeof r);
    if (obj == NULL)
        return r;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) {
        check_exception(env);
        return r;
    }
    va_list ap;
    va_start(ap, sig);
    switch (strchr(sig, ')')[1]) {
    case 'Z': r.z = (*env)->CallBooleanMethodV(env, obj, m, ap); break;
    case 'I': r.i = (*env)->CallIntMethodV(env, obj, m, ap); break;
    case 'V': (*env)->CallVoidMethodV(env, obj, m, ap); r.z = JNI_TRUE; break;
    default: r.l = (*env)->CallObjectMethodV(env, obj, m, ap); break;
    }
    va_end(ap);
    if (check_exception(env))
        memset(&r, 0, sizeof r);
    return r;
}

jobject new_object(JNIEnv *env, const char *class_name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID ctor = cls != NULL ? (*env)->GetMethodID(env, cls, "<init>", sig) : NULL;
    jobject obj = NULL;
    if (ctor != NULL) {
        va_list ap;
        va_start(ap, sig);
        obj = (*env)->NewObjectV(env, cls, ctor, ap);
        va_end(ap);
    }
    if (cls != NULL)
        (*env)->DeleteLocalRef(env, cls);
    return check_exception(env) ? NULL : obj;
}

jobject make_locale(JNIEnv *env, const char *name)
{
    char part[3][64] = { "", "", "" };
    for (int i = 0; i < 3 && *name; i++) {
        size_t n = strcspn(name, i < 2 ? "_-" : "");
        size_t k = n < sizeof part[i] - 1 ? n : sizeof part[i] - 1;
        memcpy(part[i], name, k);
        part[i][k] = '\0';
        name += n;
        if (*name)
            name++;
    }
    jstring a = utf8_to_string(env, part[0]), b = utf8_to_string(env, part[1]), c = utf8_to_string(env, part[2]);
    jobject locale = a && b && c ? new_object(env, "java/util/Locale",
                                              "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", a, b, c)
                                 : NULL;
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, c);
    return locale;
}

static jobject default_locale(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/util/Locale");
    jobject locale = NULL;
    if (cls != NULL) {
        jmethodID get = (*env)->GetStaticMethodID(env, cls, "getDefault", "()Ljava/util/Locale;");
        if (get != NULL)
            locale = (*env)->CallStaticObjectMethod(env, cls, get);
        (*env)->DeleteLocalRef(env, cls);
    }
    if (check_exception(env))
        locale = NULL;
    return locale;
}

/* ---- the native context ---- */

static void drop_windows(JNIEnv *env, jlong handle);

JNIEXPORT jlong JNICALL JNI_NAME(NativeContext, Create)(JNIEnv *env, jclass cls, jobject inputMethod)
{
    (void)cls;
    Engine *e = calloc(1, sizeof *e);
    if (e == NULL)
        return 0;
    if (inputMethod != NULL)
        e->input_method = (*env)->NewGlobalRef(env, inputMethod);
    e->pressed = e->matrix_hot = -1;
    upgrade_reset();
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL JNI_NAME(NativeContext, Destroy)(JNIEnv *env, jclass cls, jlong handle)
{
    (void)cls;
    Engine *e = engine_from(handle);
    if (e == NULL)
        return;
    upgrade_wait();
    for (int i = 0; i < OBJ_COUNT; i++)
        if (e->obj[i] != NULL)
            (*env)->DeleteGlobalRef(env, e->obj[i]);
    drop_windows(env, handle);
    if (e->input_method != NULL)
        (*env)->DeleteGlobalRef(env, e->input_method);
    database_release(e);
    free(e);
}

/* ---- Initialize/Terminate ---- */

jboolean keep_object(JNIEnv *env, jlong handle, int index, jobject self)
{
    Engine *e = engine_from(handle);
    if (e == NULL)
        return JNI_FALSE;
    if (e->obj[index] != NULL)
        (*env)->DeleteGlobalRef(env, e->obj[index]);
    e->obj[index] = (*env)->NewGlobalRef(env, self);
    return e->obj[index] != NULL ? JNI_TRUE : JNI_FALSE;
}

void drop_object(JNIEnv *env, jlong handle, int index)
{
    Engine *e = engine_from(handle);
    if (e != NULL && e->obj[index] != NULL) {
        (*env)->DeleteGlobalRef(env, e->obj[index]);
        e->obj[index] = NULL;
    }
}

#define INSTANCE_LIFECYCLE(cls, init, term, index)                                              \
    JNIEXPORT jboolean JNICALL JNI_NAME(cls, init)(JNIEnv *env, jobject self, jlong handle)     \
    { return keep_object(env, handle, index, self); }                                           \
    JNIEXPORT void JNICALL JNI_NAME(cls, term)(JNIEnv *env, jobject self, jlong handle)         \
    { (void)self; drop_object(env, handle, index); }

/* zjgTouchInput and zjgPersistentStorage are in touch.c and database.c. */
INSTANCE_LIFECYCLE(zjgVirtualKeyboard, InitializeNative, Terminate, OBJ_VIRTUAL_KEYBOARD)
INSTANCE_LIFECYCLE(zjgPreviousInput, InitializeNative, TerminateNative, OBJ_PREVIOUS_INPUT)
INSTANCE_LIFECYCLE(zjgStatistics, InitializeNative, TerminateNative, OBJ_STATISTICS)
INSTANCE_LIFECYCLE(zjgScreenMeasures, Initialize, Terminate, OBJ_SCREEN_MEASURES)
INSTANCE_LIFECYCLE(zjgSettings, Initialize, Terminate, OBJ_SETTINGS)
INSTANCE_LIFECYCLE(zjgResilientDatabase, InitializeNative, TerminateNative, OBJ_RESILIENT_DATABASE)
INSTANCE_LIFECYCLE(zjgMemory, Initialize, Terminate, OBJ_MEMORY)
INSTANCE_LIFECYCLE(zjgTime, Initialize, Terminate, OBJ_TIME)

/* A class's static Initialize succeeds with a context. */
static jboolean has_context(jlong handle)
{
    return engine_from(handle) != NULL ? JNI_TRUE : JNI_FALSE;
}

#define STATIC_TERMINATE(cls)                                                                   \
    JNIEXPORT void JNICALL JNI_NAME(cls, Terminate)(JNIEnv *env, jclass c, jlong handle)        \
    { (void)env; (void)c; (void)handle; }
#define STATIC_LIFECYCLE(cls)                                                                   \
    JNIEXPORT jboolean JNICALL JNI_NAME(cls, Initialize)(JNIEnv *env, jclass c, jlong handle)   \
    { (void)env; (void)c; return has_context(handle); }                                         \
    STATIC_TERMINATE(cls)
/* The windows (and the hold timer) go away with any of the classes that Initialize with the IM. */
static void drop_windows(JNIEnv *env, jlong handle)
{
    Engine *e = engine_from(handle);
    if (e == NULL)
        return;
    suggest_drop_all(env, e);
    if (e->timer != NULL)
        (*env)->DeleteGlobalRef(env, e->timer);
    e->timer = NULL;
}

#define STATIC_LIFECYCLE_IM(cls)                                                                \
    JNIEXPORT jboolean JNICALL JNI_NAME(cls, Initialize)(JNIEnv *env, jclass c, jlong handle,   \
                                                         jobject inputMethod)                   \
    { (void)env; (void)c; (void)inputMethod; return has_context(handle); }                      \
    JNIEXPORT void JNICALL JNI_NAME(cls, Terminate)(JNIEnv *env, jclass c, jlong handle)        \
    { (void)c; drop_windows(env, handle); }

STATIC_LIFECYCLE(zjgWindow)
STATIC_LIFECYCLE(zjgSuggestionWindow)
STATIC_LIFECYCLE(zjgKeyboardAreaWindow)
STATIC_LIFECYCLE(zjgUUID)
STATIC_LIFECYCLE_IM(zjgPredictionWindow)
STATIC_LIFECYCLE_IM(zjgStationaryCompletionWindow)
STATIC_LIFECYCLE_IM(zjgSingleKeyWindow)
STATIC_LIFECYCLE_IM(zjgNonStickyPredictionWindow)
STATIC_LIFECYCLE_IM(zjgTimer)
STATIC_TERMINATE(zjgNativeString)

JNIEXPORT jboolean JNICALL JNI_NAME(zjgNativeString, InitializeNative)(JNIEnv *env, jclass c, jlong handle)
{
    (void)env; (void)c;
    return has_context(handle);
}

/* ---- zjgMiscellaneous ---- */

JNIEXPORT jboolean JNICALL JNI_NAME(zjgMiscellaneous, Initialize)(JNIEnv *env, jobject self, jlong handle)
{
    if (!keep_object(env, handle, OBJ_MISCELLANEOUS, self))
        return JNI_FALSE;
    return call(env, self, "OnCoreInitialized", "()V").z;
}

JNIEXPORT void JNICALL JNI_NAME(zjgMiscellaneous, Terminate)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    drop_object(env, handle, OBJ_MISCELLANEOUS);
}

/* suggestions: 0 keep them, 1 recompute them, 2 take them away */
static void misc_event(JNIEnv *env, jlong handle, unsigned set, unsigned clear, int forget_touch, int suggestions)
{
    Engine *e = engine_from(handle);
    if (e == NULL)
        return;
    e->flags = (e->flags | set) & ~clear;
    if (forget_touch)
        e->touch_active = 0;
    if (suggestions == 1)
        suggest_refresh(env, e);
    else if (suggestions == 2)
        suggest_drop_all(env, e);
}

#define MISC_EVENT(name, set, clear, forget_touch, suggestions)                                 \
    JNIEXPORT void JNICALL JNI_NAME(zjgMiscellaneous, name)(JNIEnv *env, jobject self, jlong h) \
    { (void)self; misc_event(env, h, set, clear, forget_touch, suggestions); }

MISC_EVENT(OnFocusLost, 0, 0, 1, 2)
MISC_EVENT(OnHideUIParts, 0, FL_UI_SHOWN, 1, 2)
MISC_EVENT(OnMovedUIParts, 0, 0, 0, 1)
MISC_EVENT(OnDisplayAreaChanged, 0, 0, 0, 1)
MISC_EVENT(OnInvalidateSuggestions, 0, 0, 0, 1)
MISC_EVENT(OnEnableBackgroundWork, 0, 0, 0, 0)
MISC_EVENT(OnDisableBackgroundWork, 0, 0, 0, 0)
MISC_EVENT(OnDatabasesChanged, 0, 0, 0, 1)
MISC_EVENT(OnUnloadDatabases, 0, 0, 0, 0)
MISC_EVENT(OnExternalWordEntered, 0, 0, 0, 0)

/* Input starts: the completions show, and shift goes down where a sentence starts. */
JNIEXPORT void JNICALL JNI_NAME(zjgMiscellaneous, OnShowUIParts)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    misc_event(env, handle, FL_UI_SHOWN, 0, 0, 1);
    if (engine_from(handle) != NULL)
        auto_shift(env, engine_from(handle), KEY_NONE, 0);
}

JNIEXPORT void JNICALL JNI_NAME(zjgMiscellaneous, OnRemoveSuggestion)(JNIEnv *env, jobject self,
                                                                      jlong handle, jstring word)
{
    (void)self;
    Engine *e = engine_from(handle);
    char *w = string_to_utf8(env, word);
    if (e != NULL && w != NULL)
        zdb_remove_word(&e->current, w);
    free(w);
}

/* ---- zjgScreenMeasures: nothing here depends on the screen's measures ---- */

JNIEXPORT void JNICALL JNI_NAME(zjgScreenMeasures, UpdateMeasures)(JNIEnv *env, jobject self, jlong handle,
                                                                   jint xPxPerCm, jint yPxPerCm)
{
    (void)env; (void)self; (void)handle; (void)xPxPerCm; (void)yPxPerCm;
}

JNIEXPORT void JNICALL JNI_NAME(zjgScreenMeasures, DisplayArea)(JNIEnv *env, jobject self, jlong handle,
                                                                jint width, jint height)
{
    (void)env; (void)self; (void)handle; (void)width; (void)height;
}

/* ---- zjgPreviousInput ---- */

JNIEXPORT void JNICALL JNI_NAME(zjgPreviousInput, InvalidateNative)(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self; (void)handle;
}

/* True when the text before the cursor, trailing spaces dropped, is empty or ends with a new line, or
 * when a sentence's end mark is followed by a space. */
JNIEXPORT jboolean JNICALL JNI_NAME(zjgPreviousInput, IsAtStartOfSentenceNative)(JNIEnv *env, jobject self,
                                                                                 jlong handle)
{
    (void)handle;
    jstring text = call(env, self, "GetTextBeforeCursor", "(I)Ljava/lang/String;", (jint)100).l;
    if (text == NULL)
        return JNI_TRUE;
    jsize length = (*env)->GetStringLength(env, text), n = length;
    const jchar *u = (*env)->GetStringChars(env, text, NULL);
    jchar last = 0;
    if (u != NULL) {
        while (n > 0 && (last = u[n - 1]) == ' ')
            n--;
        (*env)->ReleaseStringChars(env, text, u);
    } else {
        check_exception(env);
        n = 0;
    }
    (*env)->DeleteLocalRef(env, text);
    return (n == 0 || last == '\n' || (n < length && (last == '.' || last == '!' || last == '?'))) ? JNI_TRUE : JNI_FALSE;
}

/* ---- zjgNativeString ---- */

JNIEXPORT jobject JNICALL JNI_NAME(zjgNativeString, Language)(JNIEnv *env, jclass c, jlong handle)
{
    (void)c;
    Engine *e = engine_from(handle);
    jobject locale = NULL;
    if (e != NULL && e->current.locale != NULL)
        locale = make_locale(env, e->current.locale);
    return locale != NULL ? locale : default_locale(env);
}
