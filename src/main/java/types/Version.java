/*
 * Fixed version 1.7.20, with CURRENT as the shared instance. Comparison, equality and hashing all
 * work through the precomputed code rather than the separate components.
 */
package types;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Version implements Comparable {
    public static final Version CURRENT = new Version();
    public final int major;
    public final int minor;
    public final int patch;
    public final int code;
    public Version() {
        this.major = 1;
        this.minor = 7;
        this.patch = 20;
        // Each component is compared with 255, the top of the 0..255 range, because code packs one
        // byte per component.
        if (!(1 <= new IntRange(0, 255).getLast() && 7 <= new IntRange(0, 255).getLast() && 20 <= new IntRange(0, 255).getLast())) {
            throw new IllegalArgumentException("Version components are out of range: 1.7.20".toString());
        }
        // Packed as major*65536 + minor*256 + patch, so 1*65536 + 7*256 + 20 = 67348.
        this.code = 67348;
    }

    @Override
    public final int compareTo(Object other) {
        Version version = (Version) other;
        Intrinsics.checkNotNullParameter(version, "other");
        // The subtraction cannot overflow because codes stay below 2^24. A non-Version argument
        // fails the cast with ClassCastException.
        return this.code - version.code;
    }

    public final boolean equals(Object other) {
        Version version = null;
        if (this == other) {
            return true;
        }
        if (other instanceof Version) {
            version = (Version) other;
        }
        if (version == null) {
            return false;
        }
        if (this.code != version.code) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.code;
    }

    public final String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }
}
