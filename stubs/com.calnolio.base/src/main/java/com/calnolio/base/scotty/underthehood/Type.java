package com.calnolio.base.scotty.underthehood;

public abstract class Type {}
