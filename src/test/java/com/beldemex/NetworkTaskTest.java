/*
 * Tests the task that reads a channel's stream once ChangePlay starts it. StartPlay leaves the
 * peer after the live stop and the first jpeg request, so the next bytes the peer writes are taken
 * as a frame. StopPlay ends each test with PlayStop.
 */
package com.beldemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

	private Peer m_peer;
	private FunctionClass m_functionClass;

	/** A task left reading would go on until the run ends. */
	@After
	public void StopPlay()
	{
		if(m_functionClass != null) m_functionClass.PlayStop();
	}

	private void StartPlay() throws Exception
	{
		m_peer = new Peer();
		m_functionClass = new FunctionClass(m_peer, 1);
		m_peer.StartPlay(m_functionClass);
	}

	/** The task has stopped itself with this error and closed the connection, asking for nothing. */
	private void AssertStoppedWith(int nErrorNum) throws Exception
	{
		Peer.WaitFor(() -> !m_peer.m_errors.isEmpty());
		assertEquals(List.of(nErrorNum), m_peer.m_errors);
		// A read of -1 shows the task closed its connection.
		assertEquals(-1, m_peer.m_socket.getInputStream().read());
		assertEquals(List.of(), m_peer.m_frames);
	}

	@Test
	public void FrameWholeInItsHeaderChunkIsShown() throws Exception
	{
		StartPlay();
		byte[][] pJpegs = { Peer.Jpeg(1000), Peer.Jpeg(20000) };
		for(int i = 0; i < pJpegs.length; i++)
		{
			m_peer.Write(Peer.Frame(pJpegs[i]));
			m_peer.Expect(Peer.JPEG_REQUEST);
			assertArrayEquals(pJpegs[i], m_peer.m_frames.get(i));
		}
	}

	@Test
	public void WrongTrailerDropsTheFrameAndAsksAgain() throws Exception
	{
		StartPlay();
		// The declared size matches the 5000-byte JPEG, but the trailer ends 03 0B instead of 03
		// 0A.
		m_peer.Write(Peer.Frame(5000, Peer.Jpeg(5000), new byte[] { 0x03, 0x0B }));
		m_peer.Expect(Peer.JPEG_REQUEST);
		// The bad frame is dropped, yet a new request follows, and the next good frame is shown as
		// the first.
		assertEquals(List.of(), m_peer.m_frames);
		byte[] pJpeg = Peer.Jpeg(5000);
		m_peer.Write(Peer.Frame(pJpeg));
		m_peer.Expect(Peer.JPEG_REQUEST);
		assertArrayEquals(pJpeg, m_peer.m_frames.get(0));
	}

	@Test
	public void TooManyConnectionsReportsError3() throws Exception
	{
		StartPlay();
		// A header of FF DC with no size or body stops the task with error 3.
		m_peer.Write(new byte[] { 0x02, 0x0A, (byte)0xFF, (byte)0xDC });
		AssertStoppedWith(3);
	}

	@Test
	public void FrameOverTheBufferReportsError7() throws Exception
	{
		StartPlay();
		// The header declares 102401 bytes and sends no body, so error 7 comes from the declared
		// size alone.
		m_peer.Write(Peer.Frame(102401, new byte[0], new byte[0]));
		AssertStoppedWith(7);
	}

	@Test
	public void BytesToHexGivesTwoUppercaseDigitsAByte()
	{
		// Leading zeros are kept, so 0x00 and 0x0A give 00 and 0A, and 0xFF gives FF.
		assertEquals("000AFF", new NetworkTask(null).bytesToHex(new byte[] { 0x00, 0x0A, (byte)0xFF }));
	}
}
