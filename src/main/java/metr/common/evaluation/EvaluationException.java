/*
 * Signals a failed calibration evaluation and carries one of the three reason codes; the
 * no-argument constructor records NOT_AVAILABLE.
 */
package metr.common.evaluation;

public class EvaluationException extends Exception{
  public static final int NOT_AVAILABLE = 0;
  public static final int NOT_POSSIBLE  = 1;
  public static final int WRONG_ACCESS  = 2;
  
  public int reason;

  public EvaluationException(int reason) {
    this.reason = reason;
  }
  public EvaluationException() {
    this.reason = EvaluationException.NOT_AVAILABLE;
  }

}
