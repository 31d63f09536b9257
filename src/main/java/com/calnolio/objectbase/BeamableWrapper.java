/*
 * Keeps a Beamable as its binary encoding instead of the live object. The private constructor
 * encodes the value once, and get() decodes the stored bytes again on every call. Both directions
 * run inside the objectbase of the current transaction, which Objectbase.current() returns and
 * which is cast to AbstractObjectbase. Only the byte list is serialized, compared and hashed, so
 * two wrappers are equal exactly when their encodings are byte-identical.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.ram.RRamTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.ram.WRamTunnel;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase._internal.AbstractObjectbase;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class BeamableWrapper<T extends Beamable>
    extends FacelessBeamableValue {
  @NotNull
  private final IByteList encodedValue;

  @EnhancedBySuperJava
  private BeamableWrapper(@NotNull final T beamable) {
    try {
      final WRamTunnel tunnel = RamTunnels.of();
      // the tunnel is closed after writing and only then started for reading the written bytes
      try (tunnel) {
        // The transporter's block is nested inside the tunnel's block. The transporter is
        // therefore closed before the tunnel, and the tunnel is closed before it is started for
        // reading.
        try (final Transporter transporter = Scotty.newTransporter(TransporterSettings.ofNewestVersion(TransporterSettings.Encoding.BINARY), tunnel)) {
          ((AbstractObjectbase) Objectbase.current()).applyLimitAndEvaluate(transporter, () -> {
            transporter.startObjectGraph();
            transporter.beamValue(particleWriter -> particleWriter.writeAny(beamable));
            transporter.endObjectGraph();
          });
        }
      }
      try (final RRamTunnel rTunnel = tunnel.start()) {
        encodedValue = IByteList.of(rTunnel.readRemaining());
      }
    } catch (final IOException | RuntimeException e) {
      throw new IllegalStateException("Failed to convert Beamable", e);
    }
    BEAM_INFO.validate(this);
  }

  @NotNull
  public static <TT extends Beamable> BeamableWrapper<TT> of(@NotNull final TT beamable) {
    return new BeamableWrapper<>(beamable);
  }

  @NotNull
  public T get() {
    try (final RRamTunnel tunnel = RamTunnels.wrap(encodedValue.toArray()).start()) {
      try (final SafeMaterializer materializer = Scotty.newMaterializer(tunnel)) {
        return ((AbstractObjectbase) Objectbase.current()).applyLimitEvaluateAndReturnValue(materializer, () -> {
          materializer.startObjectGraph();
          // The cast to T is unchecked and erased, so a value of another type is not caught here
          // but only at the caller's first typed use.
          @SuppressWarnings("unchecked") final T val = (T) materializer.materializeValue(ValueReader::readAny);
          materializer.endObjectGraph();
          return val;
        });
      }
    } catch (final IOException | RuntimeException e) {
      throw new IllegalStateException("Failed to convert Beamable", e);
    }
  }

  public static final BeamInfo<BeamableWrapper> BEAM_INFO =
      BeamInfo.of(BeamableWrapper.class, 779, 4147);

  @Override
  @GeneratedBySuperJava
  public BeamId beamId() {
    return BEAM_INFO.beamId();
  }

  /**
   * Restores the serialized form, which holds only encodedValue. The generic metadata array is not
   * used.
   */
  @GeneratedBySuperJava
  protected BeamableWrapper(final BeamableObjectReader _reader, @SuppressWarnings("unused") final GenericReader[] _meta) throws IOException {
    super(_reader);
    final ValueReader _particleReader = _reader.position("encodedValue");
    this.encodedValue = _particleReader.<IByteList>readBeamable(IByteList.class);
    _reader.validate(this, BEAM_INFO);
  }

  @GeneratedBySuperJava
  protected static void $write(final BeamableWrapper _self, final ValueWriter _particleWriter, @SuppressWarnings("unused") final GenericWriter[] _meta) throws IOException {
    _particleWriter.writeBeamable(_self.encodedValue);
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
    final BeamableWrapper that = (BeamableWrapper) o;
    return Objects.equals(this.encodedValue, that.encodedValue);
  }

  @Override
  @GeneratedBySuperJava
  public int hashCode() {
    return Objects.hash(this.encodedValue);
  }
}
