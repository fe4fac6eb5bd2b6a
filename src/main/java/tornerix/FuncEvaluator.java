/*
 * Evaluates the operators and functions that the infix parser hands over, working directly on the
 * parser's string value stack: each call pops its operands and pushes one result as text. evalOp
 * resolves variable lookups with '#' and '@', joins function arguments with ',', and applies
 * arithmetic to two operands or a sign to one. evalFunc splits such a joined argument list, pops
 * the function name below it and dispatches on name and argument count. Numbers travel as decimal
 * text and come back as double strings, so "2"+"3" yields "5.0"; text values carry single quotes.
 */
package tornerix;

import java.util.ArrayList;
import java.util.Map;

class FuncEvaluator implements Functionizer {

    boolean debug = false;

    /**
     * The three lookup sources for '#' and '@' are searched in field order, and mapVariables holds
     * indexes into alItems rather than values.
     */
    Map<String, TypeVal> cpbVars;
    Map<String, Integer> mapVariables;
    ArrayList<TypeVal> alItems;
    Map<String, Long> presets;

    public FuncEvaluator(Map<String, TypeVal> cpbVars,
            Map<String, Integer> mapVars,
            ArrayList<TypeVal> alItems,
            Map<String, Long> presets) {
        this.cpbVars = cpbVars;
        this.mapVariables = mapVars;
        this.alItems = alItems;
        this.presets = presets;
    }

    @Override
    public void evalOp(String op, StrStack operands, int maxPops) {

        double op1 = 0.0, op2 = 0.0;
        String var1 = "", var2 = "";
        boolean isString = false;

        // Variablenzugriff: '#' liefert den Wert, '@' den Wert in Hochkommas
        if (maxPops > 0 && (op.equals("#") || op.equals("@"))) {

            // Only the variable name is popped, so maxPops 1 is enough; that is what the parser
            // passes for a prefix operator, so '#x' works as a prefix.
            var1 = operands.pop();

            if (op.equals("#")) {
                // The first match wins: a name in cpbVars hides the same name in mapVariables and
                // presets.
                if (cpbVars.get(var1) != null) {
                    if (debug) {
                        System.out.println("[EvalOp]: CPB Var: " + cpbVars.get(var1).getVal());
                    }
                    operands.push(cpbVars.get(var1).getVal());
                    return;
                }
                if (mapVariables.get(var1) != null) {
                    if (debug) {
                        System.out.println("[EvalOp]: mapVARS: " + mapVariables.get(var1));
                    }
                    // The map value is an index into alItems; an index beyond its size makes
                    // ArrayList.get throw IndexOutOfBoundsException.
                    int value = mapVariables.get(var1);
                    operands.push(alItems.get(value).getVal());
                    return;
                }
                if (presets.get(var1) != null) {
                    if (debug) {
                        System.out.println("[EvalOp]: Preset: " + presets.get(var1));
                    }
                    operands.push("" + presets.get(var1));
                    return;
                }
                // An unknown name yields the quoted text 'null', which is not numeric and so sends
                // later binary operators down the string path.
                operands.push("'null'");
                return;
            }

            // The lookup order is the same as for '#', but each result is wrapped in single quotes
            // so it stays text, e.g. preset 7 gives "'7'".
            if (op.equals("@")) {
                if (cpbVars.get(var1) != null) {
                    if (debug) {
                        System.out.println("[EvalOp]: CPB Var: " + cpbVars.get(var1).getVal());
                    }
                    operands.push("'" + cpbVars.get(var1).getVal() + "'");
                    return;
                }
                if (mapVariables.get(var1) != null) {
                    if (debug) {
                        System.out.println("[EvalOp]: mapVARS: " + mapVariables.get(var1));
                    }
                    int value = mapVariables.get(var1);
                    operands.push("'" + alItems.get(value).getVal() + "'");
                    return;
                }
                if (presets.get(var1) != null) {
                    if (debug) {
                        System.out.println("[EvalOp]: Preset: " + presets.get(var1));
                    }
                    operands.push("'" + presets.get(var1) + "'");
                    return;
                }
                operands.push("'null'");
                return;
            }
        }

        // Two or more values at the current bracket level make the operator binary; maxPops is
        // that count, not a number to pop, so exactly two are taken.
        if (maxPops > 1) {

            // ',' builds the argument list of a function call as one comma-joined value, e.g.
            // 1,2,3 becomes "1,2" and then "1,2,3", which evalFunc splits again.
            if (op.equals(",")) {

                String o2 = operands.pop();
                String o1 = operands.pop();

                operands.push(o1 + "," + o2);

                return;
            }

            // Only the top operand decides the type. If it matches decimal text, signed or not,
            // both operands are parsed as numbers; otherwise both stay strings. "1.0E10" does not
            // match and takes the string path. A numeric top over a non-numeric operand makes
            // parseDouble throw NumberFormatException.
            if (!operands.peek().matches("-?\\d+(\\.\\d+)?")) {
                // The top value is the right operand because it was pushed last, so it goes into
                // var2.
                var2 = operands.pop();
                var1 = operands.pop();

                if (debug) {
                    System.out.println("[EvalOp]: Is string");
                }
                isString = true;
            } else {
                // The right operand is popped first into op2, e.g. 7-2 pops "2" and then "7".
                op2 = Double.parseDouble(operands.pop());
                op1 = Double.parseDouble(operands.pop());

                if (debug) {
                    System.out.println("[EvalOp]: Is number!");
                }

                isString = false;
            }

            if (op.equals("+")) {
                if (!isString) {
                    // The result is the double's text, e.g. "2"+"3" gives "5.0", which still
                    // matches the number pattern for later operators.
                    operands.push(op1 + op2 + "");
                } else {
                    // The closing quote of the left operand and the opening quote of the right one
                    // are cut off, so 'ab' + 'cd' gives 'abcd'.
                    operands.push(var1.substring(0, var1.length() - 1) + var2.substring(1));
                }

                return;
            } else if (op.equals("-")) {
                operands.push(op1 - op2 + "");
                return;
            } else if (op.equals("*")) {
                operands.push(op1 * op2 + "");
                return;
            } else if (op.equals("/")) {
                // Division follows double rules: dividing by zero gives Infinity or NaN instead of
                // throwing.
                operands.push(op1 / op2 + "");
                return;
            } else if (op.equals("%")) {
                operands.push(op1 % op2 + "");
                return;
            }
        } // Unäre Operatoren
        else if (maxPops > 0) {

            // A single value at this level, or a prefix, makes the operator unary; the same
            // numeric-text check decides how the one operand is read.
            if (!operands.peek().matches("-?\\d+(\\.\\d+)?")) {

                var1 = operands.pop();

                if (debug) {
                    System.out.println("[EvalOp]: Is string");
                }
            } else {
                op1 = Double.parseDouble(operands.pop());

                if (debug) {
                    System.out.println("[EvalOp]: Is number!");
                }
            }

            if (op.equals("+")) {
                operands.push(op1 + "");
                return;
            } else if (op.equals("-")) {
                // Negates the parsed number, e.g. "3" gives "-3.0".
                operands.push(-op1 + "");
                return;
            }
            
        }  else {
            // With no operand, nothing is popped or pushed; only an error line is printed.
            System.err.println("[Err]: At least 1 operand needed. Given: " + maxPops);
        }
    }	// evalOp
     
    /**
     * The parser calls this with maxPops 2 once a function's bracket has been closed. The top
     * value is the argument list, joined by ',', and beneath it lies the function name read before
     * '('. A maxPops of 1 or less leaves the stack untouched.
     */
    @Override
    public void evalFunc(StrStack operands, int maxPops) {

        if (debug) {
            System.out.println("[EvalFunc]: maxPops: " + maxPops);
            System.out.println("[EvalFunc]: operands: " + operands.peek());
            System.out.println("[EvalFunc]: Func: "
                    + operands.get(operands.size() - 2));
        }
        if (maxPops > 1) {

            double op1 = 0.0, op2 = 0.0;
            String var1 = "", var2 = "";
            // Splitting undoes the ',' joins from evalOp, and the number of parts selects which
            // functions can match, e.g. "max(2,5)" arrives as the name "max" over "2,5".
            String[] ops = operands.pop().split(",");
            if (debug) {
                System.out.print("Felder: ");
                for (int i = 0; i < ops.length; i++) {
                    System.out.print(ops[i] + ", ");
                }
            }

            // The name sits directly below the argument list because the parser pushed it as the
            // value read before '('.
            String func = operands.pop();

            // With three or more parts, only ifelse is known. The first part must be numeric text
            // or parseDouble throws NumberFormatException, while the next two pass on as raw text,
            // quotes included.
            if (ops.length > 2) {	// 3 Operands
                op1 = Double.parseDouble(ops[0]);

                if (func.equals("ifelse")) {
                    operands.push("" + maths.ifelse(op1, ops[1], ops[2]));
                    return;
                }

            } else if (ops.length > 1) {	// 2 Operands

                // The first argument decides the mode. Either both are parsed as numbers, or both
                // stay text for eqs, as they do too when the second one is no number.
                if (ops[0].matches("-?\\d+(\\.\\d+)?")) {	// succeed
                    try {
                        op1 = Double.parseDouble(ops[0]);
                        op2 = Double.parseDouble(ops[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        var1 = ops[0];
                        var2 = ops[1];
                    }
                } else {
                    var1 = ops[0];
                    var2 = ops[1];
                }

                if (func.equals("digit")) {
                    // digit receives both numbers truncated toward zero by the int casts, e.g. 3.9
                    // becomes 3.
                    operands.push(maths.digit((int) op1, (int) op2) + "");
                    return;
                } else if (func.equals("eq")) {
                    // The numeric comparisons read op1 and op2, which keep their 0.0 start values
                    // when the text path was taken.
                    operands.push(maths.eq(op1, op2) + "");
                    return;
                } else if (func.equals("eqs")) {
                    // eqs receives var1 and var2, which are set only on the text path or after a
                    // failed parse.
                    operands.push(maths.eqs(var1, var2) + "");
                    return;
                } else if (func.equals("ne")) {
                    operands.push(maths.ne(op1, op2) + "");
                    return;
                } else if (func.equals("ge")) {
                    operands.push(maths.ge(op1, op2) + "");
                    return;
                } else if (func.equals("gt")) {
                    operands.push(maths.gt(op1, op2) + "");
                    return;
                } else if (func.equals("le")) {
                    operands.push(maths.le(op1, op2) + "");
                    return;
                } else if (func.equals("lt")) {
                    operands.push(maths.lt(op1, op2) + "");
                    return;
                } else if (func.equals("min")) {
                    operands.push(maths.min(op1, op2) + "");
                    return;
                } else if (func.equals("max")) {
                    operands.push(maths.max(op1, op2) + "");
                    return;
                }
            } else if (ops.length > 0) {	// 1 Operand

                // With one part, numeric text fills op1 and anything else fills var1; each
                // function below reads only one of them.
                if (ops[0].matches("-?\\d+(\\.\\d+)?")) {	// succeed
                    try {
                        op1 = Double.parseDouble(ops[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    var1 = ops[0];
                }


                if (func.equals("len")) {
                    // len takes op1 truncated to an int by the cast.
                    operands.push(maths.len((int) op1) + "");
                    return;
                } else if (func.equals("not")) {
                    operands.push(maths.not(op1) + "");
                    return;
                } else if (func.equals("sin")) {
                    operands.push(maths.sin(op1) + "");
                    return;
                } else if (func.equals("cos")) {
                    operands.push(maths.cos(op1) + "");
                    return;
                } else if (func.equals("tan")) {
                    operands.push(maths.tan(op1) + "");
                    return;
                } else if (func.equals("asin")) {
                    operands.push(maths.asin(op1) + "");
                    return;
                } else if (func.equals("acos")) {
                    operands.push(maths.acos(op1) + "");
                    return;
                } else if (func.equals("atan")) {
                    operands.push(maths.atan(op1) + "");
                    return;
                } else if (func.equals("sinh")) {
                    operands.push(maths.sinh(op1) + "");
                    return;
                } else if (func.equals("cosh")) {
                    operands.push(maths.cosh(op1) + "");
                    return;
                } else if (func.equals("tanh")) {
                    operands.push(maths.tanh(op1) + "");
                    return;
                } else if (func.equals("sqrt")) {
                    operands.push(maths.sqrt(op1) + "");
                    return;
                } else if (func.equals("abs")) {
                    operands.push(maths.abs(op1) + "");
                    return;
                } else if (func.equals("isnull")) {
                    // isnull is the only one-argument function that reads var1, so a numeric
                    // argument reaches it with var1 still at its initial value.
                    operands.push(maths.isnull(var1) + "");
                    return;
                }
            }

            // No function of this name takes this many arguments.
            throw new IllegalArgumentException("[EvalFunc]: Unknown function " + func + " with "
                    + ops.length + " arguments");
        } // End of maxPops > 1
    }	// End of method
}
