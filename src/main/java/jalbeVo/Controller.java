/*
 * Loads the settings from the user Preferences node and writes defaults for missing keys. It then
 * builds a Site from them, attaches the alert mail settings and a SiteView, and registers a
 * listener that paints the view red once presence reaches limit2 and green otherwise. The
 * preferences must be read before the Site is built, and the view must exist before the listener
 * is set. main then starts a thread that polls presence without end.
 */
package jalbeVo;

import java.util.prefs.Preferences;

import jalbeVo.modele.Site;
import jalbeVo.vue.SiteView;

/**
 * Wires the Site model to the SiteView and loads its settings from the user Preferences node
 * "jalbeVo/src/jalbeVo".
 */
public class Controller {
	private Site site;
	private SiteView siteView;
	private Preferences prefs;

	// Variables des préférences
	private String ips;
	private String start;
	private String end;
	private int limit1;
	private int limit2;
	private int port;

	private String smtp, from, tos;
	private String password;
	private String login;

	private String sensorPass;
	private boolean ssl;
	private boolean minit;

	public Site getSite() {
		return site;
	}

	public void setSite(Site siteS) {
		this.site = siteS;
		getPreferences();
		site.setAlertMail(smtp, port, ssl, login, password, from, tos);

		site.setListener(new Site.ChangeListener() {
			@Override
			public void onChange() {
				// Red from the limit onward: with limit2 10, presence 10 gives red and presence 9
				// gives green.
				if (site.getPresence() >= site.getLimit2())
					siteView.setRedLayout(site.getPresence(), site.getLimit2());
				else
					siteView.setGreenLayout(site.getPresence(), site.getLimit2());
			}
		});

	}

	public Controller() {

		getPreferences();
		Site site = new Site(ips, start, end, sensorPass);
		site.setLimit1(limit1);
		site.setLimit2(limit2);
		site.setAlertMail(smtp, port, ssl, login, password, from, tos);
		// Must come before setSite, since the listener it registers calls siteView.
		siteView = new SiteView(this);
		setSite(site);
		prefs = Preferences.userRoot().node("jalbeVo/src/jalbeVo");
	}

	public static void main(String[] args) {

		final Controller controller = new Controller();

		// updatePresence never returns, so it runs on its own thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				controller.updatePresence();
			}
		});
		thread.start();

	}

	public boolean isMinit() {
		return minit;
	}

	public void updatePresence() {

		// Poll the current presence continuously
		while (true) {
			site.getCurPresence();
		}

	}

	/** Open the Preferences and store the stored values */
	private void getPreferences() {
		prefs = Preferences.userRoot().node("jalbeVo/src/jalbeVo");
		ips = prefs.get("ips", null);
		start = prefs.get("start", null);
		end = prefs.get("end", null);

		limit1 = prefs.getInt("limit1", -1);
		limit2 = prefs.getInt("limit2", -1);

		smtp = prefs.get("smtp", null);
		ssl = prefs.getBoolean("ssl", false);

		login = prefs.get("login", null);

		password = prefs.get("password", null);
		from = prefs.get("from", null);
		tos = prefs.get("to", null);
		// No default is written for the mail keys or the port, so they can stay null or -1 and are
		// passed on that way.
		port = prefs.getInt("port", -1);

		sensorPass = prefs.get("sensorPass", null);
		minit = prefs.getBoolean("minit", false);
		if (ips == null) {
			prefs.put("ips", "192.168.1.63");
		}

		if (start == null) {
			prefs.put("start", "08:00");
		}

		if (end == null) {
			prefs.put("end", "20:00");
		}
		if (limit1 == -1) {
			prefs.putInt("limit1", 1);
		}

		if (limit2 == -1) {
			prefs.putInt("limit2", 10);
		}

		if (sensorPass == null) {
			prefs.put("sensorPass", "changeme");
		}

		if (minit != true) {
			prefs.putBoolean("minit", false);
		}

		// Any core key that was missing now has a default, so the second read finds all of them
		// and the recursion stops after one level.
		if (ips == null || start == null || end == null || limit1 == -1 || limit2 == -1 || sensorPass == null) {
			System.out.println("OKI");
			getPreferences();
		}

	}

}
