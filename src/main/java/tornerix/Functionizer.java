/*
 * Callbacks that pop operands from the parser's value stack and push results.
 */
package tornerix;

interface Functionizer {

    public void evalOp(String op, StrStack operands, int maxPops);

    public void evalFunc(StrStack operands, int maxPops);
}
