/*
 * Benchmarks topkValues on a smoothed and binarized d-DNNF, with random positive-literal weights
 * under a BigInteger min tropical semiring. It prints the parsing, smoothing, top-k and total
 * durations.
 */
package xps.jss.ddnnf;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.Random;

import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.Ddnnf;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.BigIntegerMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Weighting;

public class ComputeTopKValuesStats {

	/**
	 * Converts elapsed milliseconds to seconds without truncation, e.g. 2047 ms prints 2.047.
	 */
	public static void printStats(String key, Instant start) {
		System.out.println(key + Duration.between(start, Instant.now()).toMillis() / 1000.0);
	}

	public static void main(String args[]) throws InterruptedException, IOException {
		Instant beginnigStart = Instant.now();
		String filePath = args[0];
		int nbVar = Integer.parseInt(args[1]);
		int nbSamples = Integer.parseInt(args[2]);
		int limit = Integer.parseInt(args[3]);
		Weighting<BigInteger> w = new Weighting<>(nbVar, BigInteger.ZERO, BigInteger.ONE);
		Random r = new Random();
		for (int i = 1; i <= nbVar; i++) {
			// Each weight is drawn from 0 to limit-1, and nextInt rejects a limit of zero or
			// below; negative literals are left at the weighting's constructor defaults.
			w.setWeight(new Variable(i), true, BigInteger.valueOf(r.nextInt(limit)));
		}
		// The parsing phase is timed from program start, so the weight setup is counted in it.
		Instant start = beginnigStart;
		D4dDNNFTokenParser parser = new D4dDNNFTokenParser();
		Ddnnf ddnnf = parser.parse(filePath, nbVar);
		ComputeTopKValuesStats.printStats("Parsing time: ", start);
		start = Instant.now();
		Ddnnf smooth = ddnnf.smoothAndBinarizeddDNNF();
		printStats("Smoothing time: ", start);
		ddnnf = null;
		start = Instant.now();
		smooth.topkValues(nbSamples, w, new BigIntegerMinTropicalSemiring());
		printStats("Top time: ", start);
		printStats("Total time: ", beginnigStart);
	}

}
