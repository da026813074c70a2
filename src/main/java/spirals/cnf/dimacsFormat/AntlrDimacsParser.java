/*
 * A DIMACS parse-tree visitor that keeps every inherited default visit.
 */
package spirals.cnf.dimacsFormat;

import spirals.cnf.dimacsFormat.antlr4.dimacsBaseVisitor;

public class AntlrDimacsParser extends dimacsBaseVisitor<Object> {

}
