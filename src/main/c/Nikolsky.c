/* libNikolsky: the Nikolsky calibration and standard-addition fit of metr.common.evaluation.Nikolsky */
#include <math.h>
#include <string.h>
#include "metr_common_evaluation_Nikolsky.h"

#define JNI(type, name) JNIEXPORT type JNICALL Java_metr_common_evaluation_Nikolsky_##name
#define ENV JNIEnv *env, jobject obj
#define STDADD metr_common_evaluation_Nikolsky_STDADD
#define MAXPOINTS 100
/* The one evaluation under way. Point i lies at the concentration a[i] + b[i] * p, p being cBlank
   in CAL and Cx in STDADD, and E = e0 + slope * log10(that) is fitted to its mV. */
static int mode, n;
static double mv[MAXPOINTS], a[MAXPOINTS], b[MAXPOINTS], v0, vSum, cvSum;
static double startSlope, e0, slope, p, fqs;

/* the sum of squared mV residuals at e, s, q into *f; 0 outside the logarithm's domain */
static int squares(double e, double s, double q, double *f) {
  int i;
  for (*f = 0, i = 0; i < n; i++) {
    if (!(a[i] + b[i] * q > 0)) return 0;
    *f += pow(mv[i] - e - s * log10(a[i] + b[i] * q), 2);
  }
  return 1;
}

static double det(double m[3][3]) {
  return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
    + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
}

/* Levenberg-Marquardt over e0, slope and p, from slope s and p = q with e0 their mean. It stops
   when a step would lower fqs by less than 1e-4 of it, and keeps the point it stands on. */
static int fit(double s, double q) {
  double t[3] = {0, s, q}, m[3][3], w[3][3], g[3], c[3][3], d[3], j[3], x, r, f, fn, lambda = 1e-4;
  int i, k, l, it;
  if (!squares(0, s, q, &f)) return 0;
  for (i = 0; i < n; i++) t[0] += (mv[i] - s * log10(a[i] + b[i] * q)) / n;
  squares(t[0], t[1], t[2], &f);
  for (it = 0; it < 100; it++) {
    memset(m, 0, sizeof m), memset(g, 0, sizeof g);
    for (i = 0; i < n; i++) {
      x = a[i] + b[i] * t[2];
      j[0] = 1, j[1] = log10(x), j[2] = t[1] * b[i] / (x * M_LN10);
      r = mv[i] - t[0] - t[1] * j[1];
      for (k = 0; k < 3; k++) {
        g[k] += j[k] * r;
        for (l = 0; l < 3; l++) m[k][l] += j[k] * j[l];
      }
    }
    for (;;) {
      memcpy(w, m, sizeof w);
      for (k = 0; k < 3; k++) w[k][k] *= 1 + lambda;
      for (k = 0; k < 3; k++) {  /* Cramer's rule */
        memcpy(c, w, sizeof c);
        for (l = 0; l < 3; l++) c[l][k] = g[l];
        d[k] = det(c) / det(w);
      }
      if (squares(t[0] + d[0], t[1] + d[1], t[2] + d[2], &fn) && fn <= f) break;
      if ((lambda *= 10) > 1e10) return 0;
    }
    lambda /= 10;
    if (f - fn <= 1e-4 * fn) {
      e0 = t[0], slope = t[1], p = t[2], fqs = f;
      return 1;
    }
    for (k = 0; k < 3; k++) t[k] += d[k];
    f = fn;
  }
  return 0;
}

JNI(void, initNk)(ENV, jint m) {
  mode = m, n = 0, startSlope = 59.16;
  e0 = slope = p = fqs = 0;
}

/* STDADD: c and v are what is added, the first call being the sample alone */
JNI(void, setData)(ENV, jdouble volt, jdouble c, jdouble v) {
  if (n == MAXPOINTS) return;
  mv[n] = volt;
  if (mode == STDADD) {
    if (n == 0) v0 = v, vSum = cvSum = 0;
    vSum += v, cvSum += c * v;
    a[n] = cvSum / vSum, b[n] = v0 / vSum;
  } else
    a[n] = c, b[n] = 1;
  n++;
}

JNI(void, setStartSlope)(ENV, jdouble s) {
  startSlope = s;
}

JNI(jboolean, evaluate)(ENV) {
  double s = fabs(startSlope), am = 0, em = 0, cov = 0, r;
  int i;
  if (n < 2 || (n == 2 && mode == STDADD)) return JNI_FALSE;
  if (n == 2) {  /* the line through both points, cBlank 0 */
    if (!(a[0] > 0 && a[1] > 0 && a[0] != a[1])) return JNI_FALSE;
    slope = (mv[1] - mv[0]) / (log10(a[1]) - log10(a[0]));
    e0 = mv[0] - slope * log10(a[0]);
    p = fqs = 0;
    return JNI_TRUE;
  }
  for (i = 0; i < n; i++) am += a[i] / n, em += mv[i] / n;
  for (i = 0; i < n; i++) cov += (a[i] - am) * (mv[i] - em);
  if (cov < 0) s = -s;  /* the start slope's size, turned the way the points go */
  if (mode != STDADD) return fit(s, 0);
  /* Cx from the first addition: its potential step gives the ratio of its concentrations */
  r = pow(10, (mv[1] - mv[0]) / s);
  return fit(s, (a[1] - r * a[0]) / (r * b[0] - b[1]));
}

JNI(jdouble, getSlope)(ENV) { return slope; }
JNI(jdouble, getE0)(ENV) { return e0; }
JNI(jdouble, getCblank)(ENV) { return p; }
JNI(jdouble, getFqs)(ENV) { return fqs; }

JNI(void, release)(ENV) {
  Java_metr_common_evaluation_Nikolsky_initNk(env, obj, mode);
}
