/*
 * Wraps a native fitting routine: construct it, add points with setData, call evaluate, read the
 * results, then call release.
 */
package metr.common.evaluation;

public class Nikolsky {
  public final static int CAL    = 0;
  public final static int STDADD = 1;

  public Nikolsky(){
	  // Defaults to calibration mode.
	  this(CAL);
  }
  
  public Nikolsky(int mode){
	  initNk(mode);
  }

  public native void initNk(int mode);
  public native void setData(double volt, double c, double temp);

  public void setData(double volt, double c){
    // Passes 0.0 as the third value.
    setData(volt, c, 0.0);
  }

  public native void setStartSlope(double startSlope);
  public native boolean evaluate();
  public native double getSlope();
  public native double getE0();
  public native double getCblank();
  
  public double getCx(){
	  // Returns the same native value as getCblank.
	  return getCblank();
  }
  
  public native double getFqs();
  public native void release();

  static {
    // load the library
    System.loadLibrary("Nikolsky");
  }

}
