/*
 * Runs one TCP connection on an AsyncTask worker thread. doInBackground connects, reads chunks
 * until m_IsRunning is cleared and publishes each one. onProgressUpdate handles each chunk on the
 * main thread. In config mode the chunks are gathered and handed to FunctionClass.ConfigData. In
 * play mode they are assembled into JPEG frames, using a header that carries the frame size and a
 * four-byte end marker, and passed to DisplayJpgImage. ConfigSend and CommandSend write through
 * the output stream that doInBackground opens, so they need the connection first. Stop ends the
 * read loop, after which the streams and socket are closed.
 */
package com.beldemex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * One connection per instance, since execute() may run only once.
 */
public class NetworkTask extends AsyncTask<Void, byte[], Void> {
	/**
	 * Hex digits indexed by nibble value, read by bytesToHex.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public String m_strAddress = "127.0.0.1";
	public int m_nPort = 0;
	/**
	 * Frame size read from the header; m_nJpgNum must reach it before the end marker is checked.
	 */
	public int m_nJpgDataSize = 0;
	/**
	 * Bytes of the current frame stored in jpg_buf_pre so far, counted from just after the 8-byte
	 * header.
	 */
	public int m_nJpgNum = 0;
	public String m_strResponse = "";
	public Socket m_socket  = null;
	/**
	 * Selects in onProgressUpdate whether chunks are gathered as a config reply or parsed as
	 * video.
	 */
	public boolean m_IsConfig = false;
	/**
	 * volatile because Stop clears it from another thread while the read loop polls it.
	 */
	public volatile boolean m_IsRunning = false;
	/**
	 * True while the next chunk is expected to begin with a frame header.
	 */
	public boolean m_IsCheckJpgSize = true;
	/**
	 * Grows with every config chunk and is not reset, so ConfigData sees the whole reply from its
	 * first byte.
	 */
	public ByteArrayOutputStream m_ConfigReply = new ByteArrayOutputStream();
	
	public byte[] m_pJpgBuf = null; 
	/**
	 * Frame assembly buffer; its 102400-byte length bounds both the size a header may announce and
	 * the bytes gathered.
	 */
	public byte[] jpg_buf_pre = new byte[102400]; //이미지 넉넉하게 잡음
	public int m_nState = FunctionClass.STOP;
	public FunctionClass m_functionClass;
	
	/**
	 * Opened in doInBackground after connecting; null until then.
	 */
	public DataOutputStream m_DataOutputStream;
	public InputStream m_InputStream;
	
	public int IsState() { return m_nState; }
	public void setState(int nState) { m_nState = nState; }
	
	/**
	 * False while no socket exists, that is, before the connect returns or after SocketClose drops
	 * the reference.
	 */
	public boolean IsSocketConnect() {
		boolean IsConnect = false;
		if(m_socket != null)
			IsConnect = m_socket.isConnected();
		Log.d("test", "IsConnect :" + IsConnect);
		return IsConnect;
	}
	
	/**
	 * Closes only a connected socket and then drops it; if close throws, m_socket stays set.
	 */
	public void SocketClose() {
		boolean IsConnect = false;
		if(m_socket != null) { 
			if(m_socket.isConnected()) {
				try {
					m_socket.close();
					m_socket = null;
					Log.d("test","SocketClose 성공");
				} catch (IOException e) {
					Log.d("test", "SocketClose Error :" + e.getStackTrace());
				}
			}
		}	
		Log.d("test", "IsConnect :" + IsConnect);
	}
	
	public NetworkTask(FunctionClass functionClass) 
	{	
		m_functionClass = functionClass;
	}
	
	/**
	 * Must run before executeOnExecutor, since doInBackground reads the address and port.
	 */
	public void ConfigRead(String strIP, int nPort)
	{
		m_strAddress = strIP;
		m_nPort = nPort;
		m_IsConfig = true;
		m_nState = FunctionClass.STOP;
	}
	
	public void Play(String strIP, int nPort)
	{
		m_strAddress = strIP;
		m_nPort = nPort;
		m_IsConfig = false;
		m_IsCheckJpgSize = true;
		m_nState = FunctionClass.PLAY;
	}
	/**
	 * Clearing m_IsRunning ends the read loop on its next pass; STOP makes play-mode chunks still
	 * queued for onProgressUpdate be dropped.
	 */
	public void Stop()
	{
		m_IsCheckJpgSize = false;
		m_IsRunning = false;
		m_nState = FunctionClass.STOP;
	}
	@Override
	public void onCancelled() {
		
		Log.d("test", "onCancelled");
		super.onCancelled();
	}
 
	@Override
	protected void onPreExecute() {
		Log.d("test", "onPreExecute");
		super.onPreExecute();
	}
 
	@Override
	public Void doInBackground(Void... arg0) {
		try {
			// The constructor connects or throws. An unknown host is only logged, while other IO
			// errors also close the socket.
			m_socket = new Socket(m_strAddress, m_nPort);
			if(IsSocketConnect())
			{
            	m_IsRunning = true;
            	m_DataOutputStream = new DataOutputStream(m_socket.getOutputStream());
            	m_InputStream = m_socket.getInputStream();
            	byte[] buffer = new byte[4096];
            	int bytesRead = 0;
            	while(m_IsRunning)
            	{
            		// Polling available() rather than blocking in read lets a cleared m_IsRunning
            		// end the loop even when no data comes.
            		if(m_InputStream.available() <= 0) continue;
                	bytesRead = m_InputStream.read(buffer);
                	if (bytesRead == -1) {
                		// End of stream; FunctionClass.SocketError also calls PlayStop.
                		m_functionClass.SocketError(4);
                		break;
					}
                	// A copy is needed because buffer is overwritten by the next read before the
                	// main thread handles the published chunk.
                	byte[] chunk = new byte[bytesRead];
                	System.arraycopy(buffer, 0, chunk, 0, bytesRead);
    				publishProgress(chunk);
            	}
            	try {
					m_InputStream.close();
				} catch (IOException e) {
					Log.d("test", "m_InputStream Error :" + e.getStackTrace());
				}
            	try {
					m_DataOutputStream.close();
				} catch (IOException e) {
					Log.d("test", "m_DataOutputStream Error :" + e.getStackTrace());
				}
            	SocketClose();
        		Log.d("test", "doInBackground m_socket close :" + IsSocketConnect());
            }
			else
			{
				m_functionClass.SocketError(0);
				m_IsRunning = false;
			}
		} catch (UnknownHostException e1) {
			Log.d("test", "doInBackground Error :" + e1.getStackTrace());
		} catch (IOException e1) {
			Log.d("test", "doInBackground Error :" + e1.getStackTrace());
			SocketClose();
		}
		return null;
	}
 
	@Override
	public void onProgressUpdate(byte[]... rxData) {
		// Runs on the main thread, once per published chunk, in order.
		byte[] rxbuf = rxData[0];
		int nRxSize = rxbuf.length;
		
		// In config mode the reply may come in several chunks, so each is added to the ones before
		// and ConfigData is given them all.
		if(m_IsConfig)
		{
			m_ConfigReply.write(rxbuf, 0, nRxSize);
			m_functionClass.ConfigData(m_ConfigReply.toByteArray());
		}
		else
		{
			if(m_nState == FunctionClass.STOP) {
				Log.d("test", "onProgressUpdate playstop");
				return;
			}
			Log.d("test", "onProgressUpdate play");
			int[] nbufSize = new int[4];
			byte[] pbuf = new byte[4];
			// While a header is awaited, a chunk starting with neither header is ignored and the
			// wait goes on.
			if(m_IsCheckJpgSize) //이미지 사이즈를 받았는지 여부 체크
			{
				// 헤더(0x02 0x0A 0xFF 0xD0) 다음 4바이트가 이미지 크기 (빅엔디안)
				if(nRxSize >= 8 && rxbuf[0] == (byte)0x02 && rxbuf[1] == (byte)0x0A && rxbuf[2] == (byte)0xFF && rxbuf[3] == (byte)0xD0)
				{
					nbufSize[0] = rxbuf[4] & 0xFF;
					nbufSize[1] = rxbuf[5] & 0xFF;
					nbufSize[2] = rxbuf[6] & 0xFF;
					nbufSize[3] = rxbuf[7] & 0xFF;
					
					Log.d("test", " nbufSize[0]( " + nbufSize[0]*(16777216)  + "), nbufSize[1]( " + nbufSize[1]*(65536) + "), nbufSize[2](" + nbufSize[2]*(256) + "), nbufSize[3](" + nbufSize[3] + ")" );
					// Big-endian from unsigned bytes: 00 01 86 A0 gives 65536 + 34304 + 160 =
					// 100000.
					m_nJpgDataSize = nbufSize[0]*(16777216) + nbufSize[1]*(65536) + nbufSize[2]*(256) + nbufSize[3];
					// The rest of the header chunk is the start of the frame; a 4096-byte chunk
					// leaves 4088.
					m_nJpgNum = (nRxSize-8);
					
					// A top byte of 0x80 or more overflows int to a negative size, e.g. 128 ×
					// 16777216 wraps to Integer.MIN_VALUE, so the < 0 check catches it along with
					// sizes over 102400, before anything is copied.
					if(m_nJpgDataSize < 0 || m_nJpgDataSize > jpg_buf_pre.length || m_nJpgNum > jpg_buf_pre.length)
					{
						Stop();
						m_functionClass.SocketError(7);
						Log.d("test", " 영상 사이즈 에러 : " + m_nJpgDataSize);
						return;
					}
					m_pJpgBuf = new byte[m_nJpgDataSize];
					System.arraycopy(rxbuf, 8, jpg_buf_pre, 0, m_nJpgNum);	
					Log.d("test", " 영상 사이즈  : " + m_nJpgDataSize);
					m_IsCheckJpgSize = false;
				}
				else if(nRxSize >= 4 && rxbuf[0] == (byte)0x02 && rxbuf[1] == (byte)0x0A && rxbuf[2] == (byte)0xFF && rxbuf[3] == (byte)0xDC)
				{
					// Same header with 0xDC as the fourth byte: playback stops and code 3 is
					// reported.
					Stop();
					m_functionClass.SocketError(3);
					Log.d("test", "onProgressUpdate 접속 수 초과");					
					return;
				}
			}
			else
			{
				// Rejects a chunk that would overrun the buffer; with 100000 bytes held, only 2400
				// more fit, so a 4096-byte chunk stops playback with code 7.
				if(nRxSize > jpg_buf_pre.length - m_nJpgNum)
				{
					Stop();
					m_functionClass.SocketError(7);
					Log.d("test", " 영상 사이즈 에러 : " + (m_nJpgNum + nRxSize));
					return;
				}
				System.arraycopy(rxbuf, 0, jpg_buf_pre, m_nJpgNum, nRxSize);
				m_nJpgNum = m_nJpgNum + nRxSize;
			}
			// Completion is judged, for the header's chunk too, only on the last 4 bytes of this
			// chunk, so a chunk shorter than 4 bytes never ends a frame.
			if(!m_IsCheckJpgSize && m_nJpgNum >= m_nJpgDataSize && nRxSize >= 4)
			{
				// 프레임 끝: JPEG EOI(0xFF 0xD9) 다음 ETX(0x03 0x0A)
				pbuf[0] = rxbuf[(nRxSize-4)];
				pbuf[1] = rxbuf[(nRxSize-3)];
				pbuf[2] = rxbuf[(nRxSize-2)];
				pbuf[3] = rxbuf[(nRxSize-1)];
				Log.d("test", "onProgressUpdate  image");
				if(pbuf[0] == (byte)0xFF && pbuf[1] == (byte)0xD9 && pbuf[2] == (byte)0x03 && pbuf[3] == (byte)0x0A)
				{
					Log.d("test", "onProgressUpdate  DisplayJpgImage");
						// m_nJpgNum-2 leaves off the trailing 03 0A, so the image passed on ends
						// with FF D9.
						m_functionClass.DisplayJpgImage(jpg_buf_pre, 0, m_nJpgNum-2);
				}
				else
				{
					Log.d("test", "onProgressUpdate  ImageRequest");

					// The frame is discarded and a new one requested.
					m_functionClass.ImageRequest();
				}
				// Either way the next chunk is read as a header, and the next frame overwrites
				// jpg_buf_pre from index 0.
				m_IsCheckJpgSize = true;
			}
		}
	}

	/**
	 * Called from FunctionClass's timer thread after the connection is checked; write errors are
	 * only logged.
	 */
	public void ConfigSend(byte[] pData)
	{
		try {
		    Log.d("test", "XML 데이터 size:" + pData.length);
			m_DataOutputStream.write(pData,0,pData.length);
    		m_DataOutputStream.flush();
		} catch (IOException e) {
			Log.d("test", "ConfigSend Error :" + e.getStackTrace());
		}
	}
	
	/**
	 * Builds 02 0A, the command, pData only when is_Data is 1, then 03 0A; live_stop_command with
	 * is_Data 0 gives the six bytes 02 0A FF E3 03 0A.
	 */
	public void CommandSend(byte[] pCommand, byte[] pData, int is_Data)
	{
		byte[] data_stx = new byte[2];
        byte[] command = pCommand;
		byte[] data_etx = new byte[2];
		byte[] total_send_data;

        data_stx[0] = (byte)0x02;
        data_stx[1] = (byte)0x0a;

		data_etx[0] = (byte)(0x03); 
		data_etx[1] = (byte)(0x0a);
        try {
            if(is_Data == 1){
        	total_send_data = new byte[data_stx.length + command.length + pData.length + data_etx.length];
				System.arraycopy(data_stx, 0, total_send_data, 0, data_stx.length);
				System.arraycopy(command, 0, total_send_data, data_stx.length, command.length);
				System.arraycopy(pData, 0, total_send_data, data_stx.length + command.length, pData.length);
				System.arraycopy(data_etx, 0, total_send_data, data_stx.length + command.length + pData.length, data_etx.length);  
            } else{
            total_send_data = new byte[data_stx.length + command.length + data_etx.length];
				System.arraycopy(data_stx, 0, total_send_data, 0, data_stx.length);
				System.arraycopy(command, 0, total_send_data, data_stx.length, command.length);
				System.arraycopy(data_etx, 0, total_send_data, data_stx.length + command.length, data_etx.length); 
            }
            
            // A socket may not be written on the main thread, so a thread writes it; joining it
            // keeps the commands in order.
            final byte[] send_data = total_send_data;
            Thread thread = new Thread(new Runnable() {
            	@Override
            	public void run() {
            		try {
            			m_DataOutputStream.write(send_data,0,send_data.length);
            			m_DataOutputStream.flush();
            		} catch (IOException e) {
            			Log.d("test", "CommandSend Error :" + e.getStackTrace());
            		}
            	}
            });
            thread.start();
            // If the join is interrupted, the error is logged and this returns while the write may
            // still be running.
            thread.join();
        } catch (InterruptedException e) {
			Log.d("test", "CommandSend Error :" + e.getStackTrace());
        }
	}
	
	/**
	 * Two uppercase digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF".
	 */
	public String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for (int j = 0; j < bytes.length; j++) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
