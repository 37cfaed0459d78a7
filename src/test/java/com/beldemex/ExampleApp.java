package com.beldemex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: what an app does, with Robolectric as its Android host. It is not part of
 * the default test run; start it with: mvn -B test -Dtest=ExampleApp -Ddevice=HOST:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements ControlLib {

	private static final int FRAMES = 3;
	private static final Path FRAME_DIR = Path.of("target", "example-frames");

	private FunctionClass m_functionClass = new FunctionClass(this, 1);
	private volatile String[] m_strIP;
	private volatile int m_nFrames = 0;
	private volatile boolean m_IsError = false;

	@Test
	public void Run() throws Exception
	{
		String[] strDevice = System.getProperty("device", "127.0.0.1:9000").split(":");
		Files.createDirectories(FRAME_DIR);
		m_functionClass.ConfigRead(strDevice[0], Integer.parseInt(strDevice[1]), "<config_read/>");
		if(!WaitFor(() -> m_strIP != null)) return;
		for(String strURL : m_strIP)
			System.out.println("channel " + strURL);
		m_functionClass.ChangePlay(m_strIP[0]);
		if(!WaitFor(() -> m_nFrames >= FRAMES)) return;
		System.out.println("PlayStop " + m_functionClass.PlayStop());
	}

	/** Runs the main looper, as the host does on a device, until the condition holds; false on an error or after 30 s. */
	private boolean WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean() && !m_IsError && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	@Override
	public void SocketError(int nErrorNum)
	{
		System.out.println("error " + nErrorNum);
		m_IsError = true;
	}

	@Override
	public void ConfigData(String strXML, String[] strIP)
	{
		m_strIP = strIP;
	}

	@Override
	public void DisplayImageCam(byte[] pData, int offset, int length, int nID)
	{
		int nFrame = m_nFrames + 1;
		try (FileOutputStream out = new FileOutputStream(FRAME_DIR.resolve("frame-" + nFrame + ".jpg").toFile())) {
			out.write(pData, offset, length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("frame " + nFrame + ": " + length + " bytes");
		m_nFrames = nFrame;
	}
}
