/*
 * Stand-in for the vendor's native algorithm library libID_Fpr (feature extraction, matching,
 * search, WSQ compression, quality). The real library is not rebuilt here: each native that
 * com.renronor.fingerprint.ID_Fpr declares is defined so that it links, and answers
 * ID_Fpr_EFUN (function unrealized) without writing anything.
 */
#include <jni.h>

#define ID_Fpr_EFUN (-3)

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1GetVersion(JNIEnv *env, jobject self, jbyteArray p_ptr)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1Begin(JNIEnv *env, jobject self)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1FeatureExtract(JNIEnv *env, jobject self,
		jbyte bmpImageOrImageType, jbyte featureOrFeatureType, jbyteArray w_fpBMPImageOrFeature, jbyteArray opg_feature)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1FeatureMatch(JNIEnv *env, jobject self,
		jbyteArray p_muFpReferences, jbyteArray p_muFpSample, jfloatArray ps_score)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1FeatureSearch(JNIEnv *env, jobject self,
		jbyteArray p_muFpOfReferences, jbyteArray p_muFpSample, jint fingerPrintCount, jintArray ps_index, jfloatArray ps_score)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1ImageMatch(JNIEnv *env, jobject self,
		jbyteArray p_muBMPOfRegister, jbyteArray p_muBMPOfSampling, jfloatArray ps_score)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1Compress(JNIEnv *env, jobject self,
		jbyte encodeMode, jbyte qualityRatio, jbyte fingerprintType, jbyteArray p_muEnlargedBMPImages,
		jint n_len, jbyteArray p_muBMPImages, jbyteArray p_fn_len)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1Decompress(JNIEnv *env, jobject self,
		jbyteArray n_Buffer, jbyteArray p_muWSQImages, jbyteArray bmp_w)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1GetQualityScore(JNIEnv *env, jobject self,
		jbyteArray ps_pData, jbyteArray i16_imgQ)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1GenFeatureFromEmpty1(JNIEnv *env, jobject self,
		jbyte n_fp_index, jbyte i16_filed, jbyteArray p_EnFeatureBuffer)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1GenFeatureFromEmpty2(JNIEnv *env, jobject self,
		jbyte i16_SegmentCount, jbyteArray p_pFPEnrollInfos)
{
	return ID_Fpr_EFUN;
}

JNIEXPORT jint JNICALL Java_com_renronor_fingerprint_ID_1Fpr_FP_1End(JNIEnv *env, jobject self)
{
	return ID_Fpr_EFUN;
}
