package tornerix;

/**
 * A variable's value with its type: "int", "string" or the type of its VarArray.
 */
class TypeVal {

    String type;
    String val;

    TypeVal(String type, String val) {
        this.type = type;
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
