/*
 * Converts between pH and millivolt values using a temperature-dependent factor hv =
 * (CAL_DATA_PH_TABS + temp) * CAL_DATA_PH_KT, and adds a base-10 log helper and a
 * concentration-to-potential conversion.
 */
package metr.common.evaluation;

public class CalDataConversions{
  public final static double CAL_DATA_PH_TABS = 273.16;
  public final static double CAL_DATA_PH_KT = -0.1984;

  public static double conv_phU_normal(double pHval, double temp, double slope, double pHas) {
    // At 25 degrees hv is 298.16 * -0.1984 = -59.155, so pH 8 with slope 1 and pHas 7 gives
    // -59.155 mV.
    double hv = (CAL_DATA_PH_TABS+temp) * CAL_DATA_PH_KT * slope;
    return (pHval - pHas) * hv;
  }

  public static double conv_phU_delta(double pHval, double temp, double slope) {
    double hv = (CAL_DATA_PH_TABS+temp) * CAL_DATA_PH_KT * slope;
    return  pHval * hv;
  }

  public static double conv_UpH_normal(double mVval, double temp, double slope, double pHas) {
    double hv = (CAL_DATA_PH_TABS+temp) * CAL_DATA_PH_KT;
    // Inverse of conv_phU_normal; a slope of zero divides by zero.
    return mVval/(hv * slope) + pHas;
  }

  public static double conv_UpH_delta(double mVval, double temp, double slope) {
    double hv = (CAL_DATA_PH_TABS+temp) * CAL_DATA_PH_KT;
    return mVval/(hv * slope);
  }

  /**
   * berechnet den dekadischen Logarithmus einer double-Zahl
   * ln(x) * (1/ln(10))
   */
  public static double log10(double x) {
    return Math.log(x) * (1.0/Math.log(10.0));
  }

  public static double conv_LogC_mV(double clog, double e0, double slope, double c_blank) {
    double c= Math.pow(10.0,clog);
    // With c_blank 0 this reduces to e0 + slope * clog.
    return e0 + (slope * log10(c+c_blank));
  }
}
