/** A short program that keeps a notebook in a directory-based objectbase. */
module com.calnolio.objectbase.example {
    requires com.calnolio.objectbase;
    requires com.calnolio.base;
    requires com.calnolio.file;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.objectbase.example._ScottysAgent;
}
