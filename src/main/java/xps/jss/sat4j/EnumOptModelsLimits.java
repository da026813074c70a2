/*
 * Enumerates models of a DIMACS CNF under a random objective, best value first, on a separate
 * thread while a timer bounds the run. The command-line arguments give the file, the weight bound,
 * a time limit in seconds and a model limit. newModel counts the models found before the time
 * limit and stops enumeration at either limit. The count and total time are printed when
 * enumeration ends by TimeoutException or when interrupt is called.
 */
package xps.jss.sat4j;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.Random;
import java.util.Timer;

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

public class EnumOptModelsLimits extends Thread{
	static int timeout;
	static int maxNumberOfModel;
	static Instant beginnigStart = Instant.now();

	public static void printStats(String key, Instant start) {
		System.out.println(key + ((double) Duration.between(start, Instant.now()).toMillis() / 1000));
	}
	
	public static void main(String[] args) throws TimeoutException, ContradictionException {
		// The constructor parses the file and builds the enumerator before timeout and
		// maxNumberOfModel are set; only newModel reads those fields, and it runs after start.
		EnumOptModelsLimits main = new EnumOptModelsLimits(args[0], Integer.parseInt(args[1]));
		timeout = 1000*Integer.parseInt(args[2]);  //we take time in seconds
		maxNumberOfModel = Integer.parseInt(args[3]);
		Timer timer = new Timer();
		timer.schedule(new TimeOut(main, timer), timeout);
		main.start();
	}
	
	@Override
	public void interrupt() {
		System.out.println("#models found: " + i);
		printStats("Total time: ", beginnigStart);
		System.exit(0);
	}
	
	OptEnumerator enumerator;
	@Override
	public void run() {
		try {
			printStats("Start iterating: ", beginnigStart);
			enumerator.enumerate();
		} catch (TimeoutException e) {
			System.out.println("#models found: " + i);
			printStats("Total time: ", beginnigStart);
		}
	}
	
	public EnumOptModelsLimits(String file, int max) {
		enumerator = new OptEnumerator(createSolver(file,max));
		enumerator.addListener((model, value) -> newModel(model, value));
		
	}

	protected int i = 0;

	public boolean newModel(int[] model, BigInteger value) {
		// The limit is measured from class loading, so parsing time counts toward it; a model that
		// arrives after the limit is not counted.
		if(Duration.between(beginnigStart, Instant.now()).toMillis() < timeout) {
			i++;
		}
		// Returning false stops the enumeration at maxNumberOfModel counted models or once the limit
		// has passed.
		if (Duration.between(beginnigStart, Instant.now()).toMillis() < timeout && i < maxNumberOfModel)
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
			objWeights.push(BigInteger.valueOf(r.nextInt(max)));
		}
		ObjectiveFunction obj = new ObjectiveFunction(objLits, objWeights);
		solver.setObjectiveFunction(obj);
		return solver;
	}
}
