/*
 * Collects up to k models of a DIMACS CNF through SAT4J's enumerating search listener. Its
 * callback turns each model into a Valuation and appends it to the list solve returns. It expires
 * the solver's timeout once k models are held or no model remains, which halts the search. A
 * 700-second cap also applies.
 */
package spirals.cnf.algo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;
import org.sat4j.tools.SearchEnumeratorListener;
import org.sat4j.tools.SolutionFoundListener;

import spirals.cnf.dimacsFormat.DimacsParser;
import spirals.cnf.util.Encoding;
import spirals.ddnnf.model.Valuation;

/*
 * Enumerates up to k models of a CNF formula given in DIMACS format.
 */
public class EnumModels {

	public static List<Valuation> solve(String inputFile, int k) {
        // 1. create the solver
        ISolver solver = SolverFactory.newDefault();
        
        // 2. load the DIMACS file
        DimacsParser.loadDimacs(inputFile, solver);
        solver.setTimeout(700);
        ArrayList<Valuation> res = new ArrayList();
        SearchEnumeratorListener enume = new SearchEnumeratorListener(
        		new SolutionFoundListener() {
        			int idx = 0;
        			Instant beginnigStart = Instant.now();

		            @Override
		            public void onSolutionFound(int[] solution) {
		            	// Appending at the end keeps models in the order the search found them.
		            	res.add(res.size(), Encoding.solToValuation(solution));
		            	idx += 1;
		            	// stop the search once k models have been collected
		            	if(idx >= k) {
		            		// With k of zero or less, the first model is still added before this
		            		// check stops the search.
		            		solver.expireTimeout();
		            	}
		            }
		
		            @Override
		            public void onSolutionFound(IVecInt solution) {
		               System.out.println(new StringBuilder("Solution found: ").append(solution).
		            		   toString());
		            }
		            
		            @Override
		            public void onUnsatTermination() {
		               // When no further model exists, the search is ended the same way as after
		               // reaching k.
		               solver.expireTimeout();
		            }
		
		          });
        
        
        // set the search listener
         solver.setSearchListener(enume);
        
        
        // 3. ask for a solution
        try {
            // Any TimeoutException from halting the search is ignored, so the models collected so
            // far are returned.
            solver.isSatisfiable();
        } catch (TimeoutException e) {
        }
        
        return res;
	}
}
