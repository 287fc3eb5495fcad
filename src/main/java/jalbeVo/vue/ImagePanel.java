package jalbeVo.vue;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel that draws one of two pictures, centred.
 */
public class ImagePanel extends JPanel
{
	private Image img;

	public ImagePanel()
	{
		setImg(true);
	}

	/**
	 * @param ok true for the OK picture, false for the KO one
	 */
	public void setImg(boolean ok)
	{
		this.img = new ImageIcon(getClass().getResource(ok ? "/res/images/ok.png" : "/res/images/ko.png")).getImage();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.drawImage(img, (getWidth() - img.getWidth(this)) / 2, (getHeight() - img.getHeight(this)) / 2, this);
	}
}
