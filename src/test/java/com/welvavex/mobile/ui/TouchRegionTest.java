package com.welvavex.mobile.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchRegionTest {

	/**
	 * The left and top edges belong to the region, the right and bottom edges (x + width,
	 * y + height) to the next one, so abutting rows never both claim a point.
	 */
	@Test
	public void containsTakesLeftAndTopEdgesButNotRightAndBottom() {
		TouchRegion region = new TouchRegion(10, 20, 30, 40);
		assertTrue(region.contains(10, 20));
		assertTrue(region.contains(39, 59));
		assertFalse(region.contains(9, 20));
		assertFalse(region.contains(10, 19));
		assertFalse(region.contains(40, 20));
		assertFalse(region.contains(10, 60));

		TouchRegion below = new TouchRegion(10, 60, 30, 40);
		assertTrue(below.contains(10, 60));
	}

	/**
	 * A cleared region, as List and RadioButtonHorizontalWidget leave for rows that aren't shown,
	 * holds no point, not even its own corner.
	 */
	@Test
	public void clearedRegionContainsNothing() {
		TouchRegion region = new TouchRegion(0, 0, 5, 5);
		region.clearRegion();
		assertFalse(region.contains(0, 0));
	}
}
