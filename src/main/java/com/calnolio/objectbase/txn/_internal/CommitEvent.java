package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.SafeConstructor;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.superjava.NoSuperJava;
import com.calnolio.objectbase._changes.ChangeElement;
import com.calnolio.objectbase._changes.DatabaseLoadContext;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records the state of an Objectbase after a {@link com.calnolio.objectbase.txn.WriteTxn} (committed)
 * to the message queue but before the commit was applied to the Objectbase.
 *
 * the change elements that are now calculated directly are stored in the log record
 */
@EnhancedBySuperJava
public final class CommitEvent extends FacelessBeamableValue implements Comparable<CommitEvent> {

	public static final BeamInfo<CommitEvent> BEAM_INFO = BeamInfo.of(CommitEvent.class, 779,3034);

	@NoSuperJava
	@NotNull
	public final Uuid objectbaseId;

	@NoSuperJava
	public final int maxLnID;

	/**
	 * Use this id only as freestyle id.
	 * Following a revisionID before or after you grabbed the write lock makes no sense.
	 */
	public final long revisionId;

	/**
	 * {@code eof} == {@code true} closes the messaging between the leader and the follower instances
	 * All Objectbase.dirty effects NEED to be cleared previous to the ChangeQueue.close() call.
	 * It will cause the applyCommit() method inside the follower instance to not be called in a timely manner.
	 */
	@NoSuperJava
	public final boolean eof;

	@NoSuperJava
	@NotNull
	public final String txnName;

	@NoSuperJava
	public final long time;

	@NoSuperJava
	public final IList<ChangeElement> changeElements;

	@NoSuperJava
	@Nullable
	public final DatabaseLoadContext.RenamingInstruction renamingInstruction;

	@NoSuperJava
	public final long transactionId;

	/**
	 * A regular commit: eof false, time taken now, no renaming instruction.
	 */
	@SafeConstructor
	CommitEvent(long transactionId, @NotNull Uuid objectbaseId, long revisionId, IList<ChangeElement> changeElements, int maxLnID,
				@NotNull String transactionName) {
		this(objectbaseId, maxLnID, revisionId, false, transactionName, System.currentTimeMillis(), changeElements, null, transactionId);
	}

	@SafeConstructor
	public CommitEvent(@NotNull Uuid objectbaseId, boolean eof) {
		// The end-of-stream marker. revisionId -1 with no changes and transactionId 0, so it sorts
		// before any event whose revisionId is 0 or more.
		this(objectbaseId, 0, -1L, eof, "", System.currentTimeMillis(), IList.of(), null, 0L);
	}

	@SafeConstructor
	public CommitEvent(@NotNull Uuid objectbaseId, long revisionId, int maxLnID,
					   @Nullable DatabaseLoadContext.RenamingInstruction renamingInstruction) {
		// Carries only a renaming instruction: no change elements, an empty txn name and
		// transactionId 0.
		this(objectbaseId, maxLnID, revisionId, false, "", System.currentTimeMillis(), IList.of(), renamingInstruction, 0L);
	}

	@EnhancedBySuperJava
	public CommitEvent(@NotNull Uuid objectbaseId, int maxLnID, long revisionId, boolean eof, @NotNull String txnName, long time,
			IList<ChangeElement> changeElements, @Nullable DatabaseLoadContext.RenamingInstruction renamingInstruction, long transactionId) {
		this.objectbaseId = objectbaseId;
		this.maxLnID = maxLnID;
		this.revisionId = revisionId;
		this.eof = eof;
		this.txnName = txnName;
		this.time = time;
		this.changeElements = changeElements;
		this.renamingInstruction = renamingInstruction;
		this.transactionId = transactionId;

		// Must stay after every assignment so validation sees the complete event.
		BEAM_INFO.validate(this);
	}

	@Override
	public int compareTo(@NotNull CommitEvent o) {
		// Orders by revisionId only. Two events with the same revisionId compare as equal whatever
		// their other fields hold.
		return Long.compare(revisionId, o.revisionId);
	}

	@GeneratedBySuperJava
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}

	/**
	 * Fields are read in the order $write writes them, from the one reader positioned at
	 * "objectbaseId".
	 */
	@GeneratedBySuperJava
	protected CommitEvent(BeamableObjectReader reader) throws IOException {
		super(reader);
		ValueReader valueReader = reader.position("objectbaseId");
		objectbaseId = valueReader.readBeamableParticle(Uuid.BEAM_INFO);
		maxLnID = valueReader.readInt();
		revisionId = valueReader.readLong();
		eof = valueReader.readBoolean();
		txnName = valueReader.readString();
		time = valueReader.readLong();
		changeElements = valueReader.readBeamable(IList.class, r -> r.readBeamable(ChangeElement.class));
		renamingInstruction = valueReader.readNullable(r -> r.readBeamable(DatabaseLoadContext.RenamingInstruction.class));
		transactionId = valueReader.readLong();
		reader.validate(this, BEAM_INFO);
	}

	@GeneratedBySuperJava
	protected static void $write(CommitEvent event, ValueWriter writer) throws IOException {
		writer.writeBeamableParticle(event.objectbaseId)
				.writeInt(event.maxLnID)
				.writeLong(event.revisionId)
				.writeBoolean(event.eof)
				.writeString(event.txnName)
				.writeLong(event.time)
				.writeBeamable(event.changeElements, (w, value) -> w.writeBeamable((Beamable) value))
				.writeBeamable(event.renamingInstruction)
				.writeLong(event.transactionId);
	}

	@Override
	@GeneratedBySuperJava
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CommitEvent other = (CommitEvent) o;
		return maxLnID == other.maxLnID && revisionId == other.revisionId && eof == other.eof && time == other.time
				&& transactionId == other.transactionId && Objects.equals(objectbaseId, other.objectbaseId)
				&& Objects.equals(txnName, other.txnName) && Objects.equals(changeElements, other.changeElements)
				&& Objects.equals(renamingInstruction, other.renamingInstruction);
	}

	@Override
	@GeneratedBySuperJava
	public int hashCode() {
		return Objects.hash(objectbaseId, maxLnID, revisionId, eof, txnName, time, changeElements, renamingInstruction, transactionId);
	}
}
