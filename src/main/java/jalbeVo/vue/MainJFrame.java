package jalbeVo.vue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Main frame of the SiteView, full or minit. A right-click on it opens a menu that opens the
 * settings window or toggles the full screen.
 */
public class MainJFrame extends JFrame
{
	public MainJFrame(final SiteView siteView)
	{
		final JPopupMenu menu = new JPopupMenu();

		JMenuItem settingsItem = new JMenuItem("SETTINGS");
		settingsItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				siteView.initSettingsFrame();
			}
		});
		menu.add(settingsItem);

		JMenuItem fullScreenItem = new JMenuItem("FULL SCREEN");
		fullScreenItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				siteView.fullScreen();
			}
		});
		menu.add(fullScreenItem);

		// On the frame itself, as the FrameDragListener, so that it works in both versions.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showMenu(e);
			}

			private void showMenu(MouseEvent e)
			{
				if(e.isPopupTrigger()) menu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
}
