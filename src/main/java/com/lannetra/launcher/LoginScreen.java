/*
 * Drives a login screen as a small state machine run on its own worker thread. UI callbacks call
 * setState, which stores a state number and wakes the worker, and run passes each state to
 * processState. Some states build a form: login 1, register 2, password recovery 4, network
 * settings 10. The others do the work for it: recovery SMS 5, register 6, login 7, guest 9, enter
 * hall 8. The form on screen is kept in currentForm, which input handling and paintContent both
 * read, and server reply headers are copied into PlatformApp params. State 0 is idle: the worker
 * waits on its own Thread object until the next setState.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.Fonts;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.gui.layout.VerticalLayout;
import com.lannetra.gui.popup.PopupManager;
import com.lannetra.d.ui.Button;
import com.lannetra.d.ui.ComponentPanel;
import com.lannetra.d.ui.LabelItem;
import com.lannetra.d.ui.TextField;
import com.lannetra.d.ui.Widget;
import com.lannetra.d.ui.WidgetListener;
import com.lannetra.viewer.BaseScreen;
import com.lannetra.viewer.Command;
import com.lannetra.io.LannetraException;
import com.lannetra.io.ServerSession;
import com.lannetra.io.SmsSender;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.net.http.HttpConnectionFactory;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.net.http.util.ServerUrls;
import com.lannetra.net.http.util.UrlDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * Acts as its own key, pointer, command and widget listener, so callbacks arrive in visit, accept
 * and handleAction while processState runs on the worker thread.
 */
final class LoginScreen extends BaseScreen implements CarrierVisitor, EntityFilter, PositionFilter, WidgetListener, Runnable {

	/**
	 * visit sets this after every handled command except closeCmd, and building the login form or
	 * any widget action clears it; a login that succeeds while it is set does not go on to the
	 * hall.
	 */
	private boolean actionPending = false;

	/**
	 * visit matches commands by identity, so backCmd, errorCmd and closeCmd share a label but lead
	 * to different actions: dismiss the popup, rebuild the login form, or dismiss and clear
	 * actionPending.
	 */
	private Command exitCmd = new Command("退出", (byte) 1);
	private Command backCmd = new Command("返回", (byte) 1);
	private Command errorCmd = new Command("返回", (byte) 1);
	private Command helpCmd = new Command("帮助", (byte) 0);
	private Command aboutCmd = new Command("关于", (byte) 0);
	private Command confirmExitCmd = new Command("确定", (byte) 0);
	private Command okCmd = new Command("确定", (byte) 0);
	private Command closeCmd = new Command("返回", (byte) 1);
	private Command networkCmd = new Command("网络设置", (byte) 0);

	private PlatformViewer owner;

	/**
	 * Current step; setState writes it under the worker's monitor, and run writes it when it
	 * resets a finished step to 0.
	 */
	private int state = 0;
	/**
	 * The form that is painted and receives input; null until the first form is built and again
	 * after initialize.
	 */
	private ComponentPanel currentForm = null;
	private TextField accountField = null;

	private TextField passwordField = null;

	private TextField phoneField = null;

	private Button loginButton = null;

	private Button registerButton = null;

	private Button guestButton = null;
	private Button findPassButton = null;
	private Button submitButton = null;
	private Button registerOkButton = null;

	/**
	 * Set only when state 10 builds the network form; handleAction compares against them by
	 * identity.
	 */
	private Button cmWapItem ;
	private Button cmNetItem ;
	private Button wifiItem;
	private Button autoDetectItem;


	private Image btnBgImage = null;
	private Image focusBgImage = null;
	private Image loginImage = null;
	private Image registerImage = null;
	private Image findPassImage = null;
	private Image okImage = null;
	private Image guestImage = null;

	/**
	 * Set once a register or login passes the length checks, or from a guest reply; while both are
	 * non-null, state 1 fills the form from them instead of from the saved record.
	 */
	private String accountName = null;
	private String accountPassword = null;
	private PopupManager popupManager;
	private boolean running;
	/**
	 * Besides running run, this object's monitor guards state for setState and for the idle wait
	 * in case 0.
	 */
	private Thread worker;

	public LoginScreen(PlatformViewer owner) {
		super();
		this.owner = owner;
		// Each image path is this prefix followed directly by a file name, with no separator added
		// here.
		String	s = "/res/login/" + owner.resolutionDir ;
		btnBgImage = UIUtil.loadImage(s + "bt_bg");
		focusBgImage = UIUtil.loadImage(s + "f_bt_bg");
		loginImage = UIUtil.loadImage(s + "login");
		registerImage = UIUtil.loadImage(s + "register");
		findPassImage = UIUtil.loadImage(s + "findpass");
		guestImage = UIUtil.loadImage(s +"guest");
		okImage = UIUtil.loadImage(s + "ok");
		setKeyListener(this);
		setCommandListener(this);
		setPointerListener(this);
		addCommand(exitCmd);
		this.popupManager = new PopupManager(getContainer());
		// This loading popup stays up until state 1 builds the login form and dismisses it.
		this.popupManager.showLoading(250, null, null);
		running = true;
		// The worker starts before setState(1); if it reaches case 0 first it waits, and the
		// notify from setState wakes it.
		worker = new Thread(this);
		worker.start();
		setState(1);
	}
	
	/**
	 * Cancelling an optional upgrade continues to the hall.
	 */
	final void handleCancel() {
		setState(8);
	}

	/**
	 * Storing and notifying under the same lock that case 0 holds while it re-checks state means a
	 * change made just before the wait is never missed.
	 */
	private void setState(int state) {
		synchronized(worker)
		{
			this.state = state;
			worker.notify();
		}
	}

	/**
	 * Common styling for the login and register text fields; callers pass the small font height as
	 * the second argument.
	 */
	private static TextField createTextField(int width, int hint) {
		TextField tf = new TextField(width, hint);
		tf.setBorderColor(540543);
		tf.setFocusedBgColor(1365005);
		tf.setBorderSize(1);
		tf.setFillFocusedBackground(true);
		return tf;
	}

	private static LabelItem createLabel(int width, String text) {
		LabelItem label = new LabelItem(width);
		label.setText(text);
		// Laid out at creation so the label is measured before a form adds it.
		label.layout();
		return label;
	}
	
	/**
	 * Runs one step for the current state and tells run whether to loop straight back. It returns
	 * true from the idle wait and after handing off to state 8. Otherwise it returns false, and
	 * run then resets state to 0 unless a setState arrived during the step.
	 */
	private boolean processState()
	{
		// Forms are 40 pixels narrower and shorter than the screen; a 240x320 screen gives a
		// 200x280 form.
		int formWidth = this.getWidth() - 40;
		int formHeight = this.getHeight() - 40;
		boolean hasSavedAccount;
		switch(state)
		{
		//idle
		case 0:
		{
			try
			{
				synchronized(worker)
				{
					// A setState that came after the switch read state 0 is not lost.
					if (state == 0)
						worker.wait();
				}
			}
			catch(Exception e)
			{
			}
			// Returning true skips the reset in run, so the new state is read at once.
			return true;
		}
		//login
		case 1:
		{
			// Cleared so that a leftover flag from an earlier command does not block the next
			// successful login from reaching the hall.
			this.actionPending = false;
			this.clearCommands();
			this.addCommand(exitCmd);
			this.addCommand(helpCmd);
			this.addCommand(aboutCmd);
			this.addCommand(networkCmd);
			String name = this.accountName;

			String pass = this.accountPassword;
			RmsCache rms = RmsCache.getInstance();
			hasSavedAccount = false;
			// The saved record is read only when no credentials are in memory, so after a
			// validated attempt the form shows those values again.
			if(name == null || pass == null)
			{
				try
				{
					hasSavedAccount = rms.isCached("qk/account");
				}
				catch (Exception e)
				{
					// an unreadable store counts as no saved account
				}

				if(hasSavedAccount)
				{
					try
					{
						// The four strings are read in the order states 6, 7 and 9 write them; if
						// reading fails partway, the values read so far are kept and
						// hasSavedAccount stays true.
						byte data[] = rms.readData("qk/account");
						ByteArrayInputStream bin = new ByteArrayInputStream(data);
						DataInputStream din = new DataInputStream(bin);
						name = din.readUTF();
						pass = din.readUTF();
						String model = din.readUTF();
						String phone = din.readUTF();
						PlatformApp.putParam("lannetra-username", name);
						PlatformApp.putParam("lannetra-password", pass);
						PlatformApp.putParam("qk-phonemodel", model);
						PlatformApp.putParam("qk-smsnumber", phone);
						// Restores the saved network mode, passing false where the network menu
						// passes true.
						byte netMode = HttpStreams.getSavedNetworkMode();
						HttpConnectionFactory.getInstance().setNetworkMode(netMode, false);
					}
					catch(Exception ex)
					{
					}
				}
			}
		
			// Missing credentials become empty strings before they reach setText.
			if(name == null) name = "";
			if(pass == null) pass = "";
			ComponentPanel f = new ComponentPanel(getContainer(), formWidth, formHeight);
			f.setFillBackground(false);
			int itemWidth = f.getBarSize();
			int fontHeight = Fonts.fontSmall.getHeight();
			LabelItem label1 = createLabel(itemWidth, "帐号:");
			label1.setFgColor(0x00FFFFFF);
			this.accountField = createTextField(itemWidth - 4,fontHeight);
			this.accountField.setText(name);
			LabelItem label2 = createLabel(itemWidth, "密码:");
			label2.setFgColor(0x00FFFFFF);
			this.passwordField = createTextField(itemWidth - 4,fontHeight);
			this.passwordField.setText(pass);
			this.passwordField.setPasswordMode();
			loginButton = new Button(this.focusBgImage);
			loginButton.setUnfocusedIcon(this.loginImage);
			loginButton.setFocusedIcon(this.loginImage);
			loginButton.setUnfocusedSideIcon(this.btnBgImage);
			loginButton.setFocusedSideIcon(this.focusBgImage);
			loginButton.setListener(this);
			guestButton = new Button(this.focusBgImage);
			guestButton.setUnfocusedIcon(this.guestImage);
			guestButton.setFocusedIcon(this.guestImage);
			guestButton.setUnfocusedSideIcon(this.btnBgImage);
			guestButton.setFocusedSideIcon(this.focusBgImage);
			guestButton.setListener(this);
			registerButton = new Button(this.focusBgImage);
			registerButton.setUnfocusedIcon(this.registerImage);
			registerButton.setFocusedIcon(this.registerImage);
			registerButton.setUnfocusedSideIcon(this.btnBgImage);
			registerButton.setFocusedSideIcon(this.focusBgImage);
			registerButton.setListener(this);
			findPassButton = new Button(this.focusBgImage);
			findPassButton.setUnfocusedIcon(this.findPassImage);
			findPassButton.setFocusedIcon(this.findPassImage);
			findPassButton.setUnfocusedSideIcon(this.btnBgImage);
			findPassButton.setFocusedSideIcon(this.focusBgImage);
			findPassButton.setListener(this);
			VerticalLayout l = new VerticalLayout(f.getBarSize());
			l.setSpacing(5);
			f.setLayout(l);		
			this.currentForm = f;
			// Unlike the register and recovery forms, these labels are not marked unfocusable.
			f.setFocusItem(label1);
			f.setFocusItem(this.accountField);
			f.setFocusItem(label2);
			f.setFocusItem(this.passwordField);
			f.setFocusItem(loginButton);
			f.setFocusItem(guestButton);
			f.setFocusItem(registerButton);
			f.setFocusItem(findPassButton);
			f.setAlpha(3);
			f.layout();
			// With a saved account, focus starts on the login button, so a single press logs in.
			if(hasSavedAccount)
			{
				f.focusIndex(f.indexOfItem(this.loginButton));
			}
			else
			{
				f.focusFirstVisible();
			}
			// Dismisses the constructor's loading popup, or the message left after errorCmd or
			// okCmd brought the user back here.
			this.popupManager.dismiss();
			this.getContainer().refreshAll();
			break;

		}
		//register
		case 2:
		{
			this.clearCommands();
			// errorCmd is the only command here; it leads back to state 1.
			this.addCommand(errorCmd);
			this.getContainer().refreshAll();
			ComponentPanel f = new ComponentPanel(getContainer(), formWidth, formHeight);
			f.setFillBackground(false);
			int itemWidth = f.getBarSize();
			int fontHeight = Fonts.fontSmall.getHeight();
			LabelItem label1 = createLabel(itemWidth, "马上注册，享受快乐");
			label1.setFgColor(0x00FFFFFF);
			label1.setFocusable(false);
			// The hint text is not enforced here; state 6 checks the name for 4 to 16 characters
			// and the password for 4 to 12.
			LabelItem label2 = createLabel(itemWidth, "请输入帐号:(仅允许4-16个英文字母或数字)");
			label2.setFgColor(0x00FFFFFF);
			label2.setFocusable(false);
			this.accountField = createTextField(itemWidth - 4,fontHeight);
			this.accountField.setText("");
			LabelItem label3 = createLabel(itemWidth, "请输入密码:(仅允许4-16个英文字母或数字)");
			label3.setFgColor(0x00FFFFFF);
			label3.setFocusable(false);
			this.passwordField = createTextField(itemWidth - 4,fontHeight);
			this.passwordField.setText("");
			registerOkButton = new Button(this.focusBgImage);
			registerOkButton.setUnfocusedIcon(this.okImage);
			registerOkButton.setFocusedIcon(this.okImage);
			registerOkButton.setUnfocusedSideIcon(this.btnBgImage);
			registerOkButton.setFocusedSideIcon(this.focusBgImage);
			registerOkButton.setListener(this);
			VerticalLayout l = new VerticalLayout(f.getBarSize());
			l.setSpacing(5);
			f.setLayout(l);
			f.setFocusItem(label1);
			f.setFocusItem(label2);
			f.setFocusItem(this.accountField);
			f.setFocusItem(label3);
			f.setFocusItem(this.passwordField);
			f.setFocusItem(registerOkButton);
			f.layout();
			f.focusFirstVisible();
			this.currentForm = f;
			break;
		}
		//network settings
		case 10:
		{
			ComponentPanel p = new ComponentPanel(getContainer(),formWidth, formHeight);
			p.setFillBackground(false);
			int itemWidth = p.getBarSize();
			LabelItem label1 = createLabel(itemWidth, "请选择手机上网的方式");
			label1.setFgColor(0x00FFFFFF);
			label1.setAlpha(0);
			autoDetectItem = new Button(itemWidth, "●  自动检测");
			cmWapItem = new Button(itemWidth, "●  CMWap / UniWap");
			cmNetItem = new Button(itemWidth, "●  CMNet / UniNet");
			wifiItem = new Button(itemWidth, "●  Wi-Fi");
			autoDetectItem.setFocusedBgColor(255);
			autoDetectItem.setFgColor(0x00FFFFFF);
			autoDetectItem.setFillFocusedBackground(true);
			cmWapItem.setFocusedBgColor(255);
			cmWapItem.setFgColor(0x00FFFFFF);
			cmWapItem.setFillFocusedBackground(true);
			cmNetItem.setFocusedBgColor(255);
			cmNetItem.setFgColor(0x00FFFFFF);
			cmNetItem.setFillFocusedBackground(true);
			wifiItem.setFocusedBgColor(255);
			wifiItem.setFgColor(0x00FFFFFF);
			wifiItem.setFillFocusedBackground(true);
			autoDetectItem.setListener(this);
			cmWapItem.setListener(this);
			cmNetItem.setListener(this);
			wifiItem.setListener(this);
			VerticalLayout l = new VerticalLayout(p.getBarSize());
			l.setSpacing(5);
			p.setLayout(l);
			p.setFocusItem(label1);
			p.setFocusItem(autoDetectItem);
			p.setFocusItem(cmWapItem);
			p.setFocusItem(cmNetItem);
			p.setFocusItem(wifiItem);
			p.layout();
			p.focusFirstVisible();
			this.currentForm = p;
			this.clearCommands();
			this.addCommand(errorCmd);
			// The saved mode sets the initial focus: 11 or 1 focuses CMNet, 12 focuses Wi-Fi, and
			// any other value keeps the item chosen by focusFirstVisible.
			byte netmode = HttpConnectionFactory.getInstance().getNetworkMode();
			//CMNet / UniNet
			if(netmode == 11 || netmode == 1)
			{
				this.currentForm.focusIndex(this.currentForm.indexOfItem(this.cmNetItem));
			}
			//wifi
			else if(netmode == 12)
			{
				this.currentForm.focusIndex(this.currentForm.indexOfItem(this.wifiItem));
			}
			this.getContainer().refreshAll();
			break;
		}
		//forget password
		case 4:
		{
			this.clearCommands();
			this.addCommand(errorCmd);
			this.getContainer().refreshAll();
			ComponentPanel f = new ComponentPanel(this.getContainer(), formWidth, formHeight);
			f.setFillBackground(false);
			int itemWidth = f.getBarSize();
			int fontHeight = Fonts.fontSmall.getHeight();
			LabelItem label1 = createLabel(itemWidth, "如果您忘了用户和密码，可以通过手机短信取回！");
			label1.setFgColor(0x00FFFFFF);
			label1.setFocusable(false);
			LabelItem label2 = createLabel(itemWidth, "请输入您的帐号：");
			label2.setFgColor(0x00FFFFFF);
			label2.setFocusable(false);
			// This field holds the account the label above asks for; state 5 sends its text.
			this.phoneField = new TextField(itemWidth - 4, fontHeight, 0);
			this.phoneField.setBorderColor(540543);
			this.phoneField.setFocusedBgColor(1365005);
			this.phoneField.setBorderSize(1);
			this.phoneField.setFillFocusedBackground(true);
			this.submitButton = new Button(this.focusBgImage);
			this.submitButton.setUnfocusedIcon(this.okImage);
			this.submitButton.setFocusedIcon(this.okImage);
			this.submitButton.setUnfocusedSideIcon(this.btnBgImage);
			this.submitButton.setFocusedSideIcon(this.focusBgImage);
			this.submitButton.setListener(this);
			this.submitButton.setListener(this);
			VerticalLayout l = new VerticalLayout(f.getBarSize());
			l.setSpacing(5);
			f.setLayout(l);
			f.setFocusItem(label1);
			f.setFocusItem(label2);
			f.setFocusItem(this.phoneField);
			f.setFocusItem(this.submitButton);
			f.layout();
			f.focusFirstVisible();
			this.currentForm = f;
			this.actionPending = false;
			break;
		}
		case 5:
		{
			// The SMS number is fetched first. A result of 1 stores it, any other result shows the
			// decoded qk-error text, and exceptions are ignored. In those cases the send below
			// uses whatever qk-smsnumber held already, such as a number loaded from the saved
			// account.
			ServerSession session = new ServerSession();
			try
			{
				int ret = session.fetchSmsNumber();
				String code = session.getHeader("qk-error");
				if (ret == 1)
				{
					PlatformApp.putParam("qk-smsnumber", session.getHeader("qk-smsnumber"));
				}
				else
				{
					code = UrlDecoder.decode(session.getHeader("qk-error"), "utf-8");
					this.popupManager.showMessage(code, this.errorCmd, this);
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				session.reset();
			}
			String phone = this.phoneField.getText();
			// Only null is rejected; any other text, including an empty one, is sent.
			if(phone == null)
			{
				this.popupManager.showMessage("帐号不能为空。", this.backCmd, this);
			}
			else
			{
				String number = PlatformApp.getParam("qk-smsnumber");
				// For account abcd the message body is pw-abcd.
				String content = "pw-" + phone;
				try
				{
					// Send failures are ignored, and the step ends with false, so run sets state 0
					// and the recovery form stays on screen.
					SmsSender sender = new SmsSender(number);
					sender.send(content);
					sender.closeConnection();
				}
				catch (Exception ex2)
				{
				}
			}
			break;
		}
		case 6:
		case 7:
		case 9:
		{
			// Register (6), login (7) and guest (9) share this path; guest skips the length checks
			// and later takes its name and password from the reply.
			String name = this.accountField.getText();
			String password = this.passwordField.getText();
			if(name == null)
			{
				this.popupManager.showMessage("帐号不能为空。", this.backCmd, this);
				// break leaves the switch and returns false, so state goes to 0 and the popup's
				// backCmd just dismisses it over the same form.
				break;
			}
			if(password == null)
			{
				this.popupManager.showMessage("密码不能为空。", this.backCmd, this);
				break;
			}
			name = name.trim();
			password = password.trim();
			int check;
			// Lengths are counted after trimming: " ab " trims to 2 characters and fails, while
			// "abcd" passes.
			if(state != 9)
			{
				
				check = name.length();
				if(check < 4 || check > 16)
				{
					this.popupManager.showMessage("帐号只能使用4-16位字母和数字的组合", this.backCmd, this);
					break;
				}
				check = password.length();
				if(check < 4 || check > 12)
				{
					this.popupManager.showMessage("密码只能使用4-12位字母和数字的组合", this.backCmd, this);
					break;
				}
				// Stored before the server call, so state 1 refills the form with them even if the
				// call fails.
				this.accountName = name;
				this.accountPassword = password;
				PlatformApp.putParam("qk-name", name);
			}
			ServerSession session = new ServerSession();
			// The loading popup carries errorCmd; pressing it sets state 1 and actionPending, so a
			// success arriving later does not enter the hall.
			this.popupManager.showLoading(250, this.errorCmd, this);
			check = 0;
			try
			{
				if(state == 6)
				{
					check = session.register(name, password);
				}
				else if(state == 7)
				{
					check = session.login(name, password);
				}
				else if(state == 9)
				{
					check = session.loginAsGuest();
				}
				// The session returns 1 for success and 2 for an error reported by the server; any
				// other value is treated as a network failure.
				if(check == 1)
				{
					String phone = session.getHeader("qk-smsnumber");
					String model = PlatformApp.getAttribute("qk-phonemodel");
					session.getHeader("qk-platformver");
				    String tpuaUrl = session.getHeader("qk-tpuaurl");
				    String expireDate = session.getHeader("qk-expiredate");
				    String prepay = session.getHeader("qk-prepay");
				    String index = session.getHeader("qk-index");
				    if(tpuaUrl != null)
				    {
				    	PlatformApp.putParam("qk-tpuaurl", UrlDecoder.decode(tpuaUrl));
				    }
				    if(expireDate != null)
				    {
				    	PlatformApp.putParam("qk-expiredate", expireDate);
				    }
				    if(prepay != null)
				    {
				    	PlatformApp.putParam("qk-prepay", prepay);
				    }
				    if(expireDate != null)
				    {
				        PlatformApp.putParam("qk-expiredate", expireDate);
				    }
				    // This second check removes a prepay value left by an earlier login, so state
				    // 8 enqueues the prepay task only when this reply carried one.
				    if(prepay != null)
				    {
				    	PlatformApp.putParam("qk-prepay", prepay);
				    }
				    else
				    {
				    	PlatformApp.removeParam("qk-prepay");
				    }
				    // A guest reply must name a temporary account; its values overwrite the fields
				    // and the in-memory credentials.
				    if(state == 9)
				    {
				    	name = session.getHeader("qk-name");
				    	password = session.getHeader("qk-pwd");
				    	if(name == null || name.trim().length() == 0 ||
				    	   password == null || password.trim().length() == 0
				    	  )
				    	{
				    		String errMessage = "[" + check + "]服务器没有返回临时账户信息。";
				    		this.popupManager.showMessage(errMessage, this.errorCmd, this);
				    		// This break runs finally and then leaves the switch, skipping the
				    		// actionPending reset at the end of the case.
				    		break;
				    	}
				    	this.accountName = name;
				    	this.accountPassword = password;
				    	this.accountField.setText(name);
				    	this.passwordField.setText(password);
				    }
				    PlatformApp.putParam("qk-name", name);
				    // A missing SMS number or model throws; the outer catch shows the error and
				    // nothing is saved.
				    if(phone == null)
				    {
						throw new LannetraException("Missing sms phone info in header");
					}
					if(model == null)
					{
						throw new LannetraException("Missing phone model info in JAD");
					}
					PlatformApp.putParam("qk-phonemodel", model);
					PlatformApp.putParam("qk-smsnumber", phone);
					PlatformApp.putParam("qk-expiredate", expireDate);
					// When the reply carries qk-index, it becomes the url of the registered hall
					// task data.
					if(index != null)
					{
						TaskData hallData = TaskDataRegistry.getInstance().getData("hall");
						hallData.putParam("url", index);
						TaskDataRegistry.getInstance().putData(hallData);
						PlatformApp.putParam("qk-index", index);
					}
					// Written in the order state 1 reads them; writeUTF throws on null, which is
					// why phone and model are checked above.
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					DataOutputStream dout = new DataOutputStream(bout);
					dout.writeUTF(name);
					dout.writeUTF(password);
					dout.writeUTF(model);
					dout.writeUTF(phone);
					byte data[] = bout.toByteArray();
					RmsCache.getInstance().store("qk/account", data, "1");
					try
					{
						// Any upgrade flag other than "0", including a missing one, shows a
						// prompt. "1" offers OK and Cancel; any other value offers OK only.
						// Returning false leaves the screen idle until the dialog's listener acts,
						// and handleCancel moves on to state 8.
						String upgradeFlag = session.getHeader("qk-upgrade");
						if(!"0".equals(upgradeFlag))
						{
							String info;
							String url = session.getHeader("qk-upgradeurl");
							info = session.getHeader("qk-upgradeinfo");
							String upgradeMessage;
							if(info == null || info.trim().length() == 0)
							{
								upgradeMessage = "平台有新版本推出，请更新到最新版本";
							}
							else
							{
								upgradeMessage = UrlDecoder.decode(info);
							}
							Command Ok = new Command("确定", (byte) 0);
							Command Cancel = new Command("取消", (byte) 1);
							DialogListener listener = new DialogListener(this, Ok, url, Cancel);
							if("1".equals(upgradeFlag))
							{
								Command cmds[] = new Command[2];
								cmds[0] = Ok;
								cmds[1] = Cancel;
								this.popupManager.showMessageWithCommands(upgradeMessage, cmds, listener);
								return false;
							}
							this.popupManager.showMessage(upgradeMessage, Ok, listener);
							return false;
						}
					}
					catch(Exception ex)
					{
						// After an exception here the error is shown, but control still reaches
						// the check below and may go on to the hall.
						String msg = "[" + check + "]" + ex.toString();
						this.popupManager.showMessage(msg, this.errorCmd, this);
					}
					// Suppose the user pressed errorCmd during the request: state is already 1 and
					// actionPending is true. This is skipped, and run keeps state 1, so the login
					// form is rebuilt.
					if(!this.actionPending)
					{
						setState(8);
						return true;
					}
				}
				else
				{
					String msg;
					// For register, a server error offers closeCmd so the form stays for
					// correction; for login and guest, errorCmd rebuilds the login form.
					if(check == 2)
					{
						msg = UrlDecoder.decode(session.getHeader("qk-error"), "utf-8");
						if(state == 6)
						{
							this.popupManager.showMessage(msg, this.closeCmd, this);
						}
						else
						{
							this.popupManager.showMessage(msg, this.errorCmd, this);
						}
					}
					else
					{
						// The numeric result is prefixed, e.g. [0], so different failures can be
						// told apart.
						msg = "[" + check + "]网络出错，请稍后重试，或检查网络设置是否正确。";
						this.popupManager.showMessage(msg, this.errorCmd, this);
					}
				}
			}
			catch (Exception ex)
			{
				String errMessage = "Registration/Login Error!" + ex.toString();
				this.popupManager.showMessage(errMessage, this.errorCmd, this);
			}
			finally
			{
				session.reset();
			}
			this.actionPending = false;
			break;
		}
		case 8:
		{
			// Entering the hall queues a prepay task when a prepay value was received, then the
			// hall task, then a keep-alive task.
			TpuaUpdater.updateTpua();
			String prepay = PlatformApp.getParam("qk-prepay");
			if(prepay != null && prepay.trim().length() > 0)
			{
				try
				{
					TaskDescriptor prepayTask = new TaskDescriptor("prepay");
					// Both the prepay and keep-alive tasks are given type 2, unlike the hall task.
					prepayTask.type = 2;
					TaskScheduler.getInstance().enqueue(prepayTask);
				}
				catch (Exception ex)
				{
				}
			}
			TaskDescriptor d = new TaskDescriptor("hall", new ScriptActivity().getClass());
			// The hall url comes from ServerUrls at this point, not from the task data.
			d.getTaskData().putParam("url", ServerUrls.getHallUrl());
			TaskScheduler.getInstance().enqueue(d);
			// The instance is created only to supply its class to the descriptor.
			KeepAliveTask keeper = new KeepAliveTask();
			d = new TaskDescriptor("keepalive", keeper.getClass());
			d.type = 2;
			TaskScheduler.getInstance().enqueue(d);
			ensureInitialized();
			break;
		}
		}
		return false;
	}

	@Override
	public final void visit(Carrier item) {
		// Commands are handled only when the carrier is idle.
		if (item.isIdle()) {
			Command cmd = item.getOwner();
			if (cmd == this.exitCmd) {
				// Exit first asks for confirmation: confirmExitCmd quits, and closeCmd dismisses
				// the question.
				Command commands[] = new Command[2];
				commands[0] = this.confirmExitCmd;
				commands[1] = this.closeCmd;
				this.popupManager.showMessageWithCommands("确定要退出吗？",commands,this);
			}
			else if(cmd == this.backCmd)
			{
				this.popupManager.dismiss();
				this.getContainer().refreshAll();
			}
			else if(cmd == this.errorCmd || cmd == this.okCmd)
			{
				// Both return to state 1, which rebuilds the login form and dismisses the open
				// popup.
				this.setState(1);
			}
			else if(cmd == this.helpCmd)
			{
				// Help and about queue the same task name and differ only in the type param.
				TaskDescriptor d = new TaskDescriptor("help", new ScriptActivity().getClass());
				d.getTaskData().putParam("type", "help");
				TaskScheduler.getInstance().enqueue(d);
				this.ensureInitialized();
			}
			else if(cmd == this.aboutCmd)
			{
				TaskDescriptor d = new TaskDescriptor("help", new ScriptActivity().getClass());
				d.getTaskData().putParam("type", "about");
				TaskScheduler.getInstance().enqueue(d);
				this.ensureInitialized();
			}
			else if(cmd == this.closeCmd)
			{
				// closeCmd returns early, so it is the one command that leaves actionPending
				// false.
				this.popupManager.dismiss();
				this.actionPending = false;
				return;
			}
			else if(cmd == this.confirmExitCmd)
			{
				PlatformApp.quit();
			}
			else if(cmd == this.networkCmd)
			{
				this.setState(10);
			}
			this.actionPending = true;
		}
	}

	@Override
	public final boolean accept(Entity e) {
		if(this.currentForm != null)
		{
			return this.currentForm.handleInput(e);
		}
		return true;
	}

	@Override
	public final boolean accept(Position item) {
		if(this.currentForm != null)
		{
			return this.currentForm.handlePointer(item);
		}
		return false;
	}

	@Override
	public final boolean handleAction(Widget widget, int type) {
		if(widget == null)
		{
			return false;
		}
		this.actionPending = false;
		// Only action type 4 is handled; every other type returns false without effect.
		if(type == 4)
		{
			if(widget == this.registerButton)
			{
				this.setState(2);
			}
			else if(widget == this.loginButton)
			{
				this.setState(7);
			}
			else if(widget == this.guestButton)
			{
				this.setState(9);
			}
			else if(widget == this.findPassButton)
			{
				this.setState(4);
			}
			else if(widget == this.submitButton)
			{
				this.setState(5);
			}
			else if(widget == this.registerOkButton)
			{
				this.setState(6);
			}
			else if(widget == this.cmWapItem)
			{
				try
				{
					// The network buttons differ only in the mode byte and the qk-netmode text: 10
					// for CMWap, 11 for CMNet, 12 for Wi-Fi, 0 for auto-detect. The resulting
					// popup offers okCmd, which returns to the login form, and closeCmd, which
					// stays on this form.
					HttpConnectionFactory.getInstance().setNetworkMode((byte) 10, true);
					PlatformApp.putParam("qk-netmode", "10");
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("您的网络设置已保存，如无法登录，请选择其它上网方式", cmds, this);
				}
				catch(Exception ex1)
				{
					// The failure message names a full record store as the likely cause.
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("保存网络设置失败，可能是RMS已满。", cmds, this);
				}
			}
			
			else if(widget == this.cmNetItem)
			{
				try
				{
					HttpConnectionFactory.getInstance().setNetworkMode((byte) 11, true);
					PlatformApp.putParam("qk-netmode", "11");
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("您的网络设置已保存，如无法登录，请选择其它上网方式", cmds, this);
				}
				catch(Exception ex1)
				{
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("保存网络设置失败，可能是RMS已满。", cmds, this);
				}
			}
			else if(widget == this.wifiItem)
			{
				try
				{
					HttpConnectionFactory.getInstance().setNetworkMode((byte) 12, true);
					PlatformApp.putParam("qk-netmode", "12");
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("您的网络设置已保存，如无法登录，请选择其它上网方式", cmds, this);
				}
				catch(Exception ex1)
				{
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("保存网络设置失败，可能是RMS已满。", cmds, this);
				}
			}
			else if(widget == this.autoDetectItem)
			{
				try
				{
					HttpConnectionFactory.getInstance().setNetworkMode((byte) 0, true);
					PlatformApp.putParam("qk-netmode", "0");
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("您的网络设置已保存，如无法登录，请检查网络设置", cmds, this);
				}
				catch(Exception ex1)
				{
					Command cmds[] = new Command[2];
					cmds[0] = this.okCmd;
					cmds[1] = this.closeCmd;
					this.popupManager.showMessageWithCommands("保存网络设置失败，可能是RMS已满。", cmds, this);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected final void paintContent(Graphics g) {

		try
		{
			// A failure while drawing the title bar is ignored so that the form is still painted.
			UIUtil.drawTitleBar(g, this.getWidth(), this.getHeight());
		}
		catch(Exception e)
		{	
		}
		try
		{
			if (this.currentForm != null) {
				currentForm.getLocation();
				ComponentPanel form = this.currentForm;
				// The panel extends 10 pixels beyond the form on each side. On a 240-wide screen,
				// a 200-wide form at x 20 gives a panel at x 10, 220 wide. A 235-wide form gives
				// 255, which is clamped to width 230 at x 2. A panel whose x ends up 0 or less is
				// centred.
				Rectangle rect = new Rectangle();
				rect.x = form.x;
				rect.y = form.y;
				rect.width = form.width;
				rect.height = form.height;
				rect.x -= 10;
				rect.y -= 10;
				rect.width += 20;
				rect.height += 20;
				if(rect.width >= this.getWidth())
				{
					rect.width = this.getWidth() - 10;
					rect.x = 2;
				}
				if(rect.height >= this.getHeight())
				{
					rect.height = this.getHeight() - 10;
					rect.y = 5;
				}
				if(rect.x <= 0)
				{
					rect.x = (this.getWidth() - rect.width) >> 1;
				}
				if(rect.y <= 0)
				{
					rect.y = (this.getHeight() - rect.height) >> 1;
				}
				UIUtil.drawPanel(g, rect.x, rect.y, rect.width, rect.height);
				// The anchor is set on every paint, just before the form draws itself.
				this.currentForm.setAnchor(10, 0);
				this.currentForm.paint(g);
			}
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public final void initialize() {
		// Drops forms, images, commands and credentials so the screen holds nothing once it is
		// finished.
		this.currentForm = null;

		this.loginImage = null;
		this.registerImage = null;
		this.findPassImage = null;
		this.okImage = null;

		this.btnBgImage = null;

		this.focusBgImage = null;
		this.accountName = null;
		this.accountPassword = null;

		this.currentForm = null;

		this.accountField = null;

		this.passwordField = null;

		this.phoneField = null;

		this.loginButton = null;

		this.registerButton = null;
		this.findPassButton = null;
		this.submitButton = null;
		this.registerOkButton = null;
		
		this.exitCmd = null;
		this.backCmd = null;
		this.errorCmd = null;
		this.helpCmd = null;
		this.aboutCmd = null;
		this.confirmExitCmd = null;
		this.closeCmd = null;
		// Ends the worker loop after its current pass, then tells the owner the screen is done.
		this.running = false;
		this.owner.finish();
	}

	@Override
	public final void run() {
		while(this.running)
		{
			// Records which state this pass handles, so the reset below can tell whether a newer
			// setState replaced it.
			int done = this.state;
			if(this.processState() == false)
			{
				// A setState made while the state was processed, e.g. 返回 during a login, is kept.
				synchronized(worker)
				{
					if(this.state == done)
						this.state = 0;
				}
			}
		}
	}

}
