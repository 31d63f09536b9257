/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IBooleanList;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IDoubleList;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.ILongList;
import com.calnolio.base.collection.list.WBooleanList;
import com.calnolio.base.collection.list.WByteList;
import com.calnolio.base.collection.list.WDoubleList;
import com.calnolio.base.collection.list.WIntList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.list.WLongList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.map.ILinkedMap;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.collection.solo.BBoolean;
import com.calnolio.base.collection.solo.BDouble;
import com.calnolio.base.collection.solo.BInt;
import com.calnolio.base.collection.solo.BLong;
import com.calnolio.base.collection.solo.BObject;
import com.calnolio.base.collection.solo.IBoolean;
import com.calnolio.base.collection.solo.IDouble;
import com.calnolio.base.collection.solo.IInt;
import com.calnolio.base.collection.solo.ILong;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;

/**
 * Maps the beam ids of the base collections and solos (class id 1, member ids 1 to 29) to their
 * definitions. Each is an object with the one field "value": the size and then the elements (for
 * maps key and value of each entry), or the single value of a solo.
 */
public final class _ScottysAgent implements ScottysAgent {
    private static final int CLASS_ID = 1;
    private static final int LAST_MEMBER_ID = 29;

    @Override
    public long[] getManagedBeamIds() {
        long[] ids = new long[LAST_MEMBER_ID];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (long) CLASS_ID << 32 | (i + 1);
        }
        return ids;
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] beamIds = ScottysAgent.splitBeamId(beamId);
        int classId = beamIds[0], memberId = beamIds[1];

        switch (classId) {
            case CLASS_ID:
                switch (memberId) {
                    case 1:
                        return ScottysAgent.register(IList.BEAM_INFO, "IListImpl")
                            .field(0, "value", IList.BEAM_INFO.type)
                            .readTyped(IListImpl::read)
                            .writeTyped((beamable, writer, types) -> IListImpl.$write((IListImpl<?>) beamable, writer, types));
                    case 2:
                        return ScottysAgent.register(WList.BEAM_INFO, "ListImpl")
                            .field(0, "value", WList.BEAM_INFO.type)
                            .readTyped(ListImpl::new)
                            .writeTyped((beamable, writer, types) -> ListImpl.$write((ListImpl<?>) beamable, writer, types));
                    case 3:
                        return ScottysAgent.register(ISet.BEAM_INFO, "ISetImpl")
                            .field(0, "value", ISet.BEAM_INFO.type)
                            .readTyped(ISetImpl::read)
                            .writeTyped((beamable, writer, types) -> ISetImpl.$write((ISetImpl<?>) beamable, writer, types));
                    case 4:
                        return ScottysAgent.register(WSet.BEAM_INFO, "SetImpl")
                            .field(0, "value", WSet.BEAM_INFO.type)
                            .readTyped(SetImpl::read)
                            .writeTyped((beamable, writer, types) -> SetImpl.$write((SetImpl<?>) beamable, writer, types));
                    case 5:
                        return ScottysAgent.register(IMap.BEAM_INFO, "IMapImpl")
                            .field(0, "value", IMap.BEAM_INFO.type)
                            .readTyped(IMapImpl::read)
                            .writeTyped((beamable, writer, types) -> IMapImpl.$write((IMapImpl<?, ?>) beamable, writer, types));
                    case 6:
                        return ScottysAgent.register(WMap.BEAM_INFO, "MapImpl")
                            .field(0, "value", WMap.BEAM_INFO.type)
                            .readTyped(MapImpl::read)
                            .writeTyped((beamable, writer, types) -> MapImpl.$write((MapImpl<?, ?>) beamable, writer, types));
                    case 7:
                        return ScottysAgent.register(ILinkedMap.BEAM_INFO, "ILinkedMapImpl")
                            .field(0, "value", ILinkedMap.BEAM_INFO.type)
                            .readTyped(ILinkedMapImpl::read)
                            .writeTyped((beamable, writer, types) -> IMapImpl.$write((IMapImpl<?, ?>) beamable, writer, types));
                    case 8:
                        return ScottysAgent.register(WLinkedMap.BEAM_INFO, "LinkedMapImpl")
                            .field(0, "value", WLinkedMap.BEAM_INFO.type)
                            .readTyped(LinkedMapImpl::read)
                            .writeTyped((beamable, writer, types) -> MapImpl.$write((MapImpl<?, ?>) beamable, writer, types));
                    case 9:
                        return ScottysAgent.register(IListSet.BEAM_INFO, "IListSetImpl")
                            .field(0, "value", IListSet.BEAM_INFO.type)
                            .readTyped(IListSetImpl::read)
                            .writeTyped((beamable, writer, types) -> ISetImpl.$write((ISetImpl<?>) beamable, writer, types));
                    case 10:
                        return ScottysAgent.register(WListSet.BEAM_INFO, "ListSetImpl")
                            .field(0, "value", WListSet.BEAM_INFO.type)
                            .readTyped(ListSetImpl::read)
                            .writeTyped((beamable, writer, types) -> SetImpl.$write((SetImpl<?>) beamable, writer, types));
                    case 11:
                        return ScottysAgent.register(IIntList.BEAM_INFO, "IIntListImpl")
                            .field(0, "value", IIntList.BEAM_INFO.type)
                            .read(IIntListImpl::read)
                            .write((beamable, writer) -> IIntListImpl.$write((IIntListImpl) beamable, writer));
                    case 12:
                        return ScottysAgent.register(WIntList.BEAM_INFO, "IntListImpl")
                            .field(0, "value", WIntList.BEAM_INFO.type)
                            .read(IntListImpl::new)
                            .write((beamable, writer) -> IntListImpl.$write((IntListImpl) beamable, writer));
                    case 13:
                        return ScottysAgent.register(ILongList.BEAM_INFO, "ILongListImpl")
                            .field(0, "value", ILongList.BEAM_INFO.type)
                            .read(ILongListImpl::read)
                            .write((beamable, writer) -> ILongListImpl.$write((ILongListImpl) beamable, writer));
                    case 14:
                        return ScottysAgent.register(WLongList.BEAM_INFO, "LongListImpl")
                            .field(0, "value", WLongList.BEAM_INFO.type)
                            .read(LongListImpl::new)
                            .write((beamable, writer) -> LongListImpl.$write((LongListImpl) beamable, writer));
                    case 15:
                        return ScottysAgent.register(IDoubleList.BEAM_INFO, "IDoubleListImpl")
                            .field(0, "value", IDoubleList.BEAM_INFO.type)
                            .read(IDoubleListImpl::read)
                            .write((beamable, writer) -> IDoubleListImpl.$write((IDoubleListImpl) beamable, writer));
                    case 16:
                        return ScottysAgent.register(WDoubleList.BEAM_INFO, "DoubleListImpl")
                            .field(0, "value", WDoubleList.BEAM_INFO.type)
                            .read(DoubleListImpl::new)
                            .write((beamable, writer) -> DoubleListImpl.$write((DoubleListImpl) beamable, writer));
                    case 17:
                        return ScottysAgent.register(IByteList.BEAM_INFO, "IByteListImpl")
                            .field(0, "value", IByteList.BEAM_INFO.type)
                            .read(IByteListImpl::read)
                            .write((beamable, writer) -> IByteListImpl.$write((IByteListImpl) beamable, writer));
                    case 18:
                        return ScottysAgent.register(WByteList.BEAM_INFO, "ByteListImpl")
                            .field(0, "value", WByteList.BEAM_INFO.type)
                            .read(ByteListImpl::new)
                            .write((beamable, writer) -> ByteListImpl.$write((ByteListImpl) beamable, writer));
                    case 19:
                        return ScottysAgent.register(IBooleanList.BEAM_INFO, "IBooleanListImpl")
                            .field(0, "value", IBooleanList.BEAM_INFO.type)
                            .read(IBooleanListImpl::read)
                            .write((beamable, writer) -> IBooleanListImpl.$write((IBooleanListImpl) beamable, writer));
                    case 20:
                        return ScottysAgent.register(WBooleanList.BEAM_INFO, "BooleanListImpl")
                            .field(0, "value", WBooleanList.BEAM_INFO.type)
                            .read(BooleanListImpl::new)
                            .write((beamable, writer) -> BooleanListImpl.$write((BooleanListImpl) beamable, writer));
                    case 21:
                        return ScottysAgent.register(IInt.BEAM_INFO, "ISoloImpl$IIntImpl")
                            .field(0, "value", IInt.BEAM_INFO.type)
                            .read(ISoloImpl.IIntImpl::read)
                            .write((beamable, writer) -> ISoloImpl.IIntImpl.$write((ISoloImpl.IIntImpl) beamable, writer));
                    case 22:
                        return ScottysAgent.register(ILong.BEAM_INFO, "ISoloImpl$ILongImpl")
                            .field(0, "value", ILong.BEAM_INFO.type)
                            .read(ISoloImpl.ILongImpl::read)
                            .write((beamable, writer) -> ISoloImpl.ILongImpl.$write((ISoloImpl.ILongImpl) beamable, writer));
                    case 23:
                        return ScottysAgent.register(IDouble.BEAM_INFO, "ISoloImpl$IDoubleImpl")
                            .field(0, "value", IDouble.BEAM_INFO.type)
                            .read(ISoloImpl.IDoubleImpl::read)
                            .write((beamable, writer) -> ISoloImpl.IDoubleImpl.$write((ISoloImpl.IDoubleImpl) beamable, writer));
                    case 24:
                        return ScottysAgent.register(IBoolean.BEAM_INFO, "ISoloImpl$IBooleanImpl")
                            .field(0, "value", IBoolean.BEAM_INFO.type)
                            .read(ISoloImpl.IBooleanImpl::read)
                            .write((beamable, writer) -> ISoloImpl.IBooleanImpl.$write((ISoloImpl.IBooleanImpl) beamable, writer));
                    case 25:
                        return ScottysAgent.register(BInt.BEAM_INFO, "SoloImpl$BIntImpl")
                            .field(0, "value", BInt.BEAM_INFO.type)
                            .read(SoloImpl.BIntImpl::new)
                            .write((beamable, writer) -> SoloImpl.BIntImpl.$write((SoloImpl.BIntImpl) beamable, writer));
                    case 26:
                        return ScottysAgent.register(BLong.BEAM_INFO, "SoloImpl$BLongImpl")
                            .field(0, "value", BLong.BEAM_INFO.type)
                            .read(SoloImpl.BLongImpl::new)
                            .write((beamable, writer) -> SoloImpl.BLongImpl.$write((SoloImpl.BLongImpl) beamable, writer));
                    case 27:
                        return ScottysAgent.register(BDouble.BEAM_INFO, "SoloImpl$BDoubleImpl")
                            .field(0, "value", BDouble.BEAM_INFO.type)
                            .read(SoloImpl.BDoubleImpl::new)
                            .write((beamable, writer) -> SoloImpl.BDoubleImpl.$write((SoloImpl.BDoubleImpl) beamable, writer));
                    case 28:
                        return ScottysAgent.register(BBoolean.BEAM_INFO, "SoloImpl$BBooleanImpl")
                            .field(0, "value", BBoolean.BEAM_INFO.type)
                            .read(SoloImpl.BBooleanImpl::new)
                            .write((beamable, writer) -> SoloImpl.BBooleanImpl.$write((SoloImpl.BBooleanImpl) beamable, writer));
                    case 29:
                        return ScottysAgent.register(BObject.BEAM_INFO, "SoloImpl$BObjectImpl")
                            .field(0, "value", BObject.BEAM_INFO.type)
                            .readTyped(SoloImpl.BObjectImpl::new)
                            .writeTyped((beamable, writer, types) -> SoloImpl.BObjectImpl.$write((SoloImpl.BObjectImpl<?>) beamable, writer, types));
                }
                break;
        }
        return null;
    }
}
