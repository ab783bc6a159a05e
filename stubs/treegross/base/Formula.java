/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * A formula of the species settings: its text and a small expression evaluator.
 * Grammar: numbers, variables, + - * / ^ (power, right-assoc), unary -, parentheses,
 * functions exp log sqrt abs pow min max, constant pi. */
package treegross.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

public class Formula {

    private final String text;
    private Node root;

    public Formula(String text) {
        this.text = text == null ? "" : text.trim();
    }

    public String getFunctionText() {
        return text;
    }

    /** Evaluates the formula; vars gives the value of each variable name. */
    public double evaluate(ToDoubleFunction<String> vars) {
        if (root == null) {
            Parser p = new Parser(text);
            Node n = p.sum();
            if (p.pos < text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.charAt(p.pos) + "' in formula: " + text);
            }
            root = n;
        }
        return root.eval(vars);
    }

    @Override
    public String toString() {
        return text;
    }

    private interface Node {
        double eval(ToDoubleFunction<String> vars);
    }

    private static final class Parser {

        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        private char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        private boolean eat(char c) {
            if (peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        Node sum() {
            Node n = product();
            while (true) {
                if (eat('+')) {
                    Node a = n, b = product();
                    n = v -> a.eval(v) + b.eval(v);
                } else if (eat('-')) {
                    Node a = n, b = product();
                    n = v -> a.eval(v) - b.eval(v);
                } else {
                    return n;
                }
            }
        }

        private Node product() {
            Node n = unary();
            while (true) {
                if (eat('*')) {
                    Node a = n, b = unary();
                    n = v -> a.eval(v) * b.eval(v);
                } else if (eat('/')) {
                    Node a = n, b = unary();
                    n = v -> a.eval(v) / b.eval(v);
                } else {
                    return n;
                }
            }
        }

        private Node unary() {
            if (eat('-')) {
                Node a = unary();
                return v -> -a.eval(v);
            }
            eat('+');
            Node base = atom();
            if (eat('^')) {
                Node e = unary();
                return v -> Math.pow(base.eval(v), e.eval(v));
            }
            return base;
        }

        private Node atom() {
            char c = peek();
            if (eat('(')) {
                Node n = sum();
                expect(')');
                return n;
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                        pos++;
                    }
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                }
                double val = Double.parseDouble(s.substring(start, pos));
                return v -> val;
            }
            if (Character.isLetter(c) || c == '_') {
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                if (eat('(')) {
                    List<Node> args = new ArrayList<>();
                    if (!eat(')')) {
                        do {
                            args.add(sum());
                        } while (eat(','));
                        expect(')');
                    }
                    return function(name, args);
                }
                if (name.equalsIgnoreCase("pi")) {
                    return v -> Math.PI;
                }
                return v -> v.applyAsDouble(name);
            }
            throw new IllegalArgumentException("unexpected " + (c == '\0' ? "end" : "'" + c + "'") + " in formula: " + s);
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("'" + c + "' expected in formula: " + s);
            }
        }

        private Node function(String name, List<Node> a) {
            int n = a.size();
            switch (name.toLowerCase() + "/" + n) {
                case "exp/1": return v -> Math.exp(a.get(0).eval(v));
                case "log/1": return v -> Math.log(a.get(0).eval(v));
                case "sqrt/1": return v -> Math.sqrt(a.get(0).eval(v));
                case "abs/1": return v -> Math.abs(a.get(0).eval(v));
                case "pow/2": return v -> Math.pow(a.get(0).eval(v), a.get(1).eval(v));
                case "min/2": return v -> Math.min(a.get(0).eval(v), a.get(1).eval(v));
                case "max/2": return v -> Math.max(a.get(0).eval(v), a.get(1).eval(v));
                default:
                    throw new IllegalArgumentException("unknown function " + name + " with " + n + " arguments in formula: " + s);
            }
        }
    }
}
