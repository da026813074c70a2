/*
 * Finds up to k distinct optimal objective values of a DIMACS CNF with SAT4J's pseudo-boolean
 * optimizer. Each variable's coefficient is its true weight minus its false weight, negated for
 * "max". So the objective is a valuation's weight less the fixed sum of false weights. After each
 * optimum, the objective is forced to reach at least that value plus one, so the next round finds
 * the next value.
 */
package spirals.cnf.algo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.sat4j.core.Vec;
import org.sat4j.core.VecInt;
import org.sat4j.pb.IPBSolver;
import org.sat4j.pb.ObjectiveFunction;
import org.sat4j.pb.OptToPBSATAdapter;
import org.sat4j.pb.PseudoOptDecorator;
import org.sat4j.pb.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.IVec;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;

import spirals.cnf.dimacsFormat.DimacsParser;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.Weighting;

public class TopkValues {

	protected String inputFile;
	protected int k;

	public TopkValues(String inputFile, int k) {
		this.inputFile = inputFile;
		this.k = k;
	}

	public List<BigInteger> topkValues(Weighting<BigInteger> w, String op) {
		IPBSolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(inputFile, solver);
		
		ObjectiveFunction objFunction = generateObjFunction(w, op) ;
		OptToPBSATAdapter adapter = new OptToPBSATAdapter(new PseudoOptDecorator(solver));
		adapter.setObjectiveFunction(objFunction);
		List<BigInteger> res = new ArrayList();
		try {
			for(int i=0; i<k;i++){
				// If no model remains, nothing is added and fewer than k values come back.
				if (adapter.isSatisfiable()){
					BigInteger value = new BigInteger(adapter.getCurrentObjectiveValue().toString());
					// exclude the current optimum so the next call finds the next best value
					adapter.addAtLeast(objFunction.getVars(), objFunction.getCoeffs(), value.add(BigInteger.ONE));
					if(op.equals("max")) {
						// Undoes the negation for max, so an objective of -7 is reported as 7.
						value = value.negate();
					}
					res.add(res.size(), value);
				}
			}
		}catch(TimeoutException e) {
			// Values found before the exception are still returned.
			e.printStackTrace();
		}catch(ContradictionException e2) {
			e2.printStackTrace();
		}

		return res;
	}

	private ObjectiveFunction generateObjFunction(Weighting<BigInteger>w, String op) {
		IVecInt objLits = new VecInt(w.getNbVariables());
		IVec<BigInteger> objWeights = new Vec<>(w.getNbVariables());
		for (int i = 1; i <= w.getNbVariables(); i++) {
			objLits.push(i);
			BigInteger coef = w.getWeight(new Variable(i),true)
					.subtract (w.getWeight(new Variable(i),false));
			// Any op other than "max" yields a minimizing objective.
			if(op.equals("max")) {
				coef = coef.negate();
			}
			objWeights.push(coef);
		}
		return new ObjectiveFunction(objLits, objWeights);
	}
}
