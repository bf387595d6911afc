/*
 * Stand-in for kotlinx.coroutines' StateFlowImpl state cell: one value, read and swapped atomically
 * through the static stateUpdater. A null value is stored as Symbols.NULL_VALUE. compareAndSet
 * stores the new value only while the current one equals the expected one.
 */
package flow;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import symbols.Symbols;

public final class MutableValue {
    public static final AtomicReferenceFieldUpdater<MutableValue, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(MutableValue.class, Object.class, "state");

    private volatile Object state;

    public MutableValue(Object initialState) {
        this.state = initialState == null ? Symbols.NULL_VALUE : initialState;
    }

    public boolean compareAndSet(Object expected, Object newValue) {
        Object expect = expected == null ? Symbols.NULL_VALUE : expected;
        Object update = newValue == null ? Symbols.NULL_VALUE : newValue;
        while (true) {
            Object current = state;
            if (!Objects.equals(current, expect)) {
                return false;
            }
            if (stateUpdater.compareAndSet(this, current, update)) {
                return true;
            }
        }
    }
}
