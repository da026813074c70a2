package spirals.cnf.algo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.sat4j.core.Vec;
import org.sat4j.core.VecInt;
import org.sat4j.pb.ObjectiveFunction;
import org.sat4j.pb.SolverFactory;
import org.sat4j.pb.core.PBSolver;
import org.sat4j.specs.IVec;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;

import spirals.cnf.dimacsFormat.DimacsParser;
import spirals.cnf.util.Encoding;
import spirals.cnf.util.MinModelEnumerator;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.Weighting;

/**
 * Collects the first k models produced by a MinModelEnumerator over a pseudo-Boolean objective.
 */
public class TopkModels {

	protected int k = 1;
	protected ArrayList<Valuation> res = new ArrayList();
	protected String inputFile;
	protected int nbVariables;

	public TopkModels(String inputFile, int k) {
		this.inputFile = inputFile;
		this.k = k;
	}

	/**
	 * op must be "min" or "max". Returns a partial list on timeout, and null
	 * if enumeration ends with fewer than k models.
	 */
	public ArrayList<Valuation> topk(Weighting<BigInteger> w, String op) {
		PBSolver solver;
		if(op.equals("min")) {
			solver = createMinSolver(w);
		} else if (op.equals("max")) {
			solver = createMaxSolver(w);		
		} else {
			throw new RuntimeException(new StringBuilder("Unknown op: ").append(op).toString()); 
		}
		MinModelEnumerator enumerator = new MinModelEnumerator(solver);
		enumerator.addListener((model,value)-> {return newOptModel(model,value);});
		try {
			enumerator.enumerate();
		}catch(TimeoutException e) {
			return res;
		}
		if(res.size() == k) return res;
		else return null;


	}

	/**
	 * Returning false once k models are stored tells the enumerator to stop.
	 */
	private boolean newOptModel(int[] model, BigInteger value) {
		// The solver's model also holds the enumerator's bit variables, after the CNF's.
		res.add(Encoding.solToValuation(Arrays.copyOf(model, nbVariables)));
		if(res.size() < k) {
			return true;
		}else return false;

	}

	/*******************************************************************************************
	 * 								Solver Generators	
	 ********************************************************************************************/

	private PBSolver createMinSolver(Weighting<BigInteger> w) {
		return createSolver(w, BigInteger.ONE);
	}

	/**
	 * The differences are negated, so the heaviest models have the smallest objective and come
	 * first out of MinModelEnumerator.
	 */
	private PBSolver createMaxSolver(Weighting<BigInteger> w) {
		return createSolver(w, BigInteger.ONE.negate());
	}

	private PBSolver createSolver(Weighting<BigInteger> w, BigInteger sign) {
		PBSolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(inputFile, solver);
		nbVariables = solver.nVars();
		IVecInt objLits = new VecInt(solver.nVars());
		IVec<BigInteger> objWeights = new Vec<>(solver.nVars());
		Random r = new Random();

		for (int i = 1; i <= solver.nVars(); i++) {
			// Each difference d is the weight of the true literal minus the weight of the false
			// literal (times sign). A negative d is put as |d| on the negative literal, since
			// d*x = d + |d|*(not x): no coefficient is negative, and the objective is the
			// valuation's weight less a constant, so the order of the models is kept.
			BigInteger tmp = sign.multiply(w.getWeight(new Variable(i),true)
					.subtract (w.getWeight(new Variable(i),false)));
			objLits.push(tmp.signum() < 0 ? -i : i);
			objWeights.push(tmp.abs());
		}

		ObjectiveFunction obj = new ObjectiveFunction(objLits, objWeights);
		solver.setObjectiveFunction(obj);
		return solver;
	}

}
