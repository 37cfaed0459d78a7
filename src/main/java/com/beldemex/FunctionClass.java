/*
 * Drives one camera connection for ControlLib, either sending an XML config request and passing
 * the parsed reply back, or streaming JPEG frames. Each start replaces m_networkTask with a new
 * NetworkTask. A one-shot Timer then checks the connection after a delay and either sends the
 * first bytes or reports error 0. NetworkTask calls back into ConfigData, DisplayJpgImage,
 * ImageRequest and SocketError. Displaying a frame sends the next JPEG request, so frames arrive
 * one per request.
 */
package com.beldemex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FunctionClass{

	private ControlLib m_controlLib = null;
	private NetworkTask m_networkTask = null;
	/**
	 * Passed unchanged with every frame to ControlLib.DisplayImageCam.
	 */
	private int m_nID = -1;
	static final int STOP = 0;
	static final int PLAY = 1;
	
	/**
	 * A single zero byte, used as the payload when CommandSend gets is_Data 1; jpeg_req_command
	 * then goes out as 02 0A FF ED 00 03 0A, seven bytes.
	 */
	private byte[] total_data = new byte[1];

	private byte[] jpeg_req_command = new byte[2];
	private byte[] jpeg_not_req_command = new byte[2];
	private byte[] live_stop_command = new byte[2];
	private byte[] live_play_command = new byte[2];

	/**
	 * Kept in a field so the timer task, which runs later on the Timer's own thread, can send it
	 * once the socket is up.
	 */
	private String m_strXMLData = null;
	
	public FunctionClass(ControlLib control, int nID)
	{
		m_controlLib = control;
		m_nID = nID;
		
		jpeg_req_command[0] = (byte)0xFF;         // jpeg img request
		jpeg_req_command[1] = (byte)0xED;
		
		jpeg_not_req_command[0] = (byte)0xFF;      // jpeg img not request
		jpeg_not_req_command[1] = (byte)0xEF;
		
		live_stop_command[0] = (byte)0xFF;      //live stop
		live_stop_command[1] = (byte)0xE3;
		
		live_play_command[0] = (byte)0xFF;      //live play
		live_play_command[1] = (byte)0xE2;		
	}
	
	public void ConfigRead(String strIP, int nPort, String strXMLData)
	{
		// Only the null assignment belongs to the else; everything from the new NetworkTask on
		// runs whichever branch is taken, so an open socket is closed and then replaced.
		if(m_networkTask != null && m_networkTask.IsSocketConnect())
			m_networkTask.SocketClose();
		else
			m_networkTask = null;
			m_networkTask = new NetworkTask(this);
			m_networkTask.ConfigRead(strIP, nPort);
			m_strXMLData = strXMLData;
			// Each task reads until it is stopped, so tasks run side by side, not one at a time.
			m_networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// After 200 ms the task either sends the XML over the socket, or reports error 0 and
			// sets the task to STOP; it then cancels its own timer, so it runs once.
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if(m_networkTask.IsSocketConnect())
					{
						byte[] pData = m_strXMLData.getBytes();
						m_networkTask.ConfigSend(pData);						
					}
					else 
					{
						Log.d("test", "ConfigRead 접속 실패");
						m_controlLib.SocketError(0);
						m_networkTask.setState(STOP);
					}
					timer.cancel();
				}
			};
			timer.schedule(timerTask, 200);
	}
	
	/**
	 * Returns 5 if the current task is already in PLAY, 1 if the new socket reports connected
	 * within about 500 ms, else 0. strURL must be host:port; a missing colon or a non-numeric port
	 * throws before any task is made.
	 */
	private int Play(String strURL)
	{
		Log.d("test", "Play");
		int nResult = 0;
		if(m_networkTask != null)
		{
			if(m_networkTask.IsState() == PLAY) return 5;
			if(m_networkTask.IsSocketConnect()) //연결이 되어 있으면 새로 접속
				m_networkTask.SocketClose();
		}
		String[] strSplit = strURL.split(":");
		Log.d("test", "Play ip :" + strSplit[0] + " , port : " + Integer.parseInt(strSplit[1]));
		m_networkTask = new NetworkTask(this);
		m_networkTask.Play(strSplit[0], Integer.parseInt(strSplit[1]));
		m_networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// After 3000 ms a connected task is sent live stop without payload, then a JPEG request
		// with the one-byte payload, which starts the frame cycle; otherwise error 0 is reported
		// and the state set to STOP.
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if(m_networkTask.IsSocketConnect())
				{
					Log.d("test", "Play Timer");
					m_networkTask.CommandSend(live_stop_command, total_data, 0);
					m_networkTask.CommandSend(jpeg_req_command, total_data, 1);
				}
				else 
				{
					Log.d("test", "Play 접속 실패");
					m_controlLib.SocketError(0);
					m_networkTask.setState(STOP);
				}
				timer.cancel();
			}
		};
		timer.schedule(timerTask, 3000);
		// The connect runs in the background, so the result waits for it, up to 500 ms as PlayStop
		// waits for the close.
		for(int i = 0; i < 50 && !m_networkTask.IsSocketConnect(); i++)
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.d("test", "Play Error :" + e.getStackTrace());
			}
		}
		if(m_networkTask.IsSocketConnect()) nResult = 1;
		return nResult;
	}
	
	/**
	 * PlayStop runs first and sets the old task to STOP, so Play goes on to reconnect instead of
	 * returning 5.
	 */
	public int ChangePlay(String strURL)
	{
		Log.d("test", "Change");
		PlayStop();
		return Play(strURL);       //비디오 겟처 성공시 1을 반환 플레이 중이면 에러코드 5 반환
	}
	
	/**
	 * Returns 0 with no task, 5 if it is already STOP, otherwise asks the camera to stop sending
	 * images, ends the read loop and blocks the caller 500 ms; then returns 1 if the socket still
	 * reports connected, 2 if not.
	 */
	public int PlayStop()
	{
		Log.d("test", "STOP");
		int nResult = 2;
		if(m_networkTask != null)
		{
			if(m_networkTask.IsState() == STOP) return 5;
			if(m_networkTask.IsSocketConnect())
				m_networkTask.CommandSend(jpeg_not_req_command, total_data, 1);
			m_networkTask.Stop();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.d("test", "PlayStop Error :" + e.getStackTrace());
			}
			if(m_networkTask.IsSocketConnect()) nResult = 1;
			Log.d("test", "PlayStop IsSocketConnect :" + m_networkTask.IsSocketConnect());
			return nResult; 
		}
		return 0;
	}

	/**
	 * Receives the whole config reply gathered so far. A parsed reply goes to ControlLib with its
	 * channel strings; any other reply not starting with '<' reports 6. Either way Stop ends the
	 * read loop, then this thread sleeps 1000 ms.
	 */
	public void ConfigData(byte[] rxbuf)
	{
		if(m_controlLib != null)
		{
			// Decodes with the platform default charset.
			String strXML = new String(rxbuf, 0, rxbuf.length);
			String[] strIP =  XMLParsing(strXML);
			if(strIP == null)
			{
				// A reply that begins as XML but does not parse yet waits for its next chunk.
				if(strXML.trim().startsWith("<")) return;
				m_controlLib.SocketError(6);
			}
			else
			{
				m_controlLib.ConfigData(strXML, strIP);	
			}
		}
		m_networkTask.Stop();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.d("test", "ConfigData Error :" + e.getStackTrace());
		}
	}	
	
	/**
	 * Returns null only when parsing fails, and ConfigData then waits for more of a reply that
	 * begins with '<', or reports 6. A document with no channel_info gives an empty array.
	 */
	private String[] XMLParsing(String strXML)
	{
		String[] strIP = null;
		
		Element element = getXmlElement(strXML);
		if (element == null)
		{
			return strIP;
		}
		NodeList nodeList = element.getElementsByTagName("channel_info");
		strIP = new String[nodeList.getLength()];		

	    for (int i = 0; i < nodeList.getLength(); i++)
	    {
	    	Node item = nodeList.item(i);
	    	// One entry per channel_info element, in document order, taken from index 2 of its
	    	// attribute map.
	    	String strURL = item.getAttributes().item(2).getNodeValue();
	    	strIP[i] = strURL;
	    }		
		return strIP;
	}
	/**
	 * Any exception, from encoding, parser setup or parsing, yields null, which XMLParsing passes
	 * on.
	 */
	private Element getXmlElement(String strXml)
	{
		Element element = null;
		try
		{
			InputStream is = new ByteArrayInputStream(strXml.getBytes("utf-8"));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 외부 엔티티 비활성화 (지원하지 않는 파서면 무시)
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			element = doc.getDocumentElement();
		}
		catch(Exception e)
		{
			return null;
		}
		return element;
	}
	
	/**
	 * Called with a completed frame; after ControlLib gets bytes offset to offset+length, the next
	 * frame is requested, so each displayed frame triggers one new request.
	 */
	public void DisplayJpgImage(byte[] pData, int offset, int length)
	{
		if(m_controlLib != null)
		{
			m_controlLib.DisplayImageCam(pData, offset, length, m_nID);
			if(m_networkTask.IsSocketConnect())
				m_networkTask.CommandSend(jpeg_req_command, total_data, 1);
		}
	}
	
	/**
	 * Called when a frame reached its size but lacked the end marker, so the stream keeps going
	 * with a fresh request.
	 */
	public void ImageRequest()
	{
		if(m_networkTask.IsSocketConnect())
			m_networkTask.CommandSend(jpeg_req_command, total_data, 1);
	}
	
	/**
	 * Forwards the code, then stops playback; NetworkTask raises codes 0, 3, 4 and 7 here.
	 */
	public void SocketError(int nErrorNum)
	{
		if(m_controlLib != null)
		{
			m_controlLib.SocketError(nErrorNum);
		}
		PlayStop();
	}
	
}
