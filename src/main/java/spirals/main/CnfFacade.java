/*
 * Answers queries on a CNF held only as a file path, which it hands to solver-based algorithm
 * classes instead of keeping a parsed formula. Script calls arrive at execute, which picks solve,
 * optimize or optimize_value by name and passes on the remaining arguments. Each of those methods
 * checks the argument types, lets k default to 1, and returns a bare result when k is 1 and the
 * whole list otherwise. getNbVariables loads the file into a fresh sat4j solver on every call.
 */
package spirals.main;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ISolver;

import spirals.cnf.algo.EnumModels;
import spirals.cnf.algo.TopkModels;
import spirals.cnf.algo.TopkValues;
import spirals.cnf.dimacsFormat.DimacsParser;
import spirals.ddnnf.model.Valuation;

public class CnfFacade {

	/**
	 * The input CNF file
	 */
	protected String inputFile;
	
	/**
	 * Only the path is stored; the file is first read when a query or getNbVariables runs.
	 */
	public CnfFacade(String inputFile) {
		this.inputFile = inputFile;
	}
	
	/**
	 * An unknown name prints to stderr and yields null, which the script then prints or binds like
	 * any other result.
	 */
	public Object execute(String method, List<Object> args) {
		if(method.equals("solve")) {
			return executeSolve(args);
		}	
		
		if(method.equals("optimize")) {
			return executeOptimize(args);
		}
		
		if(method.equals("optimize_value")) {
			return executeTopKValues(args);
		}
		
		System.err.println("Unknown method: "+method);
		return null;
	}
	
	public Object executeSolve(List<Object> args) {
		int k = 1;		
		// Any argument list other than a single integer prints the message but keeps k at 1, so
		// the enumeration still runs.
		if(args.size() != 0) {
			if(args.size() == 1 && args.get(0) instanceof BigInteger) {
				k = ((BigInteger)args.get(0)).intValue();
			}
			else {
				System.err.println("Error with usage of solve.");
			}
		}
		
		List<Valuation> res = EnumModels.solve(this.inputFile, k);
		// With k = 1 the one model is returned on its own, not as a one-element list; for k = 3
		// the caller gets the list.
		if(res != null && k == 1) {
			return res.get(0);
		}
		return res;
	}
	
	public Object executeOptimize(List<Object> args) {
		// Accepted forms are (weighting, "min" or "max") and the same with an integer k third;
		// every other shape returns null before any search starts.
		if(args.size() < 2 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max"))) ||
				!(args.size() == 2 || (args.size() == 3 && args.get(2) instanceof BigInteger))) {
			System.err.println("Incorrect call to optimize(cnf c, Weighting w, String opt, ?int k)");
			return null;
		}
		int k = 1;
		if(args.size() == 3) {
			k = ((BigInteger)args.get(2)).intValue();
		}
		TopkModels top = new TopkModels(this.inputFile, k);
		ArrayList<Valuation> res = top.topk(((WeightingFacade)args.get(0)).getWeighting(), (String)args.get(1));
		if(res != null && k == 1) {
			return res.get(0);
		}
		return res;
	}
	
	public Object executeTopKValues(List<Object> args) {
		// Same argument rules as executeOptimize, but the result holds BigInteger objective values
		// rather than Valuation models.
		if(args.size() < 2 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max"))) ||
				!(args.size() == 2 || (args.size() == 3 && args.get(2) instanceof BigInteger))) {
			System.err.println("Incorrect call to optimize_value(CNF c, Weighting w, String opt, ?int k)");
			return null;
		}
		int k = 1;
		if(args.size() == 3) {
			k = ((BigInteger)args.get(2)).intValue();
		}
		TopkValues top = new TopkValues(this.inputFile, k);
		List<BigInteger> res = top.topkValues(((WeightingFacade)args.get(0)).getWeighting(), 
				(String)args.get(1));
		if(res != null && k == 1) {
			return res.get(0);
		}
		return res;
	}
	
	
	
	/**
	 * The variable count of the CNF's "p cnf" header.
	 */
	public int getNbVariables() {
		// A new solver is built on each call, so the header is parsed again every time, for
		// example once per compile.
		ISolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(this.inputFile, solver);
		return solver.nVars();
	}
	
	

}
