/*
 * Enumerates solver models by bound on an objective whose weights may be negative. The objective
 * ranges from the sum of its negative weights to the sum of its positive ones. Fresh variables
 * form two binary groups, one for a positive amount and one for a negative amount, and a single
 * constraint keeps the objective at most their difference. findOptValue lowers that difference to
 * the smallest objective reached. enumerate then raises it by one up to the top of the range, and
 * every model found at each step goes to the listeners along with the bound used.
 */
package spirals.cnf.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.sat4j.core.Vec;
import org.sat4j.core.VecInt;
import org.sat4j.pb.IPBSolver;
import org.sat4j.pb.ObjectiveFunction;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.IVec;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;
import org.sat4j.tools.SearchEnumeratorListener;
import org.sat4j.tools.SolutionFoundListener;

public class TestMinModelEnumerator {

	private final IPBSolver solver;

	/**
	 * Each listener is given a model and its bound. If any returns false, the search at that bound
	 * stops.
	 */
	private final List<BiFunction<int[], BigInteger, Boolean>> listeners = new ArrayList<>();
	/**
	 * Sum of the positive weights, the highest objective possible; its bit length sizes the
	 * positive group.
	 */
	private final BigInteger maxValue;
	/**
	 * Sum of the negative weights, so zero or below; the bit length of its negation sizes the
	 * negative group.
	 */
	private final BigInteger minValue;
	/**
	 * First variable of the positive group; the negative group follows right after the positive
	 * group.
	 */
	private final int objVarBegin;

	public TestMinModelEnumerator(final IPBSolver solver) {
		this.solver = solver;
		
		// Example: weights 3, -2 and 4 give maxValue 7.
		maxValue = StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.solver.getObjectiveFunction().getCoeffs().iterator(), Spliterator.ORDERED), false).filter(x -> x.compareTo(BigInteger.ZERO) > 0).reduce(BigInteger.ZERO, (a, b) -> a.add(b));
		// The same weights give minValue -2.
		minValue = StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.solver.getObjectiveFunction().getCoeffs().iterator(), Spliterator.ORDERED), false).filter(x -> x.compareTo(BigInteger.ZERO) < 0).reduce(BigInteger.ZERO, (a, b) -> a.add(b));
		System.out.println("Value between " + minValue + " and " + maxValue + ".");
		// Read before setupOptConstraint reserves both groups, so the positive group starts here.
		objVarBegin = this.solver.nVars() + 1;
		
		setupOptConstraint();
	}

	public void addListener(final BiFunction<int[], BigInteger, Boolean> listener) {
		listeners.add(listener);
	}

	public void enumerate() throws TimeoutException {
		// Example: range -2 to 7 and an optimum of -1 give passes for -1, 0, up to 7.
		var value = findOptValue();

		while (value.compareTo(maxValue) <= 0) {
			try {
				enumerateForValue(value);
			} catch (ContradictionException e) {
				break;
			}

			value = value.add(BigInteger.ONE);
		}
	}

	private void checkObjectiveFunction() {
		final ObjectiveFunction obj = solver.getObjectiveFunction();
		if (obj != null && !StreamSupport.stream(Spliterators.spliteratorUnknownSize(obj.getCoeffs().iterator(), Spliterator.ORDERED),
						false).anyMatch(b -> b.compareTo(BigInteger.ZERO) < 0)) {
			return;
		}
		throw new IllegalArgumentException("solver must have an objective function which weights are positive");
	}

	private void setupOptConstraint() {
		final ObjectiveFunction obj = solver.getObjectiveFunction();

		// Weights 3, -2 and 4 add three variables here, for a maxValue of 7.
		IntStream.range(0, maxValue.bitLength()).forEach(i -> solver.nextFreeVarId(true)); // Create new variables for max
		// The same weights add two here, for the 2 taken from minValue.
		IntStream.range(0, minValue.negate().bitLength()).forEach(i -> solver.nextFreeVarId(true)); // Create new variables for min
		// Same variable list than obj
		final int objSize = obj.getVars().size();
		final IVecInt lits = new VecInt(objSize + maxValue.bitLength() + minValue.negate().bitLength());
		Arrays.stream(obj.getVars().toArray()).forEach(lits::push);
		// The two groups get consecutive ids, so the positive bits come first and then the
		// negative bits.
		IntStream.range(objVarBegin, objVarBegin + maxValue.bitLength() + minValue.negate().bitLength()).forEach(lits::push);
		// Create values
		final IVec<BigInteger> coeffs = new Vec<>(objSize + maxValue.bitLength() + minValue.negate().bitLength());
		for (int i = 0; i < obj.getCoeffs().size(); ++i) {
			coeffs.push(obj.getCoeffs().get(i));
		}
		
		// Positive-group bits count against the objective.
		for (int i = 0; i < maxValue.bitLength(); ++i) {
			coeffs.push(BigInteger.ONE.shiftLeft(i).negate());
		}
		// Negative-group bits count with it, so the constraint reads objective - positive +
		// negative <= 0.
		for (int i = 0; i < minValue.negate().bitLength(); ++i) {
			coeffs.push(BigInteger.ONE.shiftLeft(i));
		}
		// Add constraint
		try {
			// That is, objective <= positive - negative. A failure to add it is rethrown
			// unchecked.
			solver.addAtMost(lits, coeffs, BigInteger.ZERO);
		} catch (ContradictionException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lowers the bound below each model's objective until unsatisfiable; stops at minValue, the
	 * lowest value the bit variables hold, returns maxValue if no model exists.
	 */
	private BigInteger findOptValue() throws TimeoutException {
		final ObjectiveFunction f = solver.getObjectiveFunction();
		IVecInt assumptions = computeAssumptions(maxValue);
		var bestValue = maxValue;

		// Each model found sets the next bound one below its objective. Example: costs 3 and then
		// -1, with nothing lower, return -1.
		while (solver.isSatisfiable(assumptions)) {
			bestValue = f.calculateDegree(solver);
			if (bestValue.equals(minValue)) {
				break;
			}
			// A value one below zero is encoded through the negative group by computeAssumptions.
			assumptions = computeAssumptions(bestValue.subtract(BigInteger.ONE));
		}

		return bestValue;
	}

	private void enumerateForValue(final BigInteger value) throws TimeoutException, ContradictionException {
		final IVecInt assumptions = computeAssumptions(value);
		solver.setSearchListener(new SearchEnumeratorListener(new SolutionFoundListener() {

			@Override
			public void onSolutionFound(final int[] solution) {
				// The & evaluates every listener, even after a false. No listeners means true.
				final var shouldContinue = listeners.stream().map(l -> l.apply(solution, value)).reduce(true, (a, b) -> a & b).booleanValue();
				if (!shouldContinue) {
					solver.expireTimeout();
				}
			}

			@Override
			public void onUnsatTermination() {
			}

			@Override
			public void onSolutionFound(final IVecInt solution) {
			}
		}));
		// The enumerator listener makes this call report all models within the bound.
		solver.isSatisfiable(assumptions);
	}

	private IVecInt computeAssumptions(final BigInteger currentValue) {
		// Covers both groups, first the max group, then the min group: a value v >= 0 sets the max
		// group to v and the min group to 0, a value v < 0 the max group to 0 and the min group to
		// -v. Bit i of these fixes variable objVarBegin+i.
		final BigInteger bits = currentValue.signum() < 0 ? currentValue.negate().shiftLeft(maxValue.bitLength()) : currentValue;
		// With 3 positive bits, 2 negative bits and objVarBegin 10, value -1 gives bits 8 and
		// literals -10, -11, -12, 13, -14; value 2 gives -10, 11, -12, -13, -14.
		final int[] lits = IntStream.range(0, maxValue.bitLength() + minValue.negate().bitLength()).map(i -> bits.testBit(i) ? objVarBegin + i : -objVarBegin - i).toArray();

		return new VecInt(lits);
	}
}
