/*
 * Java front for a native audio codec library, loaded once when the class is first used. Each
 * public method logs the call, forwards its arrays and lengths to the matching static native
 * method and returns that method's int result. The recorder uses encodeNb to turn 2560 PCM bytes
 * into a 256-byte output. The player uses decodeNb to turn 32 bytes into 320.
 */
package com.zalnolio.cloudcc.audio;

import android.util.Log;

public class NativeAudioProxy
{
 /**
  * A load failure is only logged; the native methods then throw UnsatisfiedLinkError when called.
  */
 static
 {
   try
   {
	  System.loadLibrary("audiocodec_jni");
   }
   catch (UnsatisfiedLinkError e)
   {
     Log.e("lib _jni", "WARNING: Lib audiocodec_jni could not be loaded!!");
   }
   catch (SecurityException e)
   {
     Log.e("lib _jni", "WARNING: Lib audiocodec_jni is not allowed to load!");
   }
 }
 
 /**
  * Arguments are an input array with its byte count and an output array with its capacity.
  */
 private static native int native_AudioDec_NB(byte[] input, int inputLength, byte[] output, int outputLength);
 
 private static native int native_AudioEnc_NB(byte[] input, int inputLength, byte[] output, int outputLength);
 
 private static native int native_AudioDec(byte[] input, int inputLength, byte[] output, int outputLength);
 
 private static native int native_AudioEnc(byte[] input, int inputLength, byte[] output, int outputLength);
 
 private static native int native_startAudio();
 
 private static native int native_stopAudio();
 
 public int startAudio()
 {
	 Log.e("lib_jni", "jordan -- call startAudio_codec");
   return native_startAudio();
 }
 
 public int stopAudio()
 {
	 Log.e("lib_jni", "jordan -- call stopAudio_codec");
   return native_stopAudio();
 }
 
 public int encodeNb(byte[] input, int inputLength, byte[] output, int outputLength)
 {
	 Log.e("lib_jni", "jordan -- call native_AudioEnc_NB");
   return native_AudioEnc_NB(input, inputLength, output, outputLength);
 }
 
 public int decodeNb(byte[] input, int inputLength, byte[] output, int outputLength)
 {
	 Log.e("lib_jni", "jordan -- call native_Audiodec_NB");
   return native_AudioDec_NB(input, inputLength, output, outputLength);
 }
 
 public int encode(byte[] input, int inputLength, byte[] output, int outputLength)
 {
	 Log.e("lib_jni", "jordan -- call native_AudioEnc");
   return native_AudioEnc(input, inputLength, output, outputLength);
 }
 
 public int decode(byte[] input, int inputLength, byte[] output, int outputLength)
 {
	 Log.e("lib_jni", "jordan -- call native_AudioDec");
   return native_AudioDec(input, inputLength, output, outputLength);
 }
}
