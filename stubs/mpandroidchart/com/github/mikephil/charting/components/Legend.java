// Stand-in for MPAndroidChart's Legend (not served by any registry reachable here): enabled flag and text colour.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {}
