/*
 * Lists a pseudo-Boolean solver's models bound by bound, starting from the smallest objective
 * value any model reaches. The weighted objective terms and negated powers of two over fresh bit
 * variables go into one at-most-zero constraint, so a bound written into those bits admits only
 * models whose objective does not exceed it. enumerate lowers the bound to the optimum with
 * repeated solver calls. It then walks the bound upward by one until it reaches the sum of all
 * weights, and each solver call in that walk reports its models to the listeners together with the
 * bound it used.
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

public class MinModelEnumerator {

	private final IPBSolver solver;

	/**
	 * Listeners receive every model and the bound used. Any false return ends the current bound's
	 * search.
	 */
	private final List<BiFunction<int[], BigInteger, Boolean>> listeners = new ArrayList<>();
	/**
	 * Total of the objective weights, the top of the range; its bit length sets the width of the
	 * bound.
	 */
	private final BigInteger maxValue;
	/**
	 * Variable holding bit 0 of the bound; bit i sits at objVarBegin + i.
	 */
	private final int objVarBegin;

	public MinModelEnumerator(final IPBSolver solver) {
		this.solver = solver;
		// Must precede the sum below, which would fail on a missing objective function.
		checkObjectiveFunction();
		maxValue = StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.solver.getObjectiveFunction().getCoeffs().iterator(), Spliterator.ORDERED), false).reduce(BigInteger.ZERO, (a, b) -> a.add(b));
		// Taken before the bit variables are reserved in setupOptConstraint, so it names the first
		// of them.
		objVarBegin = this.solver.nVars() + 1;
		
		setupOptConstraint();
	}

	public void addListener(final BiFunction<int[], BigInteger, Boolean> listener) {
		listeners.add(listener);
	}

	public void enumerate() throws TimeoutException {
		// Example: a sum of weights 6 and an optimum of 2 give passes for bounds 2 through 6, each
		// admitting the models whose objective is at most that bound.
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

		// One variable per bit of maxValue: weights 1, 2 and 5 give 8, which needs four bits.
		IntStream.range(0, maxValue.bitLength()).forEach(i -> solver.nextFreeVarId(true)); // Create new variables
		final int objSize = obj.getVars().size();
		final IVecInt lits = new VecInt(objSize + maxValue.bitLength());
		Arrays.stream(obj.getVars().toArray()).forEach(lits::push);
		IntStream.range(objVarBegin, objVarBegin + maxValue.bitLength()).forEach(lits::push);
		// Create values
		final IVec<BigInteger> coeffs = new Vec<>(objSize + maxValue.bitLength());
		for (int i = 0; i < obj.getCoeffs().size(); ++i) {
			coeffs.push(obj.getCoeffs().get(i));
		}
		for (int i = 0; i < maxValue.bitLength(); ++i) {
			coeffs.push(BigInteger.ONE.shiftLeft(i).negate());
		}
		// Add constraint
		try {
			// Encodes objective - sum(2^i * bit i) <= 0, which is objective <= bound. A failure
			// here is rethrown unchecked.
			solver.addAtMost(lits, coeffs, BigInteger.ZERO);
		} catch (ContradictionException e) {
			throw new IllegalStateException(e);
		}
	}

	private BigInteger findOptValue() throws TimeoutException {
		final ObjectiveFunction f = solver.getObjectiveFunction();
		IVecInt assumptions = computeAssumptions(maxValue);
		var bestValue = maxValue;

		// Each model found tightens the bound to one below its own objective. Example: costs 5 and
		// then 2, with nothing below 2, end at 2. When no model exists, maxValue is returned.
		while (solver.isSatisfiable(assumptions)) {
			bestValue = f.calculateDegree(solver);
			// Zero is the floor for non-negative weights, so the search can stop there.
			if (bestValue.equals(BigInteger.ZERO)) {
				break;
			}
			assumptions = computeAssumptions(bestValue.subtract(BigInteger.ONE));
		}

		return bestValue;
	}

	private void enumerateForValue(final BigInteger value) throws TimeoutException, ContradictionException {
		final IVecInt assumptions = computeAssumptions(value);
		solver.setSearchListener(new SearchEnumeratorListener(new SolutionFoundListener() {

			@Override
			public void onSolutionFound(final int[] solution) {
				// Non-short-circuit &, so all listeners run on each model. An empty list yields
				// true and the search goes on.
				final var shouldContinue = listeners.stream().map(l -> l.apply(solution, value)).reduce(true, (a, b) -> a & b).booleanValue();
				if (!shouldContinue) {
					// Makes the solver abandon the enumeration for this bound.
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
		// The enumerator listener makes this single call visit every model allowed by the
		// assumptions.
		solver.isSatisfiable(assumptions);
	}

	private IVecInt computeAssumptions(final BigInteger currentValue) {
		// Value 5 with four bits and objVarBegin 20 gives 20, -21, 22, -23.
		final int[] lits = IntStream.range(0, maxValue.bitLength()).map(i -> currentValue.testBit(i) ? objVarBegin + i : -objVarBegin - i).toArray();

		return new VecInt(lits);
	}
}
