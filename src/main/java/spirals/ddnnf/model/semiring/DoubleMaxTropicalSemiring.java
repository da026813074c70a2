/*
 * Max-plus semiring over doubles: star is addition, plus is Math.max, and 0.0 is the star neutral
 * element.
 */
package spirals.ddnnf.model.semiring;

public class DoubleMaxTropicalSemiring extends Semiring<Double> {

	@Override
	public Double star(Double e1, Double e2) {
		return e1 + e2;
	}

	@Override
	public Double plus(Double e1, Double e2) {
		return Math.max(e1, e2);
	}

	@Override
	public Double getNeutralStar() {
		return 0.0;
	}
}
