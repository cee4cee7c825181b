package metr.common.evaluation;

public final class EvalCal_Ise {
  private static final double NERNST_STEIL = 59.16001;
  private static final double ALPHA = 0.003353454;

  private double slope;  // Steigung 
  private double e0;     // Nullpunktpotential 
  private double cBlank; 
  private double fqs;
  private double tempMed;


  /**
   * evaluate: evaluates the calibratiopoints cp to get the
   * parameters slope and e0 and cBlank for ISE measurements
   * @param: cp: array of calibration data
   * @param: valence: valence of the measured ion 
   * @throws: EvaluationException if calculation fails
   */
  public void evaluate(CalPoint[] cp, int valence) throws EvaluationException {
    double conc = 0.0;
    double measVal = 0.0;
    double temp = 0.0;
    double sumTemp = 0.0;
    Nikolsky nik = new Nikolsky();
    int m = 0; // # of valid calibration data

    // Only valid points feed the fit; conc, measVal and temp keep the last valid point, which only
    // the one-point branch uses.
    for (int i = 0; i < cp.length; i++) {
      CalPoint c = cp[i];
      if (c.isValid()) {
	nik.setData(c.getmV(), c.getRef());
	conc = c.getRef();
	measVal = c.getmV();
	temp = c.getTemp();
	sumTemp += temp;
	m++;
      }
    }

    fqs = 0.0;
    cBlank = 0.0;
    // With no valid points the ideal Nernst slope is used, 59.16/valence; a valence of 0 gives an
    // infinite slope.
    if (m == 0) { // Ideal
      slope = NERNST_STEIL/valence;
      e0 = 0.0;
      nik.release();
    } else if (m == 1) { // es geht nur eine Justage durchführen
      // Temperature correction of the slope, e.g. at 35 °C the factor is 1 + 0.003353454 * 10 ≈
      // 1.0335.
      slope  = (NERNST_STEIL/valence) * (1.0 + ALPHA * (temp-25.0));
      // conc must be positive, or log10 gives NaN or -Infinity.
      e0 = measVal - slope * CalDataConversions.log10(conc);
      nik.release();
    } else { 
      // tempMed is set only here, so for fewer than two points getTemp returns an earlier value.
      tempMed = sumTemp/m;
      nik.setStartSlope((NERNST_STEIL/valence) * (1.0 + ALPHA * (tempMed-25.0)));
      boolean ok = nik.evaluate();
      if (!ok) {
	nik.release();
	throw new EvaluationException(EvaluationException.NOT_POSSIBLE);
      } else {
	slope = nik.getSlope();
	e0 = nik.getE0();
	cBlank = nik.getCblank();
	fqs = nik.getFqs();
      }
      // Native results must be read before release.
      nik.release();
    }
  }
  public double getSlope(){
    return slope;
  }
  public double get_e0(){
    return e0;
  }
  public double getTemp(){
    return tempMed;
  }
  public double getcBlank(){
    return cBlank;
  }
  public double getFqs(){
    return fqs;
  }
}
