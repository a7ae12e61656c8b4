/*
 * STAND-IN for the keyboard's native engine: the learned (dynamic) databases and their upgrade
 * through zjgResilientDatabase when a language's static database changes (an update).
 *
 * Learned databases are DynamicDatabases/<name>/<base>.zdb in the .zdb text format (engine.c) with
 * one more header key, "Static: <FNV-1a hash of the static database file they were made with>"; their
 * words are the user's. When UseStaticDatabase makes <name> current (from the file it loaded):
 *   - with no learned database yet, an empty learned.zdb is made and
 *     zjgResilientDatabase.OnNewSetOfDynamicDatabases(<dir>, <static file>) keeps the static
 *     database beside it (Resilience.zsd);
 *   - when a learned database was made with another static database, OnDynamicDatabaseMismatch()
 *     tells the keyboard, which starts zjgResilientDatabase.UpgradeDatabase (export, then import).
 * StartExport (on zjgResilientDatabase's worker thread): OnNextSetOfExportDatabases(BitSet) unpacks
 * Resilience.zsd into <dir>/Unpacked; each learned database's words go to Unpacked/<base>.txt (the
 * same format without "Static"; OnSetOfDatabasesProgress 0..1000); OnSetOfDatabasesHandled(true),
 * OnFinishedExport(true). StartImport: OnNextSetOfImportDatabases(); each Unpacked/<base>.txt becomes
 * Unpacked/<base>.zdb made with the current static database (the words it does not hold); Java moves
 * them into <dir> (OnSetOfDatabasesHandled) and OnFinishedImport reports. CancelExport/CancelImport
 * (any thread) cancel the upgrade: the step under way stops at its next file, and a step not begun
 * does not touch the engine; each reports OnSetOfDatabasesHandled(false), OnFinished*(false). The
 * cancel holds until the next NativeContext.Create, and Destroy waits for a step under way
 * (upgrade_reset, upgrade_wait). The worker threads are Java's, so each native has its JNIEnv; the
 * cancel flag and the count of steps under way are shared under a mutex.
 */
#include "engine.h"

#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>


static pthread_mutex_t cancel_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t step_ended = PTHREAD_COND_INITIALIZER;
static int cancelled, steps_running;

static void set_cancel(int value)
{
    pthread_mutex_lock(&cancel_lock);
    cancelled = value;
    pthread_mutex_unlock(&cancel_lock);
}

static int is_cancelled(void)
{
    pthread_mutex_lock(&cancel_lock);
    int value = cancelled;
    pthread_mutex_unlock(&cancel_lock);
    return value;
}

/* A step begins unless the upgrade is cancelled (1 = begun: step_end must follow). */
static int step_begin(void)
{
    pthread_mutex_lock(&cancel_lock);
    int begun = !cancelled;
    steps_running += begun;
    pthread_mutex_unlock(&cancel_lock);
    return begun;
}

static void step_end(void)
{
    pthread_mutex_lock(&cancel_lock);
    steps_running--;
    pthread_cond_broadcast(&step_ended);
    pthread_mutex_unlock(&cancel_lock);
}

void upgrade_reset(void)
{
    set_cancel(0);
}

void upgrade_wait(void)
{
    pthread_mutex_lock(&cancel_lock);
    while (steps_running > 0)
        pthread_cond_wait(&step_ended, &cancel_lock);
    pthread_mutex_unlock(&cancel_lock);
}

static unsigned long file_hash(const char *file)
{
    unsigned long h = 2166136261UL;
    FILE *f = fopen(file, "rb");
    for (int ch; f != NULL && (ch = fgetc(f)) != EOF; )
        h = ((h ^ (unsigned)ch) * 16777619UL) & 0xFFFFFFFFUL;
    if (f != NULL)
        fclose(f);
    return h;
}

/* The "Static" header value of a learned database, 0 when it has none. */
static unsigned long static_of(const char *file)
{
    char line[256];
    unsigned long h = 0;
    FILE *f = fopen(file, "r");
    while (f != NULL && fgets(line, sizeof line, f) != NULL && line[0] != '\n' && line[0] != '\r')
        if (strncmp(line, "Static:", 7) == 0)
            h = strtoul(line + 7, NULL, 16);
    if (f != NULL)
        fclose(f);
    return h;
}

/* Writes a learned database made with the static database db (hash h): the words not in db. */
static int write_learned(const char *file, const Zdb *db, unsigned long h, const Zdb *words)
{
    FILE *f = fopen(file, "w");
    if (f == NULL)
        return 0;
    fprintf(f, "Locale: %s\nStatic: %08lx\n\n", db->locale, h);
    for (size_t i = 0; words != NULL && i < words->count; i++) {
        size_t j = 0;
        while (j < db->count && strcmp(db->words[j], words->words[i]) != 0)
            j++;
        if (j == db->count)
            fprintf(f, "%s\n", words->words[i]);
    }
    return fclose(f) == 0;
}

/* Files of dir ending in suffix (names malloc'ed, NULL-terminated), or NULL. */
static char **list_files(const char *dir, const char *suffix)
{
    DIR *d = opendir(dir);
    size_t n = 0, ls = strlen(suffix);
    char **names = calloc(1, sizeof *names);
    for (struct dirent *entry; d != NULL && names != NULL && (entry = readdir(d)) != NULL; ) {
        size_t l = strlen(entry->d_name);
        if (l <= ls || strcmp(entry->d_name + l - ls, suffix) != 0)
            continue;
        char **grown = realloc(names, (n + 2) * sizeof *names);
        if (grown == NULL)
            break;
        names = grown;
        names[n++] = copy_string(entry->d_name);
        names[n] = NULL;
    }
    if (d != NULL)
        closedir(d);
    return names;
}

static void free_list(char **names)
{
    for (size_t i = 0; names != NULL && names[i] != NULL; i++)
        free(names[i]);
    free(names);
}

void learned_check(JNIEnv *env, Engine *e, const char *name, const char *file)
{
    jobject rd = e->obj[OBJ_RESILIENT_DATABASE];
    if (rd == NULL || e->dynamic_path == NULL || name == NULL || file == NULL || strchr(name, '/') != NULL)
        return;
    char *dir = join_path(e->dynamic_path, name);
    char **learned = dir != NULL ? list_files(dir, ".zdb") : NULL;
    unsigned long h = file_hash(file);
    if (learned != NULL && learned[0] == NULL) {
        char *made = join_path(dir, "learned.zdb");
        mkdir(dir, 0700);
        if (made != NULL && write_learned(made, &e->current, h, NULL)) {
            jstring jdir = utf8_to_string(env, dir), jfile = utf8_to_string(env, file);
            if (jdir != NULL && jfile != NULL)
                call(env, rd, "OnNewSetOfDynamicDatabases", "(Ljava/lang/String;Ljava/lang/String;)V", jdir, jfile);
            (*env)->DeleteLocalRef(env, jdir);
            (*env)->DeleteLocalRef(env, jfile);
        }
        free(made);
    }
    for (size_t i = 0; learned != NULL && learned[i] != NULL; i++) {
        char *path = join_path(dir, learned[i]);
        int mismatch = path != NULL && static_of(path) != h;
        free(path);
        if (mismatch) {
            call(env, rd, "OnDynamicDatabaseMismatch", "()Z");
            break;
        }
    }
    free_list(learned);
    free(dir);
}

/* One step of an upgrade: export (learned .zdb -> Unpacked/.txt) or import (Unpacked/.txt -> .zdb). */
static jboolean run_step(JNIEnv *env, jobject self, jlong handle, jstring jname, int import)
{
    if (!step_begin()) {
        call(env, self, "OnSetOfDatabasesHandled", "(Z)V", JNI_FALSE);
        call(env, self, import ? "OnFinishedImport" : "OnFinishedExport", "(Z)V", JNI_FALSE);
        return JNI_FALSE;
    }
    Engine *e = engine_from(handle);
    char *name = string_to_utf8(env, jname);
    int ok = 0;
    if (import) {
        ok = call(env, self, "OnNextSetOfImportDatabases", "()Z").z;
    } else {
        jobject flags = new_object(env, "java/util/BitSet", "(I)V", (jint)2);
        ok = flags != NULL && call(env, self, "OnNextSetOfExportDatabases", "(Ljava/util/BitSet;)Z", flags).z;
        (*env)->DeleteLocalRef(env, flags);
    }
    char *dir = e != NULL && e->dynamic_path != NULL && name != NULL ? join_path(e->dynamic_path, name) : NULL;
    char *unpacked = dir != NULL ? join_path(dir, "Unpacked") : NULL;
    char **files = ok && unpacked != NULL ? list_files(import ? unpacked : dir, import ? ".txt" : ".zdb") : NULL;
    size_t n = 0;
    while (files != NULL && files[n] != NULL)
        n++;
    ok = files != NULL;
    /* the learned databases are stamped with the static database's hash only on import */
    char *stat = import && dir != NULL ? database_file(e, name) : NULL;
    unsigned long h = stat != NULL ? file_hash(stat) : 0;
    for (size_t i = 0; ok && i < n; i++) {
        char *from = join_path(import ? unpacked : dir, files[i]);
        strcpy(files[i] + strlen(files[i]) - 4, import ? ".zdb" : ".txt");
        char *to = join_path(unpacked, files[i]);
        Zdb words, none = { 0 };
        ok = from != NULL && to != NULL && zdb_load(from, &words, 1);
        if (ok) {
            none.locale = words.locale;
            ok = write_learned(to, import ? &e->current : &none, h, &words);
            zdb_free(&words);
        }
        if (import)
            remove(from);
        free(from);
        free(to);
        ok = ok && !is_cancelled();
        call(env, self, "OnSetOfDatabasesProgress", "(I)V", (jint)((i + 1) * 1000 / n));
    }
    free(stat);
    free_list(files);
    call(env, self, "OnSetOfDatabasesHandled", "(Z)V", ok ? JNI_TRUE : JNI_FALSE);
    call(env, self, import ? "OnFinishedImport" : "OnFinishedExport", "(Z)V", ok ? JNI_TRUE : JNI_FALSE);
    free(unpacked);
    free(dir);
    free(name);
    step_end();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(zjgResilientDatabase, StartExport)(JNIEnv *env, jobject self, jlong handle, jstring name)
{
    return run_step(env, self, handle, name, 0);
}

JNIEXPORT jboolean JNICALL JNI_NAME(zjgResilientDatabase, StartImport)(JNIEnv *env, jobject self, jlong handle, jstring name)
{
    return run_step(env, self, handle, name, 1);
}

JNIEXPORT void JNICALL JNI_NAME(zjgResilientDatabase, CancelExport)(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self; (void)handle;
    set_cancel(1);
}

JNIEXPORT void JNICALL JNI_NAME(zjgResilientDatabase, CancelImport)(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self; (void)handle;
    set_cancel(1);
}
