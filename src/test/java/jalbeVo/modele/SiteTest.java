package jalbeVo.modele;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import stubs.SensorStub;

/** The live presence job: Site polling two sensor stand-ins on 127.0.0.1 and 127.0.0.2. */
public class SiteTest {

	private static final long MINUTE = 60 * 1000;

	private SensorStub sensor1, sensor2;
	private long now;

	@After
	public void tearDown() {
		if (sensor1 != null)
			sensor1.stop();
		if (sensor2 != null)
			sensor2.stop();
	}

	/** Both stand-ins, the second with its own password, and a site open from now+fromMinutes to now+toMinutes. */
	private Site start(String password2, int fromMinutes, int toMinutes) throws Exception {
		// Crossings of the current minute must stay in it until the second poll.
		if (Calendar.getInstance().get(Calendar.SECOND) > 45)
			Thread.sleep((62 - Calendar.getInstance().get(Calendar.SECOND)) * 1000);
		now = System.currentTimeMillis();
		sensor1 = new SensorStub("127.0.0.1", "pw");
		sensor2 = new SensorStub("127.0.0.2", password2);
		SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
		return new Site("127.0.0.1,127.0.0.2", hour.format(new Date(now + fromMinutes * MINUTE)),
				hour.format(new Date(now + toMinutes * MINUTE)), "pw");
	}

	@Test
	public void presenceSumsPastAndCurrentMinutesOfBothSensors() throws Exception {
		Site site = start("pw", -10, 10);
		sensor1.add(now - 3 * MINUTE, 2, 0);
		sensor1.add(now - 2 * MINUTE, 0, 1);
		sensor2.add(now - 2 * MINUTE, 3, 0);
		// Sensor1 gives 2 in and then 1 out, and sensor2 gives 3 in: 2 - 1 + 3 = 4.
		assertEquals(4, site.getCurPresence());

		sensor1.add(System.currentTimeMillis(), 1, 0);
		sensor2.add(System.currentTimeMillis(), 2, 1);
		// The current minute adds 1 on sensor1 and 2 - 1 on sensor2, so 4 + 1 + 1 = 6, and
		// getPresence then reports 6 as well.
		assertEquals(6, site.getCurPresence());
		assertEquals(6, site.getPresence());
	}

	@Test
	public void sensorWithWrongPasswordIsLeftOut() throws Exception {
		Site site = start("other", -10, 10);
		sensor1.add(now - 2 * MINUTE, 2, 0);
		sensor2.add(now - 2 * MINUTE, 5, 0);
		// Sensor2 expects another password and answers 401, so only sensor1's 2 entrances count.
		assertEquals(2, site.getCurPresence());
	}

	@Test
	public void moreExitsThanEntrancesNeverMakePresenceNegative() throws Exception {
		Site site = start("pw", -10, 10);
		sensor1.add(now - 3 * MINUTE, 3, 5);
		sensor1.add(now - 2 * MINUTE, 4, 0);
		// Zero is a floor at each step, not only on the total: 3 - 5 gives 0, then +4 gives 4,
		// where a plain sum would give 2.
		assertEquals(4, site.getCurPresence());

		sensor2.add(System.currentTimeMillis(), 0, 9);
		// 9 exits against a presence of 4 give 0, not -5.
		assertEquals(0, site.getCurPresence());
	}

	@Test
	public void presenceIsZeroOutsideOpeningHours() throws Exception {
		// The window opens 20 minutes from now, so the site is closed, and even the value set by
		// setPresence(5) reads back as 0.
		Site site = start("pw", 20, 30);
		sensor1.add(now - 2 * MINUTE, 3, 0);
		site.setPresence(5);
		assertEquals(0, site.getCurPresence());
		assertEquals(0, site.getPresence());
	}

	@Test
	public void windowOfAnEarlierDayMovesToToday() throws Exception {
		Site site = start("pw", -10, 10);
		// With both ends moved to yesterday, the first call returns 0 and the second returns 3, so
		// only the poll after the first one counts the crossing.
		site.getStartCalendar().add(Calendar.DAY_OF_MONTH, -1);
		site.getEndCalendar().add(Calendar.DAY_OF_MONTH, -1);
		sensor1.add(now - 2 * MINUTE, 3, 0);
		assertEquals(0, site.getCurPresence());
		assertEquals(3, site.getCurPresence());
	}
}
