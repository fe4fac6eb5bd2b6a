/*
 * Stack of per-bracket value counts; inc adds to the top entry in place.
 */
package tornerix;

import java.util.Stack;

class IntStack extends Stack<Integer> {

    public void inc() {
        inc(1);
    }

    public void inc(Integer n) {
        push(pop() + n);
    }
}
