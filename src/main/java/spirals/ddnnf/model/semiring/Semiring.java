package spirals.ddnnf.model.semiring;

/**
 * A semiring is a set {@code R} equiped with two binary operators,
 * namely {@code star} and {@code plus}, the former having a neutral element.
 * The first operator generalises the multiplication on integers, while the
 * second generalises the addition.
 * 
 * This class considers that all binary operators on a semiring are defined the same way 
 * for the same type. For instance, an addition is always followed by the same multiplication.
 * This is taking this assumption, that allows to reduce the number of type in parameters
 * to one.
 * 
 * @param <T> the type of elements of the semiring
 */
public abstract class Semiring<T> {

	/**
	 * From two elements return their multiplication
	 * 
	 * @param e1	one of the elements
	 * @param e2	the other element
	 * @return		the multiplication between {@code e1} and {@code e2}
	 */
	public abstract T star(T e1, T e2);
	
	/**
	 * From two elements return their addition
	 * 
	 * @param e1	one of the elements
	 * @param e2	the other element
	 * @return		the addition between {@code e1} and {@code e2}
	 */
	public abstract T plus(T e1, T e2);
	
	/**
	 * Return the neutral element for all multiplications
	 * 
	 * @return	the neutral element of all multiplications 
	 */
	public abstract T getNeutralStar();
}
