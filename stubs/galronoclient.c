/*
 * STAND-IN for the client's native core (libgalronoclient.so), which is not in this repository.
 *
 * It implements only the JNI functions that GalronoClientNative declares. Each one reports that
 * it was called, with its arguments (contact lists with their contacts' fields), through the
 * app's own PcLog at INFO level: logcat tag "galrono" and client.log, as "core: <call>". It keeps
 * no state and calls, rings or shows nothing.
 *
 * Built by the pom with gcc into target/native; MainActivity loads it with
 * System.loadLibrary("galronoclient").
 */
#include <jni.h>
#include <stdio.h>

#define TEXT_SIZE 512
#define LINE_SIZE 3072

/* Writes value.toString() into out, or "null". */
static void text_of(JNIEnv *env, jobject value, char *out, size_t size) {
    if (value == NULL) {
        snprintf(out, size, "null");
        return;
    }
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, value, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, objectClass);
}

/* Writes object.getter() as text into out. */
static void field_of(JNIEnv *env, jobject object, const char *getter, const char *signature, char *out, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, cls, getter, signature);
    jobject value = (*env)->CallObjectMethod(env, object, method);
    text_of(env, value, out, size);
    if (value != NULL) {
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* PcLog.i(GalronoClientNative.class, "core: " + line) */
static void report(JNIEnv *env, jclass caller, const char *line) {
    char message[LINE_SIZE + 16];
    snprintf(message, sizeof message, "core: %s", line);
    jclass pcLog = (*env)->FindClass(env, "net/galrono/client/android/PcLog");
    jmethodID info = (*env)->GetStaticMethodID(env, pcLog, "i", "(Ljava/lang/Object;Ljava/lang/String;)I");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, pcLog, info, caller, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, pcLog);
}

static void report_text(JNIEnv *env, jclass caller, const char *call, jobject argument) {
    char text[TEXT_SIZE];
    char line[LINE_SIZE];
    text_of(env, argument, text, sizeof text);
    snprintf(line, sizeof line, "%s(%s)", call, text);
    report(env, caller, line);
}

static void report_contact(JNIEnv *env, jclass caller, jobject contact) {
    char id[TEXT_SIZE], name[TEXT_SIZE], organisation[TEXT_SIZE], email[TEXT_SIZE], numbers[TEXT_SIZE];
    char line[LINE_SIZE];
    if (contact == NULL) {
        report(env, caller, "contact null");
        return;
    }
    field_of(env, contact, "getId", "()Ljava/lang/String;", id, sizeof id);
    field_of(env, contact, "getName", "()Ljava/lang/String;", name, sizeof name);
    field_of(env, contact, "getOrganisation", "()Ljava/lang/String;", organisation, sizeof organisation);
    field_of(env, contact, "getEmail", "()Ljava/lang/String;", email, sizeof email);
    field_of(env, contact, "getNumbers", "()Ljava/util/Map;", numbers, sizeof numbers);
    snprintf(line, sizeof line, "contact id=%s name=%s organisation=%s email=%s numbers=%s",
             id, name, organisation, email, numbers);
    report(env, caller, line);
}

/* "<call>(<n> contacts)", then a line per contact */
static void report_contacts(JNIEnv *env, jclass caller, const char *call, jobject contacts) {
    char line[LINE_SIZE];
    if (contacts == NULL) {
        snprintf(line, sizeof line, "%s(null)", call);
        report(env, caller, line);
        return;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jint count = (*env)->CallIntMethod(env, contacts, size);
    snprintf(line, sizeof line, "%s(%d contacts)", call, (int) count);
    report(env, caller, line);
    for (jint i = 0; i < count; i++) {
        jobject contact = (*env)->CallObjectMethod(env, contacts, get, i);
        report_contact(env, caller, contact);
        if (contact != NULL) {
            (*env)->DeleteLocalRef(env, contact);
        }
    }
    (*env)->DeleteLocalRef(env, listClass);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_hangupCall(JNIEnv *env, jclass cls, jstring callId) {
    report_text(env, cls, "hangupCall", callId);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_syncCallAudioState(JNIEnv *env, jclass cls, jint audioState) {
    char line[LINE_SIZE];
    snprintf(line, sizeof line, "syncCallAudioState(%d)", (int) audioState);
    report(env, cls, line);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onCallPushReceived(JNIEnv *env, jclass cls, jstring callId, jstring phoneNumber) {
    char id[TEXT_SIZE], number[TEXT_SIZE];
    char line[LINE_SIZE];
    text_of(env, callId, id, sizeof id);
    text_of(env, phoneNumber, number, sizeof number);
    snprintf(line, sizeof line, "onCallPushReceived(%s, %s)", id, number);
    report(env, cls, line);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onHangupPushReceived(JNIEnv *env, jclass cls, jstring callId) {
    report_text(env, cls, "onHangupPushReceived", callId);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onChatPushReceived(JNIEnv *env, jclass cls) {
    report(env, cls, "onChatPushReceived()");
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onUnpair(JNIEnv *env, jclass cls) {
    report(env, cls, "onUnpair()");
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onPushTokenRefresh(JNIEnv *env, jclass cls, jstring token) {
    report_text(env, cls, "onPushTokenRefresh", token);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onGetContacts(JNIEnv *env, jclass cls, jobject contacts) {
    report_contacts(env, cls, "onGetContacts", contacts);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onGetContactsByQuery(JNIEnv *env, jclass cls, jobject contacts) {
    report_contacts(env, cls, "onGetContactsByQuery", contacts);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onGetContactById(JNIEnv *env, jclass cls, jobject contact) {
    report(env, cls, "onGetContactById()");
    report_contact(env, cls, contact);
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onUpdateContacts(JNIEnv *env, jclass cls) {
    report(env, cls, "onUpdateContacts()");
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_resetAndroidPermissionToasts(JNIEnv *env, jclass cls) {
    report(env, cls, "resetAndroidPermissionToasts()");
}

JNIEXPORT void JNICALL
Java_net_galrono_client_android_GalronoClientNative_onMissedPermission(JNIEnv *env, jclass cls, jstring permission) {
    report_text(env, cls, "onMissedPermission", permission);
}
