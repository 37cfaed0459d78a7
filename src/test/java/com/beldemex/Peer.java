package com.beldemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' device, scripted byte by byte on a loopback ServerSocket, and the ControlLib that an
 * app would hand to FunctionClass, keeping what it is given.
 */
class Peer implements ControlLib {
	static final byte[] LIVE_STOP = { 0x02, 0x0A, (byte)0xFF, (byte)0xE3, 0x03, 0x0A };
	static final byte[] JPEG_REQUEST = { 0x02, 0x0A, (byte)0xFF, (byte)0xED, 0x00, 0x03, 0x0A };
	static final byte[] JPEG_NOT_REQUEST = { 0x02, 0x0A, (byte)0xFF, (byte)0xEF, 0x00, 0x03, 0x0A };

	ServerSocket m_server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	Socket m_socket;
	List<Integer> m_errors = new CopyOnWriteArrayList<>();
	List<byte[]> m_frames = new ArrayList<>();
	List<Integer> m_ids = new ArrayList<>();
	String m_strXML;
	String[] m_strIP;

	Peer() throws IOException
	{
		m_server.setSoTimeout(10000);
	}

	String Address() { return "127.0.0.1:" + m_server.getLocalPort(); }

	void Accept() throws IOException
	{
		m_socket = m_server.accept();
		m_socket.setSoTimeout(10000);
	}

	byte[] Read(int nLength) throws IOException
	{
		byte[] pData = new byte[nLength];
		new DataInputStream(m_socket.getInputStream()).readFully(pData);
		return pData;
	}

	int Available()
	{
		try {
			return m_socket.getInputStream().available();
		} catch (IOException e) {
			return -1;
		}
	}

	void Write(byte[] pData) throws IOException
	{
		m_socket.getOutputStream().write(pData);
	}

	/** Plays this peer's channel, which ChangePlay finds connected, and takes the live stop and first jpeg request that follow. */
	void StartPlay(FunctionClass functionClass) throws Exception
	{
		assertEquals(1, functionClass.ChangePlay(Address()));
		Accept();
		Expect(LIVE_STOP);
		Expect(JPEG_REQUEST);
	}

	/** Runs the main looper until the command has come, then takes it. */
	void Expect(byte[] pCommand) throws Exception
	{
		WaitFor(() -> Available() >= pCommand.length);
		assertArrayEquals(pCommand, Read(pCommand.length));
	}

	/** A JPEG of nLength bytes, FF D8 to FF D9, with no FF inside. */
	static byte[] Jpeg(int nLength)
	{
		byte[] pJpeg = new byte[nLength];
		for(int i = 0; i < nLength; i++) pJpeg[i] = (byte)(i % 251);
		pJpeg[0] = (byte)0xFF;
		pJpeg[1] = (byte)0xD8;
		pJpeg[nLength-2] = (byte)0xFF;
		pJpeg[nLength-1] = (byte)0xD9;
		return pJpeg;
	}

	static byte[] Frame(int nSize, byte[] pJpeg, byte[] pTrailer)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0x02, 0x0A, (byte)0xFF, (byte)0xD0,
			(byte)(nSize >>> 24), (byte)(nSize >>> 16), (byte)(nSize >>> 8), (byte)nSize });
		out.writeBytes(pJpeg);
		out.writeBytes(pTrailer);
		return out.toByteArray();
	}

	static byte[] Frame(byte[] pJpeg)
	{
		return Frame(pJpeg.length, pJpeg, new byte[] { 0x03, 0x0A });
	}

	/** Runs the main looper, as the host does, until the condition holds. */
	static void WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Override
	public void SocketError(int nErrorNum) { m_errors.add(nErrorNum); }

	@Override
	public void ConfigData(String strXML, String[] strIP)
	{
		m_strXML = strXML;
		m_strIP = strIP;
	}

	@Override
	public void DisplayImageCam(byte[] pData, int offset, int length, int nID)
	{
		m_frames.add(Arrays.copyOfRange(pData, offset, offset + length));
		m_ids.add(nID);
	}
}
