package spirals.main.api.antlr4;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link apiVisitor}, which can
 * be extended to create a visitor which only needs to handle a subset of the
 * available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public class apiBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements apiVisitor<T> {
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitApi(apiParser.ApiContext ctx) {
		// With ANTLR's default aggregation, visitChildren returns the result of the last child
		// visited. It returns null for a node without children.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitCommandPrintVar(apiParser.CommandPrintVarContext ctx) {
		// Subclasses override only the rules they act on. Rules left alone still descend, so
		// nested nodes inside them are still visited.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitCommandPrintFunc(apiParser.CommandPrintFuncContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitCommandAsign(apiParser.CommandAsignContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitCommandCall(apiParser.CommandCallContext ctx) {
		// A command call is reached here before its function_call child. An override that does not
		// call visitChildren stops the descent at this node.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitFunction_call(apiParser.Function_callContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitId(apiParser.IdContext ctx) {
		// Leaf rules like this one have only terminal children. Visiting terminals returns the
		// default result, so the base version yields null.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitInteger(apiParser.IntegerContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitString(apiParser.StringContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitBoolean(apiParser.BooleanContext ctx) {
		return visitChildren(ctx);
	}
}
