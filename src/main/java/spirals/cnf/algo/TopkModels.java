package spirals.cnf.algo;

import java.math.BigInteger;
import java.util.ArrayList;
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

	public TopkModels(String inputFile, int k) {
		this.inputFile = inputFile;
		this.k = k;
	}

	/**
	 * op must be "min" or "max"; "max" always throws. Returns a partial list on timeout, and null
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
		res.add(Encoding.solToValuation(model));
		if(res.size() < k) {
			return true;
		}else return false;

	}

	/*******************************************************************************************
	 * 								Solver Generators	
	 ********************************************************************************************/

	private PBSolver createMinSolver(Weighting<BigInteger> w) {
		PBSolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(inputFile, solver);
		IVecInt objLits = new VecInt(solver.nVars());
		IVec<BigInteger> objWeights = new Vec<>(solver.nVars());
		Random r = new Random();

		// shift all coefficients so that none of them is negative
		BigInteger shift  = BigInteger.ZERO;
		for(int i=1; i <= solver.nVars(); i++) {
			// Each coefficient is the weight of the true literal minus the weight of the false
			// literal.
			BigInteger tmp = w.getWeight(new Variable(i),true)
					.subtract (w.getWeight(new Variable(i),false));
			if(tmp.compareTo(shift)<0 ) {
				shift = tmp;
			}
		}
		// Differences -3, 2, 0 give shift 3 and coefficients 0, 5, 3; shift stays 0 when no
		// difference is negative.
		shift = shift.negate();
		for (int i = 1; i <= solver.nVars(); i++) {
			objLits.push(i);
			BigInteger tmp = shift.add( w.getWeight(new Variable(i),true)
					.subtract (w.getWeight(new Variable(i),false)));
			objWeights.push(tmp);
		}

		ObjectiveFunction obj = new ObjectiveFunction(objLits, objWeights);
		solver.setObjectiveFunction(obj);
		return solver;
	}

	private PBSolver createMaxSolver(Weighting<BigInteger> w) {
		throw new RuntimeException("max operation not implemented for cnf");
	}

}
