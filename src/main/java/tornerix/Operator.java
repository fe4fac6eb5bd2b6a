/*
 * Symbol with a precedence rank; the parser pushes clones because it overwrites its buffer's
 * operator fields in place.
 */
package tornerix;

class Operator implements Cloneable {

	// Operatorname & -priorität
	Character sym;
	Integer prec;

	/**
	 * Unboxing throws NullPointerException when sym or prec is null.
	 */
	Operator(Operator op) {
		this.sym = new Character(op.sym);
		this.prec = new Integer(op.prec);
	}

	Operator(Character sym, Integer prec) {
		this.sym = sym;
		this.prec = prec;
	}

	@Override
	public Operator clone() {
		return new Operator(this);
	}

        @Override
	public String toString() {
		return "[Operator.toString]: " + (sym != null ? sym : "null") + " ["
				+ (prec != null ? prec : "null") + "]";
	}
}
