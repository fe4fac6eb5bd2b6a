/*
 * Stack of pending operators, brackets and function-call markers for the parser.
 */
package tornerix;

import java.util.Stack;

class OpStack extends Stack<Operator> {
	// OperatorStack
}
