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
	private static final Image
			OK_IMG = new ImageIcon(ImagePanel.class.getResource("/res/images/ok.png")).getImage(),
			KO_IMG = new ImageIcon(ImagePanel.class.getResource("/res/images/ko.png")).getImage();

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
		this.img = ok ? OK_IMG : KO_IMG;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.drawImage(img, (getWidth() - img.getWidth(this)) / 2, (getHeight() - img.getHeight(this)) / 2, this);
	}
}
