/*
 * Holds one set of objectbase statistics in final fields and moves them through the scotty beam
 * format. Instances come from the public constructor or from the reader constructor, and both end
 * by checking the object against BEAM_INFO. $write emits the fields in exactly the order the
 * reader constructor consumes them, so adding, removing or moving a field means changing both
 * together. The two @Since(1) fields also need a default in BEAM_INFO.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.Since;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.LocalDateTimeInMillis;
import com.calnolio.file.DirectoryPath;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class BeamableObjectbaseStatistics extends FacelessBeamableValue {

  public final int revisionStack;
  public final int concurrentReads;
  public final long transactionTime;
  public final IList<TransactionDetails> runningTransactions;
  public final IList<TransactionDetails> pendingTransactions;
  public final LocalDateTimeInMillis startTime;
  public final LocalDateTimeInMillis lastUpdateTime;
  public final LocalDateTimeInMillis lastTransactionTime;
  /**
   * This is the only field declared nullable. The reader constructor restores it through
   * readNullable, while the other object fields are read directly.
   */
  @Nullable public final DirectoryPath directoryPath;
  @Since(1) public final IList<String> beamStack;
  @Since(1) public final int stackDepthLimit;

  /**
   * Assigns each argument straight to its field. Validation comes last, so it is handed an
   * instance whose fields are all set.
   */
  @EnhancedBySuperJava
  public BeamableObjectbaseStatistics(final int _revisionStack,
                                      final int _concurrentReads,
                                      final long _transactionTime,
                                      @NotNull final IList<TransactionDetails> _runningTransactions,
                                      @NotNull final IList<TransactionDetails> _pendingTransactions,
                                      @NotNull final LocalDateTimeInMillis _startTime,
                                      @NotNull final LocalDateTimeInMillis _lastUpdateTime,
                                      @NotNull final LocalDateTimeInMillis _lastTransactionTime,
                                      @Nullable final DirectoryPath _directoryPath,
                                      @NotNull final IList<String> _beamStack,
                                      final int _stackDepthLimit) {
    revisionStack = _revisionStack;
    concurrentReads = _concurrentReads;
    transactionTime = _transactionTime;
    runningTransactions = _runningTransactions;
    pendingTransactions = _pendingTransactions;
    startTime = _startTime;
    lastUpdateTime = _lastUpdateTime;
    lastTransactionTime = _lastTransactionTime;
    directoryPath = _directoryPath;
    beamStack = _beamStack;
    stackDepthLimit = _stackDepthLimit;
    BEAM_INFO.validate(this);
  }

  /**
   * super.toString() is appended after the closing brace, so the text carries both this class's
   * values and whatever the superclass reports.
   */
  @Override
  public String toString() {
    return "BeamableObjectbaseStatistics{" +
               "revisionStack=" + revisionStack +
               ", concurrentReads=" + concurrentReads +
               ", transactionTime=" + transactionTime +
               ", runningTransactions=" + runningTransactions +
               ", pendingTransactions=" + pendingTransactions +
               ", startTime=" + startTime +
               ", lastUpdateTime=" + lastUpdateTime +
               ", lastTransactionTime=" + lastTransactionTime +
               ", directoryPath=" + directoryPath +
               ", beamStack=" + beamStack +
               "} " + super.toString();
  }

  public static final BeamInfo<BeamableObjectbaseStatistics> BEAM_INFO =
      BeamInfo.of(BeamableObjectbaseStatistics.class, 779, 4406)
          .added("beamStack", access -> IList.of())
          .added("stackDepthLimit", access -> Integer.MAX_VALUE)
          .build();

  @Override
  @GeneratedBySuperJava
  public BeamId beamId() {
    return BEAM_INFO.beamId();
  }

  /**
   * Rebuilds an instance from serialized data. super(_reader) must run first, as Java requires,
   * then the fields are read in sequence and the result is validated against BEAM_INFO.
   */
  @GeneratedBySuperJava
  protected BeamableObjectbaseStatistics(final BeamableObjectReader _reader) throws IOException {
    super(_reader);
    // Positions the reader at the first field, and every later read continues from there. The
    // reads must therefore mirror $write exactly: int, int, long, two lists, three timestamps, the
    // directory, the string list, then an int.
    final ValueReader _particleReader = _reader.position("revisionStack");
    this.revisionStack = _particleReader.readInt();
    this.concurrentReads = _particleReader.readInt();
    this.transactionTime = _particleReader.readLong();
    // Each list is read as an IList whose elements are read one by one as TransactionDetails by
    // the given element reader.
    this.runningTransactions = _particleReader.<IList>readBeamable(IList.class, _cardinalityReader -> _cardinalityReader.<TransactionDetails>readBeamable(TransactionDetails.class));
    this.pendingTransactions = _particleReader.<IList>readBeamable(IList.class, _cardinalityReader -> _cardinalityReader.<TransactionDetails>readBeamable(TransactionDetails.class));
    this.startTime = _particleReader.readBeamableParticle(LocalDateTimeInMillis.BEAM_INFO);
    this.lastUpdateTime = _particleReader.readBeamableParticle(LocalDateTimeInMillis.BEAM_INFO);
    this.lastTransactionTime = _particleReader.readBeamableParticle(LocalDateTimeInMillis.BEAM_INFO);
    this.directoryPath = _particleReader.readNullable(_cardinalityReader -> _cardinalityReader.readBeamableParticle(DirectoryPath.BEAM_INFO));
    // ValueReader::readString pairs with writeString on the writing side.
    this.beamStack = _particleReader.readBeamable(IList.class, ValueReader::readString);
    this.stackDepthLimit = _particleReader.readInt();
    _reader.validate(this, BEAM_INFO);
  }

  /**
   * Chains the writes in declaration order. The element writers cast each entry to Beamable or
   * String, so the transaction lists must hold beamables and beamStack must hold strings, or a
   * ClassCastException ends the write.
   */
  @GeneratedBySuperJava
  protected static void $write(final BeamableObjectbaseStatistics _self, final ValueWriter _particleWriter) throws IOException {
    _particleWriter.writeInt(_self.revisionStack)
        .writeInt(_self.concurrentReads)
        .writeLong(_self.transactionTime)
        .writeBeamable(_self.runningTransactions, (_cardinalityWriter, _element) -> _cardinalityWriter.writeBeamable((Beamable) _element))
        .writeBeamable(_self.pendingTransactions, (_cardinalityWriter, _element) -> _cardinalityWriter.writeBeamable((Beamable) _element))
        .writeBeamableParticle(_self.startTime)
        .writeBeamableParticle(_self.lastUpdateTime)
        .writeBeamableParticle(_self.lastTransactionTime)
        .writeBeamableParticle(_self.directoryPath)
        .writeBeamable(_self.beamStack, (_cardinalityWriter, _element) -> _cardinalityWriter.writeString((String) _element))
        .writeInt(_self.stackDepthLimit);
  }

  @Override
  @GeneratedBySuperJava
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class is final, so comparing getClass() accepts exactly the instances of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final BeamableObjectbaseStatistics that = (BeamableObjectbaseStatistics) o;
    // Primitives are compared with ==, and object fields with Objects.equals, which also treats
    // two null directory paths as equal.
    return this.revisionStack == that.revisionStack
        && this.concurrentReads == that.concurrentReads
        && this.transactionTime == that.transactionTime
        && Objects.equals(this.runningTransactions, that.runningTransactions)
        && Objects.equals(this.pendingTransactions, that.pendingTransactions)
        && Objects.equals(this.startTime, that.startTime)
        && Objects.equals(this.lastUpdateTime, that.lastUpdateTime)
        && Objects.equals(this.lastTransactionTime, that.lastTransactionTime)
        && Objects.equals(this.directoryPath, that.directoryPath)
        && Objects.equals(this.beamStack, that.beamStack)
        && this.stackDepthLimit == that.stackDepthLimit;
  }

  /**
   * Hashes the same eleven fields that equals compares, so equal instances give equal hash codes.
   */
  @Override
  @GeneratedBySuperJava
  public int hashCode() {
    return Objects.hash(this.revisionStack,
                        this.concurrentReads,
                        this.transactionTime,
                        this.runningTransactions,
                        this.pendingTransactions,
                        this.startTime,
                        this.lastUpdateTime,
                        this.lastTransactionTime,
                        this.directoryPath,
                        this.beamStack,
                        this.stackDepthLimit);
  }
}
