/*
 * Loads a DIMACS CNF file into a pseudo-Boolean solver and attaches a random linear objective over
 * every variable. OptEnumerator then reports models from the best objective value upward. Each
 * reported model prints its value and the seconds elapsed since class loading, and enumeration
 * stops after the tenth model.
 */
package xps.jss.sat4j;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.Random;

import org.sat4j.core.Vec;
import org.sat4j.core.VecInt;
import org.sat4j.pb.ObjectiveFunction;
import org.sat4j.pb.SolverFactory;
import org.sat4j.pb.core.PBSolver;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.IVec;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;

import spirals.cnf.dimacsFormat.DimacsParser;

import xps.jss.sat4j.utils.OptEnumerator;

public class Enum10OptModels {
	static Instant beginnigStart = Instant.now();

	public static void printStats(String key, Instant start) {
		System.out.println(key + ((double) Duration.between(start, Instant.now()).toMillis() / 1000));
	}
	
	public static void main(String[] args) throws TimeoutException, ContradictionException {
		@SuppressWarnings("unused")
		Enum10OptModels main = new Enum10OptModels(args[0], Integer.parseInt(args[1]));
	}
	
	int nb=10;
	
	public Enum10OptModels(String file, int max) {
		OptEnumerator enumerator = new OptEnumerator(createSolver(file,max));
		enumerator.addListener((model, value) -> newModel(model, value));
			
		try {
			printStats("Start iterating: ", beginnigStart);
			enumerator.enumerate();
		} catch (TimeoutException e) {
			// A stop requested by newModel also ends in a TimeoutException, but by then i has
			// reached nb, so a stack trace is printed only when a real timeout comes before ten
			// models.
			if(i<nb)
				e.printStackTrace();
		}
		
		printStats("Total time: ", beginnigStart);
	}

	protected int i = 0;

	/**
	 * Returns false on the tenth call because ++i then reaches nb=10, so exactly ten models are
	 * printed before OptEnumerator expires the solver's timeout.
	 */
	public boolean newModel(int[] model, BigInteger value) {
		printStats("Model " + (i+1) + ": " + value + "  time: ", beginnigStart);
		if (++i < nb)
			return true;
		else
			return false;
	}
	
	private PBSolver createSolver(String file, int max) {
		PBSolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(file, solver);
		IVecInt objLits = new VecInt(solver.nVars());
		IVec<BigInteger> objWeights = new Vec<BigInteger>(solver.nVars());
		Random r = new Random();
		for (int i = 1; i <= solver.nVars(); ++i) {
			objLits.push(i);
			// nextInt(max) yields weights from 0 to max-1, so max must be positive; zero weights
			// still pass OptEnumerator's check, which rejects only negative ones.
			objWeights.push(BigInteger.valueOf(r.nextInt(max)));
		}
		ObjectiveFunction obj = new ObjectiveFunction(objLits, objWeights);
		solver.setObjectiveFunction(obj);
		return solver;
	}
}
