/* Stand-in for the maker's com.calnolio.base module (see README). */
module com.calnolio.base {
    requires transitive annotations;
    requires org.eclipse.collections.api;
    requires org.eclipse.collections.impl;
    exports com.calnolio.base.collection;
    exports com.calnolio.base.collection.iterate;
    exports com.calnolio.base.collection.list;
    exports com.calnolio.base.collection.listset;
    exports com.calnolio.base.collection.map;
    exports com.calnolio.base.collection.set;
    exports com.calnolio.base.collection.solo;
    exports com.calnolio.base.crypto;
    exports com.calnolio.base.io;
    exports com.calnolio.base.io.bytes;
    exports com.calnolio.base.io.encrypted;
    exports com.calnolio.base.io.entry;
    exports com.calnolio.base.io.named;
    exports com.calnolio.base.io.particle;
    exports com.calnolio.base.io.ram;
    exports com.calnolio.base.io.sequence;
    exports com.calnolio.base.io.sugar;
    exports com.calnolio.base.io.typed;
    exports com.calnolio.base.misc;
    exports com.calnolio.base.scotty;
    exports com.calnolio.base.scotty.tool;
    exports com.calnolio.base.scotty.underthehood;
    exports com.calnolio.base.scotty.underthehood.objectbase;
    exports com.calnolio.base.sugar;
    exports com.calnolio.base.superjava;
    exports com.calnolio.base.time;
    uses com.calnolio.base.scotty.underthehood.ScottysAgent;
    // One provides directive per service is allowed: add further agents to this list.
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.base.collection._impl._ScottysAgent,
            com.calnolio.base.misc._ScottysAgent,
            com.calnolio.base.time._ScottysAgent,
            com.calnolio.base.scotty._impl.BaseScottysAgent;
}
