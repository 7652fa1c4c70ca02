/*
 * Shows a login screen whose background worker, once woken, restores a cached account into
 * platform parameters and network mode, then loads the UI resource page from the host URL. The
 * worker and the caller thread share loadState. wakeWorker sets it to 1 and notifies on the worker
 * thread object, and performStep waits while it is 0. After a load, run sets it back to 0, so each
 * wake gives one load. Refresh clears the temporary cache and wakes the worker, exit quits the
 * platform, and initialize ends the worker loop and finishes the owning PlatformViewerTask.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.net.http.HttpConnectionFactory;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.cache.RmsCache;
import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.gui.popup.PopupManager;
import com.lannetra.viewer.BaseScreen;
import com.lannetra.viewer.Command;
import com.lannetra.ui.widget.ActionHandler;
import com.lannetra.ui.widget.BaseView2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.graphics.Graphics;

final class LoginPage extends BaseScreen
		implements CarrierVisitor, EntityFilter, PositionFilter, ActionHandler,
		Runnable
{

	private Command refreshCommand;
	private Command exitCommand;
	private PopupManager loadingAnimation;
	private PlatformViewerTask viewer;
	/**
	 * 0 means the worker should wait for a wake; 1 means the next step restores the account and
	 * loads resources.
	 */
	private int loadState;
	private boolean running;
	private Thread worker;

	public LoginPage(PlatformViewerTask viewer)
	{
		this.refreshCommand = new Command("刷新", (byte) 0);
		this.exitCommand = new Command("退出", (byte) 1);
		this.loadState = 0;
		this.viewer = viewer;

		UIUtil.loadImage("/res/login/bt_bg");
		UIUtil.loadImage("/res/login/f_bt_bg");
		UIUtil.loadImage("/res/login/login");
		UIUtil.loadImage("/res/login/register");
		UIUtil.loadImage("/res/login/findpass");
		UIUtil.loadImage("/res/login/guest");
		UIUtil.loadImage("/res/login/ok");

		this.setKeyListener(this);
		this.setPointerListener(this);
		this.setCommandListener(this);
		this.addCommand(this.exitCommand);
		this.addCommand(this.refreshCommand);
		this.loadingAnimation = new PopupManager(this.getContainer());
		this.loadingAnimation.showLoading(250, null, null);
		this.running = true;
		this.worker = new Thread(this);
		this.worker.start();
		// The thread is started before the first wake, but loadState is already 1 when notify
		// runs, so a worker that has not yet reached its wait still performs the load.
		this.wakeWorker();
	}

	private void wakeWorker()
	{
		this.loadState = 1;
		synchronized (this.worker)
		{
			this.worker.notify();
		}
	}

	/**
	 * Returns true only for the waiting step. The load step returns false, which makes run reset
	 * loadState to 0 so the next pass waits again.
	 */
	private boolean performStep()
	{
		boolean result = false;
		switch (this.loadState)
		{
			case 0:
				try
				{
					synchronized (this.worker)
					{
						// A wake that came after the switch read step 0 is not lost.
						if (this.loadState == 0)
							this.worker.wait();
					}
				}
				catch (Exception e)
				{
				}

				result = true;
				break;
			case 1:
				this.clearCommands();
				RmsCache cache = RmsCache.getInstance();

				try
				{
					// The record holds four UTF strings in the order read here. All four are read
					// before any parameter is written, so a short or unreadable record throws
					// first and the swallowed exception leaves the earlier parameters and network
					// mode unchanged.
					if (cache.isCached("qk/account"))
					{
						byte[] data = cache.readData("qk/account");
						ByteArrayInputStream in = new ByteArrayInputStream(data);
						DataInputStream dataIn = new DataInputStream(in);
						String username = dataIn.readUTF();
						String password = dataIn.readUTF();
						String phoneModel = dataIn.readUTF();
						String smsNumber = dataIn.readUTF();
						PlatformApp.putParam("lannetra-username", username);
						PlatformApp.putParam("lannetra-password", password);
						PlatformApp.putParam("qk-phonemodel", phoneModel);
						PlatformApp.putParam("qk-smsnumber", smsNumber);
						byte mode = HttpStreams.getSavedNetworkMode();
						HttpConnectionFactory.getInstance().setNetworkMode(mode, false);
					}
				}
				catch (Exception e)
				{
				}

				this.getContainer().refreshAll();
				String pageUrl = HttpStreams.resolveUrl(PlatformApp.getParam("Lannetra-Host-Url"), "xmlui.ksp");
				ResourceManager resLoader = new ResourceManager(pageUrl);

				try
				{
					// A false result or an IOException is only printed; the popup is still
					// dismissed and the commands re-added.
					boolean succ = resLoader.load(pageUrl);
					System.out.println("resource load from server ok." + succ);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				this.loadingAnimation.dismiss();
				// The commands cleared for the load come back, so 退出 and 刷新 work again.
				this.addCommand(this.exitCommand);
				this.addCommand(this.refreshCommand);
				// falls through: the worker goes back to waiting
			default:
				break;
		}

		return result;
	}

	@Override
	public final void visit(Carrier carrier)
	{
		// Commands are matched by identity against the two fields, so only these instances trigger
		// an action.
		if (carrier.getOwner() == this.exitCommand)
		{
			PlatformApp.quit();
		}
		else if (carrier.getOwner() == this.refreshCommand)
		{
			RmsCache.getInstance().clearTemporary();
			this.wakeWorker();
		}

	}

	@Override
	public final boolean accept(Entity entity)
	{
		return true;
	}

	@Override
	public final boolean accept(Position position)
	{
		return false;
	}

	@Override
	public final boolean perform(BaseView2 view)
	{
		return view != null;
	}

	@Override
	protected final void paintContent(Graphics g)
	{
		try
		{
			// Only the title bar is drawn, and an exception while drawing is ignored so painting
			// does not fail.
			UIUtil.drawTitleBar(g, this.getWidth(), this.getHeight());
		}
		catch (Exception e)
		{
		}

	}

	@Override
	public final void initialize()
	{
		this.exitCommand = null;
		// The worker loop ends once its current step returns.
		this.running = false;
		this.viewer.finish();
	}

	@Override
	public final void run()
	{
		while (this.running)
		{
			if (!this.performStep())
			{
				this.loadState = 0;
			}
		}

	}

}
