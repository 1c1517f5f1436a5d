/*
 * Holds a compression mode together with a bit depth. equals and hashCode use only those two
 * fields and ignore owner, so settings that belong to different owners compare equal.
 */
package com.dalrivio.rawConversion;

public class CompressionSetting {

    private final CompressionMode mode;
    private final int bits;
    final NikonColorMatrices owner;

    // constructor
    public CompressionSetting(NikonColorMatrices owner, CompressionMode compMode, int compBits) {
        this.owner = owner;
        this.mode = compMode;
        this.bits = compBits;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        // Comparing getClass() instead of using instanceof means a subclass instance never equals
        // a CompressionSetting.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final CompressionSetting other = (CompressionSetting) obj;

        return (mode == other.mode) && (bits == other.bits);
    }

    @Override
    public int hashCode() {

        int hash = 7;
        // Enum hashCode is identity based, so this hash can differ between JVM runs, while equals
        // and hashCode still agree.
        hash = 47 * hash + mode.hashCode();
        hash = 47 * hash + bits;
        return hash;
    }

    @Override
    public String toString() {
        return String.format("[%d bits, %s", bits, mode);
    }
}
