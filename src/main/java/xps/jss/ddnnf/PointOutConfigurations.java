/*
 * Parses a d4 d-DNNF, annotates it, then asks for the first nbSamples models by index. It prints
 * the parsing, annotation and sampling times in seconds.
 */
package xps.jss.ddnnf;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;

import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.Ddnnf;

public class PointOutConfigurations {

	public static void main(String args[]) throws InterruptedException, IOException {
		Instant start = Instant.now();
		String filePath = args[0];
		int nbSamples = Integer.parseInt(args[1]);
		// The variable count is not read from the arguments; -1 is passed to the parser as it
		// stands.
		int nbvar = -1;
		D4dDNNFTokenParser parser = new D4dDNNFTokenParser();
		Ddnnf ddnnf = parser.parse(filePath,nbvar);
		Instant parsing = Instant.now();
		ddnnf.annotate();
		Instant annotation = Instant.now();
		// Requests models with indices 0 to nbSamples-1; the results are discarded, so only the
		// time spent is reported.
		for (int i = 0; i < nbSamples; ++i) {
			ddnnf.getIthModel(BigInteger.valueOf(i));
		}
		System.out.println("Configurations found: "+nbSamples);
		System.out.println("Parsing time: "+ Duration.between(start, parsing).toMillis() / 1000.0);
		System.out.println("Preparation time: "+ Duration.between(parsing, annotation).toMillis() / 1000.0);
		System.out.println("Sampling time: "+ Duration.between(annotation, Instant.now()).toMillis() / 1000.0);
	}

}
