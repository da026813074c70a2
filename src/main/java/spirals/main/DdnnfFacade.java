/*
 * Wraps one dDNNF together with its variable count and answers the script's queries on it through
 * execute, which dispatches by method name. The circuit comes either from parsing a d4 output file
 * or from a Ddnnf that an earlier compile step produced. Queries return models, counts, samples or
 * objective values. The compile_* methods build a new Ddnnf and return it in a fresh facade that
 * carries the same variable count, so the script can bind it and query it like the original.
 * Methods that rank models or values first take the smoothed, binarised form of the circuit.
 */
package spirals.main;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import spirals.ddnnf.d4Format.D4dDNNFTokenParser;
import spirals.ddnnf.model.Ddnnf;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.semiring.BigIntegerMaxTropicalSemiring;
import spirals.ddnnf.model.semiring.BigIntegerMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Semiring;

public class DdnnfFacade {
	
	/**
	 * Source path; the constructor that wraps an existing Ddnnf leaves it null.
	 */
	protected String file;
	/**
	 * Held as an int; getNbVariable turns it back into a BigInteger for the derived facades.
	 */
	protected int nbVariable;
	protected Ddnnf ddnnf;
	
	/**
	 * The BigInteger comes straight from the script's integer literal and is narrowed with
	 * intValue before the parser receives it.
	 */
	public DdnnfFacade(String file, BigInteger nbVariable) throws IOException {
		this.file = file;
		this.nbVariable = nbVariable.intValue();
		D4dDNNFTokenParser parser = new D4dDNNFTokenParser();
		this.ddnnf = parser.parse(this.file, this.nbVariable);
	}
	
	/**
	 * Used by the compile_* methods to wrap the circuit they produce without touching any file.
	 */
	public DdnnfFacade(Ddnnf ddnnf, BigInteger nbVariable) {
		this.ddnnf = ddnnf;
		this.nbVariable = nbVariable.intValue();
	}
	
	
	/**
	 * Each name maps to one method; any other name prints to stderr and returns null.
	 */
	public Object execute(String method, List<Object> args) {
		if(method.equals("solve")) {
			return executeSolve(args);
		}
		
		if(method.equals("count")) {
			return count();
		}
		
		if(method.equals("random")) {
			return random(args);
		}		
		
		if(method.equals("optimize")) {
			return optimize(args);
		}
		
		if(method.equals("compile_opt")) {
			return compileOpt(args);
		}
		
		if(method.equals("compile_topk_models")) {
			return compileTopk(args);
		}
		
		if(method.equals("optimize_value")) {
			return optimizeValues(args);
		}
		
		if(method.equals("compile_values")) {
			return compileValues(args);
		}
		
		System.err.println("Unknown method: "+method);
		return null;
	}
	

	/**
	 * Models are addressed by index, so the first k models are the ones at indices 0 to k - 1.
	 */
	public Object executeSolve(List<Object> args) {
		int k = 1;		
		// A malformed argument list prints the message but still answers with k = 1.
		if(args.size() != 0) {
			if(args.size() == 1 && args.get(0) instanceof BigInteger) {
				k = ((BigInteger)args.get(0)).intValue();
			}
			else {
				System.err.println("Incorrect call to solve(dDNNF d, ?int k)");
			}
		}
		
		// For k = 1 the single Valuation is returned unwrapped; larger k gives a list in index
		// order.
		if(k == 1) {
			return ddnnf.getIthModel(BigInteger.ZERO);
		}
		
		LinkedList<Valuation> res = new LinkedList<Valuation>();
		for(int i = 0 ; i < k ; i++) {
			res.add(ddnnf.getIthModel(BigInteger.valueOf(i)));
		}
		return res;
	}
	
	
	/**
	 * The count comes back as a BigInteger, so large model counts are kept whole.
	 */
	public BigInteger count() {
		return this.ddnnf.countModel();
	}
	
	/**
	 * Zero or one argument is accepted; a single argument that is not an integer leaves k at 1
	 * with no message.
	 */
	public ArrayList<Valuation> random(List<Object> args) {
		if(args.size() <= 1) {
			int k = 1;
			if(args.size() == 1 && args.get(0) instanceof BigInteger) {
				k = ((BigInteger)args.get(0)).intValue();
			}			
			return this.ddnnf.sampleKus(k);
		}
		System.err.println("Incorrect call to random(dDNNF d, ?int k)");
		return null;
	}
	
	/**
	 * "min" selects the min tropical semiring and "max" the max one. k = 1 uses the dedicated
	 * minimum or maximum model search; larger k goes through topk, on the smoothed and binarised
	 * form that it needs.
	 */
	public Object optimize(List<Object> args) {
		String optErr = "Incorrect call to optimize(dDNNF d, Weighting w, String opt, ?int k)";
		if(args.size() < 2 ||
				args.size() > 3 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max")))) {
			System.err.println(optErr);
			return null;
		}
		// k stays 1 unless a third argument is given, and that argument must be an integer.
		int k = 1;
		if(args.size() == 3) {
			if(!(args.get(2) instanceof BigInteger)) {
				System.err.println(optErr);
				return null;
			}
			k = ((BigInteger)args.get(2)).intValue();
		}
				
		// optimum of the DdNNF
		if(args.get(1).equals("min")) {
			// For the minimum, k = 1 takes the direct search; otherwise topk runs under the min
			// tropical semiring.
			if(k == 1) {
				return ddnnf.computeMinimumModel(((WeightingFacade)args.get(0)).getWeighting());
			}
			return Arrays.asList(ddnnf.smoothAndBinarizeddDNNF().topk(k, ((WeightingFacade)args.get(0)).getWeighting(), new BigIntegerMinTropicalSemiring()));
		}
		else if(args.get(1).equals("max")) {
			// Mirror of the min branch, using the max tropical semiring for k above 1.
			if(k == 1) {
				return ddnnf.computeMaximumModel(((WeightingFacade)args.get(0)).getWeighting());
			}
			return Arrays.asList(ddnnf.smoothAndBinarizeddDNNF().topk(k, ((WeightingFacade)args.get(0)).getWeighting(), new BigIntegerMaxTropicalSemiring()));
		}			
		// The argument check above admits only "min" and "max", so this point is reached only if
		// both comparisons fail.
		System.err.println(optErr);
		return null;
	}
	
	
	
	/**
	 * Requires exactly a weighting and "min" or "max"; no k is taken here.
	 */
	public DdnnfFacade compileOpt(List<Object> args) {
		if(args.size() != 2 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max")))) {
			System.err.println("Incorrect call to compile_opt(dDNNF d, Weighting w, String opt)");
			return null;
		}
		
		// The semiring holds the min or max choice; everything after this point is shared by both
		// directions.
		Semiring<BigInteger> ring = null;
		if(args.get(1).equals("min")) {
			ring = new BigIntegerMinTropicalSemiring();
		}
		else {
			ring = new BigIntegerMaxTropicalSemiring();
		}
		
		// The compiled circuit is wrapped in a new facade with this facade's variable count; this
		// facade keeps its own Ddnnf field.
		return new DdnnfFacade(this.ddnnf.compileOptimaldDNNF(
						((WeightingFacade)args.get(0)).getWeighting(), 
						ring), 
				this.getNbVariable());
	}
	
	/**
	 * Unlike optimize, k is mandatory here, so exactly three arguments are required.
	 */
	public DdnnfFacade compileTopk(List<Object> args) {
		String err = "Incorrect call to compile_topk_models(dDNNF d, Weighting w, String opt, int k)";
		if(args.size() != 3 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max"))) || 
				!(args.get(2) instanceof BigInteger)) {
			System.err.println(err);
			return null;
		}
		
		int k = ((BigInteger)args.get(2)).intValue();
		
		Semiring<BigInteger> ring = null;
		if(args.get(1).equals("min")) {
			ring = new BigIntegerMinTropicalSemiring();
		}
		else {
			ring = new BigIntegerMaxTropicalSemiring();
		}			
		
		// compileTopK runs on the smoothed, binarised form, the same one optimize uses for top-k.
		Ddnnf smooth = this.ddnnf.smoothAndBinarizeddDNNF();
		
		return new DdnnfFacade(smooth.compileTopK(
				((WeightingFacade)args.get(0)).getWeighting(), 
				ring, k), 
				this.getNbVariable());
	}

	/**
	 * Ranks objective values instead of models: the result is the k best BigInteger values under
	 * the chosen semiring.
	 */
	public Object optimizeValues(List<Object> args) {
		String err = "Incorrect call to optimize_value(dDNNF d, Weighting w, String opt, ?int k)";
		if(args.size() < 2 ||
				args.size() > 3 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max")))) {
			System.err.println(err);
			return null;
		}
		
		int k = 1;
		
		if(args.size() == 3) {
			if(!(args.get(2) instanceof BigInteger)) {
				System.err.println(err);
				return null;
			}
			k = ((BigInteger)args.get(2)).intValue();
		}		
		
		Semiring<BigInteger> ring = null;
		if(args.get(1).equals("min")) {
			ring = new BigIntegerMinTropicalSemiring();
		}
		else {
			ring = new BigIntegerMaxTropicalSemiring();
		}			
		// Smoothing and binarising is done for every call, k = 1 included.
		Ddnnf smooth = this.ddnnf.smoothAndBinarizeddDNNF();
		ArrayList<BigInteger> vals = smooth.topkValues(k, ((WeightingFacade)args.get(0)).getWeighting(), ring);
		// With k = 1 the one value is returned alone; for k = 2 the caller gets the list of two.
		if(k == 1) {
			return vals.get(0);
		}
		return vals;
	}
	
	/**
	 * Same argument rules as compile_topk_models, but the compiled circuit is built for values
	 * through compileTopKValues.
	 */
	public DdnnfFacade compileValues(List<Object> args) {
		String err = "Incorrect call to compile_values(dDNNF d, Weighting w, String opt, int k)";
		if(args.size() != 3 ||
				(!(args.get(0) instanceof WeightingFacade)) ||
				((!args.get(1).equals("min")) && (!args.get(1).equals("max"))) || 
						!(args.get(2) instanceof BigInteger)) {
			System.err.println(err);
			return null;
		}
		
		int k = ((BigInteger)args.get(2)).intValue();
		
		Semiring<BigInteger> ring = null;
		if(args.get(1).equals("min")) {
			ring = new BigIntegerMinTropicalSemiring();
		}
		else {
			ring = new BigIntegerMaxTropicalSemiring();
		}
		
		Ddnnf smooth = this.ddnnf.smoothAndBinarizeddDNNF();
		return new DdnnfFacade(smooth.compileTopKValues(
				((WeightingFacade)args.get(0)).getWeighting(), 
				ring, k), 
				this.getNbVariable());
	}
	
	
	/**
	 * Returned as a BigInteger so that it fits the second constructor when a derived facade is
	 * built.
	 */
	public BigInteger getNbVariable() {
		return BigInteger.valueOf(this.nbVariable);
	}
	
	public Ddnnf getDdnnf() {
		return this.ddnnf;
	}
	

}
