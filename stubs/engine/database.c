/*
 * STAND-IN for the keyboard's native engine: zjgPersistentStorage and the static databases.
 * The .zdb text format is described at the top of engine.c.
 *
 * zjgPersistentStorage passes a database as a bare name from its StaticDatabases directory
 * (ListStaticDatabasePaths hands over the entries of files/StaticDatabases, i.e. folder names).
 * A name is resolved like this: relative names are taken inside the static path given to
 * InitializeNative, absolute ones as they are; if <path>/1.zdb can be opened that file is the
 * database, otherwise <path> itself is read (so "en_US", "en_US/1.zdb" and a full path all work).
 */
#include "engine.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* One line without its line ending, in a growing buffer; NULL at the end of the file. */
static char *read_line(FILE *f, char **buf, size_t *size)
{
    size_t len = 0;
    for (;;) {
        if (*size - len < 2) {
            size_t grown = *size ? *size * 2 : 256;
            char *b = realloc(*buf, grown);
            if (b == NULL)
                return NULL;
            *buf = b;
            *size = grown;
        }
        if (fgets(*buf + len, (int)(*size - len), f) == NULL) {
            if (len == 0)
                return NULL;
            break;
        }
        len += strlen(*buf + len);
        if (len > 0 && (*buf)[len - 1] == '\n')
            break;
    }
    while (len > 0 && ((*buf)[len - 1] == '\n' || (*buf)[len - 1] == '\r'))
        len--;
    (*buf)[len] = '\0';
    return *buf;
}

static char *trim(char *s)
{
    while (*s == ' ' || *s == '\t')
        s++;
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t'))
        s[--n] = '\0';
    return s;
}

static int add_word(Zdb *db, const char *word)
{
    if (db->count == db->capacity) {
        size_t grown = db->capacity ? db->capacity * 2 : 1024;
        char **w = realloc(db->words, grown * sizeof *w);
        if (w == NULL)
            return 0;
        db->words = w;
        db->capacity = grown;
    }
    if ((db->words[db->count] = copy_string(word)) == NULL)
        return 0;
    db->count++;
    return 1;
}

void zdb_free(Zdb *db)
{
    free(db->locale);
    free(db->display);
    free(db->ordinal);
    free(db->desired_kind);
    free(db->required_kind);
    for (size_t i = 0; i < db->count; i++)
        free(db->words[i]);
    free(db->words);
    memset(db, 0, sizeof *db);
}

int zdb_load(const char *file, Zdb *db, int with_words)
{
    memset(db, 0, sizeof *db);
    FILE *f = fopen(file, "r");
    if (f == NULL)
        return 0;
    char *buf = NULL, *line;
    size_t size = 0;
    int ok = 1, first = 1;
    while (ok && (line = read_line(f, &buf, &size)) != NULL) {
        if (first && (unsigned char)line[0] == 0xEF && (unsigned char)line[1] == 0xBB
            && (unsigned char)line[2] == 0xBF)
            line += 3;
        first = 0;
        if (*line == '\0')
            break;
        char *colon = strchr(line, ':');
        if (colon == NULL) {
            ok = 0;
            break;
        }
        *colon = '\0';
        char *key = trim(line), *value = trim(colon + 1), **field = NULL;
        if (strcmp(key, "Locale") == 0) field = &db->locale;
        else if (strcmp(key, "DisplayString") == 0) field = &db->display;
        else if (strcmp(key, "Ordinal") == 0) field = &db->ordinal;
        else if (strcmp(key, "DesiredKeyboardKind") == 0) field = &db->desired_kind;
        else if (strcmp(key, "RequiredKeyboardKind") == 0) field = &db->required_kind;
        if (field != NULL) {
            free(*field);
            ok = (*field = copy_string(value)) != NULL;
        }
    }
    ok = ok && db->locale != NULL && db->locale[0] != '\0';
    while (ok && with_words && (line = read_line(f, &buf, &size)) != NULL) {
        line = trim(line);
        if (*line != '\0')
            ok = add_word(db, line);
    }
    if (ferror(f))
        ok = 0;
    free(buf);
    fclose(f);
    if (!ok)
        zdb_free(db);
    return ok;
}

void zdb_remove_word(Zdb *db, const char *word)
{
    size_t kept = 0;
    for (size_t i = 0; i < db->count; i++) {
        if (strcasecmp(db->words[i], word) == 0)
            free(db->words[i]);
        else
            db->words[kept++] = db->words[i];
    }
    db->count = kept;
}

void database_release(Engine *e)
{
    zdb_free(&e->current);
    free(e->current_name);
    free(e->dynamic_path);
    free(e->static_path);
    e->current_name = e->dynamic_path = e->static_path = NULL;
}

/* The database file a name stands for (malloc'ed), or NULL. */
char *database_file(Engine *e, const char *name)
{
    if (name == NULL || name[0] == '\0')
        return NULL;
    char *path = name[0] == '/' ? copy_string(name) : e->static_path ? join_path(e->static_path, name) : NULL;
    if (path == NULL)
        return NULL;
    char *inside = join_path(path, "1.zdb");
    FILE *f = inside != NULL ? fopen(inside, "r") : NULL;
    if (f == NULL) {
        free(inside);
        return path;
    }
    fclose(f);
    free(path);
    return inside;
}

/* Loads the database that a Java name stands for; 1 on success. With name_out, the name and the
 * file it was loaded from are handed over (malloc'ed) on success. */
static int load_named(JNIEnv *env, Engine *e, jstring name, Zdb *db, int with_words, char **name_out,
                      char **file_out)
{
    char *n = string_to_utf8(env, name);
    char *file = e != NULL ? database_file(e, n) : NULL;
    int ok = file != NULL && zdb_load(file, db, with_words);
    if (ok && name_out != NULL) {
        *name_out = n;
        *file_out = file;
    } else {
        free(n);
        free(file);
    }
    return ok;
}

JNIEXPORT jboolean JNICALL JNI_NAME(zjgPersistentStorage, InitializeNative)(JNIEnv *env, jobject self, jlong handle,
                                                                            jstring dynamicPath, jstring staticPath)
{
    jboolean kept = keep_object(env, handle, OBJ_PERSISTENT_STORAGE, self);
    Engine *e = engine_from(handle);
    if (e == NULL)
        return JNI_FALSE;
    free(e->dynamic_path);
    free(e->static_path);
    e->dynamic_path = string_to_utf8(env, dynamicPath);
    e->static_path = string_to_utf8(env, staticPath);
    return kept && e->dynamic_path != NULL && e->static_path != NULL ? JNI_TRUE : JNI_FALSE;
}

/* The paths and the database in use stay until the context is destroyed. */
JNIEXPORT void JNICALL JNI_NAME(zjgPersistentStorage, TerminateNative)(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    drop_object(env, handle, OBJ_PERSISTENT_STORAGE);
}

JNIEXPORT jobject JNICALL JNI_NAME(zjgPersistentStorage, StaticDatabaseLocale)(JNIEnv *env, jobject self,
                                                                               jlong handle, jstring path)
{
    (void)self;
    Zdb db;
    if (!load_named(env, engine_from(handle), path, &db, 0, NULL, NULL))
        return NULL;
    jobject locale = make_locale(env, db.locale);
    zdb_free(&db);
    return locale;
}

/* The header value asked for; "" when the database lacks it, null when the path is no database. */
static jstring header_value(JNIEnv *env, jlong handle, jstring path, size_t offset)
{
    Zdb db;
    if (!load_named(env, engine_from(handle), path, &db, 0, NULL, NULL))
        return NULL;
    const char *value = *(char **)((char *)&db + offset);
    jstring result = utf8_to_string(env, value != NULL ? value : "");
    zdb_free(&db);
    return result;
}

#define HEADER_NATIVE(method, field)                                                            \
    JNIEXPORT jstring JNICALL JNI_NAME(zjgPersistentStorage, method)(JNIEnv *env, jobject self, \
                                                                     jlong handle, jstring path) \
    { (void)self; return header_value(env, handle, path, offsetof(Zdb, field)); }

HEADER_NATIVE(StaticDatabaseDisplayString, display)
HEADER_NATIVE(StaticDatabaseOrdinalString, ordinal)
HEADER_NATIVE(StaticDatabaseDesiredKeyboardKind, desired_kind)
HEADER_NATIVE(StaticDatabaseRequiredKeyboardKind, required_kind)

/* Makes the database current; a path that holds no database leaves the current one in place. */
JNIEXPORT jboolean JNICALL JNI_NAME(zjgPersistentStorage, UseStaticDatabase)(JNIEnv *env, jobject self,
                                                                             jlong handle, jstring path)
{
    (void)self;
    Engine *e = engine_from(handle);
    Zdb db;
    char *name = NULL, *file = NULL;
    if (e == NULL || !load_named(env, e, path, &db, 1, &name, &file))
        return JNI_FALSE;
    zdb_free(&e->current);
    free(e->current_name);
    e->current = db;
    e->current_name = name;
    learned_check(env, e, name, file);
    free(file);
    return JNI_TRUE;
}

/* The name last given to UseStaticDatabase, or null when none is in use. */
JNIEXPORT jstring JNICALL JNI_NAME(zjgPersistentStorage, CurrentStaticDatabase)(JNIEnv *env, jobject self,
                                                                                jlong handle)
{
    (void)self;
    Engine *e = engine_from(handle);
    return e != NULL ? utf8_to_string(env, e->current_name) : NULL;
}
