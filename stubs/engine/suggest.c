/*
 * STAND-IN for the keyboard's native engine: word completion and the suggestion windows.
 * See the top of engine.c for what it does; coordinates are key coordinates throughout.
 */
#include "engine.h"

#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_MATCHES 64
#define MATRIX_CELLS 6
#define HOLD_MS 500

enum { PI_SUGGESTIBLE = 1, PI_SUGGESTIBLE_NO_AUTO_SPACE = 4, PI_SUGGESTIBLE_NO_AUTO_SHIFT = 5 };

#define RECT "Landroid/graphics/Rect;"
#define STR "Ljava/lang/String;"

static const char *const window_class[W_KINDS] = {
    PKG "zjgStationaryCompletionWindow", PKG "zjgPredictionWindow", PKG "zjgNonStickyPredictionWindow",
    PKG "zjgHintWindow", PKG "zjgSingleKeyWindow"
};

static jobject new_rect(JNIEnv *env, const int r[4])
{
    return new_object(env, "android/graphics/Rect", "(IIII)V", r[0], r[1], r[2], r[3]);
}

/* Reads a Rect and deletes the local reference; 0 for null. */
static int take_rect(JNIEnv *env, jobject rect, int r[4])
{
    static const char *const names[4] = { "left", "top", "right", "bottom" };
    if (rect == NULL)
        return 0;
    jclass cls = (*env)->GetObjectClass(env, rect);
    for (int i = 0; i < 4; i++)
        r[i] = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, names[i], "I"));
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, rect);
    return !check_exception(env);
}

static int inside(const int r[4], int x, int y)
{
    return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
}

/* The slot of that index when it has a window, or NULL (also for -1, no slot). */
static Slot *shown(Engine *e, int slot)
{
    Slot *s = slot >= 0 && slot < W_KINDS * W_SLOTS ? &e->slots[slot / W_SLOTS][slot % W_SLOTS] : NULL;
    return s != NULL && s->window != NULL ? s : NULL;
}

/* The slot's window, created with its (int, zInputMethod) constructor when it has none. */
static jobject window_for(JNIEnv *env, Engine *e, int kind, int i, const char *text)
{
    Slot *s = &e->slots[kind][i];
    free(s->text);
    s->text = copy_string(text);
    if (s->window == NULL) {
        jobject w = new_object(env, window_class[kind], "(IL" PKG "zInputMethod;)V",
                               (jint)(kind * W_SLOTS + i), e->input_method);
        if (w != NULL) {
            s->window = (*env)->NewGlobalRef(env, w);
            (*env)->DeleteLocalRef(env, w);
        }
    }
    return s->window;
}

static void drop(JNIEnv *env, Engine *e, int kind, int i)
{
    Slot *s = &e->slots[kind][i];
    if (s->window != NULL) {
        call(env, s->window, "Hide", "()Z");
        call(env, s->window, "Destroy", "()V");
        (*env)->DeleteGlobalRef(env, s->window);
    }
    free(s->text);
    memset(s, 0, sizeof *s);
}

static void drop_from(JNIEnv *env, Engine *e, int kind, int first)
{
    for (int i = first; i < W_SLOTS; i++)
        drop(env, e, kind, i);
}

void suggest_drop_all(JNIEnv *env, Engine *e)
{
    for (int k = 0; k < W_KINDS; k++)
        drop_from(env, e, k, 0);
    e->pressed = e->matrix_hot = -1;
}

static void show(JNIEnv *env, Engine *e, int kind, int i, const int rect[4], const char *appear)
{
    Slot *s = &e->slots[kind][i];
    memcpy(s->rect, rect, sizeof s->rect);
    call(env, s->window, "Show", "()Z");
    call(env, s->window, appear, "()V");
}

/* The word before the cursor as UTF-8 (its Java length in *length), or NULL. */
static char *word_before_cursor(JNIEnv *env, Engine *e, int *length)
{
    *length = 0;
    jstring text = call(env, e->obj[OBJ_PREVIOUS_INPUT], "GetTextBeforeCursor", "(I)" STR, (jint)64).l;
    if (text == NULL)
        return NULL;
    jsize n = (*env)->GetStringLength(env, text), start = n;
    const jchar *u = (*env)->GetStringChars(env, text, NULL);
    char *result = NULL;
    if (u != NULL) {
        while (start > 0 && is_word_char(u[start - 1]))
            start--;
        result = utf16_to_utf8(u + start, n - start);
        (*env)->ReleaseStringChars(env, text, u);
    } else {
        check_exception(env);
    }
    (*env)->DeleteLocalRef(env, text);
    *length = result != NULL ? (int)(n - start) : 0;
    return result;
}

/* Words of the current database that start with prefix (any case), most frequent first. */
static int find_words(Engine *e, const char *prefix, const char **out, int max)
{
    size_t len = strlen(prefix);
    int n = 0;
    for (size_t i = 0; i < e->current.count && n < max; i++)
        if (strncasecmp(e->current.words[i], prefix, len) == 0)
            out[n++] = e->current.words[i];
    return n;
}

/* Gives the text a capital first letter (a to z). */
static void capitalise(char *text)
{
    if (text[0] >= 'a' && text[0] <= 'z')
        text[0] = (char)(text[0] - 'a' + 'A');
}

/* The word as the user would write it after prefix: a capital first letter stays. */
static void cased(const char *word, const char *prefix, char *out, size_t size)
{
    snprintf(out, size, "%s", word);
    if (prefix[0] >= 'A' && prefix[0] <= 'Z')
        capitalise(out);
}

/* Fills the bar rows left to right, top to bottom, with as many words as fit. */
static void fill_bar(JNIEnv *env, Engine *e, const int area[4], const char **words, int n, const char *prefix,
                     int used[W_KINDS])
{
    int x = area[0], row_top = area[1];
    for (int w = 0; w < n; w++) {
        int kind = prefix[0] == '\0' ? W_FIRST_CHARACTER : w == 0 ? W_STATIONARY : W_PREDICTION;
        int i = used[kind];
        if (i >= W_SLOTS)
            break;
        char text[256];
        cased(words[w], prefix, text, sizeof text);
        jobject window = window_for(env, e, kind, i, text);
        jstring jtext = utf8_to_string(env, text);
        int zero[4] = { 0, 0, 0, 0 }, size[4];
        jobject start = new_rect(env, zero);
        int ok = take_rect(env, call(env, window, "RequiredRectangle", "(" STR RECT ")" RECT, jtext, start).l, size);
        (*env)->DeleteLocalRef(env, jtext);
        (*env)->DeleteLocalRef(env, start);
        int width = size[2] - size[0], height = size[3] - size[1];
        if (!ok || height <= 0)
            break;
        if (x + width > area[2] && x > area[0]) {
            x = area[0];
            row_top += height;
        }
        if (row_top + height > area[3])
            break;
        int rect[4] = { x, row_top, x + width, row_top + height };
        show(env, e, kind, i, rect, kind == W_STATIONARY ? "AppearHighlighted" : "AppearNormal");
        used[kind]++;
        x += width;
    }
}

/* Hints on the keys that type each completion's next letter, stacked down from the key's top in
 * rows a quarter of the key high (the keyboard view writes them a fifth of the key high), as wide
 * as the window's RequiredRectangle. */
static void fill_hints(JNIEnv *env, Engine *e, const char **words, int n, const char *prefix, int max,
                       const int keyboard[4], int used[W_KINDS])
{
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD];
    int tops[W_SLOTS][2];
    for (int w = 0; w < n && used[W_HINT] < max && used[W_HINT] < W_SLOTS; w++) {
        char text[256];
        cased(words[w], prefix, text, sizeof text);
        jstring jtext = utf8_to_string(env, text);
        jchar next = 0;
        if ((*env)->GetStringLength(env, jtext) > e->prefix_length)
            (*env)->GetStringRegion(env, jtext, e->prefix_length, 1, &next);
        jstring letter = next != 0 ? (*env)->NewString(env, &next, 1) : NULL;
        jobject key = letter != NULL ? call(env, vk, "KeyFromCharacter", "(" STR ")" KEY_CLASS, letter).l : NULL;
        int k[4], size[4], i = used[W_HINT];
        if (key != NULL && take_rect(env, call(env, vk, "KeyBoundingRectangle", "(" KEY_CLASS ")" RECT, key).l, k)) {
            e->slots[W_HINT][i].index = e->prefix_length;
            jobject window = window_for(env, e, W_HINT, i, text);
            jobject krect = new_rect(env, k);
            int ok = take_rect(env, call(env, window, "RequiredRectangle", "(" STR RECT ")" RECT, jtext, krect).l,
                               size);
            (*env)->DeleteLocalRef(env, krect);
            int stacked = 0;
            for (int j = 0; j < i; j++)
                stacked += tops[j][0] == k[0] && tops[j][1] == k[1];
            int width = size[2] - size[0], height = (k[3] - k[1]) / 4, top = k[1] + stacked * height;
            int left = k[0] + width > keyboard[2] ? keyboard[2] - width : k[0];
            if (ok && height > 0 && top + height <= k[3]) {
                int rect[4] = { left < 0 ? 0 : left, top, (left < 0 ? 0 : left) + width, top + height };
                tops[i][0] = k[0];
                tops[i][1] = k[1];
                show(env, e, W_HINT, i, rect, "AppearNormal");
                used[W_HINT]++;
            }
        }
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, letter);
        (*env)->DeleteLocalRef(env, jtext);
    }
}

static int setting(JNIEnv *env, Engine *e, const char *name)
{
    return call(env, e->obj[OBJ_SETTINGS], name, "()Z").z;
}

void suggest_refresh(JNIEnv *env, Engine *e)
{
    int used[W_KINDS] = { 0 };
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD];
    int kind = call(env, e->obj[OBJ_PREVIOUS_INPUT], "Context", "()I").i;
    char *prefix = NULL;
    if ((e->flags & FL_UI_SHOWN) && vk != NULL && e->obj[OBJ_SETTINGS] != NULL && e->current.count > 0
        && (kind == PI_SUGGESTIBLE || kind == PI_SUGGESTIBLE_NO_AUTO_SPACE || kind == PI_SUGGESTIBLE_NO_AUTO_SHIFT))
        prefix = word_before_cursor(env, e, &e->prefix_length);
    if (prefix != NULL) {
        const char *words[MAX_MATCHES];
        int n = find_words(e, prefix, words, MAX_MATCHES), area[4], keyboard[4];
        if (setting(env, e, "ShowSuggestionsBar") && (prefix[0] != '\0' || setting(env, e, "ShowFirstCharacterWords"))
            && take_rect(env, call(env, vk, "PredictionSuggestionsArea", "()" RECT).l, area))
            fill_bar(env, e, area, words, n, prefix, used);
        if (prefix[0] != '\0' && setting(env, e, "ShowSuggestionHints")
            && take_rect(env, call(env, vk, "KeyboardArea", "()" RECT).l, keyboard))
            fill_hints(env, e, words, n, prefix,
                       call(env, e->obj[OBJ_SETTINGS], "MaximumNumberOfSuggestionHints", "()I").i, keyboard, used);
    }
    free(prefix);
    for (int k = 0; k < W_MATRIX; k++)
        drop_from(env, e, k, used[k]);
    e->pressed = -1;
}

/* Replaces the word before the cursor with the word, followed by a space where the editor wants one,
 * with a capital where shift is down, which then ends as after a typed letter; returns how many
 * characters that added. */
static int complete(JNIEnv *env, Engine *e, const char *word)
{
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD];
    size_t n = strlen(word);
    char *text = malloc(n + 2);
    if (text == NULL)
        return 0;
    int spaced = call(env, e->obj[OBJ_PREVIOUS_INPUT], "Context", "()I").i != PI_SUGGESTIBLE_NO_AUTO_SPACE;
    snprintf(text, n + 2, spaced ? "%s " : "%s", word);
    if (call(env, vk, "IsKeyDown", "(I)Z", (jint)KEY_SHIFT).z)
        capitalise(text);
    jstring jtext = utf8_to_string(env, text);
    free(text);
    if (e->prefix_length > 0)
        call(env, vk, "DeleteCharactersAt", "(II)Z", (jint)-e->prefix_length, (jint)e->prefix_length);
    call(env, vk, "SendString", "(" STR "I)Z", jtext, (jint)0);
    int added = jtext != NULL ? (*env)->GetStringLength(env, jtext) - e->prefix_length : 0;
    (*env)->DeleteLocalRef(env, jtext);
    auto_shift(env, e, KEY_CHARACTER, 0);
    return added;
}

/* The slot index of the shown window of kinds [from, to] whose rectangle holds the point, -1 none. */
static int slot_at(Engine *e, int from, int to, int x, int y)
{
    for (int k = from; k <= to; k++)
        for (int i = 0; i < W_SLOTS; i++)
            if (e->slots[k][i].window != NULL && inside(e->slots[k][i].rect, x, y))
                return k * W_SLOTS + i;
    return -1;
}

/* The matrix after a hold on a letter key: the completions that go on with that letter, stacked
 * beside the key below a heading row that the matrix view fills with the key's label. */
static void show_matrix(JNIEnv *env, Engine *e)
{
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD];
    jobject key = key_at(env, vk, e->touch_x, e->touch_y);
    int k[4], keyboard[4], length;
    char *prefix = NULL, *letter = NULL;
    if (key != NULL && take_rect(env, call(env, vk, "KeyBoundingRectangle", "(" KEY_CLASS ")" RECT, key).l, k)
        && take_rect(env, call(env, vk, "KeyboardArea", "()" RECT).l, keyboard)
        && (prefix = word_before_cursor(env, e, &length)) != NULL) {
        jstring s = call(env, vk, "CharacterFromKey", "(" KEY_CLASS ")" STR, key).l;
        letter = string_to_utf8(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    if (letter != NULL && strlen(letter) == 1 && strlen(prefix) < 200) {
        char typed[256];
        const char *words[MATRIX_CELLS];
        snprintf(typed, sizeof typed, "%s%s", prefix, letter);
        int n = find_words(e, typed, words, MATRIX_CELLS), height = (k[3] - k[1]) * 3 / 4;
        int width = 3 * (k[2] - k[0]) < keyboard[2] ? 3 * (k[2] - k[0]) : keyboard[2];
        /* beside the key, left of it where that fits; a heading row first, as many rows as the keys hold */
        n = n < keyboard[3] / height - 1 ? n : keyboard[3] / height - 1;
        int left = k[0] >= width ? k[0] - width : k[2], top = (k[1] + k[3] - (n + 1) * height) / 2;
        top = top < 0 ? 0 : top + (n + 1) * height > keyboard[3] ? keyboard[3] - (n + 1) * height : top;
        e->prefix_length = length;
        for (int i = 0; i < n; i++) {
            char text[256];
            cased(words[i], typed, text, sizeof text);
            jobject window = window_for(env, e, W_MATRIX, i, text);
            int rect[4] = { left, top + (i + 1) * height, left + width, top + (i + 2) * height };
            jobject r = new_rect(env, rect);
            call(env, window, "RequiredRectangle", "(" RECT ")Z", r);
            (*env)->DeleteLocalRef(env, r);
            show(env, e, W_MATRIX, i, rect, "AppearNormal");
        }
    }
    free(prefix);
    free(letter);
    (*env)->DeleteLocalRef(env, key);
}

JNIEXPORT void JNICALL JNI_NAME(zjgTimer, OnTimeout)(JNIEnv *env, jobject self, jlong handle, jlong timer)
{
    (void)self; (void)timer;
    Engine *e = engine_from(handle);
    if (e != NULL && e->touch_active && e->slots[W_MATRIX][0].window == NULL && setting(env, e, "ShowSuggestionsMatrix"))
        show_matrix(env, e);
}

static void hold_timer(JNIEnv *env, Engine *e, int start)
{
    if (e->timer == NULL && start) {
        jobject t = new_object(env, PKG "zjgTimer", "(JL" PKG "zInputMethod;)V", (jlong)1, e->input_method);
        e->timer = t != NULL ? (*env)->NewGlobalRef(env, t) : NULL;
        (*env)->DeleteLocalRef(env, t);
    }
    if (start)
        call(env, e->timer, "Start", "(I)Z", (jint)HOLD_MS);
    else
        call(env, e->timer, "Stop", "()Z");
}

int suggest_touch(JNIEnv *env, Engine *e, int phase, int x, int y)
{
    if (phase == 0) {
        int area[4], in_bar = take_rect(env, call(env, e->obj[OBJ_VIRTUAL_KEYBOARD], "PredictionSuggestionsArea",
                                                  "()" RECT).l, area) && inside(area, x, y);
        e->pressed = in_bar ? slot_at(e, W_STATIONARY, W_FIRST_CHARACTER, x, y) : -1;
        Slot *p = shown(e, e->pressed);
        if (p != NULL)
            call(env, p->window, "AppearSelected", "()V");
        if (!in_bar) {
            drop_from(env, e, W_FIRST_CHARACTER, 0);
            hold_timer(env, e, 1);
        }
        return in_bar;
    }
    int hot = slot_at(e, W_MATRIX, W_MATRIX, x, y);
    if (phase == 1) {
        if (hot != e->matrix_hot) {
            Slot *was = shown(e, e->matrix_hot), *now = shown(e, hot);
            if (was != NULL)
                call(env, was->window, "AppearNormal", "()V");
            if (now != NULL) {
                jobject point = new_object(env, "android/graphics/Point", "(II)V", x, y);
                call(env, now->window, "TrackMovement", "(Landroid/graphics/Point;)V", point);
                (*env)->DeleteLocalRef(env, point);
                if (!call(env, now->window, "IsAppearingHighlighted", "()Z").z)
                    call(env, now->window, "AppearHighlighted", "()V");
            }
            e->matrix_hot = hot;
        }
        return 0;
    }
    hold_timer(env, e, 0);
    Slot *p = shown(e, e->pressed);
    int chosen = p != NULL && inside(p->rect, x, y) ? e->pressed : hot;
    int taken = e->pressed >= 0 || chosen >= 0;
    Slot *c = shown(e, chosen);
    if (c != NULL) {
        call(env, c->window, "AppearSelected", "()V");
        stats_word_chosen(e, chosen / W_SLOTS, chosen % W_SLOTS, complete(env, e, c->text));
    }
    drop_from(env, e, W_MATRIX, 0);
    e->matrix_hot = -1;
    return taken;
}

void suggest_cancel(JNIEnv *env, Engine *e)
{
    hold_timer(env, e, 0);
    drop_from(env, e, W_MATRIX, 0);
    e->pressed = e->matrix_hot = -1;
}

/* ---- what the windows ask about their slot ---- */

JNIEXPORT jobject JNICALL JNI_NAME(zjgWindow, RectangleScreenCoordinates)(JNIEnv *env, jobject self,
                                                                          jlong handle, jint slot)
{
    (void)self;
    Engine *e = engine_from(handle);
    int none[4] = { 0, 0, 0, 0 };
    Slot *s = e != NULL ? shown(e, slot) : NULL;
    return new_rect(env, s != NULL ? s->rect : none);
}

JNIEXPORT jint JNICALL JNI_NAME(zjgSuggestionWindow, ID)(JNIEnv *env, jobject self, jlong handle, jint slot)
{
    (void)env; (void)self; (void)handle;
    return slot;
}

JNIEXPORT jstring JNICALL JNI_NAME(zjgSuggestionWindow, Text)(JNIEnv *env, jobject self, jlong handle, jint slot)
{
    (void)self;
    Engine *e = engine_from(handle);
    Slot *s = e != NULL ? shown(e, slot) : NULL;
    const char *text = s != NULL ? s->text : NULL;
    return utf8_to_string(env, text != NULL ? text : "");
}

JNIEXPORT jstring JNICALL JNI_NAME(zjgSingleKeyWindow, Text)(JNIEnv *env, jobject self, jlong handle, jint slot)
{
    return JNI_NAME(zjgSuggestionWindow, Text)(env, self, handle, slot);
}

JNIEXPORT jint JNICALL JNI_NAME(zjgHintWindow, IndexCurrentCharacter)(JNIEnv *env, jobject self, jlong handle,
                                                                      jint slot)
{
    (void)env; (void)self;
    Engine *e = engine_from(handle);
    Slot *s = e != NULL ? shown(e, slot) : NULL;
    return s != NULL ? s->index : 0;
}
