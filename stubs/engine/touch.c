/*
 * STAND-IN for the keyboard's native engine: the touch path (zjgTouchInput) and zjgVirtualKeyboard's
 * natives. See engine.c.
 *
 * zInputMethod hands over touches already in keyboard coordinates. A touch is remembered from
 * OnDown and updated by OnMove; OnUp looks the key up at the release point with
 * zjgVirtualKeyboard.IsInsideKey(Point) and sends it with SendKeyEvent(key, true) then
 * SendKeyEvent(key, false). After any key but shift, auto_shift sets shift where a sentence starts
 * and ends a one-shot shift (IsKeyDown(KEY_SHIFT)) after a character elsewhere, with
 * SetKeyDown(KEY_SHIFT, ...); caps lock and the shift key's own cycle stay with Java. Each key
 * sent is counted for the statistics (statistics.c).
 */
#include "engine.h"

/* zjgVirtualKeyboard's Initialize/Terminate are in engine.c. */

/* No prediction area of its own yet: the rectangle passed in is left as it is. */
JNIEXPORT void JNICALL JNI_NAME(zjgVirtualKeyboard, PredictionArea)(JNIEnv *env, jobject self, jlong handle,
                                                                    jobject rect)
{
    (void)env; (void)self; (void)handle; (void)rect;
}

/* Initialize and Terminate also forget any touch in progress. */
JNIEXPORT jboolean JNICALL JNI_NAME(zjgTouchInput, Initialize)(JNIEnv *env, jobject self, jlong handle)
{
    jboolean kept = keep_object(env, handle, OBJ_TOUCH_INPUT, self);
    Engine *e = engine_from(handle);
    if (e != NULL)
        e->touch_active = 0;
    return kept;
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, Terminate)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    drop_object(env, handle, OBJ_TOUCH_INPUT);
    Engine *e = engine_from(handle);
    if (e != NULL)
        e->touch_active = 0;
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnDown)(JNIEnv *env, jobject self, jlong handle,
                                                       jint x, jint y, jlong ticks)
{
    (void)self; (void)ticks;
    Engine *e = engine_from(handle);
    if (e == NULL)
        return;
    e->touch_active = 1;
    e->touch_x = x;
    e->touch_y = y;
    suggest_touch(env, e, 0, x, y);
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnMove)(JNIEnv *env, jobject self, jlong handle,
                                                       jint x, jint y, jlong ticks)
{
    (void)self; (void)ticks;
    Engine *e = engine_from(handle);
    if (e == NULL || !e->touch_active)
        return;
    e->touch_x = x;
    e->touch_y = y;
    suggest_touch(env, e, 1, x, y);
}

/* A touch taken back: no key, no suggestion chosen. */
JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnCancel)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    Engine *e = engine_from(handle);
    if (e != NULL && e->touch_active) {
        e->touch_active = 0;
        suggest_cancel(env, e);
        suggest_refresh(env, e);
    }
}

/* Where a sentence starts, in the kinds of text with automatic capitals, shift goes down; elsewhere,
 * after a character or when input starts (key KEY_NONE), a one-shot shift ends. Digits and enter
 * reach the editor later, as key events: a digit goes on with the sentence, enter starts one.
 * zjgVirtualKeyboard.SetKeyDown leaves the user's caps lock. */
void auto_shift(JNIEnv *env, Engine *e, int key, jint raw)
{
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD], input = e->obj[OBJ_PREVIOUS_INPUT];
    int kind = call(env, input, "Context", "()I").i; /* 1 eicSuggestibleText, 2 eicNonSuggestibleText */
    jboolean start = (kind == 1 || kind == 2) && (key == KEY_ENTER
                     || (!(raw >= '0' && raw <= '9') && call(env, input, "IsAtStartOfSentence", "()Z").z));
    if (start || ((key == KEY_CHARACTER || key == KEY_NONE) && call(env, vk, "IsKeyDown", "(I)Z", (jint)KEY_SHIFT).z))
        call(env, vk, "SetKeyDown", "(IZ)V", (jint)KEY_SHIFT, start);
}

/* The key under (x, y) as a zjgVirtualKeyboard.Key, or NULL. */
jobject key_at(JNIEnv *env, jobject vk, jint x, jint y)
{
    jobject point = new_object(env, "android/graphics/Point", "(II)V", x, y);
    jobject key = point != NULL ? call(env, vk, "IsInsideKey", "(Landroid/graphics/Point;)" KEY_CLASS, point).l : NULL;
    (*env)->DeleteLocalRef(env, point);
    return key;
}

static void tap(JNIEnv *env, Engine *e, jint x, jint y)
{
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD];
    jobject key = key_at(env, vk, x, y);
    if (key == NULL)
        return;
    jclass vk_class = (*env)->GetObjectClass(env, vk);
    jclass key_class = (*env)->GetObjectClass(env, key);
    jfieldID code_field = (*env)->GetFieldID(env, key_class, "m_nVirtualKeyCode", "I");
    jint code = code_field != NULL ? (*env)->GetIntField(env, key, code_field) : KEY_NONE;
    jfieldID raw_field = code_field != NULL ? (*env)->GetFieldID(env, key_class, "m_nKeyCode", "I") : NULL;
    jint raw = raw_field != NULL ? (*env)->GetIntField(env, key, raw_field) : 0;
    (*env)->DeleteLocalRef(env, key_class);
    if (check_exception(env))
        code = KEY_NONE;

    jmethodID send = (*env)->GetMethodID(env, vk_class, "SendKeyEvent", "(" KEY_CLASS "Z)Z");
    if (check_exception(env))
        send = NULL;
    if (code == KEY_SYMBOLS) /* the symbols key is sent as KEY_5, which VK shows as the symbols */
        (*env)->SetIntField(env, key, code_field, KEY_5);
    if (code != KEY_NONE && send != NULL) {
        (*env)->CallBooleanMethod(env, vk, send, key, JNI_TRUE);
        check_exception(env);
        (*env)->CallBooleanMethod(env, vk, send, key, JNI_FALSE);
        check_exception(env);
        stats_key_tapped(e, code, raw);
        if (code != KEY_SHIFT)
            auto_shift(env, e, code, raw);
    }
    check_exception(env);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, vk_class);
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnUp)(JNIEnv *env, jobject self, jlong handle,
                                                     jint x, jint y, jlong ticks)
{
    (void)self; (void)ticks;
    Engine *e = engine_from(handle);
    if (e == NULL || !e->touch_active)
        return;
    e->touch_active = 0;
    if (e->obj[OBJ_VIRTUAL_KEYBOARD] != NULL && !suggest_touch(env, e, 2, x, y))
        tap(env, e, x, y);
    suggest_refresh(env, e);
}
