/** Tests of the objectbase, with the persistent model classes they use. */
module com.calnolio.objectbase.test {
    requires com.calnolio.objectbase;
    requires com.calnolio.base;
    requires com.calnolio.file;
    exports com.calnolio.objectbase.test.model;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.objectbase.test.model._ScottysAgent;
}
