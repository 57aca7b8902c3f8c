/*
 * Reuses MyWidgetProvider's drawing for the 3-9 day forecast image by returning false from
 * isTwoDay.
 */
package dmi.byvejr.vejret.widget;

/**
 * 3-9 day widget: MyWidgetProvider's drawing with DMI's 3-9 day image.
 */
public class MyWidgetProvider3_9 extends MyWidgetProvider {

	@Override
	protected boolean isTwoDay() {
		return false;
	}
}
