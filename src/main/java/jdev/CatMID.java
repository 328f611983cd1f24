/*
 * MIDlet entry point that keeps a static handle for quit(), creates one GameCanvas on first start
 * and shows it on every start or resume.
 */
package jdev;

import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
	private GameCanvas game;
	private static CatMID instance;

	public CatMID()
	{
		instance = this;
	}

	public final void destroyApp(boolean t)
	{
	}

	public final void pauseApp()
	{
	}

	public final static void quit()
	{
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp()
	{
		if(game == null)
			game = new GameCanvas(this);
		game.setScreen(game);
	}
}
