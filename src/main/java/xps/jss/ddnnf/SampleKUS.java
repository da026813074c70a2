/*
 * Parses a d4 d-DNNF, annotates it, and draws nbSamples samples with sampleKus. It reports the
 * parsing, preparation and sampling times in seconds.
 */
package xps.jss.ddnnf;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.Ddnnf;

public class SampleKUS {

	public static void main(String args[]) throws InterruptedException, IOException {
		Instant start = Instant.now();
		String filePath = args[0];
		int nbvar = Integer.parseInt(args[1]);
		int nbSamples = Integer.parseInt(args[2]);
		D4dDNNFTokenParser parser = new D4dDNNFTokenParser();
		Ddnnf ddnnf = parser.parse(filePath,nbvar);
		Instant parsing = Instant.now();
		// Annotation is timed separately as preparation, so the sampling time covers only
		// sampleKus.
		ddnnf.annotate();
		Instant annotation = Instant.now();
		ddnnf.sampleKus(nbSamples);	       
		// The printed figure echoes the requested nbSamples, not a value returned by sampleKus.
		System.out.println("Sample generated: "+nbSamples);
		System.out.println("Parsing time: "+ Duration.between(start, parsing).toMillis() / 1000.0);
		System.out.println("Preparation time: "+ Duration.between(parsing, annotation).toMillis() / 1000.0);
		System.out.println("Sampling time: "+ Duration.between(annotation, Instant.now()).toMillis() / 1000.0);
	}
}
