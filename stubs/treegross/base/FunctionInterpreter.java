/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Evaluates a formula of the species settings for one tree. Variables: the tree's d (cm), h (m),
 * age, cb, cw, si, fac, v; its species' dg, hg, d100, h100, hbon; its stand's bha and size. */
package treegross.base;

public class FunctionInterpreter {

    public double getValueForTree(Tree t, Formula f) {
        if (f == null) {
            throw new IllegalArgumentException("no formula given for species " + t.code);
        }
        return f.evaluate(name -> variable(t, name));
    }

    private static double variable(Tree t, String name) {
        switch (name) {
            case "d": return t.d;
            case "h": return t.h;
            case "age": return t.age;
            case "cb": return t.cb;
            case "cw": return t.cw;
            case "si": return t.si;
            case "fac": return t.fac;
            case "v": return t.v;
            default:
        }
        if (t.sp != null) {
            switch (name) {
                case "dg": return t.sp.dg;
                case "hg": return t.sp.hg;
                case "d100": return t.sp.d100;
                case "h100": return t.sp.h100;
                case "hbon": return t.sp.hbon;
                default:
            }
        }
        if (t.st != null) {
            switch (name) {
                case "bha": return t.st.bha;
                case "size": return t.st.size;
                default:
            }
        }
        throw new IllegalArgumentException("unknown variable " + name + " for tree " + t.no + " (species " + t.code + ")");
    }
}
