/*
 * Min-plus semiring over doubles: star is addition, plus is Math.min, and 0.0 is the star neutral
 * element.
 */
package spirals.ddnnf.model.semiring;

public class DoubleMinTropicalSemiring extends Semiring<Double> {

	@Override
	public Double star(Double e1, Double e2) {
		return e1 + e2;
	}

	@Override
	public Double plus(Double e1, Double e2) {
		return Math.min(e1, e2);
	}

	@Override
	public Double getNeutralStar() {
		return 0.0;
	}
}
