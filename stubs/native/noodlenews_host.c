/*
 * Stand-in for the native game that embeds the NoodleNews SDK. The real game is native code that
 * NoodleNewsClient reports to through JNI; this library only implements those five native methods
 * and prints each call with its argument.
 */
#include <jni.h>
#include <stdio.h>

static void report(const char *call, const char *argument)
{
	printf("native game: %s(%s)\n", call, argument);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_obvilor_noodlenews_NoodleNewsClient_nativeInitialized(JNIEnv *env, jclass cls, jint result)
{
	/* INoodleNewsBaseClient.NativeResult values */
	report("nativeInitialized", result == 0 ? "GOOD" : "NO_SESSION");
}

JNIEXPORT void JNICALL Java_com_obvilor_noodlenews_NoodleNewsClient_nativeWillShowMoreGames(JNIEnv *env, jclass cls)
{
	report("nativeWillShowMoreGames", "");
}

JNIEXPORT void JNICALL Java_com_obvilor_noodlenews_NoodleNewsClient_nativeDidDismissMoreGames(JNIEnv *env, jclass cls)
{
	report("nativeDidDismissMoreGames", "");
}

JNIEXPORT void JNICALL Java_com_obvilor_noodlenews_NoodleNewsClient_nativeWillShowCreative(JNIEnv *env, jclass cls, jboolean fullscreen)
{
	report("nativeWillShowCreative", fullscreen ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_obvilor_noodlenews_NoodleNewsClient_nativeDidDismissCreative(JNIEnv *env, jclass cls, jboolean campaignEnd)
{
	report("nativeDidDismissCreative", campaignEnd ? "true" : "false");
}
