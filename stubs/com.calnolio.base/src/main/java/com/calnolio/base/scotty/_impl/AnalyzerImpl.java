/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.scotty.tool.TunnelAnalyzer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import static com.calnolio.base.scotty._impl.Wire.*;

/** Reports a tunnel's values to a visitor using only the descriptors in the stream. */
public final class AnalyzerImpl implements TunnelAnalyzer {
    private final In in;
    private final Map<Integer, Desc> descriptors = new HashMap<>();

    public AnalyzerImpl(RParticleTunnel tunnel) {
        this.in = new In(tunnel, null);
    }

    @Override
    public void analyze(Visitor visitor) {
        try {
            for (int tag = in.next(); tag >= 0; tag = in.next()) {
                if (tag == GRAPH_START) {
                    descriptors.clear();
                    visitor.startObjectGraph();
                } else if (tag == GRAPH_END) {
                    visitor.endObjectGraph();
                } else {
                    visit(tag, visitor);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("can't analyze " + in.debugInfo(), e);
        }
    }

    private void visit(int tag, Visitor visitor) throws IOException {
        Object plain = Wire.plain(in, tag);
        if (plain != NOT_PLAIN) {
            if (plain instanceof Integer || plain instanceof Short) {
                plain = ((Number) plain).longValue();
            } else if (plain instanceof Float f) {
                plain = f.doubleValue();
            }
            visitor.value(plain);
            return;
        }
        switch (tag) {
            case REFERENCE -> visitor.reference((int) in.zigzag());
            case SEQUENCE -> {
                int size = in.size();
                visitor.startSequence(size);
                for (int i = 0; i < size; i++) {
                    visit(in.u8(), visitor);
                }
                visitor.endSequence();
            }
            case MAP -> {
                int size = in.size();
                visitor.startMap(size);
                for (long i = 0; i < 2L * size; i++) {
                    visit(in.u8(), visitor);
                }
                visitor.endMap();
            }
            case OBJECT, OBJECT_DEF -> {
                Desc desc = Wire.descriptor(in, descriptors, tag);
                visitor.startObject(desc.id(), desc.className(), (int) in.zigzag());
                for (StoredLevel level : desc.levels()) {
                    for (String name : level.names()) {
                        visitor.field(name);
                        visit(in.u8(), visitor);
                    }
                }
                visitor.endObject();
            }
            default -> throw new IOException("corrupt data: tag " + tag);
        }
    }
}
