package spirals.ddnnf.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.semiring.BigIntegerMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Weighting;

public class DdnnfTest {

	static final String DIR = "src/test/resources/";

	static Ddnnf load(String file, int nbVariables) throws IOException {
		return new D4dDNNFTokenParser().parse(DIR + file, nbVariables);
	}

	static boolean x(Valuation v, int label) {
		assertTrue(v.containsKey(new Variable(label)), "x" + label + " unassigned in " + v);
		return v.get(new Variable(label));
	}

	/**
	 * nested.nnf is (x1 and (x2 or (not x2 and x3))) or (not x1 and not x2); x4 is free.
	 */
	static boolean nestedHolds(Valuation v) {
		return (x(v, 1) && (x(v, 2) || x(v, 3))) || (!x(v, 1) && !x(v, 2));
	}

	static Weighting<BigInteger> weights(int... trueFalse) {
		Weighting<BigInteger> w = new Weighting<>(trueFalse.length / 2, BigInteger.ZERO, BigInteger.ZERO);
		for (int i = 0; i < trueFalse.length / 2; i++) {
			w.setWeight(new Variable(i + 1), true, BigInteger.valueOf(trueFalse[2 * i]));
			w.setWeight(new Variable(i + 1), false, BigInteger.valueOf(trueFalse[2 * i + 1]));
		}
		return w;
	}

	@Test
	void everyIndexGivesADistinctModel() throws IOException {
		Ddnnf d = load("nested.nnf", 4);
		assertEquals(BigInteger.valueOf(10), d.countModel());
		Set<String> models = new HashSet<>();
		for (int i = 0; i < 10; i++) {
			Valuation v = d.getIthModel(BigInteger.valueOf(i));
			assertTrue(nestedHolds(v), v.toString());
			x(v, 4);
			models.add(v.toBinaryString());
		}
		assertEquals(10, models.size());
	}

	@Test
	void histogramCountsTheModelsOfEachValue() throws IOException {
		Ddnnf smooth = load("nested.nnf", 4).smoothAndBinarizeddDNNF();
		// x1 5/1, x2 3/0, x3 2/2, x4 0/0: 111 and 110 weigh 10, 101 weighs 7, 000 and 001 weigh 3.
		Map<BigInteger, BigInteger> h = smooth.getHistogram(weights(5, 1, 3, 0, 2, 2, 0, 0),
				new BigIntegerMinTropicalSemiring());
		assertEquals(Map.of(BigInteger.valueOf(10), BigInteger.valueOf(4), BigInteger.valueOf(7),
				BigInteger.valueOf(2), BigInteger.valueOf(3), BigInteger.valueOf(4)), h);
	}
}
