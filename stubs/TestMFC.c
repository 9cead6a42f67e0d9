/*
 * STAND-IN for the native library TestMFC that link.HelloJNI loads: its sayHello() prints a
 * greeting line.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_link_HelloJNI_sayHello__(JNIEnv *env, jobject self)
{
	printf("Hola desde la biblioteca nativa TestMFC\n");
	fflush(stdout);
}
