package com.synedex.ipaxesctrlApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Helpers for the window tests: start the application the way its main does, find its windows
 * and their texts, click its menus.
 */
class FCOCAppTestSupport
{
	/** Starts the application through its main and returns its frame once visible. */
	static FCOCIPAxesCtrlApp startApp() throws Exception
	{
		for (Frame OldFrame : Frame.getFrames())
			OldFrame.dispose();
		FCOCIPAxesCtrlApp.main(new String[0]);
		return waitFor(() -> {
			for (Frame AppFrame : Frame.getFrames())
				if (AppFrame instanceof FCOCIPAxesCtrlApp && AppFrame.isVisible())
					return (FCOCIPAxesCtrlApp) AppFrame;
			return null;
		}, 10000, "application window");
	}

	static <T> T waitFor(Supplier<T> Condition, long lTimeoutMs, String szWhat) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (System.currentTimeMillis() < lEnd)
		{
			T Result = onEDT(Condition);
			if (Result != null && !Boolean.FALSE.equals(Result))
				return Result;
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out waiting for " + szWhat);
	}

	static <T> T onEDT(Supplier<T> Action)
	{
		if (SwingUtilities.isEventDispatchThread())
			return Action.get();
		Object[] aResult = new Object[1];
		try
		{
			SwingUtilities.invokeAndWait(() -> aResult[0] = Action.get());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		@SuppressWarnings("unchecked")
		T Result = (T) aResult[0];
		return Result;
	}

	/** All texts shown in a component tree (labels, buttons, text components, option panes). */
	static String textOf(Component Comp)
	{
		StringBuilder sb = new StringBuilder();
		if (Comp instanceof JLabel)
			sb.append(((JLabel) Comp).getText()).append('\n');
		if (Comp instanceof AbstractButton)
			sb.append(((AbstractButton) Comp).getText()).append('\n');
		if (Comp instanceof JTextComponent && !(Comp instanceof JEditorPane))
			sb.append(((JTextComponent) Comp).getText()).append('\n');
		if (Comp instanceof JEditorPane)
			sb.append(((JEditorPane) Comp).getText()).append('\n');
		if (Comp instanceof JOptionPane && ((JOptionPane) Comp).getMessage() instanceof String)
			sb.append(((JOptionPane) Comp).getMessage()).append('\n');
		if (Comp instanceof Container)
			for (Component Child : ((Container) Comp).getComponents())
				sb.append(textOf(Child));
		return sb.toString();
	}

	/** Waits for a visible dialog showing szText and returns it. */
	static JDialog waitForDialog(String szText) throws InterruptedException
	{
		return waitFor(() -> {
			for (Window Win : Window.getWindows())
				if (Win instanceof JDialog && Win.isVisible() && textOf(Win).contains(szText))
					return (JDialog) Win;
			return null;
		}, 10000, "dialog showing \"" + szText + "\"");
	}

	/** Clicks the dialog button of that text; the dialog's caller goes on with that choice. */
	static void clickDialogButton(Container Dialog, String szButton)
	{
		SwingUtilities.invokeLater(() -> findButton(Dialog, szButton).doClick());
	}

	static AbstractButton findButton(Container Cont, String szText)
	{
		for (Component Child : Cont.getComponents())
		{
			if (Child instanceof AbstractButton && szText.equals(((AbstractButton) Child).getText()))
				return (AbstractButton) Child;
			if (Child instanceof Container)
			{
				AbstractButton Found = findButton((Container) Child, szText);
				if (Found != null)
					return Found;
			}
		}
		return null;
	}

	/** Clicks a menu item of the application later on the event thread, as a user does. */
	static void clickMenu(FCOCIPAxesCtrlApp App, String szMenu, String szItem)
	{
		SwingUtilities.invokeLater(() -> {
			JMenuBar MenuBar = App.getJMenuBar();
			for (int i = 0; i < MenuBar.getMenuCount(); i++)
			{
				JMenu Menu = MenuBar.getMenu(i);
				if (Menu.getText().equals(szMenu))
					for (Component Item : Menu.getMenuComponents())
						if (Item instanceof JMenuItem && ((JMenuItem) Item).getText().startsWith(szItem))
							((JMenuItem) Item).doClick();
			}
		});
	}

	static Component findFirst(Container Cont, Class<?> Type)
	{
		for (Component Child : Cont.getComponents())
		{
			if (Type.isInstance(Child))
				return Child;
			if (Child instanceof Container)
			{
				Component Found = findFirst((Container) Child, Type);
				if (Found != null)
					return Found;
			}
		}
		return null;
	}

	/** A private field of the application, such as one of its controls */
	@SuppressWarnings("unchecked")
	static <T> T field(Object Owner, String szName)
	{
		try
		{
			for (Class<?> Type = Owner.getClass(); Type != null; Type = Type.getSuperclass())
				for (java.lang.reflect.Field Field : Type.getDeclaredFields())
					if (Field.getName().equals(szName))
					{
						Field.setAccessible(true);
						return (T) Field.get(Owner);
					}
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(szName);
	}

	/** Connects the application to 127.0.0.1 the way the scan window hands a picked row on */
	static void connect(FCOCIPAxesCtrlApp App)
	{
		SwingUtilities.invokeLater(() -> App.connectToScannedDevice(null, false, "127.0.0.1", 8010, 0x01, 0x00));
	}

	/** Loopback addresses all answer a ping unless the kernel is told to ignore echo requests */
	static final java.nio.file.Path m_ICMPECHOIGNORE = java.nio.file.Paths.get("/proc/sys/net/ipv4/icmp_echo_ignore_all");

	static void setPingAnswered(boolean isAnswered) throws Exception
	{
		if (java.nio.file.Files.isWritable(m_ICMPECHOIGNORE))
			java.nio.file.Files.writeString(m_ICMPECHOIGNORE, isAnswered ? "0" : "1");
	}
}
