/*
 * STAND-IN for libmprint, the maker's native print driver, which can't be had. It is not that
 * driver: it implements only the native methods that the plug-in's Java code declares, over a
 * plain text list of devices, and "prints" by copying each spooled image into a folder.
 *
 * Settings (environment variables):
 *   MPRINT_DEVICES    file listing the devices, one a line ('#' starts a comment line):
 *                     ip;mac;model;family;status;PageSize values;Color values;Duplex values
 *                     values comma-separated, the first one selected when a family is chosen
 *   MPRINT_BROADCAST  this machine's directed broadcast address (default 127.255.255.255)
 *   MPRINT_OUTPUT     folder that receives the printed pages as jobNNN-pageNNN
 *                     (default /tmp/mprint-pages)
 *   MPRINT_PAGE_MS    time one page takes to print, in ms (default 0)
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define KEYS 3
#define FIELD 512

typedef struct {
    char field[5][FIELD];          /* ip, mac, model, family, status */
    char options[KEYS][FIELD];     /* PageSize, Color, Duplex */
} device_t;

/* SettingKeys ids of PageSize, Color and Duplex. */
static const int key_ids[KEYS] = {1, 6, 9};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int family_selected = 0;
static char family_options[KEYS][FIELD];
static char selected[KEYS][FIELD];
static char data_path[3][FIELD];
static char printing_address[FIELD];
static volatile int print_cancelled = 0;
static volatile int find_cancelled = 0;
static int job_count = 0;

static const char *setting(const char *name, const char *fallback) {
    const char *value = getenv(name);
    return (value != NULL && value[0] != '\0') ? value : fallback;
}

static void copy_field(char *dst, const char *src) {
    snprintf(dst, FIELD, "%s", src != NULL ? src : "");
}

/* Splits one devices-file line into a device; 0 when the line doesn't hold one. */
static int parse_device(char *line, device_t *device) {
    char *parts[5 + KEYS];
    int n = 0;
    line[strcspn(line, "\r\n")] = '\0';
    if (line[0] == '#' || line[0] == '\0') {
        return 0;
    }
    for (char *p = line; n < 5 + KEYS; n++) {
        parts[n] = p;
        p = strchr(p, ';');
        if (p == NULL) {
            n++;
            break;
        }
        *p++ = '\0';
    }
    if (n < 5 + KEYS) {
        return 0;
    }
    for (int i = 0; i < 5; i++) {
        copy_field(device->field[i], parts[i]);
    }
    for (int i = 0; i < KEYS; i++) {
        copy_field(device->options[i], parts[5 + i]);
    }
    return 1;
}

/* Reads up to max devices from the devices file; returns how many. */
static int load_devices(device_t *devices, int max) {
    FILE *file = fopen(setting("MPRINT_DEVICES", ""), "r");
    char line[4 * FIELD];
    int count = 0;
    if (file == NULL) {
        return 0;
    }
    while (count < max && !find_cancelled && fgets(line, sizeof line, file) != NULL) {
        count += parse_device(line, &devices[count]);
    }
    fclose(file);
    return count;
}

static int key_index(int key_id) {
    for (int i = 0; i < KEYS; i++) {
        if (key_ids[i] == key_id) {
            return i;
        }
    }
    return -1;
}

/* Whether value is one of the comma-separated values in list. */
static int listed(const char *list, const char *value) {
    size_t length = strlen(value);
    for (const char *p = list; *p != '\0';) {
        const char *end = strchr(p, ',');
        size_t n = end != NULL ? (size_t) (end - p) : strlen(p);
        if (n == length && strncmp(p, value, n) == 0) {
            return 1;
        }
        if (end == NULL) {
            break;
        }
        p = end + 1;
    }
    return 0;
}

/* ---- FindDeviceThread ---- */

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_oip_android_print_oip_print_FindDeviceThread_nativeGetDirectedBroadcastAddress(
        JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, setting("MPRINT_BROADCAST", "127.255.255.255"));
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_print_oip_print_FindDeviceThread_nativeFindDeviceCancel(
        JNIEnv *env, jobject self) {
    find_cancelled = 1;
}

/* ---- PrintExecute ---- */

/*
 * Devices that address reaches: null gives all, a broadcast address (ending in .255) those whose
 * IP starts with its other octets, an IP that one device (a one-element array, null when absent).
 */
JNIEXPORT jobjectArray JNICALL
Java_jp_co_fenrovex_oip_android_print_oip_print_PrintExecute_nativeGetFindDeviceList(
        JNIEnv *env, jclass cls, jstring jaddress) {
    static device_t devices[64];
    int matches[64];
    int found = 0;
    char prefix[FIELD] = "";
    const char *address = jaddress != NULL ? (*env)->GetStringUTFChars(env, jaddress, NULL) : NULL;
    int broadcast = 0;

    pthread_mutex_lock(&lock);
    find_cancelled = 0;
    int count = load_devices(devices, 64);
    if (address != NULL) {
        copy_field(prefix, address);
        size_t n = strlen(prefix);
        while (n >= 4 && strcmp(prefix + n - 4, ".255") == 0) {
            n -= 4;
            prefix[n] = '\0';
            broadcast = 1;
        }
        if (broadcast) {
            strcat(prefix, ".");    /* "192.168.1.255" -> "192.168.1." */
        }
    }
    for (int i = 0; i < count; i++) {
        const char *ip = devices[i].field[0];
        if (address == NULL || (broadcast ? strncmp(ip, prefix, strlen(prefix)) == 0
                                          : strcmp(ip, address) == 0)) {
            matches[found++] = i;
        }
    }

    jclass device_class = (*env)->FindClass(env, "jp/co/fenrovex/oip/android/opal/printer/OpalDevice");
    jmethodID init = (*env)->GetMethodID(env, device_class, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    int size = (address != NULL && !broadcast) ? 1 : found;
    jobjectArray result = (*env)->NewObjectArray(env, size, device_class, NULL);
    for (int i = 0; i < found && i < size; i++) {
        device_t *d = &devices[matches[i]];
        jstring ip = (*env)->NewStringUTF(env, d->field[0]);
        jobject device = (*env)->NewObject(env, device_class, init, ip, ip,
                (*env)->NewStringUTF(env, d->field[1]), (*env)->NewStringUTF(env, d->field[2]),
                (*env)->NewStringUTF(env, d->field[3]), (*env)->NewStringUTF(env, d->field[3]),
                (*env)->NewStringUTF(env, ""));
        (*env)->SetObjectArrayElement(env, result, i, device);
    }
    pthread_mutex_unlock(&lock);
    if (address != NULL) {
        (*env)->ReleaseStringUTFChars(env, jaddress, address);
    }
    return result;
}

static int make_dirs(const char *path) {
    char buf[FIELD];
    copy_field(buf, path);
    for (char *p = buf + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(buf, 0755);
            *p = '/';
        }
    }
    return mkdir(buf, 0755) == 0 || errno == EEXIST;
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    FILE *out = in != NULL ? fopen(to, "wb") : NULL;
    char buf[8192];
    size_t n;
    int ok = in != NULL && out != NULL;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        ok = fwrite(buf, 1, n, out) == n;
    }
    if (in != NULL) fclose(in);
    if (out != NULL) ok = (fclose(out) == 0) && ok;
    return ok;
}

/* Waits ms milliseconds; returns early (0) when the job is cancelled meanwhile. */
static int page_time(long ms) {
    struct timespec step = {0, 20 * 1000000L};
    for (long waited = 0; waited < ms; waited += 20) {
        if (print_cancelled) {
            return 0;
        }
        nanosleep(&step, NULL);
    }
    return !print_cancelled;
}

static int notify(JNIEnv *env, int type, int value) {
    jclass notify_class = (*env)->FindClass(env, "jp/co/fenrovex/oip/android/opal/printer/notify/PrintNotify");
    jmethodID fire = (*env)->GetStaticMethodID(env, notify_class, "fire", "(II)V");
    (*env)->CallStaticVoidMethod(env, notify_class, fire, type, value);
    return !(*env)->ExceptionCheck(env);
}

/*
 * Reads the spool file ("1.00", then one "type,rotation,width,height,path" line per image), checks
 * it holds numberOfImages images and copies each one into the output folder as a page of a new
 * job, telling PrintNotify each page. 0 on success; a cancel stops it before the next page.
 */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_oip_android_print_oip_print_PrintExecute_nativePrint(
        JNIEnv *env, jclass cls, jstring jaddress, jstring jobId, jstring modelName,
        jstring jspool, jstring userName, jstring hostName, jstring docName, jstring loginName,
        jstring passwd, jint language, jint copies, jint images) {
    static char paths[256][FIELD];
    char line[2 * FIELD];
    int count = 0;
    const char *spool = jspool != NULL ? (*env)->GetStringUTFChars(env, jspool, NULL) : NULL;
    FILE *file = spool != NULL ? fopen(spool, "r") : NULL;
    if (spool != NULL) {
        (*env)->ReleaseStringUTFChars(env, jspool, spool);
    }
    if (file == NULL) {
        return -1;
    }
    int valid = fgets(line, sizeof line, file) != NULL && strncmp(line, "1.00", 4) == 0;
    while (valid && count < 256 && fgets(line, sizeof line, file) != NULL) {
        char *path = line;
        line[strcspn(line, "\r\n")] = '\0';
        for (int commas = 0; commas < 4 && path != NULL; commas++) {
            path = strchr(path, ',');
            path = path != NULL ? path + 1 : NULL;
        }
        if (path == NULL) {
            valid = 0;
            break;
        }
        copy_field(paths[count++], path);
    }
    fclose(file);
    if (!valid || count != images || count == 0) {
        return -1;
    }

    const char *output = setting("MPRINT_OUTPUT", "/tmp/mprint-pages");
    long page_ms = atol(setting("MPRINT_PAGE_MS", "0"));
    if (!make_dirs(output)) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    int job = ++job_count;
    const char *address = jaddress != NULL ? (*env)->GetStringUTFChars(env, jaddress, NULL) : NULL;
    copy_field(printing_address, address);
    if (address != NULL) {
        (*env)->ReleaseStringUTFChars(env, jaddress, address);
    }
    print_cancelled = 0;
    pthread_mutex_unlock(&lock);

    int result = 0;
    for (int page = 1; page <= count && result == 0; page++) {
        char target[2 * FIELD];
        if (print_cancelled) {
            result = -1;
            break;
        }
        if (!notify(env, 0, page)) {
            result = -1;
            break;
        }
        if (!page_time(page_ms)) {
            result = -1;
            break;
        }
        snprintf(target, sizeof target, "%s/job%03d-page%03d", output, job, page);
        if (!copy_file(paths[page - 1], target)) {
            result = -1;
        }
    }
    if (result != 0 && print_cancelled && !(*env)->ExceptionCheck(env)) {
        notify(env, 5, 1);
    }
    pthread_mutex_lock(&lock);
    printing_address[0] = '\0';
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_print_oip_print_PrintExecute_nativePrintCancel(JNIEnv *env, jclass cls) {
    print_cancelled = 1;
}

/* Ends the print session: no job is running or cancelled any more. */
JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_print_oip_print_PrintExecute_nativeTerminate(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    print_cancelled = 0;
    printing_address[0] = '\0';
    pthread_mutex_unlock(&lock);
}

/* ---- OpalPrintSetting ---- */

/* Chooses the options of the first device of that family, each key at its first value. */
JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_opal_printer_settings_OpalPrintSetting_nativeInit(
        JNIEnv *env, jclass cls, jstring jfamily) {
    static device_t devices[64];
    const char *family = jfamily != NULL ? (*env)->GetStringUTFChars(env, jfamily, NULL) : NULL;
    pthread_mutex_lock(&lock);
    find_cancelled = 0;
    int count = load_devices(devices, 64);
    family_selected = 0;
    for (int i = 0; family != NULL && i < count && !family_selected; i++) {
        if (strcmp(devices[i].field[3], family) == 0) {
            for (int k = 0; k < KEYS; k++) {
                copy_field(family_options[k], devices[i].options[k]);
                copy_field(selected[k], devices[i].options[k]);
                selected[k][strcspn(selected[k], ",")] = '\0';
            }
            family_selected = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (family != NULL) {
        (*env)->ReleaseStringUTFChars(env, jfamily, family);
    }
}

/* The chosen family's values of one key (all keys for 0), the selected value of each marked. */
JNIEXPORT jobjectArray JNICALL
Java_jp_co_fenrovex_oip_android_opal_printer_settings_OpalPrintSetting_nativeGetSettingList(
        JNIEnv *env, jclass cls, jint key_id) {
    jclass item_class = (*env)->FindClass(env,
            "jp/co/fenrovex/oip/android/opal/printer/settings/OpalPrintSetting$NativeItem");
    jmethodID init = (*env)->GetMethodID(env, item_class, "<init>", "(ILjava/lang/String;ZZ)V");
    char values[96][64];
    int keys[96];
    int count = 0;

    pthread_mutex_lock(&lock);
    if (!family_selected) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    for (int k = 0; k < KEYS; k++) {
        if (key_id != 0 && key_ids[k] != key_id) {
            continue;
        }
        char list[FIELD];
        copy_field(list, family_options[k]);
        char *rest = NULL;
        for (char *value = strtok_r(list, ",", &rest); value != NULL && count < 96;
                value = strtok_r(NULL, ",", &rest)) {
            snprintf(values[count], sizeof values[count], "%s", value);
            keys[count++] = k;
        }
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, item_class, NULL);
    for (int i = 0; i < count; i++) {
        jobject item = (*env)->NewObject(env, item_class, init, key_ids[keys[i]],
                (*env)->NewStringUTF(env, values[i]), JNI_TRUE,
                strcmp(values[i], selected[keys[i]]) == 0 ? JNI_TRUE : JNI_FALSE);
        (*env)->SetObjectArrayElement(env, result, i, item);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Selects a listed value (0); a value or key the family doesn't list is refused (-1). */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_oip_android_opal_printer_settings_OpalPrintSetting_nativeSetSetting(
        JNIEnv *env, jclass cls, jint key_id, jstring jvalue) {
    int k = key_index(key_id);
    int result = -1;
    if (jvalue == NULL || k < 0) {
        return -1;
    }
    const char *value = (*env)->GetStringUTFChars(env, jvalue, NULL);
    pthread_mutex_lock(&lock);
    if (family_selected && listed(family_options[k], value)) {
        copy_field(selected[k], value);
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jvalue, value);
    return result;
}

/* The device's status code from the devices file, 1 (printing) while a job runs, -1 if unknown. */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_oip_android_opal_printer_settings_OpalPrintSetting_nativeGetPrintStatus(
        JNIEnv *env, jclass cls, jstring jaddress) {
    static device_t devices[64];
    int status = -1;
    if (jaddress == NULL) {
        return -1;
    }
    const char *address = (*env)->GetStringUTFChars(env, jaddress, NULL);
    pthread_mutex_lock(&lock);
    find_cancelled = 0;
    int count = load_devices(devices, 64);
    for (int i = 0; i < count; i++) {
        if (strcmp(devices[i].field[0], address) == 0) {
            status = strcmp(printing_address, address) == 0 ? 1 : atoi(devices[i].field[4]);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jaddress, address);
    return status;
}

/* Drops the chosen family and its selections. */
JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_opal_printer_settings_OpalPrintSetting_nativeTerminate(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    family_selected = 0;
    pthread_mutex_unlock(&lock);
}

/* ---- SettingPageSizeType ---- */

/* 1 (USA) for "US", 2 for any other country. */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_oip_android_opal_printer_settings_key_SettingPageSizeType_nativeGetDestinationType(
        JNIEnv *env, jclass cls, jstring jcountry) {
    int type = 2;
    if (jcountry != NULL) {
        const char *country = (*env)->GetStringUTFChars(env, jcountry, NULL);
        type = strcmp(country, "US") == 0 ? 1 : 2;
        (*env)->ReleaseStringUTFChars(env, jcountry, country);
    }
    return type;
}

/* ---- AppUtil ---- */

/* This stand-in always runs in the normal mode, 0. */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_oip_android_opal_util_AppUtil_nativeGetExecMode(JNIEnv *env, jclass cls) {
    return 0;
}

/* Keeps the temp, bin-cache and data-cache folders. */
JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_opal_util_AppUtil_nativeSetDataPath(
        JNIEnv *env, jclass cls, jstring tmp, jstring bin, jstring dat) {
    jstring paths[3] = {tmp, bin, dat};
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 3; i++) {
        const char *path = paths[i] != NULL ? (*env)->GetStringUTFChars(env, paths[i], NULL) : NULL;
        copy_field(data_path[i], path);
        if (path != NULL) {
            (*env)->ReleaseStringUTFChars(env, paths[i], path);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Releases everything the stand-in holds. */
JNIEXPORT void JNICALL
Java_jp_co_fenrovex_oip_android_opal_util_AppUtil_terminateNative(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    family_selected = 0;
    print_cancelled = 0;
    printing_address[0] = '\0';
    memset(data_path, 0, sizeof data_path);
    pthread_mutex_unlock(&lock);
}
