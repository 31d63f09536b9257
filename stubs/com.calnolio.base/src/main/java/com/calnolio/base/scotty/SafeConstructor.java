package com.calnolio.base.scotty;

import java.lang.annotation.*; @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.CONSTRUCTOR) public @interface SafeConstructor {}
