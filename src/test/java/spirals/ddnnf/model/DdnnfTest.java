package spirals.ddnnf.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import spirals.ddnnf.d4Format.D4dDNNFANTLRParser;
import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.semiring.BigIntegerMaxTropicalSemiring;
import spirals.ddnnf.model.semiring.BigIntegerMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.SetLongArray;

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

	static List<BigInteger> values(int... values) {
		List<BigInteger> res = new ArrayList<>();
		Arrays.stream(values).forEach(v -> res.add(BigInteger.valueOf(v)));
		return res;
	}

	@Test
	void conditionAndForcedLiterals() throws IOException {
		Ddnnf d = load("f.nnf", 3);
		assertEquals(Set.of(), d.getForcedLiteral());
		Valuation x1 = new Valuation(3);
		x1.addVariable(new Variable(1), true);
		Ddnnf conditioned = d.condition(x1);
		// x1 true leaves x3 true and x2 free.
		assertEquals(BigInteger.TWO, conditioned.countModel());
		assertEquals(Set.of(new Variable(3)), conditioned.getForcedLiteral());
		// Conditioning again keeps x1 fixed.
		Valuation x2 = new Valuation(3);
		x2.addVariable(new Variable(2), true);
		assertEquals(BigInteger.ONE, conditioned.condition(x2).countModel());
		assertFalse(load("unsat.nnf", 2).hasModel());
		assertTrue(d.hasModel());
	}

	@Test
	void forcedLiteralsOfASharedBranch() {
		// (x1 and x2) or (not x1 and x2), where the gate and the And share the leaf x2: only x2 is
		// forced.
		Variable x1 = new Variable(1);
		Variable x2 = new Variable(2);
		Or root = new Or();
		root.addChildrenLast(new DecisionGate(x1, False.getInstance(), x2));
		root.addChildrenLast(new And(List.of(new Not(x1), x2)));
		assertEquals(Set.of(x2), new Ddnnf(root, 2).getForcedLiteral());
		// A variable that intersect dropped reads as the value put after it.
		SetLongArray literals = new SetLongArray(2);
		literals.put(x1, true);
		SetLongArray other = new SetLongArray(2);
		other.put(x1, false);
		literals.intersect(other);
		literals.put(x1, false);
		assertFalse(literals.get(x1));
	}

	@Test
	void aGateWithOneSatisfiableBranchPadsTheOtherBranchsVariables() {
		// x1 decides between (x2 and false) and true: its models are x1 with either value of x2.
		DecisionGate root = new DecisionGate(new Variable(1),
				new And(List.of(new Variable(2), False.getInstance())), True.getInstance());
		Ddnnf d = new Ddnnf(root, 2);
		assertEquals(BigInteger.TWO, d.countModel());
		Weighting<BigInteger> w = weights(5, 1, 3, 2);
		assertEquals(BigInteger.valueOf(7), d.computeMinimumValue(w));
		assertEquals(BigInteger.valueOf(8), d.computeMaximumValue(w));
		Ddnnf opt = d.compileMinimumdDNNF(w);
		assertEquals(BigInteger.ONE, opt.countModel());
		assertFalse(x(opt.getIthModel(BigInteger.ZERO), 2));
	}

	@Test
	void samplesOfIndependentVariablesAreIndependent() throws IOException {
		// four.nnf is the And of x1 or not x1, ..., x4 or not x4: x1 and x2 agree in half of the
		// samples.
		Ddnnf d = load("four.nnf", 4);
		int agree = 0;
		for (int i = 0; i < 200; i++)
			for (Valuation v : d.sampleKus(10))
				agree += x(v, 1) == x(v, 2) ? 1 : 0;
		assertTrue(agree > 800 && agree < 1200, agree + " of 2000");
	}

	@Test
	void optimumValuesCountTheFreeVariables() throws IOException {
		// f.nnf's models weigh 6, 7, 8 and 10; the free x4 weighs 1 true, 3 false.
		Ddnnf d = load("f.nnf", 4);
		Weighting<BigInteger> w = weights(5, 1, 3, 0, 2, 4, 1, 3);
		assertEquals(BigInteger.valueOf(7), d.computeMinimumValue(w));
		assertEquals(BigInteger.valueOf(13), d.computeMaximumValue(w));
	}

	@Test
	void gateCounts() throws IOException {
		Ddnnf d = load("f.nnf", 3);
		assertEquals(2, d.getNumberOfAndGate());
		assertEquals(0, d.getNumberOfDGGate());
		// Smoothing binarises each And into two and puts each under a decision gate on the
		// variable it lacks, whose two branches are counted apart.
		Ddnnf smooth = d.smoothAndBinarizeddDNNF();
		assertEquals(8, smooth.getNumberOfAndGate());
		assertEquals(2, smooth.getNumberOfDGGate());
	}

	/**
	 * nested.nnf with x1 5/1, x2 3/0, x3 2/4, x4 1/3: its models weigh 4, 6, 6, 8, 8, 10, 11, 13,
	 * 13 and 15.
	 */
	static Weighting<BigInteger> nestedWeights() {
		return weights(5, 1, 3, 0, 2, 4, 1, 3);
	}

	static Ddnnf smoothNested() throws IOException {
		return load("nested.nnf", 4).smoothAndBinarizeddDNNF();
	}

	@Test
	void topkValuesWithAndWithoutRepetition() throws IOException {
		Ddnnf smooth = smoothNested();
		Semiring<BigInteger> min = new BigIntegerMinTropicalSemiring();
		assertEquals(values(4, 6, 6, 8, 8), smooth.topkValuesWithRepetition(5, nestedWeights(), min));
		assertEquals(values(4, 6, 8, 10, 11), smooth.topkValues(5, nestedWeights(), min));
	}

	static void checkRanked(Ddnnf smooth, List<BigInteger> expected, Semiring<BigInteger> ring) {
		Set<String> models = new HashSet<>();
		for (BigInteger value : expected) {
			assertEquals(value, smooth.getNext());
			Valuation model = smooth.getCurrentNextModel();
			assertTrue(nestedHolds(model), model.toString());
			assertEquals(value, nestedWeights().getValuationWeight(model, ring));
			models.add(model.toBinaryString());
		}
		assertEquals(expected.size(), models.size());
		assertNull(smooth.getNext());
	}

	@Test
	void rankedModelsInMemoryAndInTheBTree() throws IOException {
		Ddnnf smooth = smoothNested();
		smooth.initForNext(nestedWeights(), new BigIntegerMinTropicalSemiring());
		checkRanked(smooth, values(4, 6, 6, 8, 8, 10, 11, 13, 13, 15), new BigIntegerMinTropicalSemiring());
		Ddnnf btree = smoothNested();
		btree.initForNextBTree(nestedWeights(), new BigIntegerMaxTropicalSemiring());
		checkRanked(btree, values(15, 13, 13, 11, 10, 8, 8, 6, 6, 4), new BigIntegerMaxTropicalSemiring());
	}

	/**
	 * falsefirst.nnf is an Or whose first child is False and whose second is x1 or not x1.
	 */
	@Test
	void rankedEnumerationPastAFalseChildAndAfterANewInit() throws IOException {
		Ddnnf d = load("falsefirst.nnf", 1);
		Semiring<BigInteger> min = new BigIntegerMinTropicalSemiring();
		d.initForNext(weights(1, 2), min);
		assertEquals(BigInteger.ONE, d.getNext());
		assertTrue(x(d.getCurrentNextModel(), 1));
		assertEquals(BigInteger.TWO, d.getNext());
		assertFalse(x(d.getCurrentNextModel(), 1));
		assertNull(d.getNext());
		d.initForNextValue(weights(1, 2), min);
		assertEquals(values(1, 2), List.of(d.getNextValue(), d.getNextValue()));
		assertNull(d.getNextValue());
		// A new init starts again from the best model.
		d.initForNext(weights(1, 2), new BigIntegerMaxTropicalSemiring());
		assertEquals(BigInteger.TWO, d.getNext());
		assertFalse(x(d.getCurrentNextModel(), 1));
	}

	@Test
	void rankedValuesAndTheirCircuits() throws IOException {
		Semiring<BigInteger> min = new BigIntegerMinTropicalSemiring();
		Ddnnf smooth = smoothNested();
		smooth.initForNextValue(nestedWeights(), min);
		List<BigInteger> seen = new ArrayList<>();
		for (int i = 0; i < 8; i++)
			seen.add(smooth.getNextValue());
		assertEquals(values(4, 6, 8, 10, 11, 13, 15), seen.subList(0, 7));
		assertNull(seen.get(7));
		// Values 4 and 6 have 1 + 2 models, values 4, 6 and 8 have 1 + 2 + 2.
		assertEquals(BigInteger.valueOf(3), smooth.extractDdnnf(2).countModel());
		assertEquals(BigInteger.valueOf(5), smooth.threshold(nestedWeights(), min, 3).countModel());
		assertEquals(BigInteger.valueOf(6),
				smoothNested().threshold(nestedWeights(), min, BigInteger.valueOf(10)).countModel());
	}

	@Test
	void antlrParserGivesTheSameCircuit() throws IOException {
		Ddnnf tokens = load("nested.nnf", 4);
		Ddnnf antlr = new D4dDNNFANTLRParser().parse(DIR + "nested.nnf", 4);
		assertEquals(tokens.countModel(), antlr.countModel());
		for (int i = 0; i < 10; i++)
			assertEquals(tokens.getIthModel(BigInteger.valueOf(i)).toString(), antlr.getIthModel(BigInteger.valueOf(i)).toString());
		assertFalse(new D4dDNNFANTLRParser().parse(DIR + "unsat.nnf", 2).hasModel());
	}
}
