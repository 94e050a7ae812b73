/*
 * Stand-in for the native map-update library libNdsIuInterface.so, which can't be had here.
 * NdsUpdateManager loads it with System.loadLibrary("NdsIuInterface") as it would load the real
 * one; each Mu_* native of com.priratia.vwentrynaviapp.core.jni.NdsIuInterface is answered here
 * by calling the static Java method of the same name and signature in the small engine
 * com.priratia.standin.nds.NdsEngine (stubs/). Built by the Maven build with the machine's gcc
 * into target/native (see pom.xml); runs and tests name that folder in java.library.path.
 */
#include <jni.h>

#define ENGINE "com/priratia/standin/nds/NdsEngine"
#define FN(name) JNICALL Java_com_priratia_vwentrynaviapp_core_jni_NdsIuInterface_##name
#define INFO "Lcom/priratia/vwentrynaviapp/core/jni/Mu_UrUpdateInfo;"
#define JNI_PKG "Lcom/priratia/vwentrynaviapp/core/jni/"

/* The engine's static method, or NULL with the Java exception pending. */
static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, ENGINE);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL_INT(name, sig, ...) \
    jclass cls; jmethodID m = engine(env, &cls, name, sig); \
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, ##__VA_ARGS__)
#define CALL_OBJ(name, sig, ...) \
    jclass cls; jmethodID m = engine(env, &cls, name, sig); \
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, ##__VA_ARGS__)

jint FN(Mu_1Initialize)(JNIEnv *env, jclass c, jstring resPath, jstring tmpPath) {
    CALL_INT("Mu_Initialize", "(Ljava/lang/String;Ljava/lang/String;)I", resPath, tmpPath);
}

jint FN(Mu_1SetConfiguration)(JNIEnv *env, jclass c, jstring path) {
    CALL_INT("Mu_SetConfiguration", "(Ljava/lang/String;)I", path);
}

jint FN(Mu_1SetConfiguration_1language)(JNIEnv *env, jclass c, jint language) {
    CALL_INT("Mu_SetConfiguration_language", "(I)I", language);
}

jint FN(Mu_1Release)(JNIEnv *env, jclass c) {
    CALL_INT("Mu_Release", "()I");
}

jint FN(Mu_1GetUrCount)(JNIEnv *env, jclass c, jint position) {
    CALL_INT("Mu_GetUrCount", "(I)I", position);
}

jobject FN(Mu_1GetUrUpdateInfo)(JNIEnv *env, jclass c, jint source, jint product, jint urId) {
    CALL_OBJ("Mu_GetUrUpdateInfo", "(III)" INFO, source, product, urId);
}

jint FN(Mu_1SetAuthInfo)(JNIEnv *env, jclass c, jobject info) {
    CALL_INT("Mu_SetAuthInfo", "(" JNI_PKG "Mu_AuthInfo;)I", info);
}

jobject FN(Mu_1GetUrUpdateInfoList)(JNIEnv *env, jclass c, jint product, jint source, jint count) {
    CALL_OBJ("Mu_GetUrUpdateInfoList", "(III)Ljava/util/List;", product, source, count);
}

jintArray FN(Mu_1SyncVersionInRealTime)(JNIEnv *env, jclass c, jint product, jint source, jint count) {
    CALL_OBJ("Mu_SyncVersionInRealTime", "(III)[I", product, source, count);
}

jint FN(Mu_1SetNetSettingInfo)(JNIEnv *env, jclass c, jobject info) {
    CALL_INT("Mu_SetNetSettingInfo", "(" JNI_PKG "Mu_NetSettingInfo;)I", info);
}

jint FN(Mu_1SetCAInfo)(JNIEnv *env, jclass c, jobject info) {
    CALL_INT("Mu_SetCAInfo", "(" JNI_PKG "Mu_CAInfo;)I", info);
}

jstring FN(Mu_1GetFetchPackgeFile)(JNIEnv *env, jclass c, jint product, jint urId) {
    CALL_OBJ("Mu_GetFetchPackgeFile", "(II)Ljava/lang/String;", product, urId);
}

jint FN(Mu_1CleanUpdateRegion)(JNIEnv *env, jclass c, jint source, jint product, jint urId) {
    CALL_INT("Mu_CleanUpdateRegion", "(III)I", source, product, urId);
}

jint FN(Mu_1SyncVersionWithCloud)(JNIEnv *env, jclass c, jint product) {
    CALL_INT("Mu_SyncVersionWithCloud", "(I)I", product);
}

jintArray FN(Mu_1GetBindingUrIds)(JNIEnv *env, jclass c, jint source, jint product, jint urId, jint type) {
    CALL_OBJ("Mu_GetBindingUrIds", "(IIII)[I", source, product, urId, type);
}

jint FN(Mu_1CleanFetchPackage)(JNIEnv *env, jclass c, jint source, jint product, jint urId, jint version, jint toVersion) {
    CALL_INT("Mu_CleanFetchPackage", "(IIIII)I", source, product, urId, version, toVersion);
}

jint FN(Mu_1FetchUpdateRegion)(JNIEnv *env, jclass c, jint product, jint urId) {
    CALL_INT("Mu_FetchUpdateRegion", "(II)I", product, urId);
}

jint FN(Mu_1StopUpdateRegion)(JNIEnv *env, jclass c, jint product, jint urId) {
    CALL_INT("Mu_StopUpdateRegion", "(II)I", product, urId);
}

jint FN(Mu_1SetUpdateStatusCallback)(JNIEnv *env, jclass c) {
    CALL_INT("Mu_SetUpdateStatusCallback", "()I");
}
