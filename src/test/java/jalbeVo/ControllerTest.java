/*
 * Drives the Swing views that Controller builds, using reflection and synthetic events, and checks
 * label texts, the status image, background colours, stored preferences and frame decoration. Each
 * test starts from a cleared Preferences node seeded with one IP, a password and limits 5 and 10,
 * and builds a fresh Controller. After each test every open Frame is disposed, so the next test's
 * search by class finds only its own windows. The helpers read private fields by name, so renaming
 * those fields in the views breaks these tests.
 */
package jalbeVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jalbeVo.modele.Site;
import jalbeVo.modele.Translation;
import jalbeVo.vue.MainJFrame;
import jalbeVo.vue.SettingsJFrame;
import jalbeVo.vue.SiteView;

/** The views as Controller joins them; run under Xvfb. */
public class ControllerTest {

	/**
	 * The settings save writes to this same node, since the tests read the saved values back from
	 * it.
	 */
	private Preferences prefs = Preferences.userRoot().node("jalbeVo/src/jalbeVo");
	/**
	 * The expected messages are computed from the French translation, so they follow any change to
	 * its texts.
	 */
	private Translation fr = new Translation("FR");
	private Controller controller;

	@Before
	public void setUp() throws Exception {
		// Clearing comes before seeding, so keys stored by an earlier test, such as minit set true
		// by minitSaveReplacesTheMainFrame, do not carry into this one.
		prefs.clear();
		prefs.put("ips", "127.0.0.1");
		prefs.put("sensorPass", "pw");
		prefs.putInt("limit1", 5);
		prefs.putInt("limit2", 10);
		controller = new Controller();
	}

	@After
	public void tearDown() throws Exception {
		// Disposal runs on the event thread and is waited for, so mainFrame(), which skips frames
		// that are not displayable, cannot pick up a window from the previous test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Frame frame : Frame.getFrames())
					frame.dispose();
			}
		});
	}

	@Test
	public void displayShowsPresenceGreenBelowLimit2AndRedFromIt() throws Exception {
		// The assertions follow setPresence with no wait, so the image, labels and colour must
		// already be updated when setPresence returns.
		Object image = field(field(controller, "siteView"), "imagePanel");
		// With limit2 at 10, a presence of 9 is the highest value still on the OK side: OK
		// picture, OK messages and green background.
		controller.getSite().setPresence(9);
		assertSame(field(image, "OK_IMG"), field(image, "img"));
		List<String> texts = labels(mainFrame());
		assertTrue(texts.contains("9 / 10"));
		assertTrue(texts.contains(fr.getValue("topMessageOK")));
		assertTrue(texts.contains(fr.getValue("botMessageOK")));
		// Component 0 of the content pane is the one whose background carries the status colour.
		assertEquals(SiteView.FMI_GREEN, mainFrame().getContentPane().getComponent(0).getBackground());

		// A presence of 10 equals limit2 and already gives KO, so the boundary belongs to the red
		// side.
		controller.getSite().setPresence(10);
		assertSame(field(image, "KO_IMG"), field(image, "img"));
		texts = labels(mainFrame());
		assertTrue(texts.contains("10 / 10"));
		assertTrue(texts.contains(fr.getValue("topMessageKO")));
		assertTrue(texts.contains(fr.getValue("botMessageKO")));
		assertEquals(SiteView.FMI_RED, mainFrame().getContentPane().getComponent(0).getBackground());
	}

	@Test
	public void settingsSaveStoresAndRebuildsTheSite() throws Exception {
		// The fields are filled with setText off the event thread; only the button clicks go
		// through invokeAndWait.
		SettingsJFrame settings = openSettings();
		type(settings, "ipsField", "127.0.0.1,127.0.0.2");
		type(settings, "limit1Field", "3");
		type(settings, "limit2Field", "7");
		type(settings, "toField", "a@example.com,b@example.com");
		click(settings, "saveButton");

		assertEquals("127.0.0.1,127.0.0.2", prefs.get("ips", null));
		assertEquals(7, prefs.getInt("limit2", -1));
		assertEquals("a@example.com,b@example.com", prefs.get("to", null));
		Site site = controller.getSite();
		assertEquals(3, site.getLimit1());
		assertEquals(7, site.getLimit2());
		// The second address of the comma list becomes sensor index 1, so the order of the list is
		// kept.
		assertEquals("127.0.0.2", site.getSensors().get(1).getIp());
		controller.getSite().setPresence(2);
		// The label shows presence over the new limit2, here 2 / 7.
		assertTrue(labels(mainFrame()).contains("2 / 7"));

		// limit2 not above limit1: nothing is stored and the site stays
		type(settings, "limit2Field", "3");
		// The IPs are changed too, so a save that went through would show in the ips key.
		type(settings, "ipsField", "127.0.0.3");
		click(settings, "saveButton");
		assertEquals(7, prefs.getInt("limit2", -1));
		assertEquals("127.0.0.1,127.0.0.2", prefs.get("ips", null));
		// assertSame checks that the Site object itself is kept, not just values equal to the old
		// ones.
		assertSame(site, controller.getSite());
	}

	@Test
	public void fullScreenEntryTogglesDecoration() throws Exception {
		MainJFrame first = mainFrame();
		assertFalse(first.isUndecorated());
		// Each FULL SCREEN click replaces the frame; assertNotSame catches a change made on the
		// old frame in place.
		menu("FULL SCREEN");
		assertNotSame(first, mainFrame());
		assertTrue(mainFrame().isUndecorated());
		menu("FULL SCREEN");
		assertFalse(mainFrame().isUndecorated());
	}

	@Test
	public void minitSaveReplacesTheMainFrame() throws Exception {
		SettingsJFrame settings = openSettings();
		// A single click must leave the box ticked, starting from the state the cleared node
		// gives, for minit to read true below.
		click(settings, "minitBox");
		click(settings, "saveButton");

		assertTrue(prefs.getBoolean("minit", false));
		MainJFrame minit = mainFrame();
		assertTrue(minit.isUndecorated());
		assertTrue(minit.isAlwaysOnTop());
		assertEquals(200, minit.getWidth());
		assertEquals(50, minit.getHeight());
	}

	/**
	 * Returns the last displayable MainJFrame in Frame.getFrames order, or null when there is
	 * none; disposed frames left by a full screen toggle are skipped.
	 */
	private MainJFrame mainFrame() {
		MainJFrame found = null;
		for (Frame frame : Frame.getFrames())
			if (frame instanceof MainJFrame && frame.isDisplayable())
				found = (MainJFrame) frame;
		return found;
	}

	/**
	 * Searches depth first through every nested container, so labels inside panels are found too.
	 */
	private static List<String> labels(Container container) {
		List<String> texts = new ArrayList<String>();
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel)
				texts.add(((JLabel) component).getText());
			if (component instanceof Container)
				texts.addAll(labels((Container) component));
		}
		return texts;
	}

	/** Right-click on the main frame, then the menu entry. */
	private void menu(final String entry) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainJFrame frame = mainFrame();
				// A right-button press with popupTrigger set to true at 40,40 makes isPopupTrigger
				// true in MainJFrame's listener, which then shows the popup.
				frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						MouseEvent.BUTTON3_DOWN_MASK, 40, 40, 1, true, MouseEvent.BUTTON3));
				// The popup that was just shown is the first element of the selected path; every
				// child is cast to JMenuItem, so the menu must hold only menu items.
				JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
				for (Component item : popup.getComponents())
					if (entry.equals(((JMenuItem) item).getText()))
						((JMenuItem) item).doClick();
			}
		});
	}

	/**
	 * menu() waits on the event thread, so the settings window already exists when the frames are
	 * scanned; if none is displayable, the test fails with an AssertionError.
	 */
	private SettingsJFrame openSettings() throws Exception {
		menu("SETTINGS");
		for (Frame frame : Frame.getFrames())
			if (frame instanceof SettingsJFrame && frame.isDisplayable())
				return (SettingsJFrame) frame;
		throw new AssertionError("no settings window");
	}

	/**
	 * getDeclaredField looks only at the runtime class of owner, so a field declared in a
	 * superclass is not found; static fields such as OK_IMG are read the same way.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void type(Object owner, String name, String text) throws Exception {
		((JTextComponent) field(owner, name)).setText(text);
	}

	/**
	 * The click runs on the event thread and is waited for, so its listeners have finished before
	 * the assertions.
	 */
	private static void click(Object owner, final String name) throws Exception {
		final AbstractButton button = (AbstractButton) field(owner, name);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}
}
