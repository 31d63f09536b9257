/* Stand-in for the maker's com.calnolio.file module (see README). */
module com.calnolio.file {
    requires transitive com.calnolio.base;
    exports com.calnolio.file;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.file._ScottysAgent;
}
