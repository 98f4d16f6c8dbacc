/*
 * Tests how SQLiteUserProfileManager stores workout programs for a user id together with their
 * ordered triggers, and how it seeds the default programs. Each test opens a manager on the
 * Robolectric application and closes it at the end. Program names are registered in
 * ResourceManager before each test.
 */
package com.welvavex.mobile.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.tracking.ProgramWorkout;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteUserProfileManagerTest {

	/** ProgramWorkout reads its program names once, when it is loaded. */
	@Before
	public void addProgramNames() {
		ResourceManager.addResource("mileSplits", "Mile splits");
		ResourceManager.addResource("kmSplits", "Km splits");
		ResourceManager.addResource("eightMinOneMin", "8 min / 1 min");
		ResourceManager.addResource("fiveMinOneMin", "5 min / 1 min");
	}

	@Test
	public void programWithTriggersIsStoredUpdatedAndReadBackInOrder() {
		SQLiteUserProfileManager manager = new SQLiteUserProfileManager(RuntimeEnvironment.getApplication());
		Vector triggers = new Vector();
		triggers.addElement(new ProgramTrigger(ProgramTrigger.TYPE_TIME, 480));
		triggers.addElement(new ProgramTrigger(ProgramTrigger.TYPE_DISTANCE, 1609));
		ProgramWorkout program = new ProgramWorkout("Intervals", triggers);
		// Programs are saved for user 7. The first save gives the program and its triggers ids,
		// which the read-back below compares.
		manager.saveProgramInfo(program, 7);

		// Saved again with a changed trigger and a new one: the first two are updated, the third
		// inserted.
		program.setName("Long intervals");
		((ProgramTrigger) triggers.elementAt(0)).setTriggerValue(600);
		triggers.addElement(new ProgramTrigger(ProgramTrigger.TYPE_TIME, 60));
		manager.saveProgramInfo(program, 7);

		ProgramWorkout read = manager.getProgram(program.getId());
		assertEquals("Long intervals", read.getName());
		Vector readTriggers = read.getTriggers();
		assertEquals(3, readTriggers.size());
		int[][] expected = { { ProgramTrigger.TYPE_TIME, 600 }, { ProgramTrigger.TYPE_DISTANCE, 1609 }, { ProgramTrigger.TYPE_TIME, 60 } };
		for (int i = 0; i < expected.length; i++) {
			ProgramTrigger trigger = (ProgramTrigger) readTriggers.elementAt(i);
			assertEquals(expected[i][0], trigger.getTriggerType());
			assertEquals(expected[i][1], trigger.getTriggerValue());
			// Each trigger read back keeps the id that saving gave the original object, so the
			// first two triggers were updated in place, not inserted again.
			assertEquals(((ProgramTrigger) triggers.elementAt(i)).getId(), trigger.getId());
		}

		// User 7 still has one program, so the second save updated the program rather than
		// duplicating it.
		Cursor list = manager.getProgramList(7);
		assertEquals(1, list.getCount());
		list.close();
		manager.deleteProgramInfo(program.getId());
		// After deletion, getProgram returns null for the id.
		assertNull(manager.getProgram(program.getId()));
		manager.close();
	}

	@Test
	public void newUserGetsTheFourDefaultProgramsOnce() {
		SQLiteUserProfileManager manager = new SQLiteUserProfileManager(RuntimeEnvironment.getApplication());
		// The second call for user 3 must add nothing, so the list holds 4 programs rather than 8.
		manager.ensureDefaultPrograms(3);
		manager.ensureDefaultPrograms(3);

		Cursor list = manager.getProgramList(3);
		assertEquals(4, list.getCount());
		list.moveToFirst();
		// Column 0 of the first row is used as the program id. That first program is expected to
		// have a single trigger with value 1609.
		ProgramWorkout mile = manager.getProgram(list.getLong(0));
		list.close();
		assertEquals(1, mile.getTriggers().size());
		assertEquals(1609, ((ProgramTrigger) mile.getTriggers().elementAt(0)).getTriggerValue());
		manager.close();
	}
}
