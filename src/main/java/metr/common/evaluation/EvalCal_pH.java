package metr.common.evaluation;

public class EvalCal_pH {
  private double slope;  // Steigung 
  private double pHas;
  private double Uas;
  private double tempMed;
  
  private final static double NORMAL_SLOPE     = 1.0;
  private final static double NORMAL_PHAS      = 7.0;
  private final static double TABS = 273.16;
  private final static double PH_KT = -0.1984;

  public EvalCal_pH(){
  }

  /** 
   * evaluates the calibration points cp to get the
   * parameters for pH measurements - slope, pHas and Uas 
   */
  public void evaluate(CalPoint[] cp) throws EvaluationException {
    double m_ref      = 0.0;
    double m_mV      = 0.0;
    double m_temp    = 0.0;

    double m_sumMW   = 0.0;
    double m_sumMW2  = 0.0;
    double m_sumPuf  = 0.0;
    double m_sumProd = 0.0;
    double m_sumTemp = 0.0;

    int m = 0;

    // Accumulates sums for a least-squares line of ref (pH) over mV; m_ref, m_mV and m_temp keep
    // the last valid point.
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].isValid()) {
	m_ref = cp[i].getRef();
	m_mV = cp[i].getmV();
	m_temp = cp[i].getTemp();

	m_sumPuf  += m_ref;
	m_sumMW   += m_mV;
	m_sumMW2  += m_mV*m_mV;
	m_sumProd += m_ref*m_mV;
	m_sumTemp += m_temp;
	m++;
    }
  }

  // One point: pHas reduces to ref - mV/hv, and slope stays 1.0.
  if (m == 1) { // if only 1 point is valid set slope=1 and calibrate 1-point
    double hv = PH_KT * (TABS+m_temp);
    Uas = hv * (NORMAL_PHAS - m_ref) + m_mV;
    pHas = - Uas/hv + NORMAL_PHAS;
    slope = NORMAL_SLOPE;
      
    tempMed = m_temp;
  } else if(m > 1) {
    // Y = AS * (X + pHas)
    //     AS = Slope
    // 
    // anzupassende Parameter sind AS und pHas
    // 
    // pHas = (SumPuf - Slope * SumMW) / m

    double sAbs = (m_sumPuf * m_sumMW - m* m_sumProd) / (m_sumMW * m_sumMW - m * m_sumMW2);
    // Example from two points (7 pH, 0 mV) and (8 pH, -60 mV): sAbs = -1/60 pH per mV, pHas = 7.0.
    pHas = (m_sumPuf - sAbs * m_sumMW ) / m;
    // In that example Uas = (7 - 7) / sAbs = 0.
    Uas = (NORMAL_PHAS - pHas) / sAbs;

    tempMed = m_sumTemp/m;
    double hv = PH_KT * (TABS+tempMed);

    // Example at 25 °C: 1 / ((-1/60) * -59.155) ≈ 1.01428.
    slope = NORMAL_SLOPE / (sAbs * hv);
  } else // wrong access
    throw new EvaluationException(EvaluationException.NOT_POSSIBLE);
  
  }
  
  public double getSlope(){
    return slope;
  }
  public double getpHas(){
    return pHas;
  }
  public double getUas(){
    return Uas;
  }
  public double getTemp(){
    return tempMed;
  }
  public double getQuality(){
    return 0.0;
  }

}
