/*
 * KaleidscopeLib: the pixel work behind com.belbero.kcamerafree.Kaleidoscope's native methods.
 * Pixels are ARGB_8888 ints, row after row.
 */
#include <jni.h>

static int clamp(float c) {
	return c < 0 ? 0 : c > 255 ? 255 : (int) c;
}

/* NV21: width*height luma bytes, then one V,U pair for each 2x2 block of pixels. */
JNIEXPORT void JNICALL Java_com_belbero_kcamerafree_Kaleidoscope_decode(JNIEnv *env, jobject self,
		jbyteArray data, jintArray pixels, jint height, jint width) {
	unsigned char *yuv = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int j = 0; j < height; j++) {
		unsigned char *vu = yuv + width * height + (j / 2) * width;
		for (int i = 0; i < width; i++) {
			float y = yuv[j * width + i];
			int v = vu[i & ~1] - 128, u = vu[(i & ~1) + 1] - 128;
			out[j * width + i] = (jint) (0xff000000u | clamp(y + 1.402f * v) << 16
					| clamp(y - 0.344f * u - 0.714f * v) << 8 | clamp(y + 1.772f * u));
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, out, 0);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *) yuv, JNI_ABORT);
}

/* Clears every pixel outside the triangle with its apex at the top middle and its base along the bottom row. */
JNIEXPORT void JNICALL Java_com_belbero_kcamerafree_Kaleidoscope_maskParts(JNIEnv *env, jobject self,
		jintArray pixels, jint width, jint height) {
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int j = 0; j < height; j++)
		for (int i = 0; i < width; i++) {
			int off = 2 * i + 1 - width;
			if ((off < 0 ? -off : off) * height > (j + 1) * width)
				p[j * width + i] = 0;
		}
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

JNIEXPORT void JNICALL Java_com_belbero_kcamerafree_Kaleidoscope_mirrorImgH(JNIEnv *env, jobject self,
		jintArray pixels, jint width, jint height) {
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int j = 0; j < height; j++)
		for (jint *a = p + j * width, *b = a + width - 1; a < b; a++, b--) {
			jint t = *a;
			*a = *b;
			*b = t;
		}
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

JNIEXPORT void JNICALL Java_com_belbero_kcamerafree_Kaleidoscope_mirrorImgV(JNIEnv *env, jobject self,
		jintArray pixels, jint width, jint height) {
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int j = 0; j < height / 2; j++)
		for (int i = 0; i < width; i++) {
			jint *a = p + j * width + i, *b = p + (height - 1 - j) * width + i, t = *a;
			*a = *b;
			*b = t;
		}
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}
