/*
 * Talks to a counting device at a given address over HTTPS, passing its password to DataHttps and
 * reading the replies as DOM documents. getLiveData walks the live reply for the element named L0
 * and returns its forward and backward counts. getCounts asks for per-minute history between two
 * instants and turns each minute with any traffic into a Measurement. Here only getCounts changes
 * the connected flag, and it clears the flag when the reply cannot be parsed.
 */
package jalbeVo.modele;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sensor {
	private String ip;
	private String pass;
	private boolean isConnected;

	public final static String GET_DATA_LIVE = "https://%s/api/data/live";
	/**
	 * Filled with the address and with the start and end as epoch milliseconds; asks for line L0
	 * at one-minute granularity.
	 */
	public final static String GET_PERIOD_COUNT = "https://%s/api/data/historical/line/count?"
			+ "element=L0&from=%s&to=%s&granularity=ONE_MINUTE";

	public Sensor(String ip, String sensorPass) {
		super();
		this.ip = ip;
		this.pass = sensorPass;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Get the dataLive http request
	 * 
	 * @return the forward and backward counts of element L0, or null if not found
	 */
	public Integer[] getLiveData() {
		String request = String.format(GET_DATA_LIVE, this.getIp());
		String docString = new DataHttps(request, "GET", pass).execute();
		Document doc = DataHttps.convertStringToDocument(docString);

		if (doc == null)
			return null;
		NodeList nodeList = doc.getElementsByTagName("element");
		if (nodeList == null || nodeList.getLength() < 1)
			return null;
		// Parsing the different element => element name
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			boolean isL0 = false;
			// Counts are reset for each element, so values read from an element not named L0 are
			// dropped; an L0 element lacking fw or bw keeps 0 there.
			Integer[] result = { 0, 0 };
			NodeList subList = node.getChildNodes();
			if (subList == null || subList.getLength() < 1)
				continue;
			for (int cpt = 0; cpt < subList.getLength(); cpt++) {
				Node subNode = subList.item(cpt);

				/** *Check if the scpecified element name is L0 */
				if (subNode.getNodeName().equals("element-name") && subNode.getTextContent().equals("L0")) {
					// The flag is only checked after all children are read, so the name may come
					// before or after live-data.
					isL0 = true;
				}
				/** * Get the li-data node */

				else if (subNode.getNodeName().equals("live-data")) {
					NodeList liveDataNodes = subNode.getChildNodes();
					if (liveDataNodes == null || liveDataNodes.getLength() < 1)
						continue;
					// Find the values node
					for (int j = 0; j < liveDataNodes.getLength(); j++) {
						Node liveDataNode = liveDataNodes.item(j);
						if (liveDataNode.getNodeName().equals("values")) {
							// Get the value node
							NodeList values = liveDataNode.getChildNodes();
							if (values == null || values.getLength() < 1)
								continue;
							for (int cptVal = 0; cptVal < values.getLength(); cptVal++) {
								Node value = values.item(cptVal);
								NamedNodeMap attributes = value.getAttributes();
								if (attributes == null || attributes.getLength() < 1)
									continue;
								for (int cptAttr = 0; cptAttr < attributes.getLength(); cptAttr++) {
									Node attributeNode = attributes.item(cptAttr);
									// Only the label attribute decides the slot: fw goes to index
									// 0, bw to index 1, and any other label is ignored.
									if (attributeNode.getNodeName().equals("label")) {
										if (attributeNode.getNodeValue().equals("fw")) {
											result[0] = Integer.parseInt(value.getTextContent());
										} else if (attributeNode.getNodeValue().equals("bw")) {
											result[1] = Integer.parseInt(value.getTextContent());
										}
									}
								}

							}
						}
					}
				}
			}
			if (isL0)
				return result;
		}

		return null;
	}

	/**
	 * Get the data counts for the interval given as argument
	 * 
	 * @param start
	 *            - Start of the period
	 * @param end
	 *            - End of the period
	 * @return the measurements with at least one entrance or exit
	 */
	public ArrayList<Measurement> getCounts(Calendar start, Calendar end) {
		ArrayList<Measurement> alMeasurements = new ArrayList<>();
		// The history query takes both bounds as epoch milliseconds in decimal text.
		String startTS = start.getTimeInMillis() + "";
		String endTS = end.getTimeInMillis() + "";

		String request = String.format(GET_PERIOD_COUNT, this.getIp(), startTS, endTS);
		try {
			String docString = new DataHttps(request, "GET", pass).execute();
			Document doc = DataHttps.convertStringToDocument(docString);
			if (doc == null) {
				// An unparseable reply marks the sensor disconnected and yields an empty list.
				this.setConnected(false);
				return alMeasurements;
			}
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			NodeList measurements = doc.getElementsByTagName("measurement");
			if (measurements == null || measurements.getLength() < 1)
				return alMeasurements;
			for (int i = 0; i < measurements.getLength(); i++) {
				Node measurement = measurements.item(i);
				NodeList infos = measurement.getChildNodes();
				Date date = null;
				// -1 means the count was not present, which the filter below treats as no traffic.
				int entrances = -1;
				int exits = -1;
				if (infos == null || infos.getLength() < 1)
					continue;
				for (int j = 0; j < infos.getLength(); j++) {

					Node curNode = infos.item(j);

					switch (curNode.getNodeName()) {
					case "from":
						// Drops everything from the first '+' on, such as a zone offset, and
						// parses the rest in the default time zone.
						date = format.parse(curNode.getTextContent().split("\\+")[0]);
						break;

					case "values":

						NodeList values = curNode.getChildNodes();
						if (values == null || values.getLength() < 1)
							break;
						for (int cptNode = 0; cptNode < values.getLength(); cptNode++) {
							Node value = values.item(cptNode);
							NamedNodeMap attributes = value.getAttributes();
							if (attributes == null || attributes.getLength() < 1)
								continue;
							// Only the first attribute is read, and its value is taken as the
							// label.
							Node label = attributes.item(0);

							if (label != null && label.getTextContent().equals("fw")) {
								entrances = Integer.parseInt(value.getTextContent());
							}
							if (label != null && label.getTextContent().equals("bw")) {
								exits = Integer.parseInt(value.getTextContent());
							}

						}

						break;

					}

				}
				// Keeps a minute when it has a date and at least one positive count: fw 0 with bw
				// 2 is kept, while both 0 is skipped; a missing count stays -1 in a kept
				// Measurement.
				if (date == null || (entrances <= 0 && exits <= 0))
					continue;
				Measurement newMeasurement = new Measurement(date, entrances, exits);
				alMeasurements.add(newMeasurement);
			}
		} catch (DOMException | ParseException e) {
			// Returns the measurements gathered before the failing node rather than failing the
			// call.
			e.printStackTrace();
		}
		return alMeasurements;
	}

}
