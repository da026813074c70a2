/*
 * Loads a DIMACS CNF file, gives it a random objective with weights from 1 to max, and prints up
 * to ten distinct optimal objective values in increasing order. Each round asks the optimizing
 * adapter for an optimum. It then adds a constraint that excludes that value and every better one,
 * so the next optimum found is strictly worse.
 */
package xps.jss.sat4j;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.Random;

import org.sat4j.core.Vec;
import org.sat4j.core.VecInt;
import org.sat4j.pb.IPBSolver;
import org.sat4j.pb.ObjectiveFunction;
import org.sat4j.pb.OptToPBSATAdapter;
import org.sat4j.pb.PseudoOptDecorator;
import org.sat4j.pb.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.IVec;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;

import spirals.cnf.dimacsFormat.DimacsParser;

public class Enum10OptValues {
	static Instant beginnigStart = Instant.now();
	
	ObjectiveFunction objFunction;
	ObjectiveFunction objFunction2;

	public static void printStats(String key, Instant start) {
		System.out.println(key + ((double) Duration.between(start, Instant.now()).toMillis() / 1000));
	}
	
	public static void main(String[] args) throws TimeoutException, ContradictionException {
		@SuppressWarnings("unused")
		Enum10OptValues main = new Enum10OptValues(args[0], Integer.parseInt(args[1]));
	}
	
	public Enum10OptValues(String file, int max) throws TimeoutException, ContradictionException {
		printStats("Start iterating: ", beginnigStart);
		
		IPBSolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(file, solver);
		
		objFunction = generateRandomObjFunction(solver.nVars(), max);
		OptToPBSATAdapter adapter = new OptToPBSATAdapter(new PseudoOptDecorator(solver));
		adapter.setObjectiveFunction(objFunction);
				
		// Always runs ten rounds; once the added constraints make the problem unsatisfiable, the
		// remaining rounds do nothing and print nothing.
		for (int i = 0; i < 10; ++i) {
			if (adapter.isSatisfiable()) {
				printStats("Value " + (i+1) + ": " + adapter.getCurrentObjectiveValue().longValue() + "  time: ", beginnigStart);

				// Requires the weighted sum to be at least the found value plus one; for an
				// optimum of 7, the next round needs a sum of 8 or more.
				adapter.addAtLeast(objFunction.getVars(), objFunction.getCoeffs(), 
						BigInteger.valueOf(adapter.getCurrentObjectiveValue().longValue()+1));
			}
		}
		printStats("Total time: ", beginnigStart);
	}

	private ObjectiveFunction generateRandomObjFunction(int nvars, int max) {
		Random r = new Random();
		IVecInt objLits = new VecInt(nvars);
		IVec<BigInteger> objWeights = new Vec<BigInteger>(nvars);
		for (int i = 1; i <= nvars; ++i) {
			objLits.push(i);
			// Adding 1 keeps each weight in 1..max, and nextInt still requires max to be positive.
			objWeights.push(BigInteger.valueOf(r.nextInt(max)+1));
		}
		return new ObjectiveFunction(objLits, objWeights);
	}
	
	/**
	 * Loads the CNF as DimacsParser does, which this program uses.
	 */
	public static void loadDimacs(String file, ISolver solver) {
		DimacsParser.loadDimacs(file, solver);
	}

}
