package com.solrefen.primus.jce.conf;

import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Class that holds a TransportConfiguration array to model a cluster.
 */
public class ClusterConfiguration extends TransportConfiguration {

    /**
     * The array of TransportConfigurations that models a cluster.
     */
    private final TransportConfiguration[] transportConfigurations;

    /**
     * If the connection to the cluster should be established
     * in random or ordered fashion respectively, as indicated
     * by the system property ClusterConfiguration.random.
     * <p>
     * Either this one or its inverse is the active setting - but not both.
     */
    private final boolean randomDefault = true;
    /**
     * Read once per instance when it is constructed. Later changes to the system property do not
     * affect existing clusters. Defaults to true, meaning random.
     */
    private final boolean random = PrimusJceConfiguration.getBooleanProperty(
            "ClusterConfiguration.random", randomDefault);
    /**
     * Always the inverse of random, so exactly one of the two is true. isInOrder reports this
     * value.
     */
    private final boolean ordered = !random;

    /**
     * Read once when the class loads. Setting the property afterwards has no effect.
     */
    public static final boolean noWeightIsOne = PrimusJceConfiguration.getBooleanProperty(
            "ClusterConfiguration.noWeightIsOne", true);

    /**
     * Null means no weights were given. The length is never checked against the member count.
     */
    private final double[] weights;

    /**
     * @param transportConfigurations must not be null, and must have at least one entry.
     * @throws IllegalArgumentException if the precondition in transportConfigurations is not met.
     */
    public ClusterConfiguration(final TransportConfiguration[] transportConfigurations) {
        this(transportConfigurations, null);
    }

    /**
     * @param transportConfigurations must not be null, and must have at least one entry.
     *                                the array is copied.
     * @param weights                 can be null or values that indicate the relative probability
     *                                for the selection of an HSM from the cluster,
     *                                most typically percentages like [10.0, 25.0, 65.0].
     * @throws IllegalArgumentException if the precondition in transportConfigurations is not met.
     */
    public ClusterConfiguration(final TransportConfiguration[] transportConfigurations, final double[] weights) {
        // Both base constructor arguments are null. The cluster's content lives in the arrays of
        // this class.
        super(null, null);
        if ((transportConfigurations == null) || (transportConfigurations.length == 0)) {
            throw new IllegalArgumentException("TransportConfiguration list can't be empty");
        }
        // Copying the array keeps later changes to the caller's array out of this cluster. The
        // copy is shallow, so the member objects are still shared.
        this.transportConfigurations = Arrays.copyOf(transportConfigurations, transportConfigurations.length);
        // A null argument stays null here rather than becoming an empty array. equals relies on
        // that distinction.
        this.weights = (weights == null) ? null : Arrays.copyOf(weights, weights.length);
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

    /**
     * @return the weights. Can be null, otherwise the values are weights, most typically percentages.
     */
    public double[] getWeights() {
        return (weights == null) ? null : Arrays.copyOf(weights, weights.length);
    }

    public boolean isInOrder() {
        return ordered;
    }

    /**
     * Convenience function to obtain the number of cluster elements.
     *
     * @return the number of TransportConfiguration instances the cluster is composed of.
     */
    public int size() {
        return transportConfigurations.length;
    }

    @Override
    public boolean equals(final Object that) {
        // When transportConfigIdentity is set, the base class equality replaces the content
        // comparison. hashCode follows the same switch.
        if (transportConfigIdentity) {
            return super.equals(that);
        }
        if (that == this) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass never equals a
        // ClusterConfiguration. This keeps equals symmetric.
        if (that.getClass() != getClass()) {
            return false;
        }
        final ClusterConfiguration c = (ClusterConfiguration) that;
        assert this.transportConfigurations != null;
        assert c.transportConfigurations != null;
        if (this.transportConfigurations.length != c.transportConfigurations.length) {
            return false;
        }
        for (int i = 0; i < transportConfigurations.length; i++) {
            if (!Equality.equals(transportConfigurations[i], c.transportConfigurations[i])) {
                return false;
            }
        }
        // Null weights never equal a weights array, not even an empty one.
        if ((weights == null) != (c.weights == null)) {
            return false;
        }
        if (weights != null) {
            assert c.weights != null;
            if (weights.length != c.weights.length) {
                return false;
            }
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] != c.weights[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // This branch must mirror the one in equals so that equal objects always hash alike.
        if (transportConfigIdentity) {
            return super.hashCode();
        }
        final int prime = 31;
        int result = 1;
        assert this.transportConfigurations != null;
        for (final TransportConfiguration t : this.transportConfigurations) {
            // Null members contribute 0. With one member of hash h, the result is 31 + h.
            result = prime * result + ((t == null) ? 0 : t.hashCode());
        }
        // Null weights add nothing to the hash. Null and empty weights therefore hash alike,
        // although equals tells them apart.
        if (weights != null) {
            for (final double w : weights) {
                result = prime * result + Double.hashCode(w);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        assert this.transportConfigurations != null;
        for (int i = 0; i < transportConfigurations.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(transportConfigurations[i]);
            // A weight is printed only where its index also exists in weights, for example
            // "a(10.0),b(25.0)". Extra members or extra weights are handled without an index
            // error.
            if ((weights != null) && (i < weights.length)) {
                sb.append("(").append(weights[i]).append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Parses a ClusterConfiguration out of the given String S.
     *
     * @param s must not be null, there must be comma separated TransportConfiguration parsable contents.
     * @return a ClusterConfiguration instance.
     * @throws IllegalArgumentException if S is null, empty or not a cluster config.
     */
    public static ClusterConfiguration parse(final String s) {
        if (s == null) {
            throw new IllegalArgumentException("null input");
        }
        if (s.length() == 0) {
            throw new IllegalArgumentException("empty input");
        }
        // Strings without a comma are rejected, so this method never produces a single-member
        // cluster.
        if (s.indexOf(',') == -1) {
            throw new IllegalArgumentException("don't want to parse non-cluster config here");
        }
        // StringTokenizer skips empty tokens. "a,,b" gives two members and "a," gives one. A lone
        // "," gives none, and the constructor then throws IllegalArgumentException.
        final StringTokenizer st = new StringTokenizer(s, ",");
        final int n = st.countTokens();
        assert (n > 1);
        final TransportConfiguration[] tcs = new TransportConfiguration[n];
        int i = 0;
        while (st.hasMoreTokens()) {
            // Tokens are not trimmed. Spaces around a comma are passed on to
            // TransportConfiguration.parse unchanged.
            tcs[i] = TransportConfiguration.parse(st.nextToken());
            i++;
        }
        return new ClusterConfiguration(tcs);
    }

}
