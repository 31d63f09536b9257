package com.calnolio.base.scotty;

public final class BeamId { final int classId, memberId; BeamId(int c,int m){classId=c;memberId=m;}
 @Override public boolean equals(Object o){return o instanceof BeamId b && b.classId==classId && b.memberId==memberId;} @Override public int hashCode(){return classId*31+memberId;} }
