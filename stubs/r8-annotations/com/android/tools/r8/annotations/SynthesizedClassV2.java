// Stand-in for R8's SynthesizedClassV2 marker (R8 writes it into dex files only, no jar has it): the elements the Gson backport gives.
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
    int apiLevel();
    int kind();
    String versionHash();
}
