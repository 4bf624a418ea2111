/*
 * Stand-in for the game's native side (the Cocos2d-x game itself is not rebuilt here). It keeps the
 * network flag, answers getStringFromManager with its key, and prints one line through Java's
 * System.out for each callback that reaches the game, so a run shows what the game was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jboolean network_available = JNI_TRUE;

static void say(JNIEnv *env, const char *format, ...) {
    char line[256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static const char *flag(jboolean value) {
    return value ? "true" : "false";
}

#define GAME(type, name) JNIEXPORT type JNICALL Java_com_zenrilix_election_knockout_##name

GAME(void, RemoteConfigManager_setConfigFetched)(JNIEnv *env, jclass c, jboolean fetched) {
    say(env, "game: setConfigFetched(%s)", flag(fetched));
}

GAME(void, IapManager_onProductPurchased)(JNIEnv *env, jclass c, jint state, jint product) {
    say(env, "game: onProductPurchased(%d, %d)", state, product);
}

GAME(void, IapManager_onPurchasesRestored)(JNIEnv *env, jclass c, jboolean successful) {
    say(env, "game: onPurchasesRestored(%s)", flag(successful));
}

GAME(void, NotificationManager_onNotificationConfirmed)(JNIEnv *env, jclass c, jboolean confirmed) {
    say(env, "game: onNotificationConfirmed(%s)", flag(confirmed));
}

GAME(jstring, PlatformManager_getStringFromManager)(JNIEnv *env, jclass c, jstring key) {
    return key;
}

GAME(void, PlatformManager_onTrimMemory)(JNIEnv *env, jclass c, jint level) {
    say(env, "game: onTrimMemory(%d)", level);
}

GAME(jboolean, PlatformManager_isNetworkAvailable)(JNIEnv *env, jclass c) {
    return network_available;
}

GAME(void, PlatformManager_setNetworkAvailable)(JNIEnv *env, jclass c, jboolean available) {
    network_available = available;
    say(env, "game: setNetworkAvailable(%s)", flag(available));
}

GAME(void, PlatformManager_showDialogForCompleteUpdate)(JNIEnv *env, jclass c) {
    say(env, "game: showDialogForCompleteUpdate()");
}

GAME(void, advertising_AdManager_onInterstitialAdClosed)(JNIEnv *env, jclass c) {
    say(env, "game: onInterstitialAdClosed()");
}

GAME(void, advertising_AdManager_onInterstitialAdDisplayed)(JNIEnv *env, jclass c) {
    say(env, "game: onInterstitialAdDisplayed()");
}

GAME(void, advertising_AdManager_onShowRewardAdFailure)(JNIEnv *env, jclass c) {
    say(env, "game: onShowRewardAdFailure()");
}

GAME(void, advertising_AdManager_onShowRewardAdResult)(JNIEnv *env, jclass c) {
    say(env, "game: onShowRewardAdResult()");
}
