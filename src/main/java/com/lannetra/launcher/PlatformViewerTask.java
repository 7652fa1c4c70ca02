/*
 * Task that owns a LoginPage for its lifetime: the page is built in onCreate, pushed onto the game
 * loop in onStart, popped in onDestroy and released in onFinish. onStart also stops the event
 * poller. When the current screen is a MenuScreen with an ad banner, onStart asks the banner to
 * load an ad with txt, color and time parameters.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.menu.MenuScreen;
import com.lannetra.net.event.EventPoller;
import com.lannetra.viewer.CommandedComponent;
import com.lannetra.log.Logger;

import java.util.Hashtable;

public final class PlatformViewerTask extends Task
{

	private LoginPage loginPage;

	static
	{
		Logger.getLogger("PlatformViewer");
	}

	@Override
	protected final void onStart()
	{
		super.onStart();
		PlatformApp.getGameLoop().pushScreen(this.loginPage);
		EventPoller.getInstance().stop();

		Hashtable params = new Hashtable();
		params.put("txt", "数十款游戏等你玩");
		params.put("color", new Integer(0x973B04));
		params.put("time", new Integer(10));

		CommandedComponent comp = PlatformApp.getGameLoop().getScreen();

		if (comp instanceof MenuScreen)
		{
			if (((MenuScreen) comp).getAdBanner() != null)
			{
				((MenuScreen) comp).getAdBanner().loadAd(params);
			}
		}
	}

	@Override
	protected final void onCreate(PropertyMap actions)
	{
		super.onCreate(actions);
		// Building the page starts its loading worker, so loading begins before onStart shows it.
		this.loginPage = new LoginPage(this);
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
		PlatformApp.getGameLoop().popView(this.loginPage);
	}

	@Override
	protected final void onFinish()
	{
		super.onFinish();
		this.loginPage = null;
		System.gc();
	}
}
