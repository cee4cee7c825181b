/*
 * Holds one calibration measurement: reference value, measured millivolts and temperature, with a
 * validity flag that the evaluators check to skip points.
 */
package metr.common.evaluation;

/**
 * A dataholder Class for Calibration points
 */
public class CalPoint{
  private double ref;
  private double mV;
  private double temp;
  /**
   * Points start valid.
   */
  private boolean valid = true;

  public CalPoint(double ref, double mV, double temp){
    this.ref = ref;
    this.mV = mV;
    this.temp = temp;
  }
  public void setValid(boolean v){
    valid = v;
  }
  public boolean isValid(){
    return valid;
  }

  public double getmV(){
    return mV;
  }
  public double getTemp(){
    return temp;
  }

  public double getRef(){
    return ref;
  }
}
