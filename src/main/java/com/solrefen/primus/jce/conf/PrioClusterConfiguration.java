/*
 * Models a prioritised cluster as an ordered, non-empty array of transport configurations, without
 * the weights or random/ordered switch of ClusterConfiguration. The constructor and getAll both
 * copy the array, so no caller can alter the stored order afterwards. equals and hashCode compare
 * elements position by position, unless the inherited transportConfigIdentity flag is set, in
 * which case both defer to the superclass.
 */
package com.solrefen.primus.jce.conf;

import com.solrefen.primus.jce.encoding.Equality;

import java.util.Arrays;

public class PrioClusterConfiguration extends TransportConfiguration {

    private final TransportConfiguration[] transportConfigurations;

    /**
     * @param transportConfigurations must not be null, and must have at least one entry.
     * @throws IllegalArgumentException if the precondition in transportConfigurations is not met.
     */
    public PrioClusterConfiguration(final TransportConfiguration[] transportConfigurations) {
        // The superclass receives nulls for both arguments; this class keeps its data only in the
        // array.
        super(null, null);
        if ((transportConfigurations == null) || (transportConfigurations.length == 0)) {
            throw new IllegalArgumentException("TransportConfiguration list can't be empty");
        }
        this.transportConfigurations = Arrays.copyOf(transportConfigurations, transportConfigurations.length);
    }

    /**
     * The cluster elements, in the order set on construction.
     *
     * @return the enclosed transport configurations. Never null,
     * never empty, but possibly having size one.
     */
    public TransportConfiguration[] getAll() {
        assert this.transportConfigurations != null;
        return Arrays.copyOf(transportConfigurations, transportConfigurations.length);
    }

    @Override
    public boolean equals(final Object that) {
        if (transportConfigIdentity) {
            return super.equals(that);
        }
        if (that == this) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals this one, and neither does
        // a ClusterConfiguration with the same elements.
        if (that.getClass() != getClass()) {
            return false;
        }
        final PrioClusterConfiguration c = (PrioClusterConfiguration) that;
        assert this.transportConfigurations != null;
        assert c.transportConfigurations != null;
        if (this.transportConfigurations.length != c.transportConfigurations.length) {
            return false;
        }
        // Order matters: the same elements in a different order are not equal.
        for (int i = 0; i < transportConfigurations.length; i++) {
            if (!Equality.equals(transportConfigurations[i], c.transportConfigurations[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (transportConfigIdentity) {
            return super.hashCode();
        }
        final int prime = 31;
        int result = 1;
        assert this.transportConfigurations != null;
        // For two elements with hashes h1 and h2 the result is 31*(31*1+h1)+h2 = 961+31*h1+h2; a
        // null element contributes 0.
        for (final TransportConfiguration t : this.transportConfigurations) {
            result = prime * result + ((t == null) ? 0 : t.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        assert this.transportConfigurations != null;
        for (int i = 0; i < transportConfigurations.length; i++) {
            if (i > 0) {
                // The ';' separator differs from the ',' that ClusterConfiguration uses between
                // its elements.
                sb.append(";");
            }
            sb.append(transportConfigurations[i]);
        }
        return sb.toString();
    }

}
