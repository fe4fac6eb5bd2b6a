/*
 * Checks the attribute expressions by parsing each string with an ArithParser built over a
 * FuncEvaluator, which reads the four collections that the fields hold. Each test compares the
 * printed result. Arithmetic prints as a double ("14.0"). Predicates and integer functions print
 * as plain integers. A text read through @ comes back in single quotes. Malformed input must throw
 * IllegalArgumentException.
 */
package tornerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The attribute expressions, with the parser and evaluator joined as MiuiTester.setFuncEvaluator
 * joins them.
 */
class ExpressionTest {

    /**
     * Variables by name: column, config and similar values, each with its type.
     */
    Map<String, TypeVal> cpbVars = new HashMap<String, TypeVal>();
    /**
     * Maps a name to an index into alItems, so #greeting reads alItems.get(1).
     */
    Map<String, Integer> mapVariables = new HashMap<String, Integer>();
    ArrayList<TypeVal> alItems = new ArrayList<TypeVal>();
    Map<String, Long> presets = new HashMap<String, Long>();

    /**
     * The operator groups are passed in this order; the tests expect 2+3*4 to give 14.0, so '*' is
     * applied before '+'.
     */
    ArithParser parser = new ArithParser(
            new FuncEvaluator(cpbVars, mapVariables, alItems, presets),
            new String[] {"@#", "*/%", "+-", ","});

    /**
     * JUnit makes a new instance for each test method by default, so these puts go into fresh
     * collections and never pile up.
     */
    @BeforeEach
    void fill() {
        presets.put("screen_width", 480L);
        cpbVars.put("city", new TypeVal("string", "Berlin"));
        // A stored value of the text null, which isnull must count as missing just like an unknown
        // name.
        cpbVars.put("subject", new TypeVal("string", "null"));
        alItems.add(new TypeVal("string", "Morning"));
        alItems.add(new TypeVal("string", "Evening"));
        mapVariables.put("greeting", 1);
    }

    String eval(String expression) {
        return parser.parse(expression).toString();
    }

    @Test
    void precedenceAndBrackets() {
        // 480/2 is 240, and 240-50 gives 190.
        assertEquals("190.0", eval("#screen_width/2-50"));
        assertEquals("14.0", eval("2+3*4"));
        assertEquals("20.0", eval("(2+3)*4"));
    }

    @Test
    void oneGroupEvaluatesLeftToRight() {
        // Left to right gives (2-3)-4 = -5; grouping from the right would give 3.
        assertEquals("-5.0", eval("2-3-4"));
        // (8/4)/2 = 1, while 8/(4/2) would be 4.
        assertEquals("1.0", eval("8/4/2"));
        assertEquals("5.0", eval("-5+10"));
    }

    @Test
    void negativeResultsStayNumbers() {
        assertEquals("-10.0", eval("2*(0-5)"));
        assertEquals("3.0", eval("abs(0-3)"));
    }

    @Test
    void signAfterAnOperatorTakesOnlyItsOperand() {
        // The minus binds to 3 alone, so 2*-3 is -6.
        assertEquals("-6.0", eval("2*-3"));
        assertEquals("-2.0", eval("min(1,-2)"));
        assertEquals("-480.0", eval("-#screen_width"));
    }

    @Test
    void faultyExpressionsAreReported() {
        // In order: empty input, empty brackets, a function missing its argument, an unknown
        // function, and max given three arguments.
        for (String faulty : new String[] {"", "()", "abs()", "1+sine(1)", "10-max(1,2,3)"}) {
            assertThrows(IllegalArgumentException.class, () -> eval(faulty), faulty);
        }
    }

    @Test
    void variablesByName() {
        // # gives the bare value and @ gives it quoted; numbers from presets print without a
        // fractional part.
        assertEquals("480", eval("#screen_width"));
        assertEquals("'480'", eval("@screen_width"));
        assertEquals("Berlin", eval("#city"));
        assertEquals("'Berlin'", eval("@city"));
        assertEquals("Evening", eval("#greeting"));
        assertEquals("'Evening'", eval("@greeting"));
        // An unknown name yields the quoted 'null' under either prefix.
        assertEquals("'null'", eval("#nothing"));
        assertEquals("'null'", eval("@nothing"));
    }

    @Test
    void plusJoinsTexts() {
        assertEquals("'Good Evening in Berlin'", eval("'Good '+@greeting+' in '+@city"));
    }

    @Test
    void predicatesGiveOneOrZero() {
        assertEquals("1 0", eval("eq(2,2)") + " " + eval("eq(2,3)"));
        assertEquals("1 0", eval("ne(2,3)") + " " + eval("ne(2,2)"));
        assertEquals("1 0", eval("ge(3,3)") + " " + eval("ge(2,3)"));
        assertEquals("1 0", eval("gt(3,2)") + " " + eval("gt(3,3)"));
        assertEquals("1 0", eval("le(3,3)") + " " + eval("le(4,3)"));
        assertEquals("1 0", eval("lt(2,3)") + " " + eval("lt(3,3)"));
        assertEquals("1 0", eval("eqs(@city,'Berlin')") + " " + eval("eqs(@city,'Paris')"));
        assertEquals("1 0", eval("not(0)") + " " + eval("not(5)"));
        // #subject gives the bare text null and #nothing gives 'null'; isnull accepts both, while
        // Berlin gives 0.
        assertEquals("1 1 0", eval("isnull(#subject)") + " " + eval("isnull(#nothing)") + " "
                + eval("isnull(#city)"));
    }

    @Test
    void functionsOfThreeTwoAndOneArguments() {
        // gt(480,400) is 1, which is above 0, so ifelse picks its second argument.
        assertEquals("'big'", eval("ifelse(gt(#screen_width,400),'big','small')"));
        assertEquals("'small'", eval("ifelse(0,'big','small')"));
        // digit(2359,2): one division gives 235, and 235%10 is 5; for k=6 the number reaches 0
        // first, so the result is 0.
        assertEquals("5 0", eval("digit(2359,2)") + " " + eval("digit(2359,6)"));
        assertEquals("3.0 5.0", eval("min(3,5)") + " " + eval("max(3,5)"));
        // len(0) counts the single character of "0", giving 1.
        assertEquals("4 1", eval("len(2359)") + " " + eval("len(0)"));
        assertEquals("4.0 1.0 0.0", eval("sqrt(16)") + " " + eval("cos(0)") + " " + eval("sin(0)"));
    }
}
