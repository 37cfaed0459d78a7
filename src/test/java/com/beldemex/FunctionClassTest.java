/*
 * Tests FunctionClass against a Peer, which plays the device on a loopback server socket and
 * records what each ControlLib callback receives. Each test builds a fresh pair in Start, scripts
 * the device's side of the exchange, and polls the main looper through Peer.WaitFor until a
 * callback has recorded its result. The tests then assert on the Peer's lists and fields, so they
 * depend on the callbacks being delivered while the looper is idled.
 */
package com.beldemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionClassTest {

	private Peer m_peer;
	private FunctionClass m_functionClass;

	/** A task left reading would go on until the run ends. */
	@After
	public void StopPlay()
	{
		if(m_functionClass != null) m_functionClass.PlayStop();
	}

	private void Start() throws Exception
	{
		m_peer = new Peer();
		// Every frame this instance delivers should carry the id 7, which
		// ChangePlayShowsEachFrameAndAsksForTheNext checks.
		m_functionClass = new FunctionClass(m_peer, 7);
	}

	/** Sends the reply in these parts, each once the task has had time to take the one before. */
	private void ConfigRead(String... strReply) throws Exception
	{
		String strRequest = "<config_read/>";
		m_functionClass.ConfigRead("127.0.0.1", m_peer.m_server.getLocalPort(), strRequest);
		// ConfigRead opens the connection that this accept takes, so the peer can then read the
		// request.
		m_peer.Accept();
		// The request string reaches the device byte for byte as given.
		assertEquals(strRequest, new String(m_peer.Read(strRequest.length())));
		for(String strPart : strReply)
		{
			m_peer.Write(strPart.getBytes());
			long lEnd = System.currentTimeMillis() + 300;
			// Polling for 300 ms also idles the looper, so callbacks run between the parts.
			Peer.WaitFor(() -> System.currentTimeMillis() >= lEnd);
		}
	}

	@Test
	public void ConfigReadGivesEveryChannel() throws Exception
	{
		Start();
		String strReply = "<channels><channel_info ch=\"1\" name=\"CH1\" url=\"127.0.0.1:9001\"/>"
			+ "<channel_info ch=\"2\" name=\"CH2\" url=\"127.0.0.1:9002\"/></channels>";
		ConfigRead(strReply);
		Peer.WaitFor(() -> m_peer.m_strXML != null);
		assertEquals(strReply, m_peer.m_strXML);
		// Channel addresses come from the url attributes, in document order.
		assertArrayEquals(new String[] { "127.0.0.1:9001", "127.0.0.1:9002" }, m_peer.m_strIP);
		assertEquals(List.of(), m_peer.m_errors);
	}

	@Test
	public void ConfigReplyInSeveralChunksGivesEveryChannel() throws Exception
	{
		Start();
		// The reply is split before its closing tag, so one read alone holds no complete document.
		ConfigRead("<channels><channel_info ch=\"1\" name=\"CH1\" url=\"127.0.0.1:9001\"/>", "</channels>");
		Peer.WaitFor(() -> m_peer.m_strIP != null);
		assertArrayEquals(new String[] { "127.0.0.1:9001" }, m_peer.m_strIP);
		assertEquals(List.of(), m_peer.m_errors);
	}

	@Test
	public void ChangePlayShowsEachFrameAndAsksForTheNext() throws Exception
	{
		Start();
		m_peer.StartPlay(m_functionClass);
		byte[][] pJpegs = { Peer.Jpeg(6000), Peer.Jpeg(9000) };
		for(int i = 0; i < pJpegs.length; i++)
		{
			m_peer.Write(Peer.Frame(pJpegs[i]));
			m_peer.Expect(Peer.JPEG_REQUEST);
			assertArrayEquals(pJpegs[i], m_peer.m_frames.get(i));
		}
		// Both frames carry the id given to the constructor.
		assertEquals(List.of(7, 7), m_peer.m_ids);
	}

	@Test
	public void TwoChannelsPlayAtOnce() throws Exception
	{
		Start();
		m_peer.StartPlay(m_functionClass);
		Peer peer = new Peer();
		// A second peer and instance, with id 8, plays while the first stream is still open.
		FunctionClass functionClass = new FunctionClass(peer, 8);
		try {
			peer.StartPlay(functionClass);
			byte[] pJpeg = Peer.Jpeg(3000);
			peer.Write(Peer.Frame(pJpeg));
			peer.Expect(Peer.JPEG_REQUEST);
			assertArrayEquals(pJpeg, peer.m_frames.get(0));
		} finally {
			functionClass.PlayStop();
		}
	}

	@Test
	public void PlayStopEndsTheStreamOnce() throws Exception
	{
		Start();
		// Before any play, PlayStop returns 0.
		assertEquals(0, m_functionClass.PlayStop());
		m_peer.StartPlay(m_functionClass);
		assertEquals(2, m_functionClass.PlayStop());
		// Stopping a live stream returns 2, sends this command and then closes the connection, as
		// the -1 read shows; a second stop returns 5.
		m_peer.Expect(Peer.JPEG_NOT_REQUEST);
		assertEquals(-1, m_peer.m_socket.getInputStream().read());
		assertEquals(5, m_functionClass.PlayStop());
	}

	@Test
	public void NoDeviceReportsError0() throws Exception
	{
		Start();
		int nPort;
		try (ServerSocket server = new ServerSocket(0)) {
			// Closing the server frees the port, so the connect below finds nothing listening.
			nPort = server.getLocalPort();
		}
		m_functionClass.ConfigRead("127.0.0.1", nPort, "<config_read/>");
		Peer.WaitFor(() -> !m_peer.m_errors.isEmpty());
		assertEquals(List.of(0), m_peer.m_errors);
	}

	@Test
	public void ReplyThatIsNotXmlReportsError6Once() throws Exception
	{
		Start();
		ConfigRead("not xml");
		Peer.WaitFor(() -> !m_peer.m_errors.isEmpty());
		assertEquals(List.of(6), m_peer.m_errors);
		// A reply that fails to parse gives error 6 once and never reaches ConfigData.
		assertNull(m_peer.m_strIP);
	}
}
