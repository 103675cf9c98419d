/*
 * JNI binding of syroLin.QHullDelaunay.qHullTriangulate: the Delaunay triangulation of 2-D
 * points by qhull's reentrant library (libqhull_r).
 *
 * points is N x 2 (a row {x, y} per point). The result holds each triangle's three 0-based
 * point indices: with reshape false as int[nTriangles][3], a row per triangle, the form
 * garlenex.DelaunayTriangulationInterpolation takes; with reshape true as its transpose,
 * int[3][nTriangles], a row per corner, as QHullDelaunay.main writes it out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#include "libqhull_r/qhull_ra.h"

static void throwRuntime(JNIEnv *env, const char *message)
{
	jclass ex = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (ex != NULL)
		(*env)->ThrowNew(env, ex, message);
}

JNIEXPORT jobjectArray JNICALL Java_syroLin_QHullDelaunay_qHullTriangulate(JNIEnv *env, jclass cls,
		jobjectArray points, jboolean reshape)
{
	int n = (*env)->GetArrayLength(env, points);
	coordT *coords = (coordT *) malloc(sizeof(coordT) * 2 * (n > 0 ? n : 1));
	for (int i = 0; i < n; i++) {
		jdoubleArray row = (jdoubleArray) (*env)->GetObjectArrayElement(env, points, i);
		jdouble xy[2];
		(*env)->GetDoubleArrayRegion(env, row, 0, 2, xy);
		(*env)->DeleteLocalRef(env, row);
		if ((*env)->ExceptionCheck(env)) {
			free(coords);
			return NULL;
		}
		coords[2 * i] = xy[0];
		coords[2 * i + 1] = xy[1];
	}

	qhT qh_qh;
	qhT *qh = &qh_qh;
	QHULL_LIB_CHECK
	qh_zero(qh, stderr);
	char options[] = "qhull d Qt Qbb Qc Qz";
	int exitcode = qh_new_qhull(qh, 2, n, coords, False, options, NULL, stderr);

	jobjectArray ret = NULL;
	if (exitcode != 0) {
		throwRuntime(env, "qhull failed to triangulate the points");
	} else {
		/* the lower Delaunay facets are the triangles; skip any with the point at infinity (Qz) */
		facetT *facet;
		vertexT *vertex, **vertexp;
		int count = 0;
		FORALLfacets {
			if (facet->upperdelaunay)
				continue;
			int ok = qh_setsize(qh, facet->vertices) == 3;
			FOREACHvertex_(facet->vertices)
				if (qh_pointid(qh, vertex->point) >= n)
					ok = 0;
			if (ok)
				count++;
		}
		/* room for one facet more: a skipped facet is written before it is known to be skipped */
		int *idx = (int *) malloc(sizeof(int) * 3 * (count + 1));
		int t = 0;
		FORALLfacets {
			if (facet->upperdelaunay || qh_setsize(qh, facet->vertices) != 3)
				continue;
			int k = 0, ok = 1;
			FOREACHvertex_(facet->vertices) {
				int id = qh_pointid(qh, vertex->point);
				if (id >= n)
					ok = 0;
				idx[3 * t + k++] = id;
			}
			if (ok)
				t++;
		}
		int rows = reshape ? 3 : count, cols = reshape ? count : 3;
		jclass intArray = (*env)->FindClass(env, "[I");
		ret = (*env)->NewObjectArray(env, rows, intArray, NULL);
		jint *buf = (jint *) malloc(sizeof(jint) * (cols > 0 ? cols : 1));
		for (int r = 0; ret != NULL && r < rows; r++) {
			for (int c = 0; c < cols; c++)
				buf[c] = reshape ? idx[3 * c + r] : idx[3 * r + c];
			jintArray row = (*env)->NewIntArray(env, cols);
			(*env)->SetIntArrayRegion(env, row, 0, cols, buf);
			(*env)->SetObjectArrayElement(env, ret, r, row);
			(*env)->DeleteLocalRef(env, row);
		}
		free(buf);
		free(idx);
	}

	int curlong, totlong;
	qh_freeqhull(qh, !qh_ALL);
	qh_memfreeshort(qh, &curlong, &totlong);
	free(coords);
	return ret;
}
