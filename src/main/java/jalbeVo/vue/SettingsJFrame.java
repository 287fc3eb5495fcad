/*
 * Shows a scrollable settings window whose fields are first filled from the user Preferences node
 * and whose Save button validates and stores them. The constructor calls checkSettings to load
 * stored values, writing defaults for missing counting settings. It then builds a counting panel
 * and a mail panel from those values. On Save, saveSettings runs checkNewSettings against the
 * field text. Only when every check passes does it write all keys to the same node and pass the
 * counting values to the SiteView given at construction.
 */
package jalbeVo.vue;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jalbeVo.modele.Translation;

public class SettingsJFrame extends JFrame
{
	private JLabel
		ipsLabel,
		startLabel,
		endLabel,
		limit1Label,
		limit2Label,
		mailLabel,
		sensorPassLabel,
		minitLabel;
	
	private JTextField
		ipsField,
		startField,
		endField,
		limit1Field,
		limit2Field,
		smtpField,
		fromField,
		toField,
		loginField,
		portField;
	
	private JPasswordField
		sensorPassField,
		passField;
	
	private JPanel
		container,
		mailJPanel;
	
	/**
	 * Values read by checkSettings; the mail strings stay null when never saved, and the
	 * constructor then leaves their fields empty.
	 */
	private String
		ips,
		start,
		end,
		smtp,
		login,
		password,
		from,
		to,
		sensorPass;
	
	/**
	 * -1 when no port is stored or the port field was saved empty; the port field is then shown
	 * blank.
	 */
	private int
		port;
	
	private boolean
		ssl,
		minit;
	
	/**
	 * Read with -1 as the missing marker; checkSettings stores 1 for a missing limit and reloads,
	 * so both are set by the time the fields are built.
	 */
	private int
		limit1,
		limit2;
	
	private JButton
		saveButton;
	
	private SiteView
		siteView;
	
	private JCheckBox
		sslBox,
		minitBox;
	
	private Translation translation;
	
	public SettingsJFrame(SiteView sv)
	{
		this.siteView = sv;
		this.translation = new Translation("FR");
		
		setSize(500 ,700);
		
		// Must run before the fields are created, because each field's initial text comes from the
		// values this loads.
		checkSettings();
		
		// Container JPanel and GridbagConstraints settings
		this.container =  new JPanel();
		container.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		// Adding the container to a ScrollPanel
		JScrollPane scrollPane = new JScrollPane(container); 
					
					
		// One column with five rows (gridy 0 to 4); the weighty values 0.05, 0.40, 0.05, 0.40 and
		// 0.1 sum to 1, so the two field panels take most of the extra height.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 0.05;
				
		JPanel cntSettingsPanel = new JPanel();
		cntSettingsPanel.setLayout(new BoxLayout(cntSettingsPanel, BoxLayout.Y_AXIS));
		
		ipsLabel = new JLabel("IPS");
		sensorPassLabel = new JLabel("SENSORS PASS");
		startLabel = new JLabel("START");
		endLabel = new JLabel("END");
		limit1Label = new JLabel("LIMIT 1");
		limit2Label = new JLabel("LIMIT 2");
		mailLabel = new JLabel("ALERT MAILS", SwingConstants.CENTER);
		minitLabel = new JLabel("MINIT VERSION");
		
		
		ipsField = new JTextField();
		ipsField.setText(ips);
		sensorPassField = new JPasswordField();
		sensorPassField.setText(sensorPass);
		startField = new JTextField();
		startField.setText(start);
		endField = new JTextField();
		endField.setText(end);
		limit1Field = new JTextField();
		limit1Field.setText(Integer.toString(limit1));
		limit2Field = new JTextField();
		limit2Field.setText(Integer.toString(limit2));
		minitBox = new JCheckBox("", minit);
		
		saveButton = new JButton();
		saveButton.setText("SAVE");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			   {
				    saveSettings();
			   }
		});

		
		// Mails parameters panel
		mailJPanel = new JPanel();
		mailJPanel.setLayout(new BoxLayout(mailJPanel, BoxLayout.Y_AXIS));
		
		JLabel label = new JLabel();
		label.setText("SMTP server");
		mailJPanel.add(label);
		smtpField = new JTextField();
		if(smtp != null)smtpField.setText(smtp);
		mailJPanel.add(smtpField);
		label = new JLabel();
		label.setText("PORT");
		mailJPanel.add(label);
		portField = new JTextField();
		// A stored -1 means no port, so the field stays blank and later saves back as -1.
		if(port > -1)portField.setText(Integer.toString(port));
		mailJPanel.add(portField);
		label = new JLabel();
		label.setText("SSL");
		mailJPanel.add(label);
		sslBox = new JCheckBox("", ssl);
		mailJPanel.add(sslBox);
		label = new JLabel();
		label.setText("LOGIN");
		loginField = new JTextField();
		if(login != null)loginField.setText(login);
		mailJPanel.add(label);
		mailJPanel.add(loginField);
		label = new JLabel();
		label.setText("PASSWORD");
		mailJPanel.add(label);
		passField = new JPasswordField();
		if(password != null)passField.setText(password);
		mailJPanel.add(passField);
		label = new JLabel();
		label.setText("FROM");
		mailJPanel.add(label);
		fromField = new JTextField();
		if(from != null)fromField.setText(from);
		mailJPanel.add(fromField);
		label = new JLabel();
		label.setText("TO");
		mailJPanel.add(label);
		toField = new JTextField();
		if(to != null)toField.setText(to);
		mailJPanel.add(toField);

		
		
		cntSettingsPanel.add(this.ipsLabel);
		cntSettingsPanel.add(this.ipsField);
		cntSettingsPanel.add(this.sensorPassLabel);
		cntSettingsPanel.add(this.sensorPassField);
		cntSettingsPanel.add(this.startLabel);
		cntSettingsPanel.add(this.startField);
		cntSettingsPanel.add(this.endLabel);
		cntSettingsPanel.add(this.endField);
		cntSettingsPanel.add(this.limit1Label);
		cntSettingsPanel.add(this.limit1Field);
		cntSettingsPanel.add(this.limit2Label);
		cntSettingsPanel.add(this.limit2Field);
		cntSettingsPanel.add(this.minitLabel);
		cntSettingsPanel.add(this.minitBox);
		
		
		label = new JLabel("COUNTING PARAMETERS", SwingConstants.CENTER);
		container.add(label, gbc);
		gbc.weighty = 0.40;
		gbc.gridy = 1;
		container.add(cntSettingsPanel, gbc);
		
		gbc.weighty = 0.05;
		gbc.gridy = 2;
		container.add(mailLabel, gbc);
		gbc.weighty = 0.40;
		gbc.gridy = 3;
		container.add(mailJPanel, gbc);
		

		// Save button
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(this.saveButton, BorderLayout.CENTER);
		gbc.weighty = 0.1;
		gbc.gridy = 4;
		container.add(buttonPanel, gbc);		
		

		
		
		this.add(scrollPane);
		this.setTitle(translation.getValue(Translation.VERSION_STRING));
		// The frame shows itself here, so creating a SettingsJFrame is enough to open it.
		this.setVisible(true);
		
	}
	
	private void saveSettings()
	{
		if(checkNewSettings())
		{
			// Same node path as checkSettings; the two must match or saved values are not read
			// back on the next opening.
			Preferences prefs = Preferences.userRoot().node("jalbeVo/src/jalbeVo");
			
			String 
				new_ips = ipsField.getText(),
				startS = startField.getText(),
				endS = endField.getText(),
				smtp = smtpField.getText(),
				login = loginField.getText(),
				password = String.valueOf(passField.getPassword()),
				from = fromField.getText(),
				to = toField.getText(),
				sensorPass = String.valueOf(sensorPassField.getPassword());
			
			// These parses succeed because checkNewSettings has already required both limits to be
			// integers.
			int
				limit1 = Integer.parseInt(limit1Field.getText()),
				limit2 = Integer.parseInt(limit2Field.getText()),
				port;
			
			boolean
				ssl = sslBox.isSelected();
			
			// checkNewSettings has already rejected non-numeric port text, so in practice only
			// empty text gives -1 here.
			if(portField.getText().length() > 0 && isInteger(portField.getText()))
			{
				port = Integer.parseInt(portField.getText());
			}
			else port = -1;

			
			prefs.put("ips", new_ips);
			prefs.put("start", startS);
			prefs.put("end", endS);
			prefs.putInt("limit1", limit1);
			prefs.putInt("limit2", limit2);
			prefs.put("smtp", smtp);
			prefs.put("login", login);
			prefs.put("password", password);
			prefs.put("from", from);
			prefs.put("to", to);
			prefs.putBoolean("ssl", ssl);
			prefs.putInt("port", port);
			prefs.put("sensorPass", sensorPass);
			prefs.putBoolean("minit", minitBox.isSelected());
			
				
			
			
			// Only the counting values and the minit flag go to the view; the mail settings are
			// written only to the preferences.
			siteView.updateSite(new_ips, startS, endS, limit1, limit2, sensorPass, minitBox.isSelected());
		}
		else System.out.println("NOPE");
	}
	
	private void checkSettings()
	{
		Preferences prefs = Preferences.userRoot().node("jalbeVo/src/jalbeVo");

		// Missing keys read as null, -1 or false, so the checks below can tell which counting
		// values were never stored.
		ips = prefs.get("ips", null);
		start = prefs.get("start", null);
		end = prefs.get("end", null);
		limit1 = prefs.getInt("limit1", -1);
		limit2 = prefs.getInt("limit2", -1);
		smtp = prefs.get("smtp", null);
		login = prefs.get("login", null);
		password = prefs.get("password", null);
		from = prefs.get("from", null);
		to = prefs.get("to", null);
		ssl = prefs.getBoolean("ssl", false);
		port = prefs.getInt("port", -1);
		sensorPass = prefs.get("sensorPass", null);
		minit = prefs.getBoolean("minit", false);
		
		// Only the counting settings and minit get defaults; the mail settings and the port are
		// left absent.
		if(ips == null) prefs.put("ips", "192.168.1.63");
		if(start == null) prefs.put("start", "08:00");
		if(end == null ) prefs.put("end", "20:00");
		if(limit1 == -1) prefs.putInt("limit1", 1);
		if(limit2 == -1) prefs.putInt("limit2", 1);
		if(sensorPass == null) prefs.put("sensorPass", "SENSOR_PASSWORD");
		// Writes false whenever minit reads false, whether or not the key existed.
		if(minit == false) prefs.putBoolean("minit", false);
		
		
		
		// Reload once the missing defaults have been stored
		if(ips == null || start == null || end == null || limit1 == -1 || limit2 == -1 || sensorPass == null)
		{
			// The second pass reads back the defaults just stored, finds nothing missing and
			// stops. Example: on an empty node the first pass stores ips, start, end, both limits
			// and sensorPass. The reload then fills the fields with those defaults.
			checkSettings();
		}
		
		
		
	}
	
	private boolean checkNewSettings()
	{
		// Test IPS
		String IPV4_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$";
		// Test HOUR 
		String HOUR_PATTERN = "^\\d{2}:\\d{2}$";
		// Test mail
		String MAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
		
		Pattern ipPattern = Pattern.compile(IPV4_PATTERN);
		Pattern hourPattern = Pattern.compile(HOUR_PATTERN);
		Pattern mailPattern = Pattern.compile(MAIL_PATTERN, Pattern.CASE_INSENSITIVE);

		String new_ips = ipsField.getText();
		
		// The list is split on commas only, so each entry must be a bare address; a space after a
		// comma makes that entry fail.
		String[] ips = new_ips.split(",");
		Matcher m;

		// Every check runs even after one fails; the flag only ever goes from true to false.
		boolean areCorrectSettings = true;
		for(String ip : ips)
		{
			m = ipPattern.matcher(ip);
			if(!m.find())
			{
				areCorrectSettings = false;
			}
		}
		
		String
			startS = startField.getText(),
			endS = endField.getText();
		
		String[] times = {startS, endS};
		for(String hours : times)
		{
			// Only the shape is checked, two digits, a colon and two digits; the ranges of hours
			// and minutes are not.
			m = hourPattern.matcher(hours);
			if(!m.find())
			{
				areCorrectSettings = false;
			}
		}
		if(isInteger(limit1Field.getText()) && isInteger(limit2Field.getText()))
		{
			int limit1 = Integer.parseInt(limit1Field.getText());
			int limit2 = Integer.parseInt(limit2Field.getText());
			// Limit 1 must be at least 1 and limit 2 strictly greater: 5 and 10 pass, 5 and 5
			// fail, 0 and 10 fail.
			if(limit1 <= 0 || limit2 <= limit1)
			{
				areCorrectSettings = false;
			}
		}
		else
		{
			areCorrectSettings = false;
		}
		
		System.out.println(portField.getText().length());
		// An empty port is accepted; a numeric one is also copied into the port field here.
		if(portField.getText().length() > 0)
		{
			if(!isInteger(portField.getText()))
			{
				areCorrectSettings = false;
			}
			else
			{
				port = Integer.parseInt(portField.getText());
			}
		}

		
		
		String fromMail = this.fromField.getText();
		String toMail = this.toField.getText();
		m = mailPattern.matcher(fromMail);
		Matcher mailMatcher = mailPattern.matcher(toMail);
		// An empty sender is accepted; otherwise it must match the mail pattern, which ignores
		// case and needs a 2 to 6 letter ending after the last dot.
		if(!m.find() && fromMail.length() > 0)
		{
			System.out.println("TEST");
			areCorrectSettings = false;
		}

		if(toMail.length() > 0)
		{
			String[] mails = toMail.split(",");
			for(int i = 0; i< mails.length; i++)
			{
				String mail =mails[i];
				mailMatcher = mailPattern.matcher(mail);
				if(!mailMatcher.find())
				{
					areCorrectSettings = false;
				}
			}
		}
		
		
		
		
		return areCorrectSettings;				
	}
	
	/**
	 * Decimal form of the radix overload below.
	 */
	public static boolean isInteger(String s) {
        return isInteger(s, 10);
    }

    /**
     * Accepts one optional leading '-' followed only by digits of the radix. "" and "-" are
     * rejected. A value too large for int is rejected too.
     */
    public static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            // Character.digit returns -1 for characters outside the radix, so "12a" fails in base
            // 10 but passes in base 16.
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        try {
            // The digit scan cannot catch overflow: "2147483648" passes it and is rejected only by
            // this parse.
            Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
	
	

}
