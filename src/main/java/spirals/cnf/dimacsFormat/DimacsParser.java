package spirals.cnf.dimacsFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.sat4j.core.VecInt;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;

/**
 * Loads a DIMACS CNF file into a SAT4J solver.
 */
public class DimacsParser {

	public static void loadDimacs(String file, ISolver solver) {
		try (InputStream is = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String currentLine;
			while ((currentLine = reader.readLine()) != null) {
				if (currentLine.startsWith("p")) {
					// In "p cnf N M" the third token N is the variable count; tokens are split on
					// runs of blanks.
					solver.newVar(Integer.parseInt(currentLine.trim().split("\\s+")[2]));
				} else if(!(currentLine.startsWith("c")) && !currentLine.isBlank()) {
					// A blank line holds no clause.
					String[] tmp = currentLine.trim().split("\\s+");
					ArrayList<Integer> lits = new ArrayList<Integer>();
					for (int i = 0; i < tmp.length; i++) {
						int v = Integer.parseInt(tmp[i]);
						// The terminating 0 is dropped; the remaining literals form the clause.
						if( v != 0) lits.add(v);
					}
					int[] values = new int[lits.size()];
					int i=0;
					for (Integer e : lits) values[i++] = e;
					solver.addClause(new VecInt(values));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ContradictionException e1) {
			e1.printStackTrace();
		}
	}
}
