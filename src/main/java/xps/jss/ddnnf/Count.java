/*
 * Parses a d4 d-DNNF file with the given variable count and prints its model count together with
 * the parsing, counting and total times in seconds.
 */
package xps.jss.ddnnf;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.Ddnnf;

public class Count {

	public static void main(String args[]) throws IOException {
		Instant start = Instant.now();
		String filePath = args[0];
		int nbvar = Integer.parseInt(args[1]);
		D4dDNNFTokenParser parser = new D4dDNNFTokenParser();
		System.out.println(filePath);
		Ddnnf ddnnf = parser.parse(filePath,nbvar);
		Instant parsing = Instant.now();
		System.out.println("Count: "+ddnnf.countModel());
		System.out.println("Parsing time: "+ Duration.between(start, parsing).toMillis() / 1000.0);
		// Count time ends after the count line is printed, so it includes that output; total time
		// reads a fresh Instant, slightly later.
		System.out.println("Count time: "+ Duration.between(parsing, Instant.now()).toMillis() / 1000.0);
		System.out.println("Total time: "+ Duration.between(start, Instant.now()).toMillis() / 1000.0);
	}

}
