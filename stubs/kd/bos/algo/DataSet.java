/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): rows of a query, with select
 * ("a", "a as b", "concat(a,'_',b) as c", "a+b as c") and a left join.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataSet implements AutoCloseable {

    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /**
     * Each call starts a new pass over the rows, so the rows can be read any number of times here;
     * the platform's DataSet can be iterated only once.
     */
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /**
     * Does nothing here, while the platform's DataSet frees its underlying resources on close.
     */
    @Override
    public void close() {
    }

    public DataSet select(String fields) {
        return select(split(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> selected = new LinkedHashMap<>();
            for (String field : fields) {
                String[] exprAlias = alias(field);
                selected.put(exprAlias[1], eval(exprAlias[0], row));
            }
            result.add(selected);
        }
        return new DataSet(result);
    }

    public Join leftJoin(DataSet right) {
        return new Join(this, right);
    }

    /** "expr as alias" or "field alias" into {expr, alias}. */
    private static String[] alias(String field) {
        String[] parts = field.trim().split("\\s+as\\s+|\\s+(?![^(]*\\))");
        return new String[]{parts[0], parts[parts.length - 1]};
    }

    /** Splits at the commas that stand outside brackets and quotes. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().trim());
        return parts;
    }

    private static Object eval(String expr, Map<String, Object> row) {
        if (expr.startsWith("concat(")) {
            StringBuilder text = new StringBuilder();
            for (String arg : split(expr.substring(7, expr.length() - 1))) {
                text.append(arg.startsWith("'") ? arg.substring(1, arg.length() - 1)
                        : Objects.toString(row.get(arg), ""));
            }
            return text.toString();
        }
        if (expr.contains("+")) {
            BigDecimal sum = BigDecimal.ZERO;
            for (String arg : expr.split("\\+")) {
                Object value = row.get(arg.trim());
                sum = value == null ? sum : sum.add(new BigDecimal(value.toString()));
            }
            return sum;
        }
        if (!row.containsKey(expr)) {
            throw new IllegalArgumentException("DataSet has no field " + expr);
        }
        return row.get(expr);
    }

    /** leftJoin(right).on(leftField, rightField).select(leftFields, rightFields).finish() */
    public static class Join {

        private final DataSet left;

        private final DataSet right;

        private String leftKey;

        private String rightKey;

        private String[] leftFields;

        private String[] rightFields;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftKey, String rightKey) {
            this.leftKey = leftKey;
            this.rightKey = rightKey;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> leftRow : left.rows) {
                Object key = leftRow.get(leftKey);
                List<Map<String, Object>> matches = new ArrayList<>();
                for (Map<String, Object> rightRow : right.rows) {
                    Object other = rightRow.get(rightKey);
                    if (key != null && other != null && key.toString().equals(other.toString())) {
                        matches.add(rightRow);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(Map.of());
                }
                for (Map<String, Object> rightRow : matches) {
                    Map<String, Object> joined = new LinkedHashMap<>();
                    for (String field : leftFields) {
                        String[] exprAlias = alias(field);
                        joined.put(exprAlias[1], leftRow.get(exprAlias[0]));
                    }
                    for (String field : rightFields) {
                        String[] exprAlias = alias(field);
                        joined.put(exprAlias[1], rightRow.get(exprAlias[0]));
                    }
                    result.add(joined);
                }
            }
            return new DataSet(result);
        }
    }
}
