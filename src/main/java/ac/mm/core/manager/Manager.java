/*
 * Generic single-method contract that maps a context object to a result.
 */
package ac.mm.core.manager;

/**
 * One business step run with its context.
 * 
 * @param <C> the context
 * @param <R> the result
 */
public interface Manager<C, R> {

	public R execute(C context);

}
