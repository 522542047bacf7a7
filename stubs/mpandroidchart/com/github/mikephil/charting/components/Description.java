// Stand-in for MPAndroidChart's Description (not served by any registry reachable here): only its enabled flag.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {}
