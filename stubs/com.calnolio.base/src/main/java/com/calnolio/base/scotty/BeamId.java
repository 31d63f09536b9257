/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

/** Identifies a beamable class: class id in the high 32 bits, member id in the low 32 bits. */
public final class BeamId {
    private final int classId, memberId;

    BeamId(int classId, int memberId) {
        this.classId = classId;
        this.memberId = memberId;
    }

    public static BeamId of(long beamId) {
        return new BeamId((int) (beamId >>> 32), (int) beamId);
    }

    /** The packed form, (classId << 32) | memberId. */
    public long asLong() {
        return ((long) classId << 32) | (memberId & 0xffffffffL);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeamId b && b.classId == classId && b.memberId == memberId;
    }

    @Override
    public int hashCode() {
        return classId * 31 + memberId;
    }

    @Override
    public String toString() {
        return classId + "/" + memberId;
    }
}
