package tornerix;

/**
 * val is the text read before op, and getWord overwrites both on every call.
 */
class Buffer {
	
	// Eingelesener Wert und folgender Operator
	public String val;
	public Operator op;

	Buffer(String val, Character opName, Integer opPrec) {
		this.val = val;
		op = new Operator(opName, opPrec);
	}
}
