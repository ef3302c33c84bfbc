/*
 * Stand-in for the Similarity of the org.thunlp.learning.lda library, which no registry serves:
 * only the member the jobs call, written from its callers.
 */
package org.thunlp.learning.lda;

public class Similarity {

	/** The cosine of the angle between two vectors of one length; 0 when either is all zeros. */
	public static double CosineSimilarity(double[] a, double[] b) {
		double dot = 0, na = 0, nb = 0;
		for (int i = 0; i < a.length; i++) {
			dot += a[i] * b[i];
			na += a[i] * a[i];
			nb += b[i] * b[i];
		}
		if (na == 0 || nb == 0)
			return 0;
		return dot / Math.sqrt(na * nb);
	}
}
