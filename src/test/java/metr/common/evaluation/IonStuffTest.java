/*
 * Checks the native buffer recognition, the pH two-point calibration and the Nikolsky fit in both
 * modes against fixed expected values.
 */
package metr.common.evaluation;

import junit.framework.TestCase;

public class IonStuffTest extends TestCase {

  public IonStuffTest (String test) {
    super(test);
  }

  private void testBuf(String message, int type, double mv, double pH, double temp) {
    double value;

    value = BufRecog.getBufferVal(type, mv, temp);
    // Both values are cast to float before they are compared within 0.0001.
    assertEquals(message, (float)pH, (float)value, 0.0001);
  }

  public void testBufRecog () {
    testBuf("metrohm_pH_7_at_25",           BufRecog.METROHM, 0.0,  7.000, 25.0);
    testBuf("metrohm_pH_7_at_50",           BufRecog.METROHM, 0.0,  6.970, 50.0);
    testBuf("metrohm_pH_7_at_2",            BufRecog.METROHM, 0.0,  7.098, 2.0);

    for (int i=0; i<20; i++) {
      // Fills 20 entries of own buffer index 0, from pH 6.90 at i=0 up to 7.09 at i=19.
      BufRecog.setOwnBuffer(BufRecog.METROHM, i, (7.0 +((i-10) * 0.01)));
    }
    // Expects the own table to give 6.920 at 10 degrees.
    testBuf("metrohm_own_7_at_10",          BufRecog.OWN,     0.0,  6.920, 10.0);
  }

  public void testPhCal() throws EvaluationException {
    CalPoint cps[] = new CalPoint[2]; 
    cps[0] = new CalPoint(7.0, 0.0, 25.0);
    cps[1] = new CalPoint(8.0, -60.0, 25.0);

    EvalCal_pH c = new EvalCal_pH();
    c.evaluate(cps);
    assertEquals("pHas",   7.0, c.getpHas(),   0.001);
    // The sums give sAbs = (15*-60 - 2*-480)/(3600 - 2*3600) = -0.016667 and pHas = (15 - 1)/2 =
    // 7, so slope = 1/(-0.016667 * -59.155) = 1.01428.
    assertEquals("Slope",  1.01428,c.getSlope(),  0.0001);
    assertEquals("quali",  0.0, c.getQuality(),0.0);
  }

  public void testNikolskyCal() throws EvaluationException {
    boolean ok;
    Nikolsky nik = new Nikolsky(); 
    // Each point pairs a potential in mV with a concentration.
    nik.setData(19.1,   49.998);
    nik.setData(-0.7,   107.709);
    nik.setData(-20.5,  232.104);
    nik.setData(-40.4,  499.964);

    ok = nik.evaluate();
    assertTrue("ok", ok);
    assertEquals("Cblank",       nik.getCblank(),     0.422,   0.001);
    assertEquals("E0",           nik.getE0(),         120.71,  0.001);
    assertEquals("Slope",        nik.getSlope(),      -59.681, 0.001);
    assertEquals("fqs(quali)",   nik.getFqs(),0.0011,0.001);
    
    // Frees the native state; the standard-addition test below does the same.
    nik.release();
  }

  public void testNikolskyStadAdd() throws EvaluationException {
	boolean ok;
	Nikolsky nik = new Nikolsky(Nikolsky.STDADD);
	nik.setData(336.6,   0.0000, 100.0);
	nik.setData(326.5,   0.0050, 1.0);
	nik.setData(313.9,   0.0050, 2.0);
	nik.setData(299.7,   0.0050, 4.0);
	nik.setData(285.2,   0.0050, 8.0);

	ok = nik.evaluate();
	assertTrue("ok", ok);
	assertEquals("Cx",         nik.getCx(),                 0.0001013, 0.0000001);
	assertEquals("E0",         nik.getE0(),                 98.786,     0.001); 
	assertEquals("Slope",      nik.getSlope(),              -59.541,    0.001);
	assertEquals("fqs(quali)", nik.getFqs(),                0.0015,     0.001);
	nik.release();
  }
}
