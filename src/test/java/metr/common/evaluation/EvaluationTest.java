/*
 * Checks the calibration math against fixed numbers: unit conversions, a pH calibration that skips
 * invalid points, buffer recognition, and ISE calibration with one or several points. Calibrations
 * that cannot be done must throw EvaluationException with reason NOT_POSSIBLE.
 */
package metr.common.evaluation;

import static org.junit.Assert.*;
import org.junit.Test;

public class EvaluationTest {
  @Test
  public void conversions() {
    assertEquals(184.607232, CalDataConversions.conv_phU_normal(4, 37, 1, 7), 1e-6);
    // Passing the same temperature, slope and pHas turns the 184.607232 from the line above back
    // into pH 4.
    assertEquals(4, CalDataConversions.conv_UpH_normal(184.607232, 37, 1, 7), 1e-9);
    assertEquals(-59.671065, CalDataConversions.conv_LogC_mV(-3, 100, 59.16, 0.001), 1e-6);
  }

  @Test
  public void phCalibrationOnePointAndNone() throws EvaluationException {
    // A point marked invalid is left out, so this call has one usable point. The slope stays 1,
    // and pHas comes out near 4 + 177/59.16.
    CalPoint skipped = new CalPoint(7, 0, 25);
    skipped.setValid(false);
    EvalCal_pH c = new EvalCal_pH();
    c.evaluate(new CalPoint[] {new CalPoint(4, 177, 25), skipped});
    assertEquals(1, c.getSlope(), 0);
    assertEquals(6.99214, c.getpHas(), 1e-5);
    try {
      // An array that holds only invalid points leaves nothing to fit.
      c.evaluate(new CalPoint[] {skipped});
      fail();
    } catch (EvaluationException e) {
      assertEquals(EvaluationException.NOT_POSSIBLE, e.reason);
    }
  }

  @Test
  public void bufferRecognition() {
    // +177 mV at 25 °C is pH 4.01: the 4.00 buffer; pH 12 is 3 from the nearest, 9.00
    assertEquals(4, BufRecog.getBufferVal(BufRecog.METROHM, 177, 25), 1e-9);
    // A delta of 0 makes the test require exactly the UNDEFINED sentinel.
    assertEquals(BufRecog.UNDEFINED, BufRecog.getBufferVal(BufRecog.METROHM, -295.8, 25), 0);
    // the 6.865 buffer at 37 °C, between its 35 and 40 °C values
    assertEquals(6.8416, BufRecog.getBufferVal(BufRecog.NIST, 0, 37), 1e-9);
  }

  @Test
  public void iseCalibration() throws EvaluationException {
    EvalCal_Ise c = new EvalCal_Ise();
    // One point gives the Nernst slope at 35 °C (59.16 × 308.15/298.15 ≈ 61.1439). e0 follows as
    // 100 − 61.143914 × log10(0.001) = 283.431741.
    c.evaluate(new CalPoint[] {new CalPoint(0.001, 100, 35)}, 1);
    assertEquals(61.143914, c.getSlope(), 1e-6);
    assertEquals(283.431741, c.get_e0(), 1e-6);
    // Four points with a falling potential give a negative slope and also a blank concentration
    // near 0.42.
    c.evaluate(new CalPoint[] {new CalPoint(49.998, 19.1, 25), new CalPoint(107.709, -0.7, 25),
        new CalPoint(232.104, -20.5, 25), new CalPoint(499.964, -40.4, 25)}, -1);
    assertEquals(-59.68, c.getSlope(), 0.01);
    assertEquals(0.42, c.getcBlank(), 0.01);
    try {
      // Two points at the same concentration give no change in log concentration, so no slope can
      // be worked out.
      c.evaluate(new CalPoint[] {new CalPoint(0.01, 10, 25), new CalPoint(0.01, 20, 25)}, 1);
      fail();
    } catch (EvaluationException e) {
      assertEquals(EvaluationException.NOT_POSSIBLE, e.reason);
    }
  }
}
