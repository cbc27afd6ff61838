/*
 * Declares native routines with no Java bodies, next to public static status codes and numeric
 * limits; all behaviour lives in native code bound by JNI name.
 */
package com.renronor.fingerprint;

public class ID_Fpr {
	/**
	 * These codes are static but not final, so any code can reassign them and they cannot serve as
	 * switch case labels.
	 */
	public static int ID_Fpr_EINVAL = -1;
	public static int ID_Fpr_EMEMORY = -2;
	public static int ID_Fpr_EFUN = -3;
	public static int ID_Fpr_EELSE = -9;
	public static int ID_Fpr_SUCCESS = 0;
	public static int ID_Fpr_TRUE = 1;
	public static int ID_Fpr_LENTH = 512;
	public static float ID_MATCH_TH = 0.2f;
	public static int ID_IMAGE_SCORE_TH = 25;

	/**
	 * Calling any of these before a library providing it is loaded throws UnsatisfiedLinkError;
	 * ID_FprCap's static block loads one named ID_Fpr.
	 */
	public native int FP_GetVersion(byte[] p_ptr);

	public native int FP_Begin();

	public native int FP_FeatureExtract(byte bmpImageOrImageType, byte featureOrFeatureType, byte[] w_fpBMPImageOrFeature,
			byte[] opg_feature);

	public native int FP_FeatureMatch(byte[] p_muFpReferences, byte[] p_muFpSample, float[] ps_score);

	public native int FP_FeatureSearch(byte[] p_muFpOfReferences, byte[] p_muFpSample, int fingerPrintCount, int[] ps_index,
			float[] ps_score);

	public native int FP_ImageMatch(byte[] p_muBMPOfRegister, byte[] p_muBMPOfSampling, float[] ps_score);

	public native int FP_Compress(byte encodeMode, byte qualityRatio, byte fingerprintType, byte[] p_muEnlargedBMPImages,
			int n_len, byte[] p_muBMPImages, byte[] p_fn_len);

	public native int FP_Decompress(byte[] n_Buffer, byte[] p_muWSQImages, byte[] bmp_w);

	public native int FP_GetQualityScore(byte[] ps_pData, byte[] i16_imgQ);

	public native int FP_GenFeatureFromEmpty1(byte n_fp_index, byte i16_filed, byte[] p_EnFeatureBuffer);

	public native int FP_GenFeatureFromEmpty2(byte i16_SegmentCount, byte[] p_pFPEnrollInfos);

	public native int FP_End();
}
