/*
 * Stand-in for the native "idreader" library that IDReader and TpNfc load. It keeps what the Java
 * side hands it (the readers' and the OCR camera's descriptors, the service's base path, NFC read
 * records, bound tags) and answers in JSON. The USB readers, the OCR camera, the local reading
 * service and the bind server are not rebuilt: nothing here talks to a device or a server.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int hid_fd = -1, sdt_fd = -1, ocr_camera_fd = -1;
static int service_running;
static char *service_path;
static char *nfc_path;
static char client_id[17];

/* Record id n is records[n - 1]. */
struct record { char *tag_id, *info, *tech, *remarks; };
static struct record *records;
static int record_count;

static char **bound_tags;
static int bound_count;

/* A reply is written to a memory stream and handed to Java as one string. */
struct reply { FILE *f; char *text; size_t size; };

static FILE *reply_start(struct reply *r) {
    r->f = open_memstream(&r->text, &r->size);
    return r->f;
}

static jstring reply_end(JNIEnv *env, struct reply *r) {
    fclose(r->f);
    jstring s = (*env)->NewStringUTF(env, r->text);
    free(r->text);
    return s;
}

/* A copy of a Java string, "" for null; the caller frees it. */
static char *dup_string(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Writes s as a JSON string. */
static void put_string(FILE *f, const char *s) {
    fputc('"', f);
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') fprintf(f, "\\%c", c);
        else if (c < 0x20) fprintf(f, "\\u%04x", c);
        else fputc(c, f);
    }
    fputc('"', f);
}

/* Writes a Java byte array as a JSON string of hex digits, "" for null. */
static void put_hex(JNIEnv *env, FILE *f, jbyteArray bytes) {
    fputc('"', f);
    if (bytes) {
        jsize n = (*env)->GetArrayLength(env, bytes);
        jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
        for (jsize i = 0; i < n; i++) fprintf(f, "%02X", (unsigned char) b[i]);
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    }
    fputc('"', f);
}

/* IDReader: the descriptors of the opened devices, -1 while none is held. */

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_SetHidFD(JNIEnv *env, jclass cls, jint fd) {
    hid_fd = fd;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_SetSdtFD(JNIEnv *env, jclass cls, jint fd) {
    sdt_fd = fd;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_SetOcrCameraFD(JNIEnv *env, jclass cls, jint fd) {
    ocr_camera_fd = fd;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_CheckHidFD(JNIEnv *env, jclass cls) {
    return hid_fd;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_CheckSdtFD(JNIEnv *env, jclass cls) {
    return sdt_fd;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_CheckOcrCameraFD(JNIEnv *env, jclass cls) {
    return ocr_camera_fd;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_ServiceStart(JNIEnv *env, jclass cls, jstring path) {
    free(service_path);
    service_path = dup_string(env, path);
    service_running = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_ServiceStop(JNIEnv *env, jclass cls) {
    service_running = 0;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pritanor_IDReader_WebSocketAPI(JNIEnv *env, jobject self, jstring json) {
    struct reply r;
    FILE *f = reply_start(&r);
    char *request = dup_string(env, json);
    fputs("{\"request\":", f);
    put_string(f, request);
    fprintf(f, ",\"service_running\":%s,\"base_path\":", service_running ? "true" : "false");
    put_string(f, service_path ? service_path : "");
    fprintf(f, ",\"hid_fd\":%d,\"sdt_fd\":%d,\"ocr_camera_fd\":%d}", hid_fd, sdt_fd, ocr_camera_fd);
    free(request);
    return reply_end(env, &r);
}

/* TpNfc: the terminal, its read records and the tags bound to it. */

JNIEXPORT jint JNICALL Java_com_pritanor_TpNfc_Init(JNIEnv *env, jclass cls, jstring base_path) {
    free(nfc_path);
    nfc_path = dup_string(env, base_path);
    return 0;
}

/* Made once from random bytes, then the same on every call. */
static const char *terminal_id(void) {
    if (!client_id[0]) {
        unsigned char bytes[8] = {0};
        FILE *u = fopen("/dev/urandom", "rb");
        if (u) {
            fread(bytes, 1, sizeof bytes, u);
            fclose(u);
        }
        for (int i = 0; i < 8; i++) sprintf(client_id + 2 * i, "%02x", bytes[i]);
    }
    return client_id;
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_ClientID(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, terminal_id());
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_ClientInfo(JNIEnv *env, jobject self) {
    struct reply r;
    FILE *f = reply_start(&r);
    fputs("{\"client_id\":", f);
    put_string(f, terminal_id());
    fputs(",\"base_path\":", f);
    put_string(f, nfc_path ? nfc_path : "");
    fprintf(f, ",\"records\":%d}", record_count);
    return reply_end(env, &r);
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_SaveRecord(JNIEnv *env, jobject self, jstring tag_id,
                                                            jstring info, jstring tech) {
    records = realloc(records, (record_count + 1) * sizeof *records);
    struct record *rec = &records[record_count++];
    rec->tag_id = dup_string(env, tag_id);
    rec->info = dup_string(env, info);
    rec->tech = dup_string(env, tech);
    rec->remarks = strdup("");

    struct reply r;
    fprintf(reply_start(&r), "{\"id\":%d}", record_count);
    return reply_end(env, &r);
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_GetClientRecord(JNIEnv *env, jobject self, jstring action,
                                                                 jstring tag_id, jint idx) {
    char *act = dup_string(env, action), *tag = dup_string(env, tag_id);
    struct record *found = NULL;
    for (int i = 0, seen = 0; i < record_count && !found; i++) {
        if (strcmp(records[i].tag_id, tag) == 0 && seen++ == idx) found = &records[i];
    }

    struct reply r;
    FILE *f = reply_start(&r);
    fputs("{\"action\":", f);
    put_string(f, act);
    if (found) {
        fprintf(f, ",\"id\":%d,\"tag_id\":", (int) (found - records) + 1);
        put_string(f, found->tag_id);
        fputs(",\"info\":", f);
        put_string(f, found->info);
        fputs(",\"tech\":", f);
        put_string(f, found->tech);
        fputs(",\"remarks\":", f);
        put_string(f, found->remarks);
        fputc('}', f);
    } else {
        fputs(",\"error\":\"no record\"}", f);
    }
    free(act);
    free(tag);
    return reply_end(env, &r);
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_UpdateRecordRemarks(JNIEnv *env, jobject self, jint id,
                                                                     jstring tag_id, jstring remarks) {
    char *tag = dup_string(env, tag_id);
    struct reply r;
    FILE *f = reply_start(&r);
    if (id >= 1 && id <= record_count && strcmp(records[id - 1].tag_id, tag) == 0) {
        free(records[id - 1].remarks);
        records[id - 1].remarks = dup_string(env, remarks);
        fprintf(f, "{\"id\":%d}", id);
    } else {
        fprintf(f, "{\"id\":%d,\"error\":\"no record\"}", id);
    }
    free(tag);
    return reply_end(env, &r);
}

static int bound_index(const char *tag) {
    for (int i = 0; i < bound_count; i++) {
        if (strcmp(bound_tags[i], tag) == 0) return i;
    }
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_SendBindRequest(JNIEnv *env, jobject self, jstring tag_id,
                                                                 jstring info) {
    char *tag = dup_string(env, tag_id);
    struct reply r;
    FILE *f = reply_start(&r);
    fputs("{\"tag_id\":", f);
    put_string(f, tag);
    fputs(",\"bound\":true}", f);
    if (bound_index(tag) < 0) {
        bound_tags = realloc(bound_tags, (bound_count + 1) * sizeof *bound_tags);
        bound_tags[bound_count++] = tag;
    } else {
        free(tag);
    }
    return reply_end(env, &r);
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_Unbind(JNIEnv *env, jobject self, jstring tag_id, jstring info) {
    char *tag = dup_string(env, tag_id);
    int i = bound_index(tag);
    struct reply r;
    FILE *f = reply_start(&r);
    fputs("{\"tag_id\":", f);
    put_string(f, tag);
    if (i >= 0) {
        free(bound_tags[i]);
        bound_tags[i] = bound_tags[--bound_count];
        fputs(",\"bound\":false}", f);
    } else {
        fputs(",\"error\":\"not bound\"}", f);
    }
    free(tag);
    return reply_end(env, &r);
}

/* Reads the card's tag ID and application data; connect and transceive need Android's NFC service. */
JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_LocalNfcRead(JNIEnv *env, jobject self, jobject card) {
    jclass nfc_b = (*env)->GetObjectClass(env, card);
    jobject tag = (*env)->CallObjectMethod(env, card, (*env)->GetMethodID(env, nfc_b, "getTag", "()Landroid/nfc/Tag;"));
    jobject id = (*env)->CallObjectMethod(env, tag, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tag), "getId", "()[B"));
    jobject app_data = (*env)->CallObjectMethod(env, card, (*env)->GetMethodID(env, nfc_b, "getApplicationData", "()[B"));

    struct reply r;
    FILE *f = reply_start(&r);
    fputs("{\"tag_id\":", f);
    put_hex(env, f, id);
    fputs(",\"application_data\":", f);
    put_hex(env, f, app_data);
    fputc('}', f);
    return reply_end(env, &r);
}
