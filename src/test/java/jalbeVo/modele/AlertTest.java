/*
 * Checks the mail alerts sent by Site.setPresence against a GreenMail SMTP server on port 3025,
 * with limits 5 and 10 and two recipients. Mails are counted by their level's subject, one copy
 * per address. A level mails once when it is reached, level 1 mails again after presence drops
 * below limit1 and comes back, and a failed send stops alerts until setAlertMail is called again.
 */
package jalbeVo.modele;

import static org.junit.Assert.assertEquals;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** The alert job: Site.setPresence mailing through a real SMTP server (GreenMail on 3025). */
public class AlertTest {

	private static final String TO = "a@example.com,b@example.com";

	private GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
	private Site site = new Site("127.0.0.1", "08:00", "20:00", "pw");

	@Before
	public void setUp() {
		site.setLimit1(5);
		site.setLimit2(10);
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	/** Copies received of the level's mail, one per recipient. */
	private int mails(int level) throws Exception {
		int count = 0;
		for (MimeMessage message : greenMail.getReceivedMessages())
			if (message.getSubject().equals("Current Presence - Alert Niv." + level))
				count++;
		return count;
	}

	@Test
	public void eachLevelMailsOnceToEachAddress() throws Exception {
		greenMail.start();
		site.setAlertMail("127.0.0.1", 3025, false, null, null, "jalbevo@example.com", TO);

		site.setPresence(4);
		assertEquals(0, greenMail.getReceivedMessages().length);
		site.setPresence(5);
		site.setPresence(6);
		// The count of two is one copy per address; 6 stays at level 1 and sends nothing more.
		assertEquals(2, mails(1));

		site.setPresence(10);
		site.setPresence(10);
		site.setPresence(11);
		site.setPresence(10);
		// Repeating 10 and going above it to 11 sends nothing new at either level.
		assertEquals(2, mails(1));
		assertEquals(2, mails(2));

		site.setPresence(4);
		site.setPresence(5);
		// Dropping to 4, below limit1, lets level 1 mail again at 5, giving 4 copies in total.
		assertEquals(4, mails(1));
		assertEquals(2, mails(2));
	}

	@Test
	public void authenticatedSendThenPlainSendBothDeliver() throws Exception {
		greenMail.setUser("jalbevo@example.com", "login", "secret");
		greenMail.start();
		site.setAlertMail("127.0.0.1", 3025, true, "login", "secret", "jalbevo@example.com", TO);
		site.setPresence(5);
		assertEquals(2, mails(1));

		site.setAlertMail("127.0.0.1", 3025, false, null, null, "jalbevo@example.com", TO);
		site.setPresence(10);
		assertEquals(2, mails(2));
	}

	@Test
	public void failedSendTurnsAlertsOffUntilSetAgain() throws Exception {
		site.setAlertMail("127.0.0.1", 3025, false, null, null, "jalbevo@example.com", TO);
		// The server has not started yet, so this level 1 send fails.
		site.setPresence(5);

		greenMail.start();
		site.setPresence(10);
		// Even with the server up, reaching 10 sends nothing, because the failed send turned
		// alerts off.
		assertEquals(0, greenMail.getReceivedMessages().length);

		site.setAlertMail("127.0.0.1", 3025, false, null, null, "jalbevo@example.com", TO);
		site.setPresence(10);
		assertEquals(2, mails(2));
	}
}
