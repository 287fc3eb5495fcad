/*
 * Builds and updates the window that shows a site's counting status, either as a full layout of
 * stacked colored panels or as a small borderless minit window holding only the gauge. The
 * constructor picks the layout from the controller's minit flag. fullScreen and updateSite dispose
 * the current frame and rebuild it through initialize or initializeMinit. setRedLayout and
 * setGreenLayout recolor whichever panels exist and rewrite the messages and the presence/limit
 * gauge. The settings window calls back into updateSite, which hands a new Site to the controller.
 */
package jalbeVo.vue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jalbeVo.Controller;
import jalbeVo.modele.Site;
import jalbeVo.modele.Translation;

/**
 * 
 *  View of the site: builds the main frame, either in full or in minit version,
 *  and updates its colors and messages.
 *
 */
public class SiteView
{
	/**
	 * Replaced by a new frame on every rebuild, and the panel and label fields are overwritten by
	 * that same rebuild.
	 */
	private MainJFrame mainFrame;
	private SettingsJFrame settingsFrame;
	private JPanel mainPanel, topPanel, botPanel, gaugePanel;
	private JLabel topLabel, botLabel, gaugeLabel;
	private ImagePanel imagePanel;
	private Translation translation;
	private Site site;
	
	/**
	 * isFullScreen starts false and is flipped only by fullScreen; isMinit records which layout
	 * the current frame uses.
	 */
	private boolean isFullScreen, isMinit;
	private Controller controller;

	/**
	 * Colors used for the OK and KO layouts.
	 */
	public static Color
			FMI_GREEN = new Color(37,186,77),
			FMI_RED = new Color(232,49,39);

	/**
	 * Constructor of the View used in the MVC pattern.
	 */
	public SiteView(Controller controller)
	{
		this.controller = controller;
		this.site = controller.getSite();
		this.translation = new Translation("FR");
		this.isMinit = controller.isMinit();
		if(isMinit)initializeMinit();
		else initialize();
	}

	public void initialize()
	{

		// Gets the screen's informations 
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// The frame is sized to the default screen's display mode, so it matches that screen's
		// resolution.
		int widthScreen = gd.getDisplayMode().getWidth();
		int heightScreen = gd.getDisplayMode().getHeight();

		// Main frame parameters
		this.mainFrame = new MainJFrame(this);
		System.out.println(translation.getValue(Translation.VERSION_STRING));
		this.mainFrame.setTitle(translation.getValue(Translation.VERSION_STRING));
		this.mainFrame.setSize(widthScreen, heightScreen);
		this.mainFrame.setResizable(true);

		/**
		 *  Main jPanel that will host the other panels.
		 *  GridbagLayout setup.
		 */
		this.mainPanel = new JPanel();
		this.mainPanel.setBackground(Color.GREEN);
		this.mainPanel.setSize(this.mainFrame.getWidth(), this.mainFrame.getHeight());
		this.mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// GBC setup
		gbc.fill = GridBagConstraints.BOTH;
		// Four rows in one column with weighty 0.25, 0.4, 0.1 and 0.25, summing to 1; each row's
		// weight is set just before its panel is added.
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 0.25;

		/**
		 * Top JPanel containing the feedback to the user and a label.
		 */
		this.topPanel = new JPanel();
		this.topPanel.setBackground(Color.ORANGE);
		this.topPanel.setOpaque(true);
		this.topPanel.setLayout(new BorderLayout());
		this.topLabel = new JLabel();
		this.topLabel.setForeground(Color.WHITE);
		this.topLabel.setFont(topLabel.getFont().deriveFont(64.0f));
		this.topLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.topPanel.add(topLabel, BorderLayout.SOUTH);
		this.mainPanel.add(topPanel, gbc);

		/**
		 * Centered image panel, size is constant.
		 */
		gbc.gridy = 1;
		gbc.weighty = 0.4;
		this.imagePanel = new ImagePanel();
		this.imagePanel.setPreferredSize(new Dimension(300, 300));
		this.imagePanel.setBackground(Color.ORANGE);
		this.imagePanel.setOpaque(true);
		this.mainPanel.add(imagePanel, gbc);

		/**
		 *  Bottom JPanel containing the feedback to the user and a label.
		 */
		gbc.gridy = 2;
		gbc.weighty = 0.1;
		this.botPanel = new JPanel();
		this.botPanel.setBackground(Color.ORANGE);
		this.botPanel.setOpaque(true);
		this.botPanel.setLayout(new BorderLayout());
		this.botLabel = new JLabel();
		this.botLabel.setText("Welcome");
		this.botLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.botLabel.setForeground(Color.WHITE);
		this.botLabel.setFont(botLabel.getFont().deriveFont(44.0f));
		this.botPanel.add(botLabel, BorderLayout.SOUTH);
		this.mainPanel.add(botPanel, gbc);

		/**
		 * Gauge panel. Displays the number of people present and the limit.
		 */
		gbc.gridy = 3;
		gbc.weighty = 0.25;
		this.gaugePanel = new JPanel();
		this.gaugePanel.setBackground(Color.ORANGE);
		this.gaugePanel.setOpaque(true);
		this.gaugeLabel = new JLabel();
		// Placeholder until the first setRedLayout or setGreenLayout call writes the real count.
		this.gaugeLabel.setText("?/?");
		this.gaugeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.gaugeLabel.setForeground(Color.WHITE);
		this.gaugeLabel.setFont(gaugeLabel.getFont().deriveFont(30.0f));
		gaugePanel.add(gaugeLabel);
		this.mainPanel.add(gaugePanel, gbc);


		this.mainFrame.setDefaultCloseOperation(MainJFrame.EXIT_ON_CLOSE);
		this.mainFrame.getContentPane().add(mainPanel);
		
		// setUndecorated is only allowed before a frame is displayable, which holds here because
		// this frame is new and not yet shown.
		if(isFullScreen) mainFrame.setUndecorated(true);
		
		
		this.mainFrame.setVisible(true);
		
	}
	
	/**
	 * Initialize the minit version
	 */
	public void initializeMinit()
	{
		this.mainFrame = new MainJFrame(this);
		// Fixed 200 by 50 window with no title bar that stays above other windows; the drag
		// listener added below is what lets it be moved.
		this.mainFrame.setSize(200, 50);
		this.mainFrame.setResizable(false);
		this.mainFrame.setAlwaysOnTop(true);
		this.mainFrame.setUndecorated(true);

		/**
		 *  Main jPanel that will host the other panels.
		 *  GridbagLayout setup.
		 */
		this.mainPanel = new JPanel();
		this.mainPanel.setSize(this.mainFrame.getWidth(), this.mainFrame.getHeight());
		this.mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// GBC setup
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		// A single cell with full weight, so the gauge fills the whole window.
		gbc.weighty = 1;

		
		/**
		 * Gauge panel. Displays the number of people present and the limit.
		 */
		this.gaugePanel = new JPanel();
		this.gaugePanel.setBackground(Color.ORANGE);
		this.gaugePanel.setOpaque(true);
		this.gaugeLabel = new JLabel();
		this.gaugeLabel.setText("?/?");
		this.gaugeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.gaugeLabel.setForeground(Color.WHITE);
		this.gaugeLabel.setFont(gaugeLabel.getFont().deriveFont(30.0f));
		gaugePanel.add(gaugeLabel);
		this.mainPanel.add(gaugePanel, gbc);


		this.mainFrame.setDefaultCloseOperation(MainJFrame.EXIT_ON_CLOSE);
		this.mainFrame.getContentPane().add(mainPanel);
		
		FrameDragListener frameDragListener = new FrameDragListener(mainFrame);
		
		mainFrame.addMouseListener(frameDragListener);
		mainFrame.addMouseMotionListener(frameDragListener);
		
		// Passing null centers the window on the screen.
		this.mainFrame.setLocationRelativeTo(null);
		this.mainFrame.setVisible(true);
		
	}
	
	public void fullScreen()
	{
		// Has no effect in minit mode.
		if(!isMinit)
		{
			isFullScreen = !isFullScreen;
			// The close operation is DO_NOTHING_ON_CLOSE only while the old frame is disposed,
			// then set back to EXIT_ON_CLOSE before initialize builds the new frame.
			mainFrame.setDefaultCloseOperation(MainJFrame.DO_NOTHING_ON_CLOSE);
			mainFrame.dispose();
			mainFrame.setDefaultCloseOperation(MainJFrame.EXIT_ON_CLOSE);
			initialize();
		}
		
	}


	/**
	 * Sets the info panels backgrounds to red.
	 * @param presence the number of people present.
	 * @param limit the limit set by the user.
	 */
	public void setRedLayout(int presence, int limit)
	{
		// Each field is null-checked because initializeMinit creates only the gauge panel and
		// label; the others stay null unless initialize ran earlier.
		if(mainPanel != null) this.mainPanel.setBackground(FMI_RED);
		if(topPanel != null) this.topPanel.setBackground(FMI_RED);
		if(imagePanel != null)
		{
			this.imagePanel.setBackground(FMI_RED);
			this.imagePanel.setImg(false);
		}
		if(botPanel != null) this.botPanel.setBackground(FMI_RED);
		if(gaugePanel != null) this.gaugePanel.setBackground(FMI_RED);
		if(topLabel != null) this.topLabel.setText(translation.getValue(Translation.TOP_MESSAGE_KO_STRING));
		if(botLabel != null) this.botLabel.setText(translation.getValue(Translation.BOT_MESSAGE_KO_STRING));
		// The gauge text is the translated format string filled with presence and then limit.
		if(gaugeLabel != null) this.gaugeLabel.setText(String.format(translation.getValue(Translation.GAUGE_MESSAGE_STRING), presence, limit));
	}
	
	/**
	 * Sets the info panels backgrounds to green.
	 * @param presence the number of people present.
	 * @param limit the limit set by the user.
	 */
	public void setGreenLayout(int presence, int limit)
	{
		if(mainPanel != null) this.mainPanel.setBackground(FMI_GREEN);
		if(topPanel != null) this.topPanel.setBackground(FMI_GREEN);
		if(imagePanel != null)
		{
			this.imagePanel.setBackground(FMI_GREEN);
			this.imagePanel.setImg(true);
		}
		if(botPanel != null) this.botPanel.setBackground(FMI_GREEN);
		if(gaugePanel != null) this.gaugePanel.setBackground(FMI_GREEN);
		if(topLabel != null) this.topLabel.setText(translation.getValue(Translation.TOP_MESSAGE_OK_STRING));
		if(botLabel != null) this.botLabel.setText(translation.getValue(Translation.BOT_MESSAGE_OK_STRING));
		if(gaugeLabel != null) this.gaugeLabel.setText(String.format(translation.getValue(Translation.GAUGE_MESSAGE_STRING), presence, limit));
	}
	
	public void updateSite(String ips, String start, String end, int limit1, int limit2, String sensorPass, boolean minit)
	{
		// A new Site replaces the controller's current one rather than being edited in place; the
		// limits are set after construction because this constructor call passes none.
		Site site = new Site(ips, start, end, sensorPass);
		site.setLimit1(limit1);
		site.setLimit2(limit2);
		this.controller.setSite(site);
		
		// The frame is rebuilt only when the minit flag changes; the rebuild picks its layout from
		// the argument, and isMinit is updated afterwards.
		if(minit != isMinit)
		{
			mainFrame.setDefaultCloseOperation(MainJFrame.DO_NOTHING_ON_CLOSE);
			mainFrame.dispose();
			mainFrame.setDefaultCloseOperation(MainJFrame.EXIT_ON_CLOSE);
			if(minit) initializeMinit();
			else initialize();
		}
		
		this.isMinit = minit;
	}

	public void setMinit()
	{
		
	}
	
	
	public void initSettingsFrame()
	{
		// Each call makes a new SettingsJFrame, which displays itself from its constructor; this
		// field keeps only the latest one.
		settingsFrame = new SettingsJFrame(this);
	}
	
	
	
	
	public static class FrameDragListener extends MouseAdapter

	{
	    private final JFrame frame;
	    /**
	     * Pointer position inside the frame at press time, and null when no button is held.
	     */
	    private Point mouseDownCompCoords = null;

	    public FrameDragListener(JFrame frame)
	    {
	        this.frame = frame;
	    }

	    @Override
	    public void mouseReleased(MouseEvent e)
	    {
	        mouseDownCompCoords = null;
	    }

	    @Override
	    public void mousePressed(MouseEvent e)
	    {
	        // e.getPoint is relative to the frame, so this is the offset from its top-left corner.
	        mouseDownCompCoords = e.getPoint();
	    }

	    @Override
	    public void mouseDragged(MouseEvent e)
	    {
	        Point currCoords = e.getLocationOnScreen();
	        // Keeps the pressed point under the pointer: pressed at (20, 10) and dragged to screen
	        // (520, 310) puts the frame's corner at (500, 300). Relies on mousePressed having set
	        // the offset first.
	        frame.setLocation(currCoords.x - mouseDownCompCoords.x, currCoords.y - mouseDownCompCoords.y);
	    }
	        
	}
}
