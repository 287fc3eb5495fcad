/*
 * Estimates how many people are on a site by polling a set of sensors over a daily time window,
 * then passes the result to an optional listener and an optional email alerter. The window comes
 * from "HH:mm" strings, which setCalendars turns into start and end calendars. getCurPresence is
 * the main entry: it fetches per-minute measurements for the window, adds live deltas from
 * getLiveData, and checks the result against cached totals. setPresence stores the value, notifies
 * the listener and runs a two-level alert state machine on limit1 and limit2. Baselines, totals
 * and alert flags persist between calls, so each call depends on earlier ones.
 */
package jalbeVo.modele;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalTime;

public class Site {
	
	private ArrayList<Sensor> sensors;
	/**
	 * Raw live totals summed across all sensors when the current baseline was taken; getLiveData
	 * subtracts them to get the rise within the current minute.
	 */
	private int lastTotalEntrances = 0;
	private int lastTotalExits = 0;
	private LocalTime startTime;
	private LocalTime endTime;
	private Calendar startCalendar;
	private Calendar endCalendar;
	private ArrayList<Measurement> measurements;
	private Date lastUpDate;
	/**
	 * Time the cached totalEntrances and totalExits were last accepted; it drives the two-minute
	 * guard in getCurPresence.
	 */
	private Date lastTotalsDate;
	private int limit1;
	private int limit2;
	/**
	 * Last accepted window totals, kept so that a fresh read returning fewer counts does not lower
	 * presence at once.
	 */
	private int totalEntrances;
	private int totalExits;
	private int presence;
	private ChangeListener changeListener;
	private String sensorPass;
	/**
	 * Which alert level has already been mailed, so each band sends one mail until presence leaves
	 * that band.
	 */
	private boolean alert1Sent;
	private boolean alert2Sent;
	private boolean alertsEnabled;
	private AlertEmail alertMail;

	/**
	 * ipsText is a comma-separated list, and each entry gets its own Sensor with the shared
	 * password. If any hour or minute part is not numeric, the window falls back to the whole day,
	 * 00:00 to 23:59.
	 */
	public Site(String ipsText, String hourStart, String hourEnd, String sensorPass) {
		this.sensorPass = sensorPass;
		sensors = new ArrayList<Sensor>();
		measurements = new ArrayList<Measurement>();
		alert1Sent = false;
		alert2Sent = false;
		alertsEnabled = false;
		int hourS;
		int minS;
		int hourE;
		int minE;
		try {
			hourS = Integer.parseInt(hourStart.split(":")[0]);
			minS = Integer.parseInt(hourStart.split(":")[1]);
			hourE = Integer.parseInt(hourEnd.split(":")[0]);
			minE = Integer.parseInt(hourEnd.split(":")[1]);
		} catch (NumberFormatException e) {
			hourS = 0;
			minS = 0;
			hourE = 23;
			minE = 59;
		}
		startTime = new LocalTime(hourS, minS);
		endTime = new LocalTime(hourE, minE);
		// Must run after startTime and endTime are assigned, because it reads them.
		setCalendars();
		limit1 = 0;
		limit2 = 0;
		presence = 0;
		String[] ips = ipsText.split(",");
		for (int i = 0; i < ips.length; i++) {
			Sensor curSensor = new Sensor(ips[i], sensorPass);
			sensors.add(curSensor);
		}
	}
	
	/**
	 * Replaces every sensor, reusing the password given at construction.
	 */
	public void setSensors(String ipsText) {
		String[] ips = ipsText.split(",");
		sensors.clear();
		for (int i = 0; i < ips.length; i++) {
			Sensor curSensor = new Sensor(ips[i], sensorPass);
			sensors.add(curSensor);
		}
	}
	
	/**
	 * Same parsing and whole-day fallback as the constructor, followed by a recomputed window.
	 */
	public void setHours(String hourStart, String hourEnd) {
		int hourS;
		int minS;
		int hourE;
		int minE;
		try {
			hourS = Integer.parseInt(hourStart.split(":")[0]);
			minS = Integer.parseInt(hourStart.split(":")[1]);
			hourE = Integer.parseInt(hourEnd.split(":")[0]);
			minE = Integer.parseInt(hourEnd.split(":")[1]);
		} catch (NumberFormatException e) {
			hourS = 0;
			minS = 0;
			hourE = 23;
			minE = 59;
		}
		startTime = new LocalTime(hourS, minS);
		endTime = new LocalTime(hourE, minE);
		setCalendars();
	}

	/**
	 * Outside the window, the window is recomputed for now and presence is forced to 0, which still
	 * notifies the listener and resets the alert flags. The 5-second sleep runs on the caller's thread.
	 */
	public int getCurPresence() {
		if (!isInPeriod()) {
			setCalendars();
			setPresence(0);
			try {
				TimeUnit.SECONDS.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}
		// Refills the shared measurements list for the current window before it is bucketed below.
		getMeasurements();
		// Called once per pass because it also moves the live baseline; it returns live counts
		// gathered since that baseline was taken.
		Integer[] diffs = getLiveData();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		HashMap<String, Integer> mapEntrances = new HashMap<String, Integer>();
		HashMap<String, Integer> mapExits = new HashMap<String, Integer>();
		
		// Works on clones so stepping through the minutes does not move the window fields.
		Calendar startCalendar = (Calendar) getStartCalendar().clone();
		Calendar endCalendar = (Calendar) getEndCalendar().clone();
		
		// Prefills one zero bucket per minute, from start up to but not including end; for 08:00
		// to 08:03 the keys are 08:00, 08:01 and 08:02.
		while (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
			Date date = startCalendar.getTime();
			String dateString = dateFormat.format(date);
			mapEntrances.put(dateString, 0);
			mapExits.put(dateString, 0);
			startCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + 60*1000);
		}
		
		for (Measurement measurement : getCurMeasurements()) {
			Date curDate = measurement.getDate();
			String curDateString = dateFormat.format(curDate);
			int curEn = mapEntrances.get(curDateString);
			int curEx = mapExits.get(curDateString);
			curEn += measurement.getEntrances();
			curEx += measurement.getExits();
			mapEntrances.put(curDateString, curEn);
			mapExits.put(curDateString, curEx);
		}
		
		startCalendar = (Calendar) getStartCalendar().clone();
		endCalendar = (Calendar) getEndCalendar().clone();
		int curTotalEn = 0;
		int curTotalEx = 0;
		int presence = 0;
		// Walks the minutes in order with a running presence clamped at zero after each minute.
		// For example, entrances 2 and exits 5 give 0, then entrances 3 and exits 0 give 3 rather
		// than 0.
		while (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
			Date date = startCalendar.getTime();
			String dateString = dateFormat.format(date);
			if (mapEntrances.get(dateString) != null && mapExits.get(dateString) != null) {
				presence += mapEntrances.get(dateString);
				curTotalEn += mapEntrances.get(dateString);
				presence -= mapExits.get(dateString);
				curTotalEx += mapExits.get(dateString);
			}
			presence = (presence < 0)?0:presence;
			startCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + 60*1000);
		}
		
		// Adds the live deltas of the current minute and clamps again.
		presence += diffs[0];
		curTotalEn += diffs[0];
		
		curTotalEx += diffs[1];
		presence -= diffs[1];
		presence = (presence < 0)?0:presence;
		
		Date now = Calendar.getInstance().getTime();
		// New totals are accepted if none exist yet, if the last ones are two minutes old or more,
		// or if neither total has fallen. Otherwise the drop counts as a lagging read, so missing
		// entrances are added back and missing exits removed. For example, cached 50/30, current
		// 48/30 and presence 18 give 20.
		if (lastTotalsDate == null || !isWithinTwoMinutes(lastTotalsDate, now) || (curTotalEn >= totalEntrances && curTotalEx >= totalExits)) {
			totalEntrances = curTotalEn;
			totalExits = curTotalEx;
			lastTotalsDate = now;
		} else {
			if (curTotalEn < totalEntrances) {
				presence += totalEntrances - curTotalEn;
			}
			if (curTotalEx < totalExits) {
				presence -= totalExits - curTotalEx;
			}
			presence = (presence < 0)?0:presence;
		}
		
		// Also notifies the listener and may send an alert mail on this thread.
		setPresence(presence);
		
		return presence;
		
	}
	
	/**
	 * Returns the live list, which getMeasurements clears and refills, not a copy.
	 */
	public ArrayList<Measurement> getCurMeasurements() {
		return measurements;
	}

	/**
	 * Two configurations are accepted: SSL with a login, a password and a non-negative port, or
	 * non-SSL with only the server and addresses. Any other combination disables alerts. The sent
	 * flags are left as they are.
	 */
	public void setAlertMail(String smtp, int port, boolean ssl, String login,
			String password, String from, String to) {
		if (smtp != null && port > -1 && ssl && login != null && password != null && from != null && to != null) {
			alertMail = new AlertEmail(from, to, smtp, login, password, port);
			alertsEnabled = true;
		} else if (smtp != null && !ssl && from != null && to != null) {
			alertMail = new AlertEmail(from, to, smtp, port);
			alertsEnabled = true;
		} else {
			System.out.println("AH BAH ALORS");
			alertMail = null;
			alertsEnabled = false;
		}
	}

	/**
	 * Clears the list, then appends each sensor's counts for the current window in sensor order.
	 */
	public void getMeasurements() {
		measurements.clear();
		ListIterator<Sensor> listIterator = getSensors().listIterator();
		while (listIterator.hasNext()) {
		    Sensor curSensor = listIterator.next();
		    System.out.println(curSensor.getIp());
		    measurements.addAll(curSensor.getCounts(getStartCalendar(), getEndCalendar()));
		}
	}
	
	/**
	 * Sums live totals across sensors and skips any that return null. With no baseline yet, in a
	 * new minute, or when either sum has fallen, the sums become the new baseline and {0, 0} is
	 * returned. Otherwise the rise since the baseline is returned. For example, baseline 100/80
	 * and sums 104/81 in the same minute give {4, 1}.
	 */
	public Integer[] getLiveData() {
		int totalEn = 0;
		int totalEx = 0;
		Integer[] result = new Integer[]{0, 0};
		ListIterator<Sensor> listIterator = getSensors().listIterator();
		while (listIterator.hasNext()) {
		    Sensor curSensor = listIterator.next();
		    Integer[] enex = curSensor.getLiveData();
		    
		    if (enex != null) {
		    	totalEn += enex[0];
		    	totalEx += enex[1];
		    }
		}
		Date now = Calendar.getInstance().getTime();
		if (lastUpDate == null || !isSameMinute(lastUpDate, now) || totalEn < getLastTotalEntrances() || totalEx < getLastTotalExits()) {
			lastUpDate = new Date(now.getTime());
			
			lastTotalEntrances = totalEn;
			lastTotalExits = totalEx;
		} else {
			result = new Integer[]{totalEn - getLastTotalEntrances(), totalEx - getLastTotalExits()};
		}
		return result;
	}
	
	public ArrayList<Sensor> getSensors() {
		return sensors;
	}
	
	public int getLimit1() {
		return limit1;
	}

	public void setLimit1(int limit1) {
		this.limit1 = limit1;
	}

	public int getLimit2() {
		return limit2;
	}

	public void setLimit2(int limit2) {
		this.limit2 = limit2;
	}

	public int getLastTotalEntrances() {
		return lastTotalEntrances;
	}

	public void setLastTotalEntrances(int lastTotalEntrances) {
		this.lastTotalEntrances = lastTotalEntrances;
	}

	public int getLastTotalExits() {
		return lastTotalExits;
	}

	public void setLastTotalExits(int lastTotalExits) {
		this.lastTotalExits = lastTotalExits;
	}
	
	public int getPresence() {
		return presence;
	}
	
	/**
	 * The listener is notified on every call, even when the value has not changed.
	 */
	public void setPresence(int presence) {
		this.presence = presence;
		if (changeListener != null) {
			changeListener.onChange();
		}
		if (alertsEnabled) {
			// Level 2 is checked first, so a value above both limits sends one mail. A failed send
			// disables all alerts until setAlertMail enables them again.
			if ((presence >= limit2) && (alert2Sent == false)) {
				boolean sent = alertMail.send(presence, limit1, limit2);
				if (sent) {
					alert2Sent = true;
					alert1Sent = false;
				} else {
					alertsEnabled = false;
				}
			} else if ((presence >= limit1) && (presence < limit2) && (alert1Sent == false)) {
				boolean sent = alertMail.send(presence, limit1, limit2);
				if (sent) {
					alert1Sent = true;
					alert2Sent = false;
				} else {
					alertsEnabled = false;
				}
			} else if (presence < limit1) {
				alert1Sent = false;
				alert2Sent = false;
			} else {
				System.out.println("YESSAï");
			}
		} else {
			// While alerts are disabled the flags reset, so enabling them again starts fresh.
			alert1Sent = false;
			alert2Sent = false;
		}
		
	}

	/**
	 * A same-day window uses today's date at both times, with seconds zeroed. An overnight window
	 * uses yesterday's start to today's end if now falls in it, and today's start to tomorrow's
	 * end otherwise. For 22:00 to 06:00, at 03:00 it gives yesterday 22:00 to 06:00, and at 12:00
	 * it gives 22:00 to tomorrow 06:00.
	 */
	public void setCalendars() {
		Calendar now = Calendar.getInstance();
		if (!isOnTwoDays()) {
			startCalendar = Calendar.getInstance(Locale.FRANCE);
			startCalendar.set(Calendar.HOUR_OF_DAY, getStartTime().getHourOfDay());
			startCalendar.set(Calendar.MINUTE, getStartTime().getMinuteOfHour());
			startCalendar.set(Calendar.SECOND, 0);
			
			endCalendar = Calendar.getInstance(Locale.FRANCE);
			endCalendar.set(Calendar.HOUR_OF_DAY, getEndTime().getHourOfDay());
			endCalendar.set(Calendar.MINUTE, getEndTime().getMinuteOfHour());
			endCalendar.set(Calendar.SECOND, 0);
		} else {
			Calendar possibleStart1 = Calendar.getInstance(Locale.FRANCE);
			possibleStart1.set(Calendar.HOUR_OF_DAY, getStartTime().getHourOfDay());
			possibleStart1.set(Calendar.MINUTE, getStartTime().getMinuteOfHour());
			possibleStart1.set(Calendar.SECOND, 0);
			possibleStart1.add(Calendar.DAY_OF_MONTH, -1);
			
			Calendar possibleEnd1 = Calendar.getInstance(Locale.FRANCE);
			possibleEnd1.set(Calendar.HOUR_OF_DAY, getEndTime().getHourOfDay());
			possibleEnd1.set(Calendar.MINUTE, getEndTime().getMinuteOfHour());
			possibleEnd1.set(Calendar.SECOND, 0);
			
			if (now.getTimeInMillis() >= possibleStart1.getTimeInMillis() && now.getTimeInMillis() < possibleEnd1.getTimeInMillis()) {
				startCalendar = possibleStart1;
				endCalendar = possibleEnd1;
			} else {
				Calendar possibleStart2 = Calendar.getInstance(Locale.FRANCE);
				possibleStart2.set(Calendar.HOUR_OF_DAY, getStartTime().getHourOfDay());
				possibleStart2.set(Calendar.MINUTE, getStartTime().getMinuteOfHour());
				possibleStart2.set(Calendar.SECOND, 0);
				
				Calendar possibleEnd2 = Calendar.getInstance(Locale.FRANCE);
				possibleEnd2.set(Calendar.HOUR_OF_DAY, getEndTime().getHourOfDay());
				possibleEnd2.set(Calendar.MINUTE, getEndTime().getMinuteOfHour());
				possibleEnd2.set(Calendar.SECOND, 0);
				possibleEnd2.add(Calendar.DAY_OF_MONTH, 1);
				startCalendar = possibleStart2;
				endCalendar = possibleEnd2;
			}
			
		}
		
	}
	
	/**
	 * True only when the end is earlier in the day than the start; equal times count as same-day
	 * and give an empty window.
	 */
	public boolean isOnTwoDays() {
		int startHour = getStartTime().getHourOfDay();
		int startMinute = getStartTime().getMinuteOfHour();
		int endHour = getEndTime().getHourOfDay();
		int endMinute = getEndTime().getMinuteOfHour();
		
		if (startHour > endHour || (startHour == endHour && endMinute < startMinute)) {
			return true;
		}
		return false;
	}
	
	public LocalTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalTime startTime) {
		this.startTime = startTime;
	}

	public LocalTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalTime endTime) {
		this.endTime = endTime;
	}

	public Calendar getStartCalendar() {
		return startCalendar;
	}

	public void setStartCalendar(Calendar startCalendar) {
		this.startCalendar = startCalendar;
	}

	public Calendar getEndCalendar() {
		return endCalendar;
	}

	public void setEndCalendar(Calendar endCalendar) {
		this.endCalendar = endCalendar;
	}
	
	/**
	 * Half-open test: the start is inside the window, the end is not.
	 */
	public boolean isInPeriod() {
		long nowML = Calendar.getInstance(Locale.FRANCE).getTimeInMillis();
		long startML = getStartCalendar().getTimeInMillis();
		long endML = getEndCalendar().getTimeInMillis();
		
		if (nowML >= startML && nowML < endML) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares whole seconds, so anything under 120 s counts, including a negative difference.
	 */
	private boolean isWithinTwoMinutes(Date lastUpdate, Date now) {
		long timestampLastUpdate = lastUpdate.getTime() / 1000;
		long timestampNow = now.getTime() / 1000;
		int diff = (int) (timestampNow - timestampLastUpdate);
		if (diff < 120) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares formatted minutes, so 10:15:59 and 10:16:00 differ even though they are one second
	 * apart.
	 */
	private boolean isSameMinute(Date lastUpdate, Date now) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		String lastUpdateS = dateFormat.format(lastUpdate);
		String nowS = dateFormat.format(now);
		if (lastUpdateS.equals(nowS)) {
			return true;
		} else {
			return false;
		}
	}

	
	
    /**
     * Holds a single listener; a new one replaces the old, and null stops notifications.
     */
    public void setListener(Site.ChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Called from setPresence before any alert handling.
     */
    public interface ChangeListener {
        void onChange();
    }

	
}
