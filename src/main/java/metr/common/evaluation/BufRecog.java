/*
 * Exposes a native buffer-recognition library through static methods; the library is loaded once
 * when the class initialises, and the integer constants choose which buffer standard getBufferVal
 * uses.
 */
package metr.common.evaluation;

/**
 * static native wrapper of the JNI buffer recognition
 */
public final class BufRecog{
  public final static int METROHM = 0;
  public final static int NIST    = 1;
  public final static int DIN     = 2;
  public final static int FISHER  = 3;
  public final static int NOVARTIS= 4;
  public final static int INGOLD  = 5;
  public final static int MERCK   = 6;
  public final static int BECKMAN = 7;
  public final static int RADIOMETER = 8;
  /**
   * OWN selects the user-defined table that setOwnBuffer fills.
   */
  public final static int OWN     = 9;
  public final static int MAX_OWN_BUFFER = 5;
  public final static int MAX_TEMPS = 20;

  public static final double UNDEFINED = 0.0;

  public static native double getBufferVal(int std, double mV, double temp);
  public static native void setOwnBuffer(int oBuffer, int temp, double ph);

  static { System.loadLibrary("bufrecog"); }
}
