/*
 * Holds one timestamped pair of entrance and exit counts, with a Calendar view of its date that
 * toString uses to print it.
 */
package jalbeVo.modele;

import java.util.Calendar;
import java.util.Date;

public class Measurement {

	private Date date;
	private int entrances;
	private int exits;

	// Constructor

	public Measurement(Date date, int entrances, int exits) {
		super();
		this.date = date;
		this.entrances = entrances;
		this.exits = exits;
	}

	public int getEntrances() {
		return entrances;
	}

	public void setEntrances(int entrances) {
		this.entrances = entrances;
	}

	public int getExits() {
		return exits;
	}

	public void setExits(int exits) {
		this.exits = exits;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Convert date to calendar
	 * 
	 * @return Calendar date
	 */
	public Calendar getCalendarDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.getDate());
		return calendar;
	}

	@Override
	public String toString() {
		// Prints the Date's default form followed by the counts, so 3 entrances and 1 exit end in
		// " => 3,1" after the time.
		return this.getCalendarDate().getTime() + " => " + this.getEntrances() + "," + this.getExits();
	}

}
