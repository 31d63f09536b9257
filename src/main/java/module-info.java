/**
 * Declares the modules the objectbase code depends on, the packages it exports to every module or
 * only to named ones, and the scotty agent implementations it registers.
 */
module com.calnolio.objectbase {
    requires jdk.unsupported;
    requires com.calnolio.base;
    requires annotations;
    requires org.apache.log4j;
    requires org.eclipse.collections.api;
    requires org.eclipse.collections.impl;
    requires com.calnolio.file;
    exports com.calnolio.objectbase;
    exports com.calnolio.objectbase.locking;
    exports com.calnolio.objectbase.txn;
    // The test-support and viewer packages are exported only to the modules listed.
    exports com.calnolio.objectbase._testsupport to com.calnolio.objectbase.test;
    exports com.calnolio.objectbase.underthehood.viewer to com.calnolio.actor, com.calnolio.actor_stage, com.calnolio.objectbaseviewer_app, com.calnolio.objectbase.test;
    // These six classes are offered through ServiceLoader as ScottysAgent providers to any module
    // that uses that service.
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.objectbase._internal._ScottysAgent,
            com.calnolio.objectbase.txn._internal._ScottysAgent,
            com.calnolio.objectbase._changes._ScottysAgent,
            com.calnolio.objectbase._testsupport._ScottysAgent,
            com.calnolio.objectbase._ScottysAgent,
            com.calnolio.objectbase.underthehood.viewer._impl._ScottysAgent;
}
