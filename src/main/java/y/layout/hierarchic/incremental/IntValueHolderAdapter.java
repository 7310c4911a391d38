/*
 * Wraps a provider and an acceptor of per-item int values as a provider whose get returns an
 * IntValueHolder bound to the requested item. The holder reads through getInt and writes through
 * setInt.
 */
package y.layout.hierarchic.incremental;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.EdgeMap;
import y.base.NodeMap;

public class IntValueHolderAdapter implements DataProvider {
    private DataProvider provider;

    private DataAcceptor acceptor;

    private ValueHolder holder;

    /**
     * The single-map constructors use the same map for reading and for writing.
     */
    public IntValueHolderAdapter(DataMap data) {
        this(data, data);
    }

    public IntValueHolderAdapter(NodeMap data) {
        this(data, data);
    }

    public IntValueHolderAdapter(EdgeMap data) {
        this(data, data);
    }

    public IntValueHolderAdapter(DataAcceptor acceptor, DataProvider provider) {
        this.holder = new ValueHolder();
        this.provider = provider;
        this.acceptor = acceptor;
    }

    /**
     * Returns one shared holder that is retargeted on each call, so a holder obtained earlier now
     * refers to the latest item.
     */
    public Object get(Object forItem) {
        this.holder.target = forItem;
        return this.holder;
    }

    /**
     * The scalar getters ignore the item and return fixed defaults.
     */
    public boolean getBool(Object forItem) {
        return false;
    }

    public double getDouble(Object forItem) {
        return 0.0D;
    }

    public int getInt(Object forItem) {
        return 0;
    }

    final class ValueHolder implements IntValueHolder {
        Object target;

        public int getValue() {
            // Throws IllegalStateException if get has never been called or the adapter was built
            // without a provider.
            if (this.target == null || IntValueHolderAdapter.this.provider == null)
                throw new IllegalStateException();
            return IntValueHolderAdapter.this.provider.getInt(this.target);
        }

        public boolean providesValue() {
            return (this.target != null && IntValueHolderAdapter.this.provider != null);
        }

        public void setValue(int value) {
            // Writing needs both a target and an acceptor, or IllegalStateException is thrown.
            if (this.target == null || IntValueHolderAdapter.this.acceptor == null)
                throw new IllegalStateException();
            IntValueHolderAdapter.this.acceptor.setInt(this.target, value);
        }
    }
}
