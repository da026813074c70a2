package xps.jss.sat4j.utils;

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

/**
 * This class aims at enumerating all the possible feasible solutions for soft
 * constraints (i.e. constraints represented as an objective function that
 * should be minimize)
 * 
 * This class assumes that the solver has an objective function with positive
 * constants and ALL the weights are positive. This class uses the PBSolver
 * method to add new clauses in the constraint and to perform the enumeration.
 * 
 *
 */
public class OptEnumerator {

	/**
	 * The solver to be used during the enumeration
	 */
	private final IPBSolver solver;

	/**
	 * The list of the listeners to be called
	 */
	private final List<BiFunction<int[], BigInteger, Boolean>> listeners = new ArrayList<>();

	/**
	 * The maximum value to be used for the Objective function
	 */
	private final BigInteger maxValue;

	/**
	 * Variable<br/>
	 * The value stored in this variable is the position of the first variable
	 * used to reify the constraint
	 */
	private final int objVarBegin;

	/**
	 * Create a new enumerator<br/>
	 * The {@link OptEnumerator} assumes that the solver given as parameter has the
	 * following assumptions:<br/>
	 * <br/>
	 * - The solver has an objective function<br/>
	 * - The objective function contains only positive Weights
	 * 
	 * @param solver The solver to be used for the enumeration
	 */
	public OptEnumerator(IPBSolver solver) {
		this.solver = solver;
		checkObjectiveFunction();

		// maxValue is the objective when every weighted literal is true and is the upper end of
		// the enumeration, e.g. weights 3, 5, 5 give 13.
		maxValue = StreamSupport
				.stream(Spliterators.spliteratorUnknownSize(this.solver.getObjectiveFunction().getCoeffs().iterator(), Spliterator.ORDERED), false)
				.reduce(BigInteger.ZERO, (a, b) -> a.add(b));
		// The bit variables are created in setupOptConstraint right after the problem variables,
		// so they start at nVars()+1.
		objVarBegin = this.solver.nVars() + 1;

		setupOptConstraint();
	}

	/**
	 * Add a new listener to be executed for each new solution discovered.<br/>
	 * During the enumeration process, for each model all the listeners are executed
	 * and the result are merged using the 'and' operator. If the listener returns
	 * 'true' then it means that the research should be continued. Otherwise it
	 * mean that the solver should stop the enumeration process.
	 * 
	 * @param listener the listener to be executed. For each model found, the
	 *                 listener will be called with the array of integers
	 *                 representing the model found.
	 */
	public void addListener(BiFunction<int[], BigInteger, Boolean> listener) {
		listeners.add(listener);
	}

	/**
	 * Enumerates all the models of the constraint starting from the best value to
	 * the worst one.
	 * 
	 * @throws TimeoutException
	 */
	public void enumerate() throws TimeoutException {
		BigInteger value = findOptValue();

		// Each pass allows objective values up to value, starting from the optimum and moving up
		// by one.
		while (value.compareTo(maxValue) <= 0) {
			try {
				enumerateForValue(value);
			} catch (ContradictionException e) {
				// A contradiction ends the whole enumeration without notice.
				return;
			}

			value = value.add(BigInteger.ONE);
		}
	}

	/**
	 * This method check that the solver has a valid 'Objective function'. To be
	 * valid the objective function should exists and have only positive weights
	 * associated to each elements.
	 */
	private void checkObjectiveFunction() {
		ObjectiveFunction obj = solver.getObjectiveFunction();
		// Zero weights pass. Only negative ones are rejected.
		if (obj == null
				|| StreamSupport
						.stream(Spliterators.spliteratorUnknownSize(obj.getCoeffs().iterator(), Spliterator.ORDERED),
								false)
						.anyMatch(b -> b.compareTo(BigInteger.ZERO) < 0))
			throw new IllegalArgumentException("solver must have an objective"
					+ " function which weights are positive");
	}

	/**
	 * Add to the solver the constraint to limit the constraint to be feasible only
	 * for the values defined. The constraint is defined using 'maxValue.toString(2).length()'
	 * variables.
	 */
	private void setupOptConstraint() {
		ObjectiveFunction obj = solver.getObjectiveFunction();
		// One fresh variable per bit of maxValue; 13 (binary 1101) needs four.
		IntStream.range(0, maxValue.bitLength()).forEach(i -> solver.nextFreeVarId(true));
		int objSize = obj.getVars().size();

		IVecInt lits = new VecInt(objSize + maxValue.bitLength());
		Arrays.stream(obj.getVars().toArray()).forEach(lits::push);
		IntStream.range(objVarBegin, objVarBegin + maxValue.bitLength()).forEach(lits::push);

		IVec<BigInteger> coeffs = new Vec<>(objSize + maxValue.bitLength());
		for (int i = 0; i < obj.getCoeffs().size(); ++i)
			coeffs.push(obj.getCoeffs().get(i));
		// Bit i gets weight -2^i, so the constraint reads objective <= the sum of 2^i over the
		// true bits. With bits 1,0,1,0 (lowest first) the objective is capped at 5.
		for (int i = 0; i < maxValue.bitLength(); ++i)
			coeffs.push(BigInteger.ONE.shiftLeft(i).negate());

		try {
			solver.addAtMost(lits, coeffs, BigInteger.ZERO);
		} catch (ContradictionException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Computes the best possible value for the Objective function of the solver<br/>
	 * <br/>
	 * The method will look for the minimum value for which at least one model
	 * exists. It computes it by translating it into a bit representation. The value
	 * that it found is defined on 'maxValue.toString(2).length()' bits
	 * 
	 * @return The value found
	 * 
	 * @throws TimeoutException
	 */
	private BigInteger findOptValue() throws TimeoutException {
		ObjectiveFunction f = solver.getObjectiveFunction();
		IVecInt assumptions = computeAssumptions(maxValue);
		BigInteger bestValue = maxValue;

		// Each model tightens the bound to one below its own objective value, until unsatisfiable
		// or zero. If even maxValue is unsatisfiable, maxValue is returned.
		while (solver.isSatisfiable(assumptions)) {
			bestValue = f.calculateDegree(solver);
			// Zero cannot be improved on, since no weight is negative.
			if (bestValue.equals(BigInteger.ZERO))
				break;

			assumptions = computeAssumptions(bestValue.subtract(BigInteger.ONE));
		}

		return bestValue;
	}

	/**
	 * Enumerates the models of the solver with a given value of the objective
	 * function. The enumeration is performed by adding some propositional
	 * variables, constraints and counter models to force the solver to look for
	 * models that provide the given value of the objective function.<br/>
	 * <br/>
	 * For each model found, the method calls the listeners defined by the user and
	 * stop the enumeration if at least one of the listener return false<br/>
	 * <br/>
	 * The value is translated into a static assumption forcing the bit
	 * representation.
	 * 
	 * @param value The value for which looking for a model
	 * @throws TimeoutException
	 * @throws ContradictionException
	 */
	private void enumerateForValue(BigInteger value) throws TimeoutException, ContradictionException {
		IVecInt assumptions = computeAssumptions(value);

		solver.setSearchListener(new SearchEnumeratorListener(new SolutionFoundListener() {

			@Override
			public void onUnsatTermination() {
				// Nothing to be done

			}

			@Override
			public void onSolutionFound(IVecInt solution) {
				// Not used right now. Keep it empty

			}

			@Override
			public void onSolutionFound(int[] solution) {
				// The non-short-circuit & calls every listener for each model, even after one has
				// asked to stop. The value passed is the bound assumed for this pass.
				boolean shouldContinue = listeners.stream().map(l -> l.apply(solution, value)).reduce(true,
						(a, b) -> a & b);

				// Expiring the timeout is the only way here to end the search from inside the
				// listener. The caller then sees a TimeoutException.
				if (!shouldContinue)
					solver.expireTimeout();
			}
		}));

		solver.isSatisfiable(assumptions);
	}

	/**
	 * Computes the assumptions to be used for the satisfiability for the given
	 * objective function
	 * 
	 * @param currentValue The value of the objective function for which computing
	 *                     the assumptions
	 * @return The assumptions to be used at first for the given value
	 */
	private IVecInt computeAssumptions(BigInteger currentValue) {
		// Fixes every bit variable: positive literal for a set bit, negative for a clear one. For
		// value 5 with four bits starting at v: v, -(v+1), v+2, -(v+3).
		int[] lits = IntStream.range(0, maxValue.bitLength())
				.map(i -> currentValue.testBit(i) ? objVarBegin + i : -objVarBegin - i).toArray();

		return new VecInt(lits);
	}
}
