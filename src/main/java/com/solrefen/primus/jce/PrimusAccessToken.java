package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi2.Access;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A component of a PrimusAccess structure.
 *
 */
public class PrimusAccessToken
{

    /**
     * Read once when the class loads and defaults to true. When false, zero quorums may be
     * combined with a delay or time limit.
     */
    private static final boolean throwOnZeroQuorumTime =
        PrimusJceConfiguration.getBooleanProperty("throwOnZeroQuorumTime", true);

    private final String name;
    private final long delay;
    private final long timelimit;
    private final PrimusAccessGroup[] groups;

    /**
     * @param name name of the token
     * @param delayMillis delay in milliseconds
     * @param timelimitMillis time limit in milliseconds
     * @param groups the approval rules
     */
    public PrimusAccessToken(String name, long delayMillis, long timelimitMillis, PrimusAccessGroup... groups)
    {
        this.name = name;
        this.delay = delayMillis;
        this.timelimit = timelimitMillis;
        this.groups = Access.saferCopyOf(groups, new PrimusAccessGroup[0]);
        // A token counts as untimed only when both the delay and the limit are zero. A delay
        // alone, such as 5000 ms with a zero limit, still triggers the zero-quorum check.
        final boolean notime = delay == 0L && timelimit == 0L;
        if (throwOnZeroQuorumTime && !notime)
        {
            for (PrimusAccessGroup group : this.groups)
            {
                if (group.getQuorum() == 0)
                {
                    throw new PrimusAuthorizationException(
                            "can't have zero quorum(s) and time limit constraint(s) together");
                }
            }
        }
    }

    /**
     * @param delayMillis delay in milliseconds
     * @param timelimitMillis time limit in milliseconds
     * @param groups the approval rules
     */
    public PrimusAccessToken(long delayMillis, long timelimitMillis, PrimusAccessGroup... groups)
    {
        // The token has a null name, which toString shows as "unnamed".
        this(null, delayMillis, timelimitMillis, groups);
    }

    /**
     * @param name name of the token
     * @param delay delay
     * @param delayTimeUnit unit of {@code delay}
     * @param timelimit time limit
     * @param timelimitTimeUnit unit of {@code timelimit}
     * @param group first approval rule
     * @param moregroups additional approval rules
     */
    public PrimusAccessToken(String name, long delay, TimeUnit delayTimeUnit, long timelimit, TimeUnit timelimitTimeUnit,
            PrimusAccessGroup group, PrimusAccessGroup... moregroups)
    {
        // The first group goes ahead of the others, so the order of groups in equals and hashCode
        // follows the argument order.
        this(
            name,
            toMillis(delay, delayTimeUnit),
            toMillis(timelimit, timelimitTimeUnit),
            merge(group, moregroups));
    }

    @Deprecated
    public PrimusAccessToken(String name, long delay, TimeUnit delayTimeUnit, long timelimit, TimeUnit timelimitTimeUnit)
    {
        this(name, toMillis(delay, delayTimeUnit), toMillis(timelimit, timelimitTimeUnit), new PrimusAccessGroup[0]);
    }

    /**
     * If both arguments are null, the result is an empty array. If only group is null, moregroups
     * is returned as given, not copied.
     */
    private static PrimusAccessGroup[] merge(PrimusAccessGroup group, PrimusAccessGroup[] moregroups)
    {
        if (group == null && moregroups == null) return new PrimusAccessGroup[0];
        if (group == null) return moregroups;
        if (moregroups == null) return new PrimusAccessGroup[] { group };
        final PrimusAccessGroup[] groups = new PrimusAccessGroup[moregroups.length + 1];
        groups[0] = group;
        System.arraycopy(moregroups, 0, groups, 1, moregroups.length);
        return groups;
    }

    /**
     * @param delay delay
     * @param delayTimeUnit unit of {@code delay}
     * @param timelimit time limit
     * @param timelimitTimeUnit unit of {@code timelimit}
     * @param groups approval rules
     */
    public PrimusAccessToken(long delay, TimeUnit delayTimeUnit, long timelimit, TimeUnit timelimitTimeUnit,
            PrimusAccessGroup... groups)
    {
        this(null, delay, delayTimeUnit, timelimit, timelimitTimeUnit, null, groups);
    }

    /**
     * A zero value or a null unit returns n unchanged, so a null unit means n is already
     * milliseconds. Without the rounding flags, TimeUnit truncates toward zero, e.g. 1500
     * microseconds becomes 1 ms. Large values saturate at Long.MAX_VALUE.
     */
    private static long toMillis(long n, TimeUnit u)
    {
        if (n == 0 || u == null) return n;
        long m = u.toMillis(n);
        if (Access.roundUp || Access.throwOnRound)
        {
            long k = u.convert(m, TimeUnit.MILLISECONDS);
            if (k < n && m != Long.MAX_VALUE)
            {
                // throwOnRound takes precedence over roundUp when both are set.
                if (Access.throwOnRound)
                {
                    throw new PrimusAuthorizationException("time: rounding required!");
                }
                ++m;
            }
        }
        return m;
    }

    /**
     * A token without delay and without time limit.
     *
     * @param name name of the token
     * @param groups approval rules
     */
    public PrimusAccessToken(String name, PrimusAccessGroup... groups)
    {
        this(name, 0, 0, groups);
    }

    /**
     * An unnamed token without delay and without time limit.
     *
     * @param groups approval rules
     */
    public PrimusAccessToken(PrimusAccessGroup... groups)
    {
        this(null, groups);
    }

    public String getName()
    {
        return name;
    }

    public PrimusAccessGroup[] getGroups()
    {
        return Access.safeCopyOf(groups);
    }

    public long getDelay()
    {
        return delay;
    }

    public long getDelay(TimeUnit delayTimeUnit)
    {
        return fromMillis(getDelay(), delayTimeUnit);
    }

    public long getTimelimit()
    {
        return timelimit;
    }

    public long getTimelimit(TimeUnit timelimitTimeUnit)
    {
        return fromMillis(getTimelimit(), timelimitTimeUnit);
    }

    private static long fromMillis(long n, TimeUnit u)
    {
        // TimeUnit.convert truncates, e.g. 1999 ms reads as 1 second. So toString can show 0
        // seconds for a nonzero sub-second delay.
        return u == null? n: u.convert(n, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean equals(Object that)
    {
        if (that == this) return true;
        if (that == null) return false;
        if (that.getClass() != this.getClass()) return false;
        final PrimusAccessToken thatt = (PrimusAccessToken)that;
        // The name counts only when Access.nameMattersInEqualsMethod is set. hashCode never
        // includes the name, so tokens that are equal in either mode hash alike.
        if (Access.nameMattersInEqualsMethod && !Equality.equals(thatt.name, name)) return false;
        if (thatt.delay != delay) return false;
        if (thatt.timelimit != timelimit) return false;
        return Arrays.equals(thatt.groups, groups);
    }

    @Override
    public int hashCode()
    {
        // The long arithmetic may wrap, which is harmless for a hash. Long.hashCode folds the
        // result to an int.
        return Long.hashCode((delay * 31 + timelimit) * 31 + Arrays.hashCode(groups));
    }

    @Override
    public String toString()
    {
        return toString(0);
    }

    String toString(int indentation)
    {
        final StringBuilder sb = new StringBuilder();
        PrimusAccess.indent(sb, indentation).append("token: ").append(unnamedFilter(getName())).append("\n");
        PrimusAccess.indent(sb, PrimusAccess.nextindentation(indentation)).append("delay: ").append(getDelay(TimeUnit.SECONDS)).append(" seconds").append("\n");
        PrimusAccess.indent(sb, PrimusAccess.nextindentation(indentation)).append("limit: ").append(getTimelimit(TimeUnit.SECONDS)).append(" seconds").append("\n");
        for (PrimusAccessGroup group: getGroups())
        {
            // Null groups are skipped in the text but still count in equals and hashCode.
            if (group != null) sb.append(group.toString(PrimusAccess.nextindentation(indentation)));
        }
        return sb.toString();
    }

    static String unnamedFilter(String name)
    {
        return name == null? "unnamed": name;
    }

}
