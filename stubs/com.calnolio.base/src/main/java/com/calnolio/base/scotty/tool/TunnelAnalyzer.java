package com.calnolio.base.scotty.tool;

public interface TunnelAnalyzer { void analyze(Visitor visitor); interface Visitor {} }
