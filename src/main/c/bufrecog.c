/* libbufrecog: buffer recognition for metr.common.evaluation.BufRecog */
#include <math.h>
#include "metr_common_evaluation_BufRecog.h"

/* a buffer's pH at n tabled temperatures t (°C); a nominal buffer has one value at 25 °C */
typedef struct { int n; const double *t, *ph; } Buffer;
typedef struct { int n; const Buffer *b; } Set;

static const double T5[20] = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95};
static const double T25[1] = {25}, TM[4] = {0, 5, 25, 50}, M7[4] = {7.11, 7.08, 7.00, 6.97};
#define NOM(v) {1, T25, (const double[]){v}}
/* NIST primary standards (NBS values), 0 to 95 °C; the 12.454 buffer to 60 °C */
static const double N1[20] = {1.666, 1.668, 1.670, 1.672, 1.675, 1.679, 1.683, 1.688, 1.694, 1.700,
  1.707, 1.715, 1.723, 1.732, 1.743, 1.754, 1.765, 1.778, 1.792, 1.806};
static const double N4[20] = {4.000, 3.998, 3.997, 3.998, 4.001, 4.005, 4.011, 4.018, 4.027, 4.038,
  4.050, 4.064, 4.080, 4.097, 4.116, 4.137, 4.159, 4.183, 4.208, 4.235};
static const double N6[20] = {6.984, 6.951, 6.923, 6.900, 6.881, 6.865, 6.853, 6.844, 6.838, 6.834,
  6.833, 6.833, 6.836, 6.840, 6.845, 6.852, 6.859, 6.867, 6.876, 6.886};
static const double N9[20] = {9.464, 9.395, 9.332, 9.276, 9.225, 9.180, 9.139, 9.102, 9.068, 9.038,
  9.010, 8.985, 8.962, 8.941, 8.921, 8.902, 8.884, 8.867, 8.850, 8.833};
static const double N12[13] = {13.424, 13.207, 13.003, 12.810, 12.627, 12.454, 12.289, 12.133, 11.984,
  11.841, 11.705, 11.574, 11.449};

static const Buffer metrohm[] = {NOM(4.00), {4, TM, M7}, NOM(9.00)};
static const Buffer nist[] = {{20, T5, N1}, {20, T5, N4}, {20, T5, N6}, {20, T5, N9}, {13, T5, N12}};
static const Buffer din[] = {NOM(1.09), NOM(4.65), NOM(6.79), NOM(9.23), NOM(12.75)};
static const Buffer fisher[] = {NOM(2.00), NOM(4.00), NOM(7.00), NOM(10.00)};
static const Buffer ingold[] = {NOM(2.00), NOM(4.01), NOM(7.00), NOM(9.21), NOM(11.00)};
static const Buffer merck[] = {NOM(2.00), NOM(4.00), NOM(7.00), NOM(9.00), NOM(12.00)};
static const Buffer beckman[] = {NOM(4.00), NOM(7.00), NOM(10.00)};
static const Buffer radiometer[] = {NOM(1.679), NOM(4.005), NOM(7.000), NOM(10.012)};
/* in BufRecog's order; NOVARTIS has no published values and recognises nothing */
static const Set sets[] = {{3, metrohm}, {5, nist}, {5, din}, {4, fisher}, {0, 0}, {5, ingold},
  {5, merck}, {3, beckman}, {4, radiometer}};

/* own buffers: the values that setOwnBuffer gave, table index i standing for i * 5 °C */
#define OWNS metr_common_evaluation_BufRecog_MAX_OWN_BUFFER
#define TEMPS metr_common_evaluation_BufRecog_MAX_TEMPS
static double ownPh[OWNS][TEMPS];
static char ownSet[OWNS][TEMPS];
#define UNDEFINED metr_common_evaluation_BufRecog_UNDEFINED

/* pH of b at temp: linear between tabled temperatures, the end's value outside them */
static double at(const Buffer *b, double temp) {
  int i = 0;
  if (temp <= b->t[0]) return b->ph[0];
  while (i < b->n - 1 && temp > b->t[i + 1]) i++;
  if (i == b->n - 1) return b->ph[i];
  return b->ph[i] + (b->ph[i + 1] - b->ph[i]) * (temp - b->t[i]) / (b->t[i + 1] - b->t[i]);
}

JNIEXPORT jdouble JNICALL Java_metr_common_evaluation_BufRecog_getBufferVal(JNIEnv *env, jclass c, jint std,
    jdouble mV, jdouble temp) {
  Buffer own[OWNS];
  double t[OWNS][TEMPS], p[OWNS][TEMPS];
  const Buffer *b;
  int i, j, k, n = 0;
  double ph = 7.0 + mV / ((273.16 + temp) * -0.1984), best = UNDEFINED, v;  /* an ideal electrode */
  if (std == metr_common_evaluation_BufRecog_OWN) {
    for (i = 0; i < OWNS; i++) {
      for (j = k = 0; j < TEMPS; j++)
        if (ownSet[i][j]) t[i][k] = j * 5.0, p[i][k++] = ownPh[i][j];
      if (k) own[n++] = (Buffer){k, t[i], p[i]};
    }
    b = own;
  } else if (std >= 0 && std < (int)(sizeof sets / sizeof *sets)) {
    n = sets[std].n;
    b = sets[std].b;
  } else
    return UNDEFINED;
  for (i = 0; i < n; i++) {
    v = at(&b[i], temp);
    if (fabs(v - ph) <= 1.0 && (best == UNDEFINED || fabs(v - ph) < fabs(best - ph))) best = v;
  }
  return best;
}

JNIEXPORT void JNICALL Java_metr_common_evaluation_BufRecog_setOwnBuffer(JNIEnv *env, jclass c, jint oBuffer,
    jint temp, jdouble ph) {
  if (oBuffer < 0 || oBuffer >= OWNS || temp < 0 || temp >= TEMPS) return;
  ownPh[oBuffer][temp] = ph;
  ownSet[oBuffer][temp] = 1;
}
