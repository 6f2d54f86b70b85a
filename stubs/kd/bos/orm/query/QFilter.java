/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): a condition on a dotted path
 * (=, in, not in, is null, is not null), with the conditions joined to it by or.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter or(String property, String cp, Object value) {
        ors.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The paths that this filter and its or-conditions read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ors.forEach(or -> properties.addAll(or.getProperties()));
        return properties;
    }

    /** Whether a row, whose values by path valueOf gives, meets this filter. */
    public boolean test(Function<String, Object> valueOf) {
        Object current = valueOf.apply(property);
        boolean result;
        switch (cp) {
            case "=":
                result = same(current, value);
                break;
            case "in":
                result = values().anyMatch(v -> same(current, v));
                break;
            case "not in":
                result = values().noneMatch(v -> same(current, v));
                break;
            case "is null":
                result = current == null;
                break;
            case "is not null":
                result = current != null;
                break;
            default:
                throw new UnsupportedOperationException("QFilter: " + cp);
        }
        return result || ors.stream().anyMatch(or -> or.test(valueOf));
    }

    private Stream<?> values() {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream();
        }
        return value instanceof Object[] ? Arrays.stream((Object[]) value) : Stream.of(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
