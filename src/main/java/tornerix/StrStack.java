/*
 * Drops empty strings on push and returns null, which the parser uses to skip counting them.
 */
package tornerix;

import java.util.Stack;

class StrStack extends Stack<String> {

    @Override
    public String push(String item) {
        if (!item.equals("")) {
            return super.push(item);
        } else {
            return null;
        }
    }
}
