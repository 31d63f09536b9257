/*
 * Replicates a source base into a target through a DatabaseWriteChannel and a DatabaseReadChannel.
 * The bytes pass either through Pipe, a blocking hand-off between the writing and reading threads,
 * or through RAM prepared by Recording. Recording splits a channel's output into its snapshot part
 * and its later event part, so concat can join a snapshot with events taken at another point or
 * from another base. Listener latches in the channel options signal snapshot end, commit events,
 * end of stream and read errors, and the tests wait on them for up to 60 seconds.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.ram.WRamTunnel;
import com.calnolio.file.FilePath;
import com.calnolio.objectbase.DatabaseReadChannel;
import com.calnolio.objectbase.DatabaseWriteChannel;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.Fixtures.describe;
import static com.calnolio.objectbase.test.Fixtures.dirOf;
import static com.calnolio.objectbase.test.Fixtures.names;
import static com.calnolio.objectbase.test.Fixtures.open;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 17: replicate a source objectbase into a target through a database channel. */
class ReplicationTest {

    @TempDir
    Path temp;

    @Test
    void aReplicaFollowsTheSourceUntilTheChannelCloses() throws Exception {
        try (Objectbase source = Objectbases.createTransient()) {
            source.executeWrite("init", () -> source.addRoot(1, new Shelf("a")));
            final Pipe pipe = new Pipe();
            final CountDownLatch snapshot = new CountDownLatch(1);
            final CountDownLatch eof = new CountDownLatch(1);
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            // The source writes into pipe.writer while the target reads pipe.reader on its own
            // thread, so the replica follows live commits.
            final DatabaseWriteChannel out = source.writeDatabaseChannel(pipe.writer, WriteChannelOptions.of());
            final DatabaseReadChannel in = Objectbases.createTransientAndReadDatabaseChannel(pipe.reader,
                ObjectbaseOptions.of(ReadChannelOptions.of()
                    .snapshotTransferFinishedListener(p -> snapshot.countDown())
                    .commitEventListener(p -> events.add(p.lastReadTransactionName()))
                    .eofReachedListener(p -> eof.countDown())));
            try (Objectbase target = in.objectbase()) {
                // describe is only reliable once the snapshot has been applied, so the snapshot
                // latch comes first.
                assertTrue(snapshot.await(60, SECONDS));
                assertEquals("a 0 []", describe(target));
                source.executeWrite("first", () -> source.<Shelf>getRoot(1).label("b"));
                source.executeWrite("second", () -> source.<Shelf>getRoot(1).books().inject(new Book("x")));
                assertEquals("first", events.poll(60, SECONDS));
                // Commit events arrive in source commit order and carry the source transaction
                // names.
                assertEquals("second", events.poll(60, SECONDS));
                assertEquals(out, source.getOpenDatabaseChannels().get(0));
                assertEquals(in, target.getOpenDatabaseChannels().get(0));
                final ObjectbaseException refused = assertThrows(ObjectbaseException.class,
                    () -> target.executeWrite("refused", () -> target.<Shelf>getRoot(1).count(1)));
                // While its read channel is open the target refuses its own writes.
                assertTrue(refused.getMessage().startsWith("No write transactions are allowed on a slave Objectbase"));
                out.close();
                // Closing the write end puts END into the pipe, so the reader returns -1 and the
                // end-of-stream listener fires.
                assertTrue(eof.await(60, SECONDS));
                // Closing the channel removes it from the source's open channels.
                assertTrue(source.getOpenDatabaseChannels().isEmpty());
                in.close();
                assertTrue(target.getOpenDatabaseChannels().isEmpty());
                assertEquals("b 0 [x]", describe(target));
                target.executeWrite("own", () -> target.<Shelf>getRoot(1).count(3));
                assertEquals("b 3 [x]", describe(target));
                // After its channel is closed, the target keeps the replicated state and accepts
                // its own write, count 3; the source still has count 0.
                assertEquals("b 0 [x]", describe(source));
            }
        }
    }

    @Test
    void fileBasedReplicasKeepTheReplicatedDataAcrossAReopen() throws Exception {
        for (int variant = 0; variant < 2; variant++) {
            final Path dir = Files.createDirectory(temp.resolve("r" + variant));
            try (Objectbase source = Objectbases.createTransient()) {
                source.executeWrite("init", () -> source.addRoot(1, new Shelf("a")));
                final Pipe pipe = new Pipe();
                final CountDownLatch eof = new CountDownLatch(1);
                final ObjectbaseOptions options = ObjectbaseOptions.of(ReadChannelOptions.of().eofReachedListener(p -> eof.countDown()));
                final DatabaseWriteChannel out = source.writeDatabaseChannel(pipe.writer, WriteChannelOptions.of());
                // Variant 0 creates the replica as a single file path, and variant 1 initializes
                // it in the directory.
                final DatabaseReadChannel in = variant == 0
                    ? Objectbases.createFileBasedAndReadDatabaseChannel(dirOf(dir).filePathOf(FileBasedObjectbase.getFileName(0)), null, pipe.reader, options)
                    : Objectbases.initFileBasedAndReadDatabaseChannel(dirOf(dir), pipe.reader, options);
                try (Objectbase target = in.objectbase()) {
                    source.executeWrite("first", () -> source.<Shelf>getRoot(1).books().inject(new Book("x")));
                    out.close();
                    assertTrue(eof.await(60, SECONDS));
                    // This write on the replica, made after end of stream, must also be stored:
                    // the reopen expects label a, count 3 and book x.
                    target.executeWrite("own", () -> target.<Shelf>getRoot(1).count(3));
                }
            }
            try (Objectbase reopened = open(dir, ObjectbaseOptions.of())) {
                assertEquals("a 3 [x]", describe(reopened), "variant " + variant);
            }
        }
    }

    @Test
    void aChannelIdInUseIsRefusedUntilItsChannelCloses() throws Exception {
        try (Objectbase source = Objectbases.createTransient()) {
            final DatabaseWriteChannel first = source.writeDatabaseChannel(RamTunnels.of(), WriteChannelOptions.of("c"));
            final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> source.writeDatabaseChannel(RamTunnels.of(), WriteChannelOptions.of("c")));
            assertTrue(e.getMessage().startsWith("Channel ID c is already in use"));
            first.close();
            // Once first is closed the id c can be used again; the new channel is closed straight
            // away.
            source.writeDatabaseChannel(RamTunnels.of(), WriteChannelOptions.of("c")).close();
        }
    }

    @Test
    void anUnreadableStreamReachesTheReadErrorListenerAndRemovesTheReplicaFiles() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        // Three bytes that cannot be read as a stream: the transient target reports them through
        // the error listener and sets isReadError.
        final DatabaseReadChannel in = Objectbases.createTransientAndReadDatabaseChannel(RamTunnels.wrap(new byte[]{1, 2, 3}),
            ObjectbaseOptions.of(ReadChannelOptions.of().databaseReadErrorListener((p, e) -> failed.countDown())));
        try (Objectbase target = in.objectbase()) {
            assertTrue(failed.await(60, SECONDS));
            assertTrue(in.isReadError());
        }
        final FilePath file = dirOf(temp).filePathOf(FileBasedObjectbase.getFileName(0));
        final ObjectbaseException single = assertThrows(ObjectbaseException.class, () -> Objectbases
            .createFileBasedAndReadDatabaseChannel(file, null, RamTunnels.wrap(new byte[]{1, 2, 3}), ObjectbaseOptions.of()));
        assertTrue(single.getMessage().startsWith("Failed to read Objectbase from channel"));
        // A failed single-file replica throws at creation and leaves nothing in temp.
        assertEquals(List.of(), names(temp));
        final ObjectbaseException directory = assertThrows(ObjectbaseException.class, () -> Objectbases
            .initFileBasedAndReadDatabaseChannel(dirOf(temp), RamTunnels.wrap(new byte[]{1, 2, 3}), ObjectbaseOptions.of()));
        assertTrue(directory.getMessage().startsWith("Failed to read Objectbase from channel"));
        // The directory variant fails the same way and also leaves temp empty.
        assertEquals(List.of(), names(temp));
        open(temp, ObjectbaseOptions.of()).close(); // the directory lock was released
    }

    @Test
    void eventsThatDoNotFollowTheSnapshotStopTheReplica() throws Exception {
        try (Objectbase a = Objectbases.createTransient(); Objectbase b = Objectbases.createTransient()) {
            a.executeWrite("init", () -> a.addRoot(1, new Shelf("a")));
            b.executeWrite("init", () -> b.addRoot(1, new Shelf("b")));
            // first records a's snapshot at count 0; the missing write comes after it, so second's
            // stream starts after missing and holds only late.
            final Recording first = new Recording(a);
            a.executeWrite("missing", () -> a.<Shelf>getRoot(1).count(1));
            final Recording second = new Recording(a);
            final Recording other = new Recording(b);
            a.executeWrite("late", () -> a.<Shelf>getRoot(1).count(2));
            b.executeWrite("foreign", () -> b.<Shelf>getRoot(1).count(2));
            // The stream is this count-0 snapshot followed by events that do not follow it:
            // second's lack missing, and other's come from base b.
            final byte[] snapshot = first.snapshot();
            for (byte[] events : new byte[][]{second.events(), other.events()}) {
                final CountDownLatch failed = new CountDownLatch(1);
                final CountDownLatch eof = new CountDownLatch(1);
                final DatabaseReadChannel in = Objectbases.createTransientAndReadDatabaseChannel(RamTunnels.wrap(concat(snapshot, events)),
                    ObjectbaseOptions.of(ReadChannelOptions.of()
                        .databaseReadErrorListener((p, e) -> failed.countDown())
                        .eofReachedListener(p -> eof.countDown())));
                try (Objectbase target = in.objectbase()) {
                    assertTrue(eof.await(60, SECONDS));
                    // Both streams reach end of stream with the error listener fired, and the
                    // target stays at the snapshot state a 0 [].
                    assertEquals(0, failed.getCount());
                    assertEquals("a 0 []", describe(target));
                }
            }
        }
    }

    @Test
    void anEventTheSnapshotAlreadyHoldsIsSkipped() throws Exception {
        try (Objectbase source = Objectbases.createTransient()) {
            source.executeWrite("init", () -> source.addRoot(1, new Shelf("a")));
            // earlier is taken at count 0, so its events hold both held and next.
            final Recording earlier = new Recording(source);
            source.executeWrite("held", () -> source.<Shelf>getRoot(1).count(1));
            final Recording snapshot = new Recording(source);
            source.executeWrite("next", () -> source.<Shelf>getRoot(1).label("b"));
            final CountDownLatch eof = new CountDownLatch(1);
            final DatabaseReadChannel in = Objectbases.createTransientAndReadDatabaseChannel(
                RamTunnels.wrap(concat(snapshot.snapshot(), earlier.events())),
                ObjectbaseOptions.of(ReadChannelOptions.of().eofReachedListener(p -> eof.countDown())));
            try (Objectbase target = in.objectbase()) {
                assertTrue(eof.await(60, SECONDS));
                assertFalse(in.isReadError());
                // held is already in the count-1 snapshot and is skipped, while next applies,
                // giving label b and count 1.
                assertEquals("b 1 []", describe(target));
            }
        }
    }

    @Test
    void closingDuringTheSnapshotTransferIsNoReadError() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        final Pipe pipe = new Pipe();
        final DatabaseReadChannel in = Objectbases.createTransientAndReadDatabaseChannel(pipe.reader,
            ObjectbaseOptions.of(ReadChannelOptions.of().databaseReadErrorListener((p, e) -> failed.countDown())));
        try (Objectbase target = in.objectbase()) {
            // Nothing is ever written, so the target's first read is blocked in chunks.take()
            // while the snapshot is due; closing now must not fire the error listener, which
            // leaves its latch at 1.
            assertTrue(pipe.reading.await(60, SECONDS));
            in.close();
            assertFalse(in.isReadError());
            assertEquals(1, failed.getCount());
        }
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        // Copies head and grows the copy, then puts tail after it; e.g. 5 head bytes and 3 tail
        // bytes give 8, with tail at positions 5..7.
        final byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /** A write channel into RAM that knows where its snapshot ends. */
    private static final class Recording {
        private final WRamTunnel ram = RamTunnels.of();
        private final DatabaseWriteChannel channel;
        /**
         * The byte count at the moment the snapshot listener fired; it is the split point between
         * the snapshot and the later events.
         */
        private final int snapshotBytes;

        Recording(Objectbase source) throws Exception {
            final CountDownLatch written = new CountDownLatch(1);
            channel = source.writeDatabaseChannel(ram, WriteChannelOptions.of().snapshotTransferFinishedListener(p -> written.countDown()));
            assertTrue(written.await(60, SECONDS));
            // The source is idle while the constructor waits, so the count read here covers only
            // the snapshot.
            snapshotBytes = (int) channel.getWrittenBytes();
        }

        byte[] snapshot() throws IOException {
            // Both snapshot() and events() read everything through all(), which closes the channel
            // first, so no later commit of the source is recorded after the call.
            return Arrays.copyOf(all(), snapshotBytes);
        }

        byte[] events() throws IOException {
            final byte[] all = all();
            return Arrays.copyOfRange(all, snapshotBytes, all.length);
        }

        private byte[] all() throws IOException {
            channel.close();
            // start() reads the RAM from its beginning, so the result is the channel's whole
            // output.
            return ram.start().readRemaining();
        }
    }

    /** A byte pipe between two threads: what the writer end gets, the reader end reads; close ends it; an interrupt closes it. */
    static final class Pipe {
        /**
         * The end marker is compared by identity; an ordinary empty write makes a different empty
         * array, which the reader skips instead of treating it as the end.
         */
        private static final byte[] END = new byte[0];
        private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        final CountDownLatch reading = new CountDownLatch(1);
        final WParticleTunnel writer;
        final RParticleTunnel reader;

        Pipe() throws IOException {
            writer = ParticleTunnels.write(new WByteTunnel() {
                private boolean closed;

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    // Copies the slice, because the caller may reuse its buffer once write
                    // returns.
                    chunks.add(Arrays.copyOfRange(bytes, offset, offset + length));
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                    // The flag makes END go into the queue only once, however often close is
                    // called.
                    if (!closed) {
                        closed = true;
                        chunks.add(END);
                    }
                }

                @Override
                public String debugInfo() {
                    return "pipe";
                }
            });
            reader = ParticleTunnels.read(new RByteTunnel() {
                // Starts as an empty chunk at position 0, so the first read takes a chunk from the
                // queue.
                private byte[] chunk = new byte[0];
                private int position;

                @Override
                public int read(byte[] bytes, int offset, int length) throws IOException {
                    // The first read call releases the latch, which shows that the reader has
                    // started.
                    reading.countDown();
                    try {
                        // Loops past empty chunks, which would otherwise make read return 0, and
                        // stops at END.
                        while (chunk != END && position == chunk.length) {
                            chunk = chunks.take();
                            position = 0;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the wait is reported as a closed channel.
                        throw new ClosedByInterruptException();
                    }
                    if (chunk == END) {
                        // chunk stays at END, so every later read also returns -1.
                        return -1;
                    }
                    // Returns at most what is left in this chunk: with a 10-byte chunk at position
                    // 6 and length 8 it copies 4 bytes and sets position to 10, so the next read
                    // takes a new chunk.
                    final int n = Math.min(length, chunk.length - position);
                    System.arraycopy(chunk, position, bytes, offset, n);
                    position += n;
                    return n;
                }

                @Override
                public void close() {
                }

                @Override
                public String debugInfo() {
                    return "pipe";
                }
            });
        }
    }
}
