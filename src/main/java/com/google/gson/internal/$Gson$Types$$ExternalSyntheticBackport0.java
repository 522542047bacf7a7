/*
 * Provides one static helper that compares two object references for equality and accepts nulls.
 */
package com.google.gson.internal;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(apiLevel = -2, kind = 30, versionHash = "a094cd79adefa6fbf3669589d7b19cca3f0130aceb9197528bed23802e4572c4")
public final class $Gson$Types$$ExternalSyntheticBackport0
{
    // Null-safe equality, like java.util.Objects.equals
    public static boolean m(final Object a, final Object b) {
        // Two nulls match by identity, while a null a with a non-null b returns false without
        // calling equals.
        return a == b || (a != null && a.equals(b));
    }
}
