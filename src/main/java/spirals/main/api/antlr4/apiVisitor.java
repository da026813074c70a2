package spirals.main.api.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link apiParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface apiVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link apiParser#api}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitApi(apiParser.ApiContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#commandPrintVar}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandPrintVar(apiParser.CommandPrintVarContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#commandPrintFunc}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandPrintFunc(apiParser.CommandPrintFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#commandAsign}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandAsign(apiParser.CommandAsignContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#commandCall}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandCall(apiParser.CommandCallContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#function_call}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunction_call(apiParser.Function_callContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#id}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitId(apiParser.IdContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#integer}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInteger(apiParser.IntegerContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#string}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString(apiParser.StringContext ctx);

	/**
	 * Visit a parse tree produced by {@link apiParser#Boolean}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBoolean(apiParser.BooleanContext ctx);
}
