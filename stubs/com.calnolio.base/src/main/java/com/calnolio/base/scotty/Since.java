package com.calnolio.base.scotty;

import java.lang.annotation.*; @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) public @interface Since { int value(); }
