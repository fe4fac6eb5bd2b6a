package tornerix;

import java.io.PrintStream;
import java.util.EmptyStackException;

/**
 * Infix-Parser. Die Operatoren werden dem Konstruktor nach Priorität
 * gruppiert übergeben; die Auswertung von Operatoren und Funktionen übernimmt
 * der übergebene {@link Functionizer}.
 */
public class ArithParser {

    private static final boolean debug = false;

    private Functionizer funcEval;

    /** Marker for a function call on the operator stack. */
    private static final char funcOpSym = 0;

    private static final char openingBracket = '(';

    private static final char closingBracket = ')';

    /** Characters that may not be used as operators. */
    private static final String invalidOperators = "'" + funcOpSym + openingBracket
            + closingBracket;

    /** Whitespace skipped outside of quotes. */
    private static final String ignorables = " \t\r\n";

    private String s;

    private int pos;

    private String[] ops;

    boolean isEndOfInput;

    Buffer b;

    StrStack valStack;

    OpStack opStack;

    /**
     * One counter per open bracket level. It holds how many values that level currently has on
     * valStack and is passed on as maxPops.
     */
    IntStack maxOpStack;

    /**
     * Instantiates a new arith parser.
     * 
     * @param ops the ops
     */
    ArithParser(Functionizer funcEval, String[] ops) {

        this.funcEval = funcEval;

        // Each ops entry is one precedence group, and its index is its precedence; lower indexes
        // bind tighter. The brackets, the apostrophe and the function marker are reserved.
        for (int i = 0; i < ops.length; i++) {

            for (int j = 0; j < ops[i].length(); j++) {

                Character currTestOp = ops[i].charAt(j);

                if (invalidOperators.contains(currTestOp.toString())) {
                    throw new IllegalArgumentException(
                            "Invalid operands: One of '(', ')' or '\0' '''");
                }
            }
        }

        this.ops = ops;
    }

    /**
     * Consumes input until an operator is found. Stores this operator in
     * <i>b.op</i>, general input is appended to <i>b.val</i>.
     */
    private void getWord() {

        // Apostrophes toggle quoting and are kept in val. Inside quotes, whitespace and operator
        // characters are plain text.
        boolean openApostr = false;

        b.val = "";

        while (pos < s.length()) {

            char curr = s.charAt(pos);

            if (curr == '\'') {
                openApostr = !openApostr;
            }

            if (!openApostr) {

                if (ignorables.contains(curr + "") || curr == 0) {
                    pos++;
                    continue;
                } else if (curr == openingBracket) {

                    // '(' ranks above every group, so no reduction passes it. ')' ranks just below
                    // '(', so it reduces everything down to the matching '('.
                    b.op.prec = ops.length + 1;
                    b.op.sym = curr;

                    pos++;

                    return;
                }

                else if (curr == closingBracket) {

                    b.op.prec = ops.length;
                    b.op.sym = curr;

                    pos++;

                    return;
                }

                else {

                    for (int j = 0; j < ops.length; j++) {
                        if (ops[j].contains(curr + "")) {

                            b.op.prec = j;
                            b.op.sym = curr;

                            pos++;

                            return;
                        }
                    }
                }
            }

            b.val = b.val + curr;

            pos++;
        }

        // sich quasi ein folgendes, virtuelles, balancierend schließendes
        // Klammerzeichen vorstellen.
        isEndOfInput = true;
        b.op = new Operator(closingBracket, ops.length);
    }

    /**
     * Unstack.
     */
    private void unStack() {

        int oldStackHeight = valStack.size();

        // A function marker only reaches the top after its bracket closed. At that point the level
        // holds the function name plus the argument value.
        if (opStack.peek().sym.equals(funcOpSym)) {
            if (maxOpStack.peek() > 1) {
                opStack.pop();
                funcEval.evalFunc(valStack, 2); // op3 op2 op1 func,
            } else {
                throw new IllegalArgumentException("[unStack]: Function without arguments in " + s);
            }
        } else {
            // maxPops is the value count of the current bracket level, so a '-' with only one
            // value there acts as unary. A prefix takes only its own operand.
            int maxPops = opStack.peek().prec < 0 ? 1 : maxOpStack.peek();
            funcEval.evalOp(opStack.pop().sym.toString(), valStack, maxPops);
        }
        // This keeps the level count in step with valStack. A binary operator pops two values and
        // pushes one, so the count drops by 1.
        maxOpStack.inc(valStack.size() - oldStackHeight);
    }

    /**
     * Operanden stapeln, bis operator geringere priorität hat, dann diesen
     * anwenden, second operand stapeln.
     * 
     * @param s the s
     * 
     * @return the object
     */
    public Object parse(String s) {

        this.s = s;

        pos = 0;
        isEndOfInput = s.isEmpty();

        b = new Buffer("", null, null);

        opStack = new OpStack();
        // This is the sentinel for the whole expression; the virtual ')' at end of input closes
        // it.
        opStack.push(new Operator(openingBracket, ops.length + 1));

        valStack = new StrStack();

        maxOpStack = new IntStack();
        maxOpStack.push(0);

        while (true) {

            Character last = b.op.sym;

            getWord();

            // Empty words are not stored, so only real values are counted.
            if (valStack.push(b.val) != null) {
                maxOpStack.inc();
            }

            if (b.op.sym.equals(openingBracket)) {

                maxOpStack.push(0);

                if (!b.val.isEmpty()) // Klammernde Funktion gefunden,
                // kein "Faktor"
                {
                    // Text right before '(' is a function name. The marker ranks -2, so the first
                    // operator after the closing bracket reduces it and evalFunc runs.
                    opStack.push(new Operator(funcOpSym, -2));
                }
            }

            else {

                // An operator right after another one or a '(', with no value between them, is a
                // prefix such as the sign in 2*-3. It reduces nothing, and its rank -1 makes the
                // next operator reduce it first.
                boolean prefix = b.val.isEmpty() && b.op.sym != closingBracket
                        && !Character.valueOf(closingBracket).equals(last);
                if (prefix) {
                    b.op.prec = -1;
                }

                // Reduce while the top binds at least as tight. Equal precedence reduces too, so
                // 2-3-4 evaluates as (2-3)-4.
                while (!prefix && !opStack.empty()
                        && opStack.peek().prec.compareTo(b.op.prec) <= 0) {
                    unStack();
                }

                // The sentinel was popped in the iteration before, so this is reached on the extra
                // getWord call after all input has been read.
                if (isEndOfInput && opStack.isEmpty()) {

                    // Leftover values or open bracket levels are reported, yet the top value is
                    // still returned.
                    if (valStack.size() > 1 || !maxOpStack.isEmpty()) {
                        System.err.println("[parse]: Syntax error. Open brackets: "
                                + maxOpStack.size() + ", valStack.size: " + valStack.size());
                        System.err.print("ValStack: ");
                        printStack(System.err, valStack);
                    }

                    try {
                        return valStack.peek();
                    } catch (EmptyStackException ese) {
                        ese.printStackTrace();
                    } catch (NumberFormatException nfe) {
                        System.err.println("[parse]: Als String: " + valStack.peek());
                        nfe.printStackTrace();
                    } catch (Exception e) {
                        System.err.println("[parse]: Sonst ein Fehler");
                    }
                }
            }

            if (b.op.sym.equals(closingBracket)) {

                // This removes the matching '(' or the sentinel; everything above it was reduced
                // just before.
                opStack.pop();

                // Wieder rein in die äußere Klammer. Merke: Schließende
                // Klammer = Sichere Operation
                if (maxOpStack.size() > 1) {
                    // Fold the closed level's count into the enclosing level.
                    maxOpStack.inc(maxOpStack.pop());
                }

                // letzte äußere Klammer erreicht, sozusagen
                else if (maxOpStack.size() == 1 && maxOpStack.peek() == 1) {
                    // The outermost level must end with exactly one value; anything else is a
                    // syntax error.
                    maxOpStack.pop();
                }

                else {
                    throw new IllegalArgumentException("[parse]: Syntax error in '" + s + "'");
                }
            }

            else {
                // Push a copy, because getWord overwrites b.op in place on the next call.
                opStack.push(b.op.clone());
            }
        }
    }

    private static void printStack(PrintStream ps, StrStack s) {

        int i;

        for (i = 0; i < s.size() - 1; i++) {
            ps.print(s.get(i).toString() + ", ");
        }
        if (!s.isEmpty()) {
            ps.println(s.get(i).toString());
        }
    }

    private static void printStack(PrintStream ps, OpStack s) {

        // Reversing through a second stack prints bottom to top and restores the original order.
        OpStack copy = new OpStack();

        while (!s.isEmpty()) {
            copy.push(s.pop());
        }

        while (!copy.isEmpty()) {
            ps.print(copy.peek().toString());
            s.push(copy.pop());
        }

        ps.println();
    }

    private static void printStack(PrintStream ps, IntStack s) {
        int i;

        for (i = 0; i < s.size() - 1; i++) {
            ps.print(s.get(i).toString() + ", ");
        }
        if (!s.isEmpty()) {
            ps.println(s.get(i).toString());
        }
    }
}
