/*
 * Hook ChartView calls after drawing series lines, within the plot clip.
 */
package org.syvolia.heiphossil.chart;

public interface ExternalDrawer {
	public void postDrawChart(ChartView view);
}
