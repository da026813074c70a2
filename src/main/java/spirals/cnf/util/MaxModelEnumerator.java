/*
 * Enumerates the models of a pseudo-Boolean solver's problem in order of objective value, starting
 * from the lowest objective the solver can reach. The constructor adds fresh variables that spell
 * out a bound in binary, plus one constraint that keeps the objective at most that bound. Fixing
 * those bits through assumptions then decides which models a solver call may return. enumerate
 * first lowers the bound to the optimum, then raises it one step at a time up to the sum of the
 * weights, passing each model found, with the bound in force, to the registered listeners.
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

public class MaxModelEnumerator {

	private final IPBSolver solver;

	/**
	 * Each callback gets a model and the bound in force; returning false from any of them stops
	 * the search for that bound.
	 */
	private final List<BiFunction<int[], BigInteger, Boolean>> listeners = new ArrayList<>();
	/**
	 * Sum of all objective weights, the largest objective any model can reach; its bit length is
	 * the number of bound variables.
	 */
	private final BigInteger maxValue;
	/**
	 * Id of the first bound variable: bit i of the bound is variable objVarBegin + i.
	 */
	private final int objVarBegin;

	public MaxModelEnumerator(final IPBSolver solver) {
		this.solver = solver;
		// Runs first because the sum below dereferences the objective function.
		checkObjectiveFunction();
		maxValue = StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.solver.getObjectiveFunction().getCoeffs().iterator(), Spliterator.ORDERED), false).reduce(BigInteger.ZERO, (a, b) -> a.add(b));
		// Read before setupOptConstraint reserves the bound variables, so they take the ids just
		// above the problem's own variables.
		objVarBegin = this.solver.nVars() + 1;

		setupOptConstraint();
	}

	public void addListener(final BiFunction<int[], BigInteger, Boolean> listener) {
		listeners.add(listener);
	}

	public void enumerate() throws TimeoutException {
		// Example: weights summing to 10 and a best objective of 4 give passes for bounds 4, 5, up
		// to 10. At each bound, every model with objective at most that bound fits the
		// assumptions.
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

		// With weights 3 and 4, maxValue is 7 and three bit variables are added; a maxValue of 0
		// adds none.
		IntStream.range(0, maxValue.bitLength()).forEach(i -> solver.nextFreeVarId(true)); // Create new variables
		final int objSize = obj.getVars().size();
		final IVecInt lits = new VecInt(objSize + maxValue.bitLength());
		Arrays.stream(obj.getVars().toArray()).forEach(lits::push);
		IntStream.range(objVarBegin, objVarBegin + maxValue.bitLength()).forEach(lits::push);
		// Create values
		final IVec<BigInteger> coeffs = new Vec<>(objSize + maxValue.bitLength());
		for (int i = 0; i < obj.getCoeffs().size(); ++i) {
			coeffs.push(obj.getCoeffs().get(i).negate());
		}
		for (int i = 0; i < maxValue.bitLength(); ++i) {
			coeffs.push(BigInteger.ONE.shiftLeft(i));
		}
		// Add constraint
		try {
			// Negated weights plus 2^i per bit give sum(2^i * bit i) - objective >= 0, which is
			// objective <= bound.
			solver.addAtLeast(lits, coeffs, BigInteger.ZERO);
		} catch (ContradictionException e) {
			throw new IllegalStateException(e);
		}
	}

	private BigInteger findOptValue() throws TimeoutException {
		final ObjectiveFunction f = solver.getObjectiveFunction();
		IVecInt assumptions = computeAssumptions(maxValue);
		var bestValue = maxValue;

		// Each model caps the next search one below its own objective, so the loop ends at the
		// lowest reachable objective. Example: models of cost 7 and then 4, with none below 4,
		// return 4. If no model exists at all, maxValue comes back.
		while (solver.isSatisfiable(assumptions)) {
			bestValue = f.calculateDegree(solver);
			// With non-negative weights no objective can go below zero, so no further call is
			// needed.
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
				// The & does not short-circuit, so every listener sees the model even after one
				// has asked to stop. With no listeners the result is true.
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
		// With the enumerator listener attached, this call goes through all models under the
		// assumptions rather than stopping at the first.
		solver.isSatisfiable(assumptions);
	}

	private IVecInt computeAssumptions(final BigInteger currentValue) {
		// Fixes every bound bit. With three bits and objVarBegin 7, value 2 gives -7, 8, -9.
		final int[] lits = IntStream.range(0, maxValue.bitLength()).map(i -> currentValue.testBit(i) ? objVarBegin + i : -objVarBegin - i).toArray();

		return new VecInt(lits);
	}
}
