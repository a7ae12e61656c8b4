/*
 * STAND-IN for the keyboard's native engine: the touch path (zjgTouchInput) and zjgVirtualKeyboard's
 * natives. See engine.c.
 *
 * zInputMethod hands over touches already in keyboard coordinates. A touch is remembered from
 * OnDown and updated by OnMove; OnUp looks the key up at the release point with
 * zjgVirtualKeyboard.IsInsideKey(Point) and sends it with SendKeyEvent(key, true) then
 * SendKeyEvent(key, false). After a character, a one-shot shift (IsKeyDown(KEY_SHIFT)) is ended
 * with SetKeyDown(KEY_SHIFT, false); caps lock and the shift key's own cycle stay with Java. Each key
 * sent is counted for the statistics (statistics.c).
 */
#include "engine.h"

enum { KEY_NONE = 0, KEY_CHARACTER = 1, KEY_SHIFT = 2, KEY_5 = 5, KEY_SYMBOLS = 22 };

#define KEY_CLASS "L" PKG "zjgVirtualKeyboard$Key;"

JNIEXPORT jboolean JNICALL JNI_NAME(zjgVirtualKeyboard, InitializeNative)(JNIEnv *env, jobject self, jlong handle)
{
    Engine *e = engine_from(handle);
    if (e == NULL)
        return JNI_FALSE;
    if (e->obj[OBJ_VIRTUAL_KEYBOARD] != NULL)
        (*env)->DeleteGlobalRef(env, e->obj[OBJ_VIRTUAL_KEYBOARD]);
    e->obj[OBJ_VIRTUAL_KEYBOARD] = (*env)->NewGlobalRef(env, self);
    return e->obj[OBJ_VIRTUAL_KEYBOARD] != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_NAME(zjgVirtualKeyboard, Terminate)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    Engine *e = engine_from(handle);
    if (e != NULL && e->obj[OBJ_VIRTUAL_KEYBOARD] != NULL) {
        (*env)->DeleteGlobalRef(env, e->obj[OBJ_VIRTUAL_KEYBOARD]);
        e->obj[OBJ_VIRTUAL_KEYBOARD] = NULL;
    }
}

/* No prediction area of its own yet: the rectangle passed in is left as it is. */
JNIEXPORT void JNICALL JNI_NAME(zjgVirtualKeyboard, PredictionArea)(JNIEnv *env, jobject self, jlong handle,
                                                                    jobject rect)
{
    (void)env; (void)self; (void)handle; (void)rect;
}

JNIEXPORT jboolean JNICALL JNI_NAME(zjgTouchInput, Initialize)(JNIEnv *env, jobject self, jlong handle)
{
    Engine *e = engine_from(handle);
    if (e == NULL)
        return JNI_FALSE;
    if (e->obj[OBJ_TOUCH_INPUT] != NULL)
        (*env)->DeleteGlobalRef(env, e->obj[OBJ_TOUCH_INPUT]);
    e->obj[OBJ_TOUCH_INPUT] = (*env)->NewGlobalRef(env, self);
    e->touch_active = 0;
    return e->obj[OBJ_TOUCH_INPUT] != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, Terminate)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    Engine *e = engine_from(handle);
    if (e == NULL)
        return;
    if (e->obj[OBJ_TOUCH_INPUT] != NULL) {
        (*env)->DeleteGlobalRef(env, e->obj[OBJ_TOUCH_INPUT]);
        e->obj[OBJ_TOUCH_INPUT] = NULL;
    }
    e->touch_active = 0;
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnDown)(JNIEnv *env, jobject self, jlong handle,
                                                       jint x, jint y, jlong ticks)
{
    (void)env; (void)self;
    Engine *e = engine_from(handle);
    if (e == NULL)
        return;
    e->touch_active = 1;
    e->touch_x = x;
    e->touch_y = y;
    e->touch_ticks = ticks;
    suggest_touch(env, e, 0, x, y);
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnMove)(JNIEnv *env, jobject self, jlong handle,
                                                       jint x, jint y, jlong ticks)
{
    (void)env; (void)self;
    Engine *e = engine_from(handle);
    if (e == NULL || !e->touch_active)
        return;
    e->touch_x = x;
    e->touch_y = y;
    e->touch_ticks = ticks;
    suggest_touch(env, e, 1, x, y);
}

/* A touch taken back: no key, no suggestion chosen (a point no window holds). */
JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnCancel)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    Engine *e = engine_from(handle);
    if (e != NULL && e->touch_active) {
        e->touch_active = 0;
        e->pressed = 0;
        suggest_touch(env, e, 2, -(1 << 20), -(1 << 20));
        suggest_refresh(env, e);
    }
}

/* The key under (x, y) as a zjgVirtualKeyboard.Key, or NULL. */
static jobject key_at(JNIEnv *env, jobject vk, jclass vk_class, jint x, jint y)
{
    jclass point_class = (*env)->FindClass(env, "android/graphics/Point");
    if (point_class == NULL) {
        check_exception(env);
        return NULL;
    }
    jmethodID point_ctor = (*env)->GetMethodID(env, point_class, "<init>", "(II)V");
    jobject point = point_ctor != NULL ? (*env)->NewObject(env, point_class, point_ctor, x, y) : NULL;
    (*env)->DeleteLocalRef(env, point_class);
    if (check_exception(env) || point == NULL)
        return NULL;
    jmethodID inside = (*env)->GetMethodID(env, vk_class, "IsInsideKey",
                                           "(Landroid/graphics/Point;)" KEY_CLASS);
    jobject key = inside != NULL ? (*env)->CallObjectMethod(env, vk, inside, point) : NULL;
    (*env)->DeleteLocalRef(env, point);
    if (check_exception(env)) {
        if (key != NULL)
            (*env)->DeleteLocalRef(env, key);
        return NULL;
    }
    return key;
}

static void tap(JNIEnv *env, Engine *e, jint x, jint y)
{
    jobject vk = e->obj[OBJ_VIRTUAL_KEYBOARD];
    jclass vk_class = (*env)->GetObjectClass(env, vk);
    jobject key = key_at(env, vk, vk_class, x, y);
    if (key == NULL) {
        (*env)->DeleteLocalRef(env, vk_class);
        return;
    }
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
        if (code == KEY_CHARACTER) {
            jmethodID is_down = (*env)->GetMethodID(env, vk_class, "IsKeyDown", "(I)Z");
            jmethodID set_down = check_exception(env) ? NULL
                               : (*env)->GetMethodID(env, vk_class, "SetKeyDown", "(IZ)V");
            if (set_down != NULL
                && (*env)->CallBooleanMethod(env, vk, is_down, (jint)KEY_SHIFT) && !check_exception(env))
                (*env)->CallVoidMethod(env, vk, set_down, (jint)KEY_SHIFT, JNI_FALSE);
        }
    }
    check_exception(env);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, vk_class);
}

JNIEXPORT void JNICALL JNI_NAME(zjgTouchInput, OnUp)(JNIEnv *env, jobject self, jlong handle,
                                                     jint x, jint y, jlong ticks)
{
    (void)self;
    Engine *e = engine_from(handle);
    if (e == NULL || !e->touch_active)
        return;
    e->touch_active = 0;
    e->touch_x = x;
    e->touch_y = y;
    e->touch_ticks = ticks;
    if (e->obj[OBJ_VIRTUAL_KEYBOARD] != NULL && !suggest_touch(env, e, 2, x, y))
        tap(env, e, x, y);
    suggest_refresh(env, e);
}
